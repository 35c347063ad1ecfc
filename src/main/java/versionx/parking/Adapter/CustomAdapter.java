/*
 * Builds each printer row with SimpleAdapter, then decides whether to show its connected label
 * from state kept outside the adapter: the static PrintService worker thread and the address
 * stored under bluetooth_address in the Bluetooth preferences.
 */
package versionx.parking.Adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import versionx.parking.Printing.PrintService;
import versionx.parking.R;
import versionx.parking.Util.Global;

/*
    Shows the printers in a list and marks the one that is currently connected.
 */

public class CustomAdapter extends SimpleAdapter {

    SharedPreferences bluetoothSp;

    public CustomAdapter(Context context,
                         List<? extends Map<String, ?>> data, int resource,
                         String[] from, int[] to) {
        super(context, data, resource, from, to);
        bluetoothSp = context.getSharedPreferences(Global.BLUETOOTH_SP, Context.MODE_PRIVATE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view =super.getView(position, convertView, parent);

        TextView tvPrinterMac = (TextView) view.findViewById(R.id.tvListItemPrinterMac);
        TextView tvConnected = (TextView) view.findViewById(R.id.tvListItemConnected);

        // A row is marked only when a worker thread exists and reports a connection, its MAC text
        // is non-blank, and that text equals the saved address exactly; the blank check stops a
        // row with no MAC from matching the empty default returned when no address is saved.
        if (PrintService.workThread!=null && PrintService.workThread.isConnected()
                && !tvPrinterMac.getText().toString().trim().isEmpty()
                && tvPrinterMac.getText().toString().equals(bluetoothSp.getString("bluetooth_address", "")) )
        {
            tvConnected.setVisibility(View.VISIBLE);
            tvConnected.setText("Connected");
        }
        else
        {
            // Hiding is needed here because convertView may be a recycled row that was earlier
            // shown as connected.
            tvConnected.setVisibility(View.GONE);
        }
        return view;
    }
}
