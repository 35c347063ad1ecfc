/*
 * Reacts to system Bluetooth broadcasts to keep the printer worker thread held in
 * PrintService.workThread in step with the radio. A discovery hit for the saved printer address
 * starts a reconnect, while the adapter turning off or a link dropping disconnects any connected
 * or connecting session. Each branch checks workThread for null first, so broadcasts that arrive
 * before that thread exists do nothing.
 */
package versionx.parking.BroadcastReceiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import versionx.parking.Printing.PrintService;
import versionx.parking.Util.Global;

public class BluetoothReceiver extends BroadcastReceiver {
    /*
     * Will be listen broadcast message from bluetooth
     * */
    @Override
    public void onReceive(Context context, Intent intent) {

        String action=intent.getAction();
        BluetoothDevice device=intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        SharedPreferences bluetoothAddresSp=context.getSharedPreferences(Global.BLUETOOTH_SP,Context.MODE_PRIVATE);
        // The saved address is read again on every broadcast, so a changed value takes effect on
        // the next broadcast.
        String persistentBluetoothAddress=bluetoothAddresSp.getString("bluetooth_address","");

        // Reconnect when the saved printer is found
        if (BluetoothDevice.ACTION_FOUND.equals(action)){
            // The comparison ignores case, so the saved and reported forms of the address need not
            // match letter for letter.
            if (device != null  && device.getAddress()!=null && device.getAddress().equalsIgnoreCase(persistentBluetoothAddress)
                    && PrintService.workThread!=null){
                PrintService.workThread.connectBt(persistentBluetoothAddress);
            }
        }else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
            // -1 is the fallback when the extra is absent; it equals no adapter state, so such an
            // intent changes nothing.
            int state=intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,-1);
            // Bluetooth is turned off
            if(state==BluetoothAdapter.STATE_OFF){
                if(PrintService.workThread!=null && (PrintService.workThread.isConnected()||PrintService.workThread.isConnecting())) {
                    // Disconnect Printer
                    PrintService.workThread.disconnectBt();
                }
            }
        }else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){
            // Any ACL link dropping lands here, not only the printer's, because the device in the
            // intent is not compared with the saved address.
            if(PrintService.workThread!=null && (PrintService.workThread.isConnected()||PrintService.workThread.isConnecting())) {
                // Disconnect Printer
                PrintService.workThread.disconnectBt();
            }
        }
    }

}
