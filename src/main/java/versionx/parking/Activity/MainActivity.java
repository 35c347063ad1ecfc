/*
 * Runs the main parking screen: a tabbed pager of fragments and a navigation drawer, both built
 * from values in the login SharedPreferences. Realtime Database listeners for the version,
 * branding, business, device and master-data nodes keep those preferences current, and the pager
 * is rebuilt whenever master data changes. onCreate picks one of three printing paths by device
 * name: a USB thermal printer driven by contentPrintThread and MyHandler, a bound
 * BluetoothLeService fed by sendBleData, or PrintService, whose results arrive in MHandler.
 * Fragments report back through the implemented listener interfaces, and every database listener
 * is kept in one of two maps so onDestroy can detach it.
 */
package versionx.parking.Activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.zxing.BarcodeFormat;
import com.telpo.tps550.api.TelpoException;
import com.telpo.tps550.api.printer.UsbThermalPrinter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import versionx.parking.BroadcastReceiver.BluetoothReceiver;
import versionx.parking.BuildConfig;
import versionx.parking.Fragment.EntryFragment;
import versionx.parking.Fragment.WrongParkingDialogFragment;
import versionx.parking.GetterSetter.Area;
import versionx.parking.GetterSetter.FieldInfo;
import versionx.parking.GetterSetter.ParkingHistory;
import versionx.parking.GetterSetter.Print;
import versionx.parking.GetterSetter.RecordedVehicle;
import versionx.parking.GetterSetter.ViewPagerFragment;
import versionx.parking.Interface.GetPrintDataListener;
import versionx.parking.Interface.OnEntryExitVehicleListener;
import versionx.parking.Interface.OnRecordedVehicleClickListener;
import versionx.parking.MyApplication;
import versionx.parking.Printing.BLEDevicesActivity;
import versionx.parking.Printing.BluetoothLeService;
import versionx.parking.Printing.ConnectBTPairedActivity;
import versionx.parking.Printing.PrintService;
import versionx.parking.R;
import versionx.parking.Util.Common;
import versionx.parking.Util.Global;
import versionx.parking.Util.PersistentDatabase;
import versionx.parking.Util.PrintingUtils;
import versionx.parking.database.ParkingDb;

/**
 * Hosts the pager fragments and takes their callbacks: the slot count, a chosen recorded vehicle,
 * and BLE or slip data to print.
 */
public class MainActivity extends AppCompatActivity implements EntryFragment.OnCountUpdateListener, OnRecordedVehicleClickListener, OnEntryExitVehicleListener, GetPrintDataListener {
    public DrawerLayout drawerLayout;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    /**
     * The listener on admin/app/parking. It is kept so that a second checkVersion call removes the
     * old listener before adding a new one.
     */
    private ValueEventListener adminDbListener;
    private static final int LOCATION_PERMISSIONS = 123;
    private TextView tv_total_slots, tv_businessName, tv_groupName, tv_deviceName;
    private ImageView iv_businessLogo;
    private MenuItem menuItem_wrong_parking;
    private TabLayout tabLayout;
    /**
     * Pairs each database reference with the value listener added to it. onDestroy walks this map
     * to remove each one, so any new value listener must be put here too.
     */
    private HashMap<DatabaseReference, ValueEventListener> listenerHashMap;
    /**
     * Same role as listenerHashMap, but for child listeners. Only the device node is added here.
     */
    private HashMap<DatabaseReference, ChildEventListener> childEventListenerHashMap;
    private LinearLayout ll_app_expired;
    private TextView tv_ver_update;
    private static final String TAG = MainActivity.class.getName();

    private BluetoothReceiver bluetoothReceiver;


    ////////////////////For Telpo POS Printer/////////////////////////
    private UsbThermalPrinter mUsbThermalPrinter;
    /**
     * Written by the worker thread in initTelePOSDevice and read by MyHandler when it shows the
     * PRINTVERSION toast. It stays null if the printer could not be opened.
     */
    private String printVersion = null;
    /**
     * Created only in initTelePOSDevice. contentPrintThread posts its error and paper messages
     * through it, so those threads need the USB printer branch of onCreate to have run.
     */
    private MyHandler handler;

    ///////////////////For BT Printer/////////////////////////////
    private static final int MY_BLUETOOTH_ENABLE_REQUEST_ID = 6;
    /**
     * Set in startPrinterService and registered with PrintService, which delivers connect and
     * write results to it.
     */
    private MHandler mHandler;

    ////////////////For Bluetooth LE Printer //////////
    private BluetoothLeService mBluetoothLeService;
    private ServiceConnection mServiceConnection;
    private BroadcastReceiver mGattUpdateReceiver;
    /**
     * True between the GATT connected and disconnected broadcasts. onActivityResult uses it to
     * decide whether to pass the saved BLE address on to BLEDevicesActivity.
     */
    private boolean mConnection = false;
    /**
     * The login preferences file. Nearly every method reads or writes it, and it is assigned in
     * initGUI, so initGUI must run before any other setup step.
     */
    private SharedPreferences loginSp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // initGUI comes first because it creates loginSp and the listener maps that every later
        // call uses. initNavigationView must run before getMasterData, whose listener shows or
        // hides menuItem_wrong_parking.
        initGUI();
        initNavigationView();
        locationPermissionCheck();
        getMasterData();
        //check for prefs if area keys not exists then fetch it
        if (loginSp.getStringSet("area_keys", new HashSet<>()).size() == 0) {
            // With no stored area keys, areas are fetched: exactly one area is saved
            // automatically, several open the selection dialog, and none shows a toast.
            getAreasCollection(false);
        }
        //upload if any offline images present
        Common.uploadImages(this);
        checkVersion();
        //bulk out vehicles
        new ParkingDb(this).bulkOutVehicles();
        // For a session older than version code 10 this ends in logout and a jump to LoginActivity
        // once the user reload completes.
        reloadForNewFirebaseToken();

