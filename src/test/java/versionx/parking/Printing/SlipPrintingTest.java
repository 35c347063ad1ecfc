/*
 * Checks what each printer path receives when a Visitors two-wheeler entry or exit is saved. On
 * Bluetooth the slip is read from the printer end of the socket on printerSide while the paused
 * work thread is idled. On the Telpo model UsbThermalPrinter's static printedLines and fault flags
 * are used. On Sunmi an IPrinterService binder records the raw data, and a BLE GATT connection
 * receives a one-letter write. entrySlip rebuilds the expected bytes with PrintingUtils from the
 * stored entry, so comparisons use the app's own formatter.
 */
package versionx.parking.Printing;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.telpo.tps550.api.printer.UsbThermalPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.PipedInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import sunmi.printer.IPrinterService;
import versionx.parking.Activity.MainActivity;
import versionx.parking.AppTest;
import versionx.parking.Fragment.EntryFragmentTest;
import versionx.parking.MyApplication;
import versionx.parking.R;
import versionx.parking.Util.Global;
import versionx.parking.Util.PrintingUtils;
import versionx.parking.WardenPrinter.AidlUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Entry and exit slips on each printer path Common.getDeviceName() picks, for a Visitors (pay and
 * park, charged) two-wheeler of grp1.
 */
public class SlipPrintingTest extends AppTest {
    /** The printer's side: one thread, as a pipe takes its reader to be gone once it ends. */
    private final ExecutorService printerSide = Executors.newSingleThreadExecutor();

    @Before
    public void noPrinterLeft() {
        // Clears any print worker, handlers or Sunmi service left by another test class before
        // this test starts.
        PrinterSettingsTest.cleanUpPrinting();
    }

    @After
    public void stopPrinting() {
        // shutdownNow interrupts a reader still blocked on the pipe before the work thread is torn
        // down.
        printerSide.shutdownNow();
        PrinterSettingsTest.cleanUpPrinting();
        // UsbThermalPrinter's statics outlive a test, so its lines and fault flags are reset here.
        UsbThermalPrinter.printedLines.clear();
        UsbThermalPrinter.paperOut = false;
        UsbThermalPrinter.overHeat = false;
    }

    @Test
    public void bluetoothPrinterReceivesEntrySlip() throws Exception {
        PrinterSettingsTest.pairedPrinter(app);
        MainActivity main = startMain(0);
        PrinterSettingsTest.startPrintService();
        // commit writes synchronously, so the stored address is in place before the save.
        app.getSharedPreferences(Global.BLUETOOTH_SP, Context.MODE_PRIVATE).edit()
                .putString(Global.BLUETOOTH_ADDRESS, PrinterSettingsTest.PRINTER).commit();

        // Not connected, printer stored: the slip waits for the connection, then goes out
        saveVisitorEntry(main, "1234");
        // Idling the work thread lets it connect to the stored address and send the slip that was
        // waiting.
        PrinterSettingsTest.idleWorkThread();
        assertTrue(PrintService.workThread.isConnected());
        // printed reads exactly as many bytes as the expected slip has.
        assertArrayEquals(entrySlip("1234"), printed(entrySlip("1234").length));
        // After the slip goes out, the application's pending print is cleared.
        assertNull(((MyApplication) app).getPrint());

        // Connected: sent at once
        saveVisitorEntry(main, "5678");
        // printed still idles the work thread, which writes on the open connection.
        assertArrayEquals(entrySlip("5678"), printed(entrySlip("5678").length));

        // No printer connected, none stored
        PrintService.workThread.disconnectBt();
        // With the address cleared as well there is no printer to reach, so only a toast results.
        app.getSharedPreferences(Global.BLUETOOTH_SP, Context.MODE_PRIVATE).edit().clear().commit();
        saveVisitorEntry(main, "9012");
        assertEquals("Please connect to the printer from settings menu", toast());
    }

