/*
 * Drives the Exit tab of MainActivity over vehicles parked with the entry helpers. An exit can be
 * looked up by typed reg, by a scanned QR code passed back as the scanner's activity result, or
 * from a row of the parked list. The lookup opens the vehdialog fragment with reg, times and fare,
 * and prints an exit slip. Out in that dialog marks the history record done (e = 1) with the
 * amount and out time. It removes the temp record and briefly writes parkingOutHis. Asking again
 * for the same reg shows the finished record read-only.
 */
package versionx.parking.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import versionx.parking.Activity.MainActivity;
import versionx.parking.AppTest;
import versionx.parking.MyApplication;
import versionx.parking.R;
import versionx.parking.Util.Common;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static versionx.parking.Fragment.EntryFragmentTest.field;
import static versionx.parking.Fragment.EntryFragmentTest.fragment;
import static versionx.parking.Fragment.EntryFragmentTest.park;
import static versionx.parking.Fragment.EntryFragmentTest.pick;
import static versionx.parking.Fragment.EntryFragmentTest.qr;
import static versionx.parking.Fragment.EntryFragmentTest.slip;
import static versionx.parking.Fragment.EntryFragmentTest.text;

public class ExitFragmentTest extends AppTest {

    private static View dialog(MainActivity main) {
        // The exit dialog is the fragment tagged vehdialog; this throws if it is not open.
        return main.getSupportFragmentManager().findFragmentByTag("vehdialog").getView();
    }

