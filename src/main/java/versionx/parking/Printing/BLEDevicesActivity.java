/*
 * Builds a device picker from two sources that feed one list: bonded devices added at start and
 * BLE scan results arriving through scanCallback, both passing through addDevice, which drops
 * repeats by address. Meanwhile the activity binds BluetoothLeService, and a tap acts only once
 * that binding has delivered the service, handing the row's address to connect and closing.
 * onDestroy stops the scan and unbinds, ending what onCreate started.
 */
package versionx.parking.Printing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static versionx.parking.Fragment.SettingsFragment.CONNECTEDTEXT;
import static versionx.parking.Fragment.SettingsFragment.ICON;
import static versionx.parking.Fragment.SettingsFragment.PRINTERMAC;
import static versionx.parking.Fragment.SettingsFragment.PRINTERNAME;

import versionx.parking.Adapter.BleDevicesAdapter;
import versionx.parking.R;

/**
 * Lists paired devices plus BLE devices found by a scan; the row whose address came in the extra
 * "BLEDEVICE" is marked connected. Picking a row connects it through BluetoothLeService and
 * closes the screen.
 */
public class BLEDevicesActivity extends AppCompatActivity {
    private static final String TAG = "BLEDevicesActivity";

    /**
     * Each map holds the icon, name, address and connected text under the SettingsFragment keys,
     * which the adapter pairs in order with the row's four views.
     */
    private List<Map<String, Object>> devices;
    private BleDevicesAdapter adapter;
    /**
     * Null when the extra is absent, and then no row is marked connected, because
     * equalsIgnoreCase(null) is false.
     */
    private String connectedAddress;
    private BluetoothLeService mBluetoothLeService;
    private BluetoothLeScanner scanner;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // If the service finds no Bluetooth adapter there is nothing to connect through, so
            // the screen closes.
            if (!mBluetoothLeService.initialize()) {
                Log.v(TAG, "Unable to initialize Bluetooth");
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            addDevice(result.getDevice());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_devices);
        connectedAddress = getIntent().getStringExtra("BLEDEVICE");

        devices = new ArrayList<Map<String, Object>>();
        adapter = new BleDevicesAdapter(this, devices, R.layout.list_item_printernameandmac,
                new String[] { ICON, PRINTERNAME, PRINTERMAC, CONNECTEDTEXT },
                new int[] { R.id.btListItemPrinterIcon, R.id.tvListItemPrinterName, R.id.tvListItemPrinterMac, R.id.tvListItemConnected });
        ListView listView = (ListView) findViewById(R.id.listViewBleDevices);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are only ever appended, so position still points at the row the user saw.
                String address = (String) devices.get(position).get(PRINTERMAC);
                // Before the binding completes, a tap does nothing and the screen stays open.
                if (mBluetoothLeService != null) {
                    mBluetoothLeService.connect(address);
                    finish();
                }
            }
        });

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            try {
                // Bonded devices go in first and head the list; the scan then appends only devices
                // not already there.
                for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                    addDevice(device);
                }
                scanner = bluetoothAdapter.getBluetoothLeScanner();
                if (scanner != null) {
                    scanner.startScan(scanCallback);
                }
            } catch (SecurityException e) {
                Log.w(TAG, "no Bluetooth permission", e);
            }
        }

        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    private void addDevice(BluetoothDevice device) {
        String address = device.getAddress();
        // Addresses are compared without regard to case, so a device that is both bonded and seen
        // by the scan gives one row; the check walks every row.
        for (Map<String, Object> map : devices) {
            if (map.get(PRINTERMAC).toString().equalsIgnoreCase(address)) {
                return;
            }
        }
        Map<String, Object> item = new HashMap<String, Object>();
        item.put(ICON, android.R.drawable.stat_sys_data_bluetooth);
        item.put(PRINTERNAME, device.getName());
        item.put(PRINTERMAC, address);
        // A lower-case address in the extra still matches the device's upper-case address and
        // marks that row "Connected".
        item.put(CONNECTEDTEXT, address.equalsIgnoreCase(connectedAddress) ? "Connected" : "");
        devices.add(item);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // scanner is null when no LE scanner was obtained; stopScan can throw if the permission or
        // adapter state has changed since the scan began, and that is only logged.
        if (scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (SecurityException | IllegalStateException e) {
                Log.w(TAG, "stopScan failed", e);
            }
        }
        // When this is the last bound client, the service's onUnbind runs and closes its GATT
        // link.
        unbindService(mServiceConnection);
    }
}