    @Test
    public void telpoPrinterPrintsEntryAndExitSlips() throws Exception {
        // This model and manufacturer pair selects the Telpo printer path.
        ShadowBuild.setModel("TPS900");
        ShadowBuild.setManufacturer("Balps");
        MainActivity main = startMain(0);

        saveVisitorEntry(main, "1234");
        // Telpo printing runs on separate threads, so the test joins them before reading lines.
        joinPrintThreads();
        assertTrue(UsbThermalPrinter.printedLines.contains(" Veh#: 1234"));
        assertTrue(UsbThermalPrinter.printedLines.contains(" Company: Visitors"));
        UsbThermalPrinter.printedLines.clear();

        ((EditText) main.findViewById(R.id.et_exit_veh_regno)).setText("1234");
        main.findViewById(R.id.btn_exit_vehicle).performClick();
        idle();
        joinPrintThreads();
        // The exit slip starts with the reg line, then the ENTRY and EXIT times, and carries the
        // fare of 10.
        assertEquals("Veh#: 1234", UsbThermalPrinter.printedLines.get(0));
        assertTrue(UsbThermalPrinter.printedLines.get(1).startsWith("ENTRY: "));
        assertTrue(UsbThermalPrinter.printedLines.get(2).startsWith("EXIT: "));
        assertTrue(UsbThermalPrinter.printedLines.contains("Amount:10"));

        // The printer's faults are shown, the no-paper notice once and only for no paper
        UsbThermalPrinter.paperOut = true;
        saveVisitorEntry(main, "5678");
        joinPrintThreads();
        idle();
        // Paper out raises an alert titled with the noPaper string.
        assertEquals(app.getString(R.string.noPaper), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(1, noPaperNotices());
        UsbThermalPrinter.paperOut = false;
        UsbThermalPrinter.overHeat = true;
        saveVisitorEntry(main, "9012");
        joinPrintThreads();
        idle();
        assertEquals(app.getString(R.string.overTemp), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The overheat alert shows the overTemp message and adds no second no-paper notice, so the
        // count stays at 1.
        assertEquals(1, noPaperNotices());
    }

    @Test
    public void sunmiPrinterServiceGetsSlipAndBleGetsA() {
        BluetoothDevice printer = PrinterSettingsTest.pairedPrinter(app);
        PrinterSettingsTest.sunmi();
        List<byte[]> printed = new ArrayList<>();
        // Records each buffer handed to sendRAWData; printerInit does nothing.
        IPrinterService.Stub printerService = new IPrinterService.Stub() {
            @Override
            public void printerInit() {
            }

            @Override
            public void sendRAWData(byte[] data) {
                printed.add(data);
            }
        };
        // The printer service of the device, bound as MyApplication does at start
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IPrinterService.BIND_ACTION).setPackage(IPrinterService.SERVICE_PACKAGE),
                new ComponentName(IPrinterService.SERVICE_PACKAGE, "PrinterService"), printerService);
        // Connecting now binds to the registered binder, so AidlUtil holds the service before
        // MainActivity starts.
        AidlUtil.getInstance().connectPrinterService(app);
        PrinterSettingsTest.bindBleService(app);
        // The BLE printer MainActivity reconnects to at start
        loginSp.edit().putString("connected_ble_dev_address", PrinterSettingsTest.PRINTER).commit();
        MainActivity main = startMain(0);

        // MainActivity's reconnect opened one GATT client on the printer. A primary service with
        // one writable characteristic is made discoverable, then the connection is reported.
        BluetoothGatt gatt = shadowOf(printer).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(printer).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();

        saveVisitorEntry(main, "1234");
        // The entry slip reaches the printer service as a single buffer, and the letter A is
        // written over BLE.
        assertEquals(1, printed.size());
        assertArrayEquals(entrySlip("1234"), printed.get(0));
        assertEquals("A", new String(shadowOf(gatt).getLatestWrittenBytes()));

        // An exit after 2 h 3 min sends no "A"
        BluetoothGattCharacteristic other = service.getCharacteristics().get(0);
        // A direct write leaves B as the latest written value, so B still being latest after the
        // exit shows the exit wrote nothing over BLE.
        other.setValue("B");
        gatt.writeCharacteristic(other);
        EntryFragmentTest.backdate(documents("parkingHistory").getDocuments().get(0).getId(), 123);
        ((EditText) main.findViewById(R.id.et_exit_veh_regno)).setText("1234");
        main.findViewById(R.id.btn_exit_vehicle).performClick();
        idle();
        // The exit slip is the printer service's second buffer.
        assertEquals(2, printed.size());
        assertEquals("B", new String(shadowOf(gatt).getLatestWrittenBytes()));
    }

