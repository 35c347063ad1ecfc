/*
 * Holds one GATT link for clients bound through LocalBinder, which hands out the service object
 * itself. A client calls initialize and then connect. The GATT callback reports the link state by
 * broadcast, starts service discovery and, once services arrive, picks the characteristic that
 * sendData writes to. Every path that drops the link (close, a new connect or a disconnect) clears
 * that characteristic, so sendData stays a no-op until discovery runs again.
 */
package versionx.parking.Printing;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

/**
 * Bound service that keeps one GATT link to a BLE device and writes text to its first writable
 * characteristic. Connect and disconnect are broadcast as ACTION_GATT_CONNECTED and
 * ACTION_GATT_DISCONNECTED with the device address in the extra "PRINTERMAC".
 */
public class BluetoothLeService extends Service {
    private static final String TAG = "BluetoothLeService";

    /**
     * Common.makeGattUpdateIntentFilter lists these same strings, so a change here must be made
     * there too.
     */
    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String EXTRA_ADDRESS = "PRINTERMAC";

    /**
     * One binder serves all clients, and getService returns this instance, so every bound client
     * shares the same link.
     */
    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic mWriteCharacteristic;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED, address);
                // Discovery starts only after the link is up; its outcome arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The old characteristic belongs to the lost link, so writing stops until a new
                // discovery picks one.
                mWriteCharacteristic = null;
                broadcastUpdate(ACTION_GATT_DISCONNECTED, address);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On a failed discovery no characteristic is chosen, and sendData keeps logging
            // instead of writing.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            // The first characteristic that accepts writes carries the data
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    int properties = characteristic.getProperties();
                    // The mask matches either kind of write. For example, properties 0x0A (read
                    // 0x02 plus write 0x08) ANDed with 0x0C (write 0x08 plus
                    // write-without-response 0x04) gives 0x08, so that characteristic is taken.
                    if ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        mWriteCharacteristic = characteristic;
                        return;
                    }
                }
            }
        }
    };

    private void broadcastUpdate(String action, String address) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_ADDRESS, address);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Dropping the link here means it lasts only while some client is bound.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Returns false when the device has no Bluetooth adapter.
     */
    public boolean initialize() {
        // The adapter is looked up once and kept; later calls only report whether it exists.
        if (mBluetoothAdapter == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return false;
            }
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        return mBluetoothAdapter != null;
    }

    /**
     * Opens a GATT link to address, replacing any earlier one; the outcome arrives as a broadcast.
     */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "not initialized or no address");
            return false;
        }
        // Closing first keeps at most one BluetoothGatt open and clears the old characteristic.
        close();
        try {
            // autoConnect false asks for a direct connection attempt. getRemoteDevice throws
            // IllegalArgumentException for a malformed address, which is caught below. A true
            // return only means the attempt started.
            mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "invalid address " + address, e);
            return false;
        }
        return mBluetoothGatt != null;
    }

    /**
     * Writes text to the writable characteristic found on the connected device; does nothing
     * before one is found.
     */
    public void sendData(String text) {
        if (mBluetoothGatt == null || mWriteCharacteristic == null) {
            Log.w(TAG, "no writable characteristic, data not sent");
            return;
        }
        // getBytes encodes with the platform default charset.
        mWriteCharacteristic.setValue(text.getBytes());
        mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
    }

    public void close() {
        // With no open link this is a no-op, so close can be called repeatedly.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mWriteCharacteristic = null;
    }
}
