/*
 * Drives the Fast Track tab end to end under Robolectric. Writing a JPEG and broadcasting it adds
 * a row to the recorded-vehicles list, and tapping that row opens a dialog whose Save writes an
 * entry and, on a second capture of the same reg, an exit. page and pick are static so the other
 * fragment tests reuse them for tab switching and list-dialog choices. The open record is read
 * from the realtime path parkingTempHis/biz1/grp1, while history and slot counts come from
 * Firestore documents. setEntryTime rewrites the stored entry time to stage a parking duration.
 */
package versionx.parking.Fragment;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import versionx.parking.Activity.MainActivity;
import versionx.parking.AppTest;
import versionx.parking.R;
import versionx.parking.Util.Global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FastTrackTest extends AppTest {
    /**
     * Ninety minutes in milliseconds, 90 × 60 000 = 5 400 000; both tests move the stored entry
     * time by this amount to get a 90-minute stay.
     */
    private static final long MINUTES_90 = TimeUnit.MINUTES.toMillis(90);

    /** Taps the Main screen's tab {@code title} and returns its page, of {@code type}. */
    static <T extends Fragment> T page(MainActivity main, String title, Class<T> type) {
        TabLayout tabs = main.findViewById(R.id.tabs);
        // Selects every tab whose text equals title. With no match nothing is selected, and
        // whatever fragment of the type is already attached is returned.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabs.getTabAt(i).getText().toString().equals(title)) {
                tabs.getTabAt(i).select();
            }
        }
        // Idles so the tab switch attaches the page before the fragment manager is searched.
        idle();
        // Returns the first attached fragment that is an instance of type, or null if there is
        // none; the match is by class in list order, not by tab.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** Taps the row labelled {@code label} in the list dialog shown last. */
    static void pick(String label) {
        // Assumes the latest dialog is an AppCompat AlertDialog; any other dialog class fails with
        // ClassCastException.
        ListView list = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Rows are matched by the adapter item's toString(), so the label must be equal exactly;
        // only the first match is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(label)) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // No row matched, so the test fails with the label named.
        throw new AssertionError("no " + label + " in the dialog");
    }

    /** A picture taken by CameraActivity for fast track: a real JPEG and its broadcast. */
    private void photo(String name) throws IOException {
        File file = new File(app.getFilesDir(), name);
        // An 8×8 RGB image is written as JPEG, so the file at the broadcast path is a decodable
        // picture rather than empty bytes.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // The broadcast is limited to the app's package and carries requestCode 2000 and the file
        // path as extras.
        Intent taken = new Intent(Global.PHOTO_TAKEN_ACTION).setPackage(app.getPackageName());
        taken.putExtra("requestCode", 2000).putExtra("path", file.getPath());
        app.sendBroadcast(taken);
        idle();
    }

    private static RecyclerView list(FastTrackVehiclesFragment page) {
        RecyclerView list = page.getView().findViewById(R.id.rv_recorded_vehicles);
        // A measure and layout pass into a 1000×2000 box creates the view holders; without it
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /** Taps the first row of the list, types {@code reg} into the dialog it opens and taps Save. */
    private FastTrackVehicleDialog save(MainActivity main, FastTrackVehiclesFragment page, String reg) {
        // Needs at least one row; with an empty list the holder is null and this throws
        // NullPointerException.
        list(page).findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        // Found by the fragment tag recDialog, so the dialog must be showing by now. It is
        // returned so a caller can keep typing into it after a refused save.
        FastTrackVehicleDialog dialog = (FastTrackVehicleDialog) main.getSupportFragmentManager().findFragmentByTag("recDialog");
        ((EditText) dialog.getView().findViewById(R.id.et_rec_veh_regNo)).setText(reg);
        dialog.getView().findViewById(R.id.btn_record_entry).performClick();
        idle();
        return dialog;
    }

    private static DataSnapshot openRecord() {
        DataSnapshot temp = read("parkingTempHis/biz1/grp1");
        // The first child of the group's open-record node, or null when the node has no children;
        // each test keeps at most one vehicle open.
        return temp.getChildrenCount() == 0 ? null : temp.getChildren().iterator().next();
    }

    private static void setEntryTime(DataSnapshot record, long dt) {
        // Writes straight into the open record's in/dt, then idles so the app sees the new time
        // before the next capture.
        FirebaseDatabase.getInstance().getReference("parkingTempHis/biz1/grp1/" + record.getKey() + "/in/dt").setValue(dt);
        idle();
    }

    private static long number(DocumentSnapshot doc, String field) {
        // The field is cast to Number and narrowed to long whatever numeric type comes back; a
        // missing field throws NullPointerException.
        return ((Number) doc.get(field)).longValue();
    }

    @Test
    public void photoSavedAsEntryThenTrackedExitWithFare() throws IOException {
        MainActivity main = startMain(0);
        FastTrackVehiclesFragment page = page(main, "Fast Track", FastTrackVehiclesFragment.class);
        photo("car1.jpg");
        // The capture broadcast alone adds one row.
        assertEquals(1, list(page).getAdapter().getItemCount());

        // nothing chosen yet
        FastTrackVehicleDialog dialog = save(main, page, "1234");
        // With no area or company stored the save is refused with a toast, and nothing reaches
        // parkingHistory.
        assertEquals("Configure Area and Company..", toast());
        assertTrue(documents("parkingHistory").size() == 0);

        shadowOf(main).clickMenuItem(R.id.fasttrack_area_selection);
        idle();
        // grp1's one area was stored at start, so only the companies are asked for
        pick("Globex");
        // Both choices are kept in the login preferences as id#name strings.
        assertEquals("area1#North Gate", loginSp.getString("FASTTRACK_SELECTED_AREA", ""));
        assertEquals("comp2#Globex", loginSp.getString("FASTTRACK_SELECTED_COMPANY", ""));

        EditText reg = dialog.getView().findViewById(R.id.et_rec_veh_regNo);
        // A single space counts as a blank reg and is refused with a field error; the same dialog
        // is then saved with 1234.
        reg.setText(" ");
        dialog.getView().findViewById(R.id.btn_record_entry).performClick();
        idle();
        assertEquals("RegNo is required..", reg.getError());
        assertTrue(documents("parkingHistory").size() == 0);
        reg.setText("1234");
        dialog.getView().findViewById(R.id.btn_record_entry).performClick();
        idle();

        DataSnapshot record = openRecord();
        // The open record's key is also the parkingHistory document id. The entry has e = 0, and
        // it takes one comp2 area1 two-wheeler slot, leaving 9.
        DocumentSnapshot entry = document("parkingHistory", record.getKey());
        assertEquals("1234", entry.get("reg"));
        assertEquals("area1", entry.get("aId"));
        assertEquals("comp2", entry.get("cId"));
        assertEquals(0, number(entry, "e"));
        assertEquals("2W#1234", record.child("regTyp").getValue());
        assertEquals(9, number(document("parkingConfig", "comp2"), "area.area1.2w.fs"));
        // A successful save removes the photo's row from the list.
        assertEquals(0, list(page).getAdapter().getItemCount());

        // the same vehicle 90 minutes later: Globex has no bands, the pay-and-park ones give 20
        setEntryTime(record, System.currentTimeMillis() - MINUTES_90);
        photo("car2.jpg");
        save(main, page, "1234");
        // The second save of 1234 closes the same record: e becomes 1, amt is 20 for 90 minutes,
        // out.dt is set, the open record is gone and the slot is returned, 9 back to 10.
        DocumentSnapshot exit = document("parkingHistory", record.getKey());
        assertEquals(1, number(exit, "e"));
        assertEquals(20, number(exit, "amt"));
        assertNotNull(exit.get("out.dt"));
        assertNull(openRecord());
        assertEquals(10, number(document("parkingConfig", "comp2"), "area.area1.2w.fs"));
    }

    @Test
    public void captureEarlierThanStoredEntryKeepsRealDuration() throws IOException {
        MainActivity main = startMain(0);
        // Area and company are stored up front, so the first save needs no menu choice.
        loginSp.edit().putString("FASTTRACK_SELECTED_AREA", "area1#North Gate")
                .putString("FASTTRACK_SELECTED_COMPANY", "comp3#Visitors").apply();
        FastTrackVehiclesFragment page = page(main, "Fast Track", FastTrackVehiclesFragment.class);
        photo("in.jpg");
        save(main, page, "77");
        DataSnapshot record = openRecord();

        // the open record holds an entry time 90 minutes after this capture
        photo("earlier.jpg");
        // Read after the photo broadcast, so the capture time recorded by the app is at or before
        // this value.
        long capture = System.currentTimeMillis();
        setEntryTime(record, capture + MINUTES_90);
        save(main, page, "77");
        DocumentSnapshot exit = document("parkingHistory", record.getKey());
        long in = number(exit, "in.dt");
        // The exit keeps the earlier capture time as in.dt instead of the later stored time: it is
        // at most capture and less than 60 000 ms before it.
        assertTrue(in <= capture && capture - in < 60000);
        // The stored later time becomes out.dt, so the stay is still 90 minutes and the fare is
        // the same 20.
        assertEquals(capture + MINUTES_90, number(exit, "out.dt"));
        assertEquals(20, number(exit, "amt"));
    }
}