    /** How many no-paper notices have been shown. */
    private int noPaperNotices() {
        int notices = 0;
        // Counts shown framework AlertDialogs whose title equals the noPaper string; dialogs of
        // other classes are ignored.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof android.app.AlertDialog
                    && app.getString(R.string.noPaper).equals(String.valueOf(shadowOf((android.app.AlertDialog) dialog).getTitle()))) {
                notices++;
            }
        }
        return notices;
    }

    /** Ticks Visitors on the Entry tab (afresh: a save keeps the tick), types the reg no and saves. */
    private static void saveVisitorEntry(MainActivity main, String reg) {
        CheckBox visitor = main.findViewById(R.id.cb_visitor);
        // Unticking first when the box is already ticked means each call ends with exactly one
        // tick click.
        if (visitor.isChecked()) {
            visitor.performClick();
        }
        visitor.performClick();
        ((TextView) main.findViewById(R.id.et_veh_regNo)).setText(reg);
        main.findViewById(R.id.btn_save_entry).performClick();
        idle();
    }

    /** The slip PrintingUtils makes for the saved entry with this reg no. */
    private byte[] entrySlip(String reg) {
        for (DocumentSnapshot doc : documents("parkingHistory")) {
            // Finds the stored entry by reg. It builds the map with that entry's in.dt, fixed
            // company Visitors, type 2, area1 and charged true, then formats it with comp3, the
            // document id and an empty list.
            if (reg.equals(doc.get("reg"))) {
                Map<String, Object> entry = new HashMap<>();
                entry.put("reg", reg);
                entry.put("in", doc.get("in.dt"));
                entry.put("cNm", "Visitors");
                entry.put("typ", 2);
                entry.put("aId", "area1");
                entry.put("ch", true);
                return new PrintingUtils(app).entryReceiptFormat(entry, "comp3", doc.getId(), new ArrayList<>());
            }
        }
        // No stored entry has this reg, so the test fails.
        throw new AssertionError("no entry " + reg);
    }

    /** Lets the work thread write, reading n bytes at the printer's end of the socket meanwhile. */
    private byte[] printed(int n) throws Exception {
        // The work thread's private socket is read by reflection; what the thread writes to it
        // comes out of this pipe.
        BluetoothSocket socket = ReflectionHelpers.getField(PrintService.workThread, "socket");
        PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
        // The read runs on printerSide because readNBytes blocks until n bytes arrive, and the
        // work thread writes only while this thread idles it.
        Future<byte[]> read = printerSide.submit(() -> sink.readNBytes(n));
        PrinterSettingsTest.idleWorkThread();
        // Waits at most 20 seconds; if fewer than n bytes arrive in that time, the get fails the
        // test.
        return read.get(20, TimeUnit.SECONDS);
    }

    /** Waits for MainActivity's Telpo print threads. */
    private static void joinPrintThreads() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads whose class name starts with MainActivity's, such as its inner or anonymous
            // Thread subclasses, are joined for up to 20 seconds each.
            if (thread.getClass().getName().startsWith(MainActivity.class.getName())) {
                thread.join(20000);
            }
        }
    }
}
