/*
 * Tests the drawer's printer settings: Bluetooth enabling is requested, then the classic paired
 * list opens, or on a Sunmi device the BLE device list. Its static helpers are reused by the slip
 * tests: pairedPrinter and sunmi set up the device, bindBleService and startPrintService create
 * the app's services, and idleWorkThread drives PrintService's paused work thread.
 * PrintService.workThread, its handlers list and AidlUtil's printer service are statics, so
 * cleanUpPrinting runs before and after each test.
 */
package versionx.parking.Printing;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import versionx.parking.Activity.MainActivity;
import versionx.parking.AppTest;
import versionx.parking.R;
import versionx.parking.Util.Global;
import versionx.parking.WardenPrinter.AidlUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Printer settings from the drawer: Bluetooth is asked for first, then the printer list of the
 * device's printer path. Also holds the Bluetooth set-up and clean-up the printing tests share.
 */
public class PrinterSettingsTest extends AppTest {
    /**
     * MAC address of the paired printer; tests also expect it to be the address stored after a
     * connection.
     */
    public static final String PRINTER = "00:11:22:33:44:55";

    @Before
    @After
    public void noPrinterLeft() {
        cleanUpPrinting();
    }

    @Test
    public void pairedPrinterConnectsFromSettings() {
        pairedPrinter(app);
        MainActivity main = startMain(0);
        // The first thing the settings item starts for a result is the Bluetooth enable request.
        Intent enable = openPrinterSettings(main);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(main).receiveResult(enable, Activity.RESULT_OK, null);
        // Answering RESULT_OK opens ConnectBTPairedActivity. The print service is created after
        // this, and its work thread is paused.
        ConnectBTPairedActivity settings = next(app, ConnectBTPairedActivity.class);
        startPrintService();

        ListView list = settings.findViewById(R.id.listViewSettingConnect);
        // The list shows the one bonded device under its name.
        assertEquals(1, list.getCount());
        assertEquals("Printer", text(list, 0, R.id.tvListItemPrinterName));
        shadowOf(list).performItemClick(0);
        // The click queues the connection on the paused work thread. idleWorkThread runs it and
        // then the main looper, so the toast, the stored address and the Connected label appear.
        idleWorkThread();
        assertEquals("Successful Connection", toast());
        assertTrue(PrintService.workThread.isConnected());
        assertEquals(PRINTER, app.getSharedPreferences(Global.BLUETOOTH_SP, Context.MODE_PRIVATE).getString("bluetooth_address", ""));
        assertEquals("Connected", text(list, 0, R.id.tvListItemConnected));

        // Refresh starts discovery; a printer found is added to the list
        assertTrue(shadowOf(settings).clickMenuItem(R.id.refresh));
        // Refresh must start adapter discovery; a found-device broadcast then appends that address
        // as the second row.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        idle();
        assertEquals(2, list.getCount());
        assertEquals("66:77:88:99:AA:BB", text(list, 1, R.id.tvListItemPrinterMac));

        assertTrue(shadowOf(settings).clickMenuItem(R.id.disconnect));
        // Disconnect drops the work thread's connection, and the rows are repopulated so the
        // Connected label is rebuilt hidden.
        assertFalse(PrintService.workThread.isConnected());
        shadowOf(list).populateItems();
        assertFalse(list.getChildAt(0).findViewById(R.id.tvListItemConnected).isShown());

        // Bluetooth refused: no printer screen
        enable = openPrinterSettings(main);
        // A cancelled enable request only toasts; the next started intent names no component, so
        // no printer screen opened.
        shadowOf(main).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertEquals("Request denied by user, or an error was encountered while", toast());
        assertEquals(null, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void sunmiOpensBleDeviceList() {
        BluetoothDevice printer = pairedPrinter(app);
        sunmi();
        bindBleService(app);
        MainActivity main = startMain(0);
        shadowOf(main).receiveResult(openPrinterSettings(main), Activity.RESULT_OK, null);
        // On the Sunmi model the enable result opens BLEDevicesActivity instead of the paired
        // list.
        BLEDevicesActivity devices = next(app, BLEDevicesActivity.class);
        idle();

        ListView list = devices.findViewById(R.id.listViewBleDevices);
        assertEquals(PRINTER, text(list, 0, R.id.tvListItemPrinterMac));
        shadowOf(list).performItemClick(0);
        // Picking a row finishes the list. The simulated GATT connection then stores the address
        // under connected_ble_dev_address in the login preferences.
        assertTrue(devices.isFinishing());
        shadowOf(printer).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED);
        idle();
        assertEquals(PRINTER, loginSp.getString("connected_ble_dev_address", ""));

        // Opened again while connected, the list is told the printer
        shadowOf(main).receiveResult(openPrinterSettings(main), Activity.RESULT_OK, null);
        // The stored address travels in the BLEDEVICE extra.
        assertEquals(PRINTER, shadowOf(app).getNextStartedActivity().getStringExtra("BLEDEVICE"));
    }

    private static Intent openPrinterSettings(MainActivity main) {
        NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.menu_print_settings, 0);
        // Fails with NullPointerException if the drawer item started nothing for a result.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    private static String text(ListView list, int row, int id) {
        // populateItems creates the row views so that getChildAt can find the asked row.
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Bluetooth on, its permissions granted and one paired printer, "Printer" at PRINTER. */
    public static BluetoothDevice pairedPrinter(Application app) {
        // The connect and scan permissions are granted so the app's Bluetooth calls are not
        // refused.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice(PRINTER);
        shadowOf(printer).setName("Printer");
        // The bonded set holds only this printer, so a paired list built from it has one row.
        Set<BluetoothDevice> bonded = new HashSet<>();
        bonded.add(printer);
        shadowOf(adapter).setBondedDevices(bonded);
        return printer;
    }

    public static void sunmi() {
        // Sets the build model and manufacturer that the device-name check reads to choose the
        // Sunmi path.
        ShadowBuild.setModel("V1s-G");
        ShadowBuild.setManufacturer("SUNMI");
    }

    /** Binding BluetoothLeService gives a created instance, as the system would. */
    public static BluetoothLeService bindBleService(Application app) {
        // The service is created first so onBind yields its binder; binding this intent then
        // connects the caller to that same instance.
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        Intent intent = new Intent(app, BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, BluetoothLeService.class), service.onBind(intent));
        return service;
    }

