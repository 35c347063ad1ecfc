/*
 * Binds a list of string-keyed maps to row views through SimpleAdapter's key-to-view-id mapping,
 * and on construction opens the private Bluetooth preferences file from the given context.
 */
package versionx.parking.Adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

import versionx.parking.Util.Global;

public class BleDevicesAdapter extends SimpleAdapter {

    SharedPreferences bluetoothSp;

    public BleDevicesAdapter(Context context,
                             List<? extends Map<String, ?>> data, int resource,
                             String[] from, int[] to) {
        super(context, data, resource, from, to);
        bluetoothSp = context.getSharedPreferences(Global.BLUETOOTH_SP, Context.MODE_PRIVATE);
    }
}
