/*
 * Lists the device's paired Bluetooth devices, plus any found by discovery, and connects to a
 * tapped one through PrintService's work thread. onCreateView builds the rows from bonded devices,
 * binds them with CustomAdapter, registers an MHandler with PrintService and a discovery receiver
 * with the activity, then starts PrintService; onDestroyView undoes both registrations. The row
 * list, progress dialog and handler are static fields, so the static MHandler can reach the dialog
 * when a connection result arrives, cancel it and refresh the list. The options menu and the popup
 * menu share the same refresh-discovery and disconnect actions.
 */
package versionx.parking.Fragment;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import versionx.parking.Adapter.CustomAdapter;
import versionx.parking.Printing.PrintService;
import versionx.parking.R;
import versionx.parking.Util.Global;

public class SettingsFragment extends Fragment implements PopupMenu.OnMenuItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Keys of every row map in boundedPrinters; onCreateView passes them to CustomAdapter in the
     * same order as the icon, name, MAC and connected-text view ids they fill.
     */
    public final static String PRINTERNAME  = "PRINTERNAME";
    public final static String PRINTERMAC   = "PRINTERMAC";
    public final static String CONNECTEDTEXT = "CONNECTEDTEXT";
    public final static String ICON         = "ICON";


    SettingsFragment settingsFragment;
    CustomAdapter lv_adapter;
    TextView tv_heading;
    ImageView iv_menu;
    Menu optionsMenu;

    BroadcastReceiver broadcastReceiver;
    private static String TAG = "ConnectBTMacActivity";
    /**
     * Reassigned on each onCreateView; onDestroyView removes whichever instance is current from
     * PrintService.
     */
    private static Handler mHandler;

    /**
     * Rows shown in the list, in display order, so a clicked position indexes it directly; it
     * starts with bonded devices and grows when the receiver reports ACTION_FOUND.
     */
    private static List<Map<String, Object>> boundedPrinters;
    /**
     * Shown while a connection is in progress and cancelled by MHandler on the connect result;
     * static so the static handler can reach it.
     */
    private static ProgressDialog dialog;
    private static ListView listView;
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    public SettingsFragment() {
    }
    /**
     * The two strings go into the fragment's arguments; onCreate copies them into mParam1 and
     * mParam2 when arguments are present.
     */
    public static SettingsFragment newInstance(String param1, String param2) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        setHasOptionsMenu(true);
        // Read only for the already-connected toast; MHandler writes its "bluetooth_address" entry
        // after a successful connection.
        SharedPreferences bluetoothSp= getActivity().getSharedPreferences(Global.BLUETOOTH_SP, Context.MODE_PRIVATE);

        dialog = new ProgressDialog(getActivity());
        listView = (ListView) view.findViewById(R.id.listViewSettingConnect);
        // Filled before the adapter is created because the adapter is given this list; rows added
        // later by the receiver appear after notifyDataSetChanged.
        boundedPrinters = getBoundedPrinters();
        lv_adapter = new CustomAdapter(getActivity(),
                boundedPrinters,
                R.layout.list_item_printernameandmac,
                new String[] { ICON, PRINTERNAME, PRINTERMAC, CONNECTEDTEXT },
                new int[] { R.id.btListItemPrinterIcon, R.id.tvListItemPrinterName, R.id.tvListItemPrinterMac, R.id.tvListItemConnected });
        listView.setAdapter(lv_adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String address = (String) boundedPrinters.get(position).get(PRINTERMAC);
                dialog.setMessage("Connecting  " + address);
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                try {
                    dialog.show();
                    // A new connection starts only when the work thread is neither connected nor
                    // connecting, and the dialog then stays up until MHandler cancels it.
                    // Otherwise the toast shows the last saved address and the dialog is dismissed
                    // at once.
                    if(!PrintService.workThread.isConnected() && !PrintService.workThread.isConnecting()) PrintService.workThread.connectBt(address);
                    else {
                        Toast.makeText(getActivity(), "Already connected with " + bluetoothSp.getString("bluetooth_address", ""), Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                } catch (Exception ex) {
                    Toast.makeText(getActivity(), "try Again!", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();

                }
            }
        });
        // PrintService posts connection-state messages to this handler; it is removed again in
        // onDestroyView.
        mHandler = new MHandler(getActivity(),lv_adapter);
        PrintService.addHandler(mHandler);
        // Registered after the handler; onDestroyView unregisters both, so each view creation
        // pairs with one teardown.
        initBroadcast();
        Intent it = new Intent(getActivity(), PrintService.class);
        getActivity().startService(it);
        lv_adapter.notifyDataSetChanged();
        return view;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_bluetooth, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Refresh returns at once without a Bluetooth adapter, turns a disabled adapter on and waits
     * for it, then restarts discovery; found devices arrive through the receiver. Disconnect acts
     * only when a work thread exists and is connected. Every branch returns true, so each item
     * counts as handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        BluetoothAdapter bluetoothAdapter;
        switch (id) {
            case R.id.refresh:
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter == null)
                {
                    return true;
                }
                else if (!bluetoothAdapter.isEnabled())
                {
                    if (!bluetoothAdapter.enable())
                        return true;
                    // wait until the adapter has been switched on
                    while(!bluetoothAdapter.isEnabled());
                    Log.v(TAG, "Enable BluetoothAdapter");
                }

                // Cancelling first means a scan already running is restarted rather than left to
                // continue.
                bluetoothAdapter.cancelDiscovery();
                bluetoothAdapter.startDiscovery();
                return true;

            case R.id.disconnect:
                if (PrintService.workThread != null && PrintService.workThread.isConnected())
                {
                    PrintService.workThread.disconnectBt();
                }
                // The list is refreshed whether or not a disconnect was requested.
                lv_adapter.notifyDataSetChanged();
                return true;

            default:
                return true;
        }
    }
    /**
     * Popup-menu counterpart of onOptionsItemSelected, with identical branches; showPopup installs
     * it as the listener.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        BluetoothAdapter bluetoothAdapter;
        switch (id) {
            case R.id.refresh:
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter == null)
                {
                    return true;
                }
                else if (!bluetoothAdapter.isEnabled())
                {
                    if (!bluetoothAdapter.enable())
                        return true;
                    // wait until the adapter has been switched on
                    while(!bluetoothAdapter.isEnabled());
                    Log.v(TAG, "Enable BluetoothAdapter");
                }

                bluetoothAdapter.cancelDiscovery();
                bluetoothAdapter.startDiscovery();
                return true;

            case R.id.disconnect:
                if (PrintService.workThread != null && PrintService.workThread.isConnected())
                {
                    PrintService.workThread.disconnectBt();
                }
                lv_adapter.notifyDataSetChanged();
                return true;

            default:
                return true;
        }
    }
    /**
     * Builds one row per bonded device, with the Bluetooth icon and empty connected text, in the
     * set's iteration order. Returns an empty list when the device has no Bluetooth adapter or no
     * paired devices.
     */
    private List<Map<String, Object>> getBoundedPrinters() {
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            return data;
        }

        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (Iterator<BluetoothDevice> it = pairedDevices.iterator(); it.hasNext(); ) {
                BluetoothDevice device = it.next();
                Map<String, Object> item = new HashMap<String, Object>();
                item.put(ICON, android.R.drawable.stat_sys_data_bluetooth);
                item.put(PRINTERNAME, device.getName());
                item.put(PRINTERMAC, device.getAddress());
                item.put(CONNECTEDTEXT, "");
                data.add(item);

            }
        }
        return data;
    }
    /**
     * Creates and registers the discovery receiver. For ACTION_FOUND it appends a row only when
     * the device's MAC is not already listed, so a paired device or one reported twice appears
     * once. The list is refreshed even when nothing was added. The started and finished actions
     * are matched but change nothing.
     */
    private void initBroadcast() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // A found broadcast without a device object is ignored before any row is
                    // touched.
                    if (device == null) return;
                    String address = device.getAddress();
                    String name = device.getName();
                    if (!listContains(address)) {
                        Map<String, Object> item = new HashMap<String, Object>();
                        item.put(ICON, android.R.drawable.stat_sys_data_bluetooth);
                        item.put(PRINTERNAME, name);
                        item.put(PRINTERMAC, address);
                        item.put(CONNECTEDTEXT, "");
                        boundedPrinters.add(item);
                    }
                    lv_adapter.notifyDataSetChanged();
                } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        getActivity().registerReceiver(broadcastReceiver, filter);
    }
    /**
     * Linear scan over all rows; the case-insensitive match treats "AA:BB" and "aa:bb" as the same
     * address.
     */
    private boolean listContains(String address){
        boolean contains = false;
        for(Map<String, Object> map : boundedPrinters){
            if(map.get(PRINTERMAC).toString().equalsIgnoreCase(address)){
                contains = true;
                break;
            }
        }

        return contains;
    }

    /**
     * Inflates the same menu as the options menu, so its items reach onMenuItemClick with the same
     * ids.
     */
    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(getActivity(), v);

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_bluetooth, popup.getMenu());
        popup.show();
        popup.setOnMenuItemClickListener(this);
    }
    /**
     * Unregisters the receiver through the activity and removes the handler from PrintService,
     * matching the registrations made in onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (broadcastReceiver != null) {
            getActivity().unregisterReceiver(broadcastReceiver);
        }
        if (mHandler != null) {
            PrintService.delHandler(mHandler);
        }

    }
    /**
     * Handles only MSG_CONNECT_RESULT: arg1 equal to 1 means success, and any other value means
     * failure. On success with a non-null obj, obj's string is saved as "bluetooth_address" in the
     * Bluetooth preferences, the value the click listener reports. It then refreshes the adapter
     * and cancels the static dialog.
     */
    static class MHandler extends Handler {
        WeakReference<SettingsFragment> mActivity;
        CustomAdapter lv_adapter;
        Context context;
        String from_page;
        MHandler(Context context,CustomAdapter lv_adapter){
            this.lv_adapter = lv_adapter;
            this.context = context;
        }

        MHandler(Context context) {
            this.context=context;
        }


        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // connection state changed
                case PrintService.WorkThread.MSG_CONNECT_RESULT:
                    int arg1 = msg.arg1;
                    String notify_msg;
                    if (arg1 == 1)notify_msg="Successful Connection"; else notify_msg="Connection Failed! Try again";
                    Toast toast = Toast.makeText(context, notify_msg,Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    // The address is stored only for a successful result that carries one; a
                    // failure leaves the previous value in place.
                    if (msg.obj != null && arg1==1) {
                        context.getSharedPreferences(Global.BLUETOOTH_SP, Context.MODE_PRIVATE).edit().putString("bluetooth_address",msg.obj.toString()).apply();
                    }
                    lv_adapter.notifyDataSetChanged();
                    // Exceptions from cancelling the dialog are caught and ignored, so the handler
                    // always finishes.
                    try{
                        dialog.cancel();
                    }catch (Exception e){}

                    break;
            }
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