        String deviceName = new Common().getDeviceName();
        // The device name decides the printer path, with case ignored. The USB printer and BLE
        // branches register no BluetoothReceiver, and only the last branch starts PrintService.
        if (deviceName.equalsIgnoreCase("TPS900Balps")) {
            ///////////////TelPO printer/////////////////////////////
            initTelePOSDevice();
        } else if (deviceName.equalsIgnoreCase("V1s-GSUNMI")) {
            ///////////////Gsunmi Bluetooth/////////////////////////////
            initBleService();
        } else {
            ////////////////// BT Printer//////////////////
            startPrinterService();
            registerBroadCastReceivers();
        }

    }

    /**
     * Opens the USB thermal printer on a worker thread and reports the outcome as message
     * PRINTVERSION, with arg1 1 when a version was read and 0 otherwise.
     */
    private void initTelePOSDevice() {
        handler = new MyHandler();
        mUsbThermalPrinter = new UsbThermalPrinter(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays empty on success, so the success message carries an empty obj. On failure
                // it carries the exception text.
                String result = "";
                try {
                    mUsbThermalPrinter.start(0);
                    mUsbThermalPrinter.reset();
                    printVersion = mUsbThermalPrinter.getVersion();
                } catch (TelpoException e) {
                    result = e.toString();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                } finally {
                    // The check reads printVersion rather than result, so arg1 is 1 exactly when
                    // getVersion returned a non-null value.
                    if (printVersion != null) {
                        Message msg = new Message();
                        msg.what = Global.PRINTVERSION;
                        msg.arg1 = 1;
                        msg.obj = result;
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = Global.PRINTVERSION;
                        msg.arg1 = 0;
                        msg.obj = result;
                        handler.sendMessage(msg);
                    }
                }
            }
        }).start();
    }

    private void initGUI() {
        listenerHashMap = new HashMap<>();
        childEventListenerHashMap = new HashMap<>();
        // Private mode keeps this preferences file to the app. Every later read of area keys, IDs
        // and flags goes through this instance.
        loginSp = getSharedPreferences(Global.LOGIN_SP, Context.MODE_PRIVATE);
        tv_total_slots = (TextView) findViewById(R.id.slot_Count);
        ll_app_expired = findViewById(R.id.layout_app_expired);
        tv_ver_update = findViewById(R.id.tv_ver_update);
        tv_ver_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String appName = "versionx.parking";
                // Opens the store's details page for this package id, using the market: scheme.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName));
                startActivity(intent);
            }
        });

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // initialize viewPager SectionsPagerAdapter
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), Common.getViewPagerFragments(loginSp));
        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        // Keeps up to four pages on each side of the current one alive, so switching tabs does not
        // tear down their fragments.
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        tabLayout.setupWithViewPager(mViewPager);
        // The tab strip is child 0 of the TabLayout. Its tab views are passed on for the font
        // change.
        Common.changeTabFont(((ViewGroup) tabLayout.getChildAt(0)), this);
    }

    private void initBleService() {
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder service) {
                mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
                // If initialization fails the activity finishes. The address lookup below still
                // runs in that same callback.
                if (!mBluetoothLeService.initialize()) {
                    Log.v(TAG, "Unable to initialize Bluetooth");
                    finish();
                }
                Log.v(TAG, "ServiceConnected");
                // The address saved by the last GATT connected broadcast, so the app reconnects to
                // the previous printer on each bind.
                String address = loginSp.getString("connected_ble_dev_address", "");
                if (!address.isEmpty()) {
                    mBluetoothLeService.connect(address);
                }

            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Cleared on disconnect, so sendBleData must only be reached while the service is
                // bound.
                mBluetoothLeService = null;
            }
        };

        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The binding lasts until
        // unbindService in onDestroy.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        mGattUpdateReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The broadcast carries the printer address in the PRINTERMAC extra. On connect it
                // is saved as connected_ble_dev_address.
                String printName = intent.getStringExtra("PRINTERMAC");
                if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                    mConnection = true;
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.ble_connected), Toast.LENGTH_SHORT).show();
                    loginSp.edit().putString("connected_ble_dev_address", printName).apply();
                } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                    mConnection = false;
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.ble_not_connected), Toast.LENGTH_SHORT).show();
                }
            }
        };
        // The filter comes from Common.makeGattUpdateIntentFilter. This receiver only reacts to
        // the connected and disconnected actions tested above.
        registerReceiver(mGattUpdateReceiver, Common.makeGattUpdateIntentFilter());
    }

    private void initNavigationView() {

        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);


            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        drawerLayout.addDrawerListener(toggle);
        // syncState matches the toolbar's drawer indicator to the drawer's current open or closed
        // state.
        toggle.syncState();

        /*set header items*/
        View navHeader = navigationView.getHeaderView(0);
        tv_businessName = (TextView) navHeader.findViewById(R.id.nav_header_businessName);
        tv_groupName = (TextView) navHeader.findViewById(R.id.nav__header_groupName);
        iv_businessLogo = (ImageView) navHeader.findViewById(R.id.nav_header_image);
        tv_deviceName = (TextView) navHeader.findViewById(R.id.nav__header_deviceName);


        // The header first shows the cached preference values. The biz listener in getMasterData
        // overwrites the name, group and logo once fresh data arrives.
        tv_businessName.setText(loginSp.getString("biz_company_name", ""));
        tv_groupName.setText(loginSp.getString("groupName", ""));
        // The device line starts with the stored bluetooth_address. getDeviceSnap replaces it with
        // the device name when the nm child arrives.
        tv_deviceName.setText(loginSp.getString("bluetooth_address", ""));
        if (!loginSp.getString("ProfileImg", "").isEmpty()) {
            // An empty ProfileImg falls back to the app icon. Otherwise the image is fitted into
            // 300 by 300 and its result is cached on disk.
            Glide.with(getApplicationContext()).load(loginSp.getString("ProfileImg", "")).override(300, 300).fitCenter().diskCacheStrategy(DiskCacheStrategy.RESULT).into(iv_businessLogo);
        } else {
            iv_businessLogo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.app_icon));
        }
        //find menuitem
        menuItem_wrong_parking = navigationView.getMenu().findItem(R.id.menu_wrong_parking);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                switch (menuItem.getItemId()) {
                    case R.id.menu_wrong_parking:
                        WrongParkingDialogFragment fragment = new WrongParkingDialogFragment();
                        fragment.show(fragmentManager, WrongParkingDialogFragment.class.getName());
                        break;
                    case R.id.menu_sel_area:
                        // Fetches areas again from the menu. With exactly one area it is saved
                        // without a dialog, so the user sees no change.
                        getAreasCollection(true);
                        break;
                    case R.id.menu_print_settings:
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // Asks the system to turn Bluetooth on. onActivityResult picks this up
                        // under MY_BLUETOOTH_ENABLE_REQUEST_ID and opens the printer picker on
                        // RESULT_OK.
                        startActivityForResult(enableBtIntent, MY_BLUETOOTH_ENABLE_REQUEST_ID);
                        break;
                }
                // Returning false leaves the tapped item unmarked as selected.
                return false;
            }
        });
    }

    private void checkVersion() {
        // The admin/app/parking node holds the required version under ver, with a timestamp under
        // dt.
        DatabaseReference reference = PersistentDatabase.getDatabase().getReference("admin/app/parking");
        if (adminDbListener != null)
            reference.removeEventListener(adminDbListener);
        adminDbListener = reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                try {
                    // A missing ver child makes getValue return null, so toString throws. The
                    // catch below records that to Crashlytics and leaves the banner as it was.
                    String dbVersionCode = snapshot.child("ver").getValue().toString();
                    // Any ver value other than this literal, with case ignored, shows the expired
                    // banner whose link opens the store page.
                    if (!dbVersionCode.equalsIgnoreCase("2.6.4")) {
                        ll_app_expired.setVisibility(View.VISIBLE);
                        long currentTime = System.currentTimeMillis();
                        long dbTime = snapshot.child("dt").getValue(Long.class);

                        int i = currentTime < dbTime ? -1 : currentTime == dbTime ? 0 : 1;
                    } else {
                        ll_app_expired.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
        // Put can overwrite an earlier entry for an equal reference, so onDestroy removes at most
        // one listener per reference.
        listenerHashMap.put(reference, adminDbListener);
    }

    private void locationPermissionCheck() {
        // Runtime permission requests exist only from API 23. Older versions grant these at
        // install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Both location permissions are requested together when either one is missing,
                // with LOCATION_PERMISSIONS as the request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSIONS);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar gets an empty options menu.
        return true;
    }

    private void getAreasCollection(boolean clearArea) {
        // document().getParent() gives back the parkingConfig collection. The query keeps
        // documents of type area for this business and group, sorted by name.
        Query query = PersistentDatabase.getFirestoreDatabase()
                .collection("parkingConfig").document().getParent()
                .whereEqualTo("typ", "area")
                .whereEqualTo("bId", loginSp.getString(Global.BIZ_ID, ""))
                .whereEqualTo("gId", loginSp.getString(Global.GROUP_ID, ""))
                .orderBy("nm", Query.Direction.ASCENDING);
        // Filled inside the completion callback. Each entry pairs the document's nm with its
        // document id as the key.
        List<Area> areaList = new ArrayList<>();
        query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    for (DocumentSnapshot document : task.getResult()) {
                        areaList.add(new Area(document.getString("nm"), document.getId()));
                    }
                    // More than one area opens the dialog and none shows a toast. Exactly one area
                    // is stored as key#name, for example "a1#North", without asking.
                    if (areaList.size() > 1) {
                        showAreaSelectionDialog(areaList);
                    } else if (areaList.size() == 0) {
                        Toast.makeText(MainActivity.this, "Please Configure Area...", Toast.LENGTH_LONG).show();
                    } else {
                        Set<String> set = new HashSet<>();
                        set.add(areaList.get(0).getKey() + "#" + areaList.get(0).getNm());
                        loginSp.edit().putStringSet("area_keys", set).apply();
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast.makeText(MainActivity.this, "Error in getting areas...", Toast.LENGTH_LONG).show();
            }
        });

    }

    private void showAreaSelectionDialog(List<Area> areaList) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The device node under this business's parking branch and this device's uuid. The chosen
        // areas are written under its area child.
        DatabaseReference deviceRef = PersistentDatabase.getDatabase().getReference("device").child(loginSp.getString(Global.BIZ_ID, "")).child("parking").child(loginSp.getString("uuid", ""));
        builder.setTitle("Select Area");
        String[] areaNames = new String[areaList.size()];
        // Each box starts ticked when its key#name string is already stored, so the dialog shows
        // the current selection.
        boolean[] booleanChecked = new boolean[areaList.size()];
        Set<String> prefsIds = loginSp.getStringSet("area_keys", new HashSet<>());
        for (int i = 0; i < areaList.size(); i++) {
            areaNames[i] = areaList.get(i).getNm();
            if (prefsIds.contains(areaList.get(i).getKey() + "#" + areaList.get(i).getNm())) {
                booleanChecked[i] = true;
            }
        }
        SharedPreferences.Editor spEditor = loginSp.edit();
        //loop to remove id who is not in areaList
        Set<String> newSet = new HashSet<>(prefsIds);
        for (Iterator<String> iterator = newSet.iterator(); iterator.hasNext(); ) {
            String stringPrefReg = iterator.next();
            // Each stored entry is split at #, for example "a1#North" into id "a1" and name
            // "North".
            String[] splitId = stringPrefReg.split("#");
            String id = splitId[0];
            String nm = splitId[1];

            // Removes stored areas the query no longer returns, judged by Area equality against
            // the fetched list. The cleanup is only staged and saved when Ok is pressed.
            if (!areaList.contains(new Area(nm, id))) {
                iterator.remove();
                spEditor.putStringSet("area_keys", newSet);
            }
        }

        builder.setMultiChoiceItems(areaNames, booleanChecked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i, boolean isChecked) {
                // Each tick or untick updates newSet and stages it again. Nothing reaches the
                // preferences until Ok runs spEditor.apply.
                if (isChecked) {
                    newSet.add(areaList.get(i).getKey() + "#" + areaList.get(i).getNm());
                    spEditor.putStringSet("area_keys", newSet);
                } else {
                    newSet.remove(areaList.get(i).getKey() + "#" + areaList.get(i).getNm());
                    spEditor.putStringSet("area_keys", newSet);
                }
            }
        });
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {
                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Setting the click listener on the shown button replaces the default one that
                // dismisses the dialog, so an empty selection keeps it open.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Commits the staged set before reading it back, so modifySet holds the
                        // user's choice. If nothing was staged, it is the previously stored set.
                        spEditor.apply();
                        Set<String> modifySet = loginSp.getStringSet("area_keys", new HashSet<>());
                        if (modifySet.size() == 0) {
                            Toast.makeText(MainActivity.this, "Select atleast one area", Toast.LENGTH_LONG).show();
                        } else {
                            HashMap<String, Object> map = new HashMap<>();
                            for (String modAreaSetId : modifySet) {
                                String[] splitId = modAreaSetId.split("#");
                                // Key and value come from splitting each key#name entry, so
                                // "a1#North" becomes the pair a1 to North.
                                map.put(splitId[0], splitId[1]);
                            }
                            // setValue replaces "area" with map, for example {"a1": "North"}, so an
                            // unticked area is no longer assigned.
                            deviceRef.child("area").setValue(map);
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        // The dialog cannot be dismissed by back or an outside tap, so leaving it requires Ok with
        // at least one area.
        alertDialog.setCancelable(false);
        // Skips showing when the activity is finishing, since the Firestore callback can arrive
        // after the window is gone.
        if (!this.isFinishing()) {
            alertDialog.show();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case MY_BLUETOOTH_ENABLE_REQUEST_ID:
                if (resultCode == RESULT_OK) {
                    // On RESULT_OK the default picker lists paired Bluetooth printers. On the
                    // V1s-GSUNMI device name it is swapped for the BLE device list.
                    Intent intent = new Intent(this, ConnectBTPairedActivity.class);

                    if (new Common().getDeviceName().equalsIgnoreCase("V1s-GSUNMI")) {
                        intent = new Intent(this, BLEDevicesActivity.class);
                        // The saved address is passed only while a GATT connection is up, so the
                        // BLE screen knows the current printer.
                        if (mConnection) {
                            intent.putExtra("BLEDEVICE", loginSp.getString("connected_ble_dev_address", ""));
                        }
                    }
                    startActivity(intent);
                }
                if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, "Request denied by user, or an error was encountered while", Toast.LENGTH_SHORT).show();
                }
                break;

        }
    }

    //receive total slots in out and available
    @Override
    public void updateCount(String count) {
        // Called by EntryFragment through OnCountUpdateListener with text it has already
        // formatted.
        tv_total_slots.setText(count);
    }

    @Override
    public void setRecordedVehicle(RecordedVehicle recordedVehicle) {
        // Finds the first page by a tag built from the pager id and position 0. The vehicle is
        // passed only when that fragment is found and is an EntryFragment.
        Fragment fragment = this.getSupportFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + 0);
        if (fragment != null && fragment instanceof EntryFragment) {
            ((EntryFragment) fragment).getRecordedVehicle(recordedVehicle);
        }
        // Jumps to the first page without animation, even when no fragment was found.
        mViewPager.setCurrentItem(0, false);
    }

    /**
     * Serves pages from a list of ViewPagerFragment entries, each holding a fragment and its tab
     * title.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        private List<ViewPagerFragment> viewPagerFragmentList;

        public SectionsPagerAdapter(FragmentManager fm, List<ViewPagerFragment> viewPagerFragmentList) {
            super(fm);
            this.viewPagerFragmentList = viewPagerFragmentList;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the fragment held in the list entry, so the same instance is reused if the
            // pager asks for that position again.
            return viewPagerFragmentList.get(position).getFragment();
        }

        @Override
        public int getCount() {
            // hide the tabs when there is only one page
            if (viewPagerFragmentList.size() == 1) {
                tabLayout.setVisibility(View.GONE);
            } else {
                tabLayout.setVisibility(View.VISIBLE);
            }

            return viewPagerFragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return viewPagerFragmentList.get(position).getTitle();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the pager that every page has changed, so all fragments are
            // recreated when the data set changes.
            return POSITION_NONE;
        }
    }

    @Override
    public void sendBleData(String data) {
        // Reaches the service bound in initBleService. mBluetoothLeService is null until
        // onServiceConnected and after a disconnect or onDestroy.
        mBluetoothLeService.sendData(data);
    }

    @Override
    public void getEntryPrintData(Map<String, Object> dbMap, String companyKey, String pKey, List<FieldInfo> fieldInfos) {
        // Each entry slip is printed on a new thread so the printer calls stay off the main
        // thread. This path uses the USB printer set up in initTelePOSDevice.
        new contentPrintThread(dbMap, companyKey, pKey, fieldInfos).start();
    }

    @Override
    public void getExitPrintData(ParkingHistory ph, StringBuilder sb, int payableAmount) {
        // Exit slips use the other constructor, which leaves isEntrySlip false.
        new contentPrintThread(ph, sb, payableAmount).start();
    }

    @Override
    protected void onDestroy() {
        // Tear-down order: database listeners, then receivers, then the BLE service binding, then
        // the USB printer.
        super.onDestroy();
        // remove database listeners
        for (Map.Entry<DatabaseReference, ValueEventListener> entry : listenerHashMap.entrySet()) {
            if (entry.getValue() != null) {
                entry.getKey().removeEventListener(entry.getValue());
            }
        }
        for (Map.Entry<DatabaseReference, ChildEventListener> entry : childEventListenerHashMap.entrySet()) {
            if (entry.getValue() != null) {
                entry.getKey().removeEventListener(entry.getValue());
            }
        }
        // Each null check matches the onCreate branch that created the object: bluetoothReceiver
        // on the PrintService path, the GATT receiver and service connection on the BLE path.
        if (bluetoothReceiver != null)
            unregisterReceiver(bluetoothReceiver);

        if (mGattUpdateReceiver != null)
            unregisterReceiver(mGattUpdateReceiver);
        if (mServiceConnection != null)
            unbindService(mServiceConnection);
        mBluetoothLeService = null;
        if (mUsbThermalPrinter != null) {
            mUsbThermalPrinter.stop();
        }
    }

    private void startPrinterService() {
        // The handler is registered before the service starts, so the first connect result already
        // has somewhere to go.
        PrintService.addHandler(mHandler = new MHandler(this));
        Intent intent = new Intent(this, PrintService.class);
        startService(intent);
    }

    /**
     * Handles messages from PrintService. For MSG_CONNECT_RESULT with arg1 1, the Print held in
     * MyApplication is sent to the work thread. For MSG_WRITE_RESULT with arg1 1, it is cleared.
     */
    private class MHandler extends Handler {
        WeakReference<Context> mActivity;
        Context theActivity;

        MHandler(Context activity) {
            mActivity = new WeakReference<Context>(activity);
            // Reads the context back from the weak reference at once and keeps it in theActivity.
            // handleMessage uses that field.
            theActivity = mActivity.get();
        }

        @Override
        public void handleMessage(Message msg) {
            Print p;
            MyApplication myApp = (MyApplication) theActivity.getApplicationContext();
            switch (msg.what) {
                case PrintService.WorkThread.MSG_CONNECT_RESULT:
                    if (msg.arg1 == 1) {
                        // A pending Print is held in MyApplication and sent once the connection
                        // succeeds. A null Print or buffer means nothing is queued.
                        p = myApp.getPrint();
                        if (p != null) {
                            byte[] buf = p.getBuf();
                            if (null != buf) {
                                if (null != PrintService.workThread && PrintService.workThread.isConnected()) {
                                    //set print type
                                    PrintService.workThread.handleCmd(PrintService.WorkThread.CMD_SET_PRINT_TYPE, p.getBundle());

                                    Bundle param = new Bundle();
                                    param.putByteArray("bytespara1", buf);
                                    // Offset 0 and length buf.length send the whole buffer in one
                                    // write.
                                    param.putInt("intpara1", 0);
                                    param.putInt("intpara2", buf.length);

                                    //send request to print service
                                    PrintService.workThread.handleCmd(PrintService.WorkThread.CMD_WRITE, param);
                                }
                            }
                        }
                    }
                    break;
                case PrintService.WorkThread.MSG_WRITE_RESULT:
                    if (msg.arg1 == 1) {
                        // The pending Print is cleared only after a successful write. After a
                        // failed write it stays in MyApplication for the next connect result.
                        myApp.setPrint(null);
                    }
                    break;
            }
        }
    }


    /**
     * Receives Bluetooth events: a device found, discovery started and discovery finished, the
     * adapter's state changes and dropped links. It is unregistered in onDestroy.
     */
    private void registerBroadCastReceivers() {
        bluetoothReceiver = new BluetoothReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(bluetoothReceiver, filter);
    }


    private void getMasterData() {
        //get branding msg
        DatabaseReference databaseReference = PersistentDatabase.getDatabase().getReference("admin").child("printSlip").child("parking");
        // The branding message under admin/printSlip/parking is cached as branding_msg and
        // appended to every printed slip.
        ValueEventListener valueEventListener = databaseReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {

                    // A missing node leaves the previous cached message in place.
                    loginSp.edit().putString("branding_msg", dataSnapshot.getValue().toString()).apply();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        listenerHashMap.put(databaseReference, valueEventListener);
        //get biz data
        DatabaseReference firebaseDatabase = PersistentDatabase.getDatabase().getReference("biz").child(loginSp.getString(Global.BIZ_ID, ""));
        ValueEventListener eventListener = firebaseDatabase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    if (snapshot.hasChild("img")) {
                        // The trimmed URL is cached so that initNavigationView can show the logo
                        // on the next launch before this listener fires.
                        loginSp.edit().putString("ProfileImg", snapshot.child("img").getValue().toString().trim()).apply();
                        Glide.with(getApplicationContext()).load(snapshot.child("img").getValue().toString().trim()).error(R.drawable.app_icon).fitCenter().override(200, 200).diskCacheStrategy(DiskCacheStrategy.RESULT).into(iv_businessLogo);
                    } else {
                        loginSp.edit().putString("ProfileImg", "").apply();
                        iv_businessLogo.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.app_icon));
                    }
                    tv_businessName.setText(snapshot.child("nm").getValue().toString());
                    // The group name is read from grp/<this group id>/nm. It throws if that path
                    // is missing, since getValue then returns null.
                    tv_groupName.setText(snapshot.child("grp").child(loginSp.getString(Global.GROUP_ID, "")).child("nm").getValue().toString());
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
        listenerHashMap.put(firebaseDatabase, eventListener);

        //get device Details
        DatabaseReference deviceRef = PersistentDatabase.getDatabase().getReference("device").child(loginSp.getString(Global.BIZ_ID, "")).child(Global.APP_NAME).child(loginSp.getString("uuid", ""));
        ChildEventListener childEventListener = deviceRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                getDeviceSnap(snapshot, deviceRef);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                getDeviceSnap(snapshot, deviceRef);
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
        childEventListenerHashMap.put(deviceRef, childEventListener);

        //get master data
        DatabaseReference masterDataRef = PersistentDatabase.getDatabase().getReference("masterData").child(loginSp.getString(Global.BIZ_ID, "")).child(loginSp.getString(Global.GROUP_ID, "")).child(Global.APP_NAME);
        ValueEventListener masterDataEventListener = masterDataRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    if (snapshot.child("typ").hasChild("2w"))
                        loginSp.edit().putBoolean("two_wheeler", snapshot.child("typ").child("2w").getValue(Boolean.class)).apply();
                    if (snapshot.child("typ").hasChild("4w"))
                        loginSp.edit().putBoolean("four_wheeler", snapshot.child("typ").child("4w").getValue(Boolean.class)).apply();
                    if (snapshot.child("ft").hasChild("enbl"))
                        loginSp.edit().putBoolean("fast_track_entry", snapshot.child("ft").child("enbl").getValue(Boolean.class)).apply();
                    if (snapshot.child("ft").hasChild("track"))
                        loginSp.edit().putBoolean("track_vehicles", snapshot.child("ft").child("track").getValue(Boolean.class)).apply();
                    if (snapshot.child("wf").hasChild("maxOut"))
                        loginSp.edit().putInt("maximum_out_time_check", Integer.valueOf(snapshot.child("wf").child("maxOut").getValue().toString())).apply();
                    if (snapshot.child("ft").hasChild("fReg"))
                        loginSp.edit().putBoolean("fasttrack_vehicle_full_regno", snapshot.child("ft").child("fReg").getValue(Boolean.class)).apply();
                    if (snapshot.child("slip").hasChild("ftr"))
                        loginSp.edit().putString("print_slip_footer_text", snapshot.child("slip").child("ftr").getValue(String.class)).apply();
                    if (snapshot.child("wf").hasChild("nEntry")) {
                        loginSp.edit().putBoolean("normal_entry", snapshot.child("wf").child("nEntry").getValue(Boolean.class)).apply();
                    }
                    if (snapshot.child("wf").hasChild("slot")) {
                        loginSp.edit().putBoolean("slot_entry", snapshot.child("wf").child("slot").getValue(Boolean.class)).apply();

                    }
                    if (snapshot.child("wf").hasChild("wp")) {
                        loginSp.edit().putBoolean("wrong_parking_charge", snapshot.child("wf").child("wp").getValue(Boolean.class)).apply();
                        // The same wp flag both saves the charge setting and shows or hides the
                        // wrong-parking drawer item.
                        menuItem_wrong_parking.setVisible(snapshot.child("wf").child("wp").getValue(Boolean.class));
                    }
                    if (snapshot.child("wf").hasChild("log")) {
                        loginSp.edit().putBoolean("parked_vehicles_log", snapshot.child("wf").child("log").getValue(Boolean.class)).apply();
                    }
                    if (snapshot.child("wf").hasChild("pos")) {
                        loginSp.edit().putBoolean("warden_pos_device", snapshot.child("wf").child("pos").getValue(Boolean.class)).apply();
                    }
                    if (snapshot.hasChild("qrS")) {
                        loginSp.edit().putString("QRCODE_SIZE", snapshot.child("qrS").getValue().toString()).apply();
                    }
                    if (snapshot.child("slip").hasChild("zAmt"))
                        loginSp.edit().putBoolean("PRINT_EXIT_ZERO_AMOUNT_SLIP", snapshot.child("slip").child("zAmt").getValue(Boolean.class)).apply();
                    // The pager is rebuilt after every master-data update, because the page list
                    // is derived from the flags just written to loginSp.
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), Common.getViewPagerFragments(loginSp));
                            mViewPager.setAdapter(mSectionsPagerAdapter);
                            Common.changeTabFont(((ViewGroup) tabLayout.getChildAt(0)), MainActivity.this);
                        }
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
        listenerHashMap.put(masterDataRef, masterDataEventListener);

    }

    private void getDeviceSnap(DataSnapshot snapshot, DatabaseReference deviceRef) {
        // Only the nm, status and l keys are acted on, compared with case ignored. Any other child
        // is ignored.
        if (snapshot.getKey().equalsIgnoreCase("nm")) {
            loginSp.edit().putString("device_name", snapshot.getValue().toString()).apply();
            tv_deviceName.setText(snapshot.getValue().toString());
        } else if (snapshot.getKey().equalsIgnoreCase("status")) {
            // A status of false logs the device out. The task-clearing flags leave LoginActivity
            // as the only screen.
            if (!snapshot.getValue(Boolean.class)) {
                new Common().logout(MainActivity.this);
                Intent forwardIntent = new Intent(MainActivity.this, LoginActivity.class);
                forwardIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                MainActivity.this.finish();
                startActivity(forwardIntent);
            }
        } else if (snapshot.getKey().equalsIgnoreCase("l")) {
            // The l child works as a request slot. An empty value means nothing is pending, which
            // also stops the reset below from looping.
            if (!snapshot.getValue().toString().equalsIgnoreCase("")) {

                HashMap<String, Object> deviceMap = new HashMap<>();
                if ((snapshot.getValue().toString()).equalsIgnoreCase("ver"))
                    deviceMap.put("ver", BuildConfig.VERSION_NAME);
                if ((snapshot.getValue().toString()).equalsIgnoreCase("now")) {
                    deviceMap.put("dt", Calendar.getInstance().getTimeInMillis());
                }
                // l is always written back as empty. For a value of now, dt and l are written
                // together, and the resulting change event then sees an empty l and does nothing.
                deviceMap.put("l", "");
                deviceRef.updateChildren(deviceMap);
            }
        }
    }


    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Global.NOPAPER:
                    noPaperDlg();
                    break;
                case Global.LOWBATTERY:
                    android.app.AlertDialog.Builder mDialog2 = new android.app.AlertDialog.Builder(MainActivity.this);
                    mDialog2.setTitle(R.string.operation_result);
                    mDialog2.setMessage(MainActivity.this.getString(R.string.LowBattery));
                    mDialog2.setPositiveButton(MainActivity.this.getString(R.string.dialog_comfirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    mDialog2.show();
                    break;
                case Global.PRINTVERSION:
                    if (msg.arg1 == 1) {
                        // On success obj is the empty result string, so the toast shows just the
                        // printer version.
                        String data = msg.obj.toString();
                        Toast.makeText(MainActivity.this, printVersion + data, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(MainActivity.this, R.string.operation_fail, Toast.LENGTH_LONG).show();
                    }
                    break;
                case Global.CANCELPROMPT:
                    Toast.makeText(MainActivity.this, "Cancel Prompt!", Toast.LENGTH_LONG).show();
                    break;
                case Global.OVERHEAT:
                    android.app.AlertDialog.Builder mDialog = new android.app.AlertDialog.Builder(MainActivity.this);
                    mDialog.setTitle(R.string.operation_result);
                    mDialog.setMessage(MainActivity.this.getString(R.string.overTemp));
                    mDialog.setPositiveButton(MainActivity.this.getString(R.string.dialog_comfirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    mDialog.show();
                    break;
                case Global.NOBLACKBLOCK:
                    // Shown for the NOBLACKBLOCK message. No code visible here sends it.
                    Toast.makeText(MainActivity.this, R.string.maker_not_find, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(MainActivity.this, "Print Error!", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    private void noPaperDlg() {
        android.app.AlertDialog.Builder mDialog = new android.app.AlertDialog.Builder(MainActivity.this);
        mDialog.setTitle(getString(R.string.noPaper));
        mDialog.setMessage(getString(R.string.noPaperNotice));
        // Non-cancelable, so the user has to confirm with the button.
        mDialog.setCancelable(false);
        mDialog.setPositiveButton(R.string.sure,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        mDialog.show();
    }

    /**
     * Composes and prints one slip. The entry constructor sets isEntrySlip and prints a QR code of
     * pKey with the entry fields. The exit constructor leaves it false and prints the times,
     * breakdown and amount.
     */
    private class contentPrintThread extends Thread {
        /**
         * Entry slips only: the key encoded into the QR code.
         */
        private String pKey;
        /**
         * Entry data keyed by reg, in and cNm. Each is read with toString, so a missing key throws
         * inside run and is reported through the catch.
         */
        private Map<String, Object> model;
        private String companyKey;

        private boolean isEntrySlip;
        private List<FieldInfo> fieldInfosEntry;
        private ParkingHistory parkingHistory;
        private StringBuilder hoursSpent;
        private int billAmountPaid;
        /**
         * Set in the catch and acted on in finally, so the no-paper dialog is posted after the
         * printer call has unwound.
         */
        private boolean nopaper;


        public contentPrintThread(Map<String, Object> model, String companyKey, String pKey, List<FieldInfo> fieldInfosEntry) {
            this.model = model;
            this.companyKey = companyKey;
            this.pKey = pKey;
            this.fieldInfosEntry = fieldInfosEntry;
            isEntrySlip = true;
        }

        public contentPrintThread(ParkingHistory ph, StringBuilder sb, int billAmount) {
            this.parkingHistory = ph;
            this.hoursSpent = sb;
            this.billAmountPaid = billAmount;
        }


        @Override
        public void run() {
            super.run();

            try {
                // Resets the printer before each slip so settings left by the previous slip do not
                // carry over.
                mUsbThermalPrinter.reset();

                if (isEntrySlip) {

                    // A 300 by 300 QR bitmap of pKey. The logo is printed only when encoding
                    // returned a bitmap.
                    Bitmap bitmap = PrintingUtils.encodeAsBitmap(pKey, BarcodeFormat.QR_CODE, 300, 300);
                    mUsbThermalPrinter.setAlgin(1);
                    if (bitmap != null)
                        mUsbThermalPrinter.printLogo(bitmap, true);


                    String vehicleReg = " Veh#: " + model.get("reg").toString();
                    // The in value is parsed from its string form into a long before formatting,
                    // so it must hold a numeric timestamp.
                    String timeIn = " IN: " + Common.formatDateTimeSecs(Long.valueOf(model.get("in").toString()));
                    String companyName = " Company: " + model.get("cNm").toString();


                    // For company key "pp" the company name prints without its label.
                    if (companyKey.equalsIgnoreCase("pp")) {
                        companyName = model.get("cNm").toString();
                    }

                    mUsbThermalPrinter.setTextSize(45);
                    mUsbThermalPrinter.addString(vehicleReg);
                    mUsbThermalPrinter.setTextSize(25);
                    mUsbThermalPrinter.addString(timeIn);
                    mUsbThermalPrinter.addString(companyName);

                    for (FieldInfo fieldInfo : fieldInfosEntry) {
                        mUsbThermalPrinter.setTextSize(25);
                        mUsbThermalPrinter.addString(fieldInfo.getNm() + ": " + fieldInfo.getValue());
                    }
                    // The footer is added only when set. The branding line after it is always
                    // added, and is empty if no message has been cached.
                    if (!loginSp.getString("print_slip_footer_text", "").isEmpty())
                        mUsbThermalPrinter.addString(loginSp.getString("print_slip_footer_text", ""));

                    mUsbThermalPrinter.addString(loginSp.getString("branding_msg", ""));
                } else {
                    mUsbThermalPrinter.setAlgin(1);
                    mUsbThermalPrinter.setTextSize(45);
                    mUsbThermalPrinter.addString("Veh#: " + parkingHistory.reg);
                    mUsbThermalPrinter.setTextSize(25);
                    mUsbThermalPrinter.addString("ENTRY: " + Common.formatDateTimeSecs(parkingHistory.in.getDt()));
                    mUsbThermalPrinter.addString("EXIT: " + Common.formatDateTimeSecs(parkingHistory.out.getDt()));
                    // The time-spent line is printed at size 35 only when the caller put text in
                    // it.
                    if (!hoursSpent.toString().isEmpty()) {
                        mUsbThermalPrinter.setTextSize(35);
                        mUsbThermalPrinter.addString(hoursSpent.toString());
                    }
                    mUsbThermalPrinter.setTextSize(45);
                    mUsbThermalPrinter.addString("Amount:" + billAmountPaid);
                    mUsbThermalPrinter.setTextSize(25);
                    mUsbThermalPrinter.addString(loginSp.getString("branding_msg", ""));
                }
                mUsbThermalPrinter.printString();
                // Feeds paper after the slip so it clears the tear bar.
                mUsbThermalPrinter.walkPaper(20);
            } catch (Exception e) {
                e.printStackTrace();
                String errstr = e.toString();

                // The check compares toString with the class name. That equals the name only when
                // the exception has no message, since toString otherwise appends it.
                if (errstr.equals("com.telpo.tps550.api.printer.NoPaperException")) {
                    nopaper = true;
                } else if (errstr.equals("com.telpo.tps550.api.printer.OverHeatException")) {
                    handler.sendMessage(handler.obtainMessage(Global.OVERHEAT, 1, 0, null));
                } else {
                    // Any other failure is posted as PRINTERR, which MyHandler has no case for,
                    // so its default branch shows "Print Error!".
                    handler.sendMessage(handler.obtainMessage(Global.PRINTERR, 1, 0, null));
                }
            } finally {
                if (nopaper) {
                    // Sent from finally so that the catch only records the flag. MyHandler then
                    // shows the non-cancelable no-paper dialog.
                    handler.sendMessage(handler.obtainMessage(Global.NOPAPER, 1, 0, null));
                }
            }
        }
    }

    private void reloadForNewFirebaseToken() {
        //logins from versions below 10: reload the firebase user, then log out and go to login
        if (loginSp.getInt("logged_in_version_code", 0) < 10) {
            // Logout and the jump to LoginActivity run when the reload completes, whether or not
            // it succeeded, since the callback does not check the task.
            FirebaseAuth.getInstance().getCurrentUser().reload().addOnCompleteListener(task -> {
                new Common().logout(MainActivity.this);
                Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
                loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                MainActivity.this.finish();
                startActivity(loginIntent);
            });
        }
    }
}