    private static String shown(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void exitByReg(View exit, String reg) {
        ((EditText) exit.findViewById(R.id.et_exit_veh_regno)).setText(reg);
        exit.findViewById(R.id.btn_exit_vehicle).performClick();
        idle();
    }

    /** Taps Scan and gives the scanner's answer back as its activity result. */
    private static void scan(MainActivity main, View exit, String contents) {
        // The scanner is whatever activity Scan started for a result; answering it with
        // SCAN_RESULT stands in for a real scan.
        exit.findViewById(R.id.btn_scan_qrcode).performClick();
        Intent scanner = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
        idle();
    }

    private static View row(View exit, int position) {
        RecyclerView list = exit.findViewById(R.id.rv_vehicle_list);
        // Exact 480x800 specs give the list a real size, so layout creates holders for the visible
        // rows.
        list.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(800, EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int parked(View exit) {
        return ((RecyclerView) exit.findViewById(R.id.rv_vehicle_list)).getAdapter().getItemCount();
    }

    @Test
    public void exitsByRegWithPayAndParkFareSlipAndOut() {
        MainActivity main = startMain(0);
        View exit = fragment(main, ExitFragment.class).getView();
        String key = park(main, "Globex", 4, "5678");
        // Backdating by 90 minutes gives 1 Hours 30 Min on the slip.
        long in = EntryFragmentTest.backdate(key, 90);

        // Globex has no rates: the pay-and-park company's 4w band 61-240 min applies
        exitByReg(exit, "5678");
        View d = dialog(main);
        assertEquals("5678", shown(d, R.id.dialog_tv_veh_reg));
        assertEquals(Common.formatDateTimeSecs(in), shown(d, R.id.dialog_tv_veh_InTime));
        assertEquals("60", shown(d, R.id.dialog_tv_veh_Amount));
        String out = shown(d, R.id.dialog_tv_veh_outTime);
        String text = text(slip(main));
        assertTrue(text, text.contains("Veh#: 5678"));
        assertTrue(text, text.contains("ENTRY: " + Common.formatDateTimeSecs(in)));
        assertTrue(text, text.contains("EXIT: " + out));
        assertTrue(text, text.contains("1 Hours 30 Min"));
        assertTrue(text, text.contains("Amount:60"));

        List<Object> outHis = new ArrayList<>();
        // parkingOutHis is written and then removed by the exit (checked gone below), so a
        // listener collects each value of e seen while it existed.
        FirebaseDatabase.getInstance().getReference("parkingOutHis/" + key).addValueEventListener(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                outHis.add(snapshot.child("e").getValue());
            }

            public void onCancelled(DatabaseError error) {
            }
        });
        d.findViewById(R.id.btn_out).performClick();
        idle();
        DocumentSnapshot doc = document("parkingHistory", key);
        assertEquals(1L, ((Number) doc.get("e")).longValue());
        assertEquals(60L, ((Number) doc.get("amt")).longValue());
        assertEquals(out, Common.formatDateTimeSecs(((Number) doc.get("out.dt")).longValue()));
        assertFalse(read("parkingTempHis/biz1/grp1/" + key).exists());
        assertTrue(outHis.toString(), outHis.contains(1L));
        assertFalse(read("parkingOutHis/" + key).exists());
        // The area1 4w slot counts under parkingConfig/comp2 read as shown after this exit.
        DocumentSnapshot slots = document("parkingConfig", "comp2");
        assertEquals(5L, ((Number) slots.get("area.area1.4w.fs")).longValue());
        assertEquals(0L, ((Number) slots.get("area.area1.4w.ps")).longValue());

        // asked again: the completed record, read-only
        exitByReg(exit, "5678");
        d = dialog(main);
        assertEquals(View.VISIBLE, d.findViewById(R.id.tv_exit).getVisibility());
        // A finished record shows the exit label instead of the Out button, with the stored fare.
        assertEquals(View.GONE, d.findViewById(R.id.btn_out).getVisibility());
        assertEquals("60", shown(d, R.id.dialog_tv_veh_Amount));
    }

    @Test
    public void reprintsAndExitsFromQrCodeAndParkedList() {
        MainActivity main = startMain(0);
        View entry = fragment(main, EntryFragment.class).getView();
        View exit = fragment(main, ExitFragment.class).getView();
        field(entry, "mob").setText("9876543210");
        field(entry, "Kx7cQ2mZp9RtLw4sVb1N").setText("Red");
        String key = park(main, null, 2, "1111");
        String code = qr(slip(main));
        assertEquals(1, parked(exit));

        // entry-slip reprint from the list row: the same QR code and the printable custom fields
        ((MyApplication) main.getApplication()).setPrint(null);
        row(exit, 0).findViewById(R.id.btn_entry_slip_print).performClick();
        idle();
        assertEquals(code, qr(slip(main)));
        String text = text(slip(main));
        assertTrue(text, text.contains(" Veh# 1111"));
        assertTrue(text, text.contains("Mobile: 9876543210"));
        assertTrue(text, text.contains("Colour: Red"));

        scan(main, exit, code);
        View d = dialog(main);
        assertEquals("1111", shown(d, R.id.dialog_tv_veh_reg));
        // Just after entry the 2w fare shows 10.
        assertEquals("10", shown(d, R.id.dialog_tv_veh_Amount));
        d.findViewById(R.id.btn_close_dialog).performClick();
        idle();

        row(exit, 0).findViewById(R.id.btn_exit_slip_print).performClick();
        idle();
        d = dialog(main);
        assertEquals("1111", shown(d, R.id.dialog_tv_veh_reg));
        d.findViewById(R.id.btn_out).performClick();
        idle();
        assertEquals(1L, ((Number) document("parkingHistory", key).get("e")).longValue());
        assertFalse(read("parkingTempHis/biz1/grp1/" + key).exists());
        // Out removes the vehicle's row from the parked list.
        assertEquals(0, parked(exit));
    }

    @Test
    public void listsEverySelectedAreaAndDropsARowAsItGoesOut() {
        MainActivity main = startMain(1);
        AlertDialog areas = (AlertDialog) ShadowDialog.getLatestDialog();
        // Login 1 opens an area chooser at start; the first item is chosen and confirmed.
        areas.getListView().performItemClick(null, 0, 0);
        areas.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // West Wing added later: East Wing is listed afresh, once
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_sel_area, 0);
        idle();
        areas = (AlertDialog) ShadowDialog.getLatestDialog();
        areas.getListView().performItemClick(null, 1, 1);
        areas.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        View entry = fragment(main, EntryFragment.class).getView();
        View exit = fragment(main, ExitFragment.class).getView();
        pick(entry, R.id.atv_veh_area, "East Wing");
        idle();
        park(main, "Annexe Tenants", 2, "2001");
        pick(entry, R.id.atv_veh_area, "West Wing");
        idle();
        park(main, "Annexe Tenants", 2, "2002");
        assertEquals(2, parked(exit));

        // Row order is not fixed, so which reg went out is read from the dialog, and the other
        // must be the one left.
        row(exit, 0).findViewById(R.id.btn_exit_slip_print).performClick();
        idle();
        String out = shown(dialog(main), R.id.dialog_tv_veh_reg);
        dialog(main).findViewById(R.id.btn_out).performClick();
        idle();
        assertEquals(1, parked(exit));
        assertEquals(out.equals("2001") ? "2002" : "2001", shown(row(exit, 0), R.id.tv_veh_reg));
    }

    @Test
    public void refusesEmptyUnknownRegAndInvalidQrCode() {
        MainActivity main = startMain(0);
        View exit = fragment(main, ExitFragment.class).getView();
        exitByReg(exit, "");
        // An empty reg is refused at the input, before any lookup.
        assertEquals("Enter vehicle registration no..", ((TextInputLayout) exit.findViewById(R.id.tl_exit_veh_regNo)).getError().toString());
        exitByReg(exit, "9999");
        assertEquals("No record found...", toast());
        // A text with the right number of parts is still refused when the wheel count and time are
        // not numbers; text with no # parts is refused the same way.
        scan(main, exit, "k1#comp3#area1#1234#two#now#true");
        assertEquals("Invalid QrCode...", toast());
        scan(main, exit, "hello");
        assertEquals("Invalid QrCode...", toast());
    }
}