    /**
     * Creates the PrintService the app starts, as the system would; its work thread then runs only
     * when a test idles it.
     */
    public static void startPrintService() {
        // Creating the service sets PrintService.workThread. Its looper is paused at once, so work
        // posted to it waits for idleWorkThread.
        Robolectric.buildService(PrintService.class).create();
        shadowOf(PrintService.workThread.getLooper()).pause();
    }

    /** Lets PrintService's work thread finish what it was asked, then the main looper. */
    public static void idleWorkThread() {
        shadowOf(PrintService.workThread.getLooper()).idle();
        idle();
    }

    /** Statics outlive a test: the print worker, the handlers earlier screens left and the Sunmi printer service. */
    public static void cleanUpPrinting() {
        if (PrintService.workThread != null) {
            // The looper is unpaused before disconnect and quit, so these do not wait on a paused
            // queue; the static is then nulled so the next test starts without a worker.
            shadowOf(PrintService.workThread.getLooper()).unPause();
            PrintService.workThread.disconnectBt();
            PrintService.workThread.quit();
            PrintService.workThread = null;
        }
        // The private static handlers list is emptied by reflection, and AidlUtil's singleton
        // loses its printer service, so a later test starts unbound.
        ReflectionHelpers.<List<?>>getStaticField(PrintService.class, "handlers").clear();
        ReflectionHelpers.setField(AidlUtil.getInstance(), "printerService", null);
    }
}
