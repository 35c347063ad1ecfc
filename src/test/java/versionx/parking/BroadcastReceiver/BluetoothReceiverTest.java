/*
 * Drives the Bluetooth receiver that MainActivity registers, using a paired printer saved as the
 * preferred address. It broadcasts device-found, adapter-state and ACL-disconnect intents and
 * reads the print service's work-thread connection after each one. Every broadcast goes through
 * send(), which idles the main looper before the next assertion. found() also drains the work
 * thread, where the connect happens. Printing state is cleared on both sides of the test so no
 * connection crosses into another test.
 */
package versionx.parking.BroadcastReceiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import versionx.parking.AppTest;
import versionx.parking.Printing.PrintService;
import versionx.parking.Printing.PrinterSettingsTest;
import versionx.parking.Util.Global;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The receiver MainActivity registers on an ordinary device keeps the Bluetooth printer link in
 * step with what Bluetooth reports.
 */
public class BluetoothReceiverTest extends AppTest {

    /**
     * Annotated as both setup and teardown, so it runs before and after each test and nothing left
     * by this test or an earlier one stays behind.
     */
    @Before
    @After
    public void noPrinterLeft() {
        PrinterSettingsTest.cleanUpPrinting();
    }

    @Test
    public void reconnectsSavedPrinterAndDropsLinkWhenBluetoothGoes() {
        BluetoothDevice printer = PrinterSettingsTest.pairedPrinter(app);
        startMain(0);
        PrinterSettingsTest.startPrintService();
        // commit() writes synchronously, so the saved address is in place before the first
        // broadcast; the next two checks show that only a device at this address is connected.
        app.getSharedPreferences(Global.BLUETOOTH_SP, Context.MODE_PRIVATE).edit()
                .putString(Global.BLUETOOTH_ADDRESS, PrinterSettingsTest.PRINTER).commit();

        // A found device at any other address must leave the link down.
        found(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB"));
        assertFalse(PrintService.workThread.isConnected());
        found(printer);
        assertTrue(PrintService.workThread.isConnected());

        // STATE_ON keeps an existing link; only the STATE_OFF below drops it.
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertTrue(PrintService.workThread.isConnected());
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertFalse(PrintService.workThread.isConnected());

        // Robolectric gives every connection one shared socket, closed now; a device makes a new one
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        found(printer);
        assertTrue(PrintService.workThread.isConnected());
        // An ACL disconnect naming the printer also tears the link down, with Bluetooth still on.
        send(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        assertFalse(PrintService.workThread.isConnected());
    }

    private void found(BluetoothDevice device) {
        send(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // The connect runs on the print service's work thread, so that thread is drained as well
        // before isConnected() is read.
        PrinterSettingsTest.idleWorkThread();
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }
}
