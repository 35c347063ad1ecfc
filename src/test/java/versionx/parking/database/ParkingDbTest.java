/*
 * Checks that launching MainActivity checks out vehicles parked longer than the maximum read from
 * the login preferences. Three vehicles are parked and backdated, and only the two past the limit
 * are expected to leave the temporary parking records. Those two must also get history entries
 * marked e and mo, and the area's slot counts must change to match.
 */
package versionx.parking.database;

import android.content.Intent;

import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Test;
import org.robolectric.Robolectric;

import versionx.parking.Activity.MainActivity;
import versionx.parking.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static versionx.parking.Fragment.EntryFragmentTest.backdate;
import static versionx.parking.Fragment.EntryFragmentTest.park;

public class ParkingDbTest extends AppTest {

    @Test
    public void mainChecksOutVehiclesParkedLongerThanMaximumHours() {
        // The first activity only parks the three vehicles. They share every argument but the
        // number, so only the backdated entry times below tell them apart.
        MainActivity main = startMain(0);
        String old = park(main, "Globex", 4, "1001");
        String older = park(main, "Globex", 4, "1003");
        String recent = park(main, "Globex", 4, "1002");
        // The offsets 49*60, 50*60 and 47*60 fall either side of 48*60, the limit asserted next,
        // so exactly two entries exceed it. The oldest entry is not the first one parked.
        backdate(old, 49 * 60);
        backdate(older, 50 * 60);
        backdate(recent, 47 * 60);
        // The boundary the backdates are built around depends on this stored value being 48.
        assertEquals(48, loginSp.getInt("maximum_out_time_check", 0));

        // A second MainActivity is built because the check runs during its setup. idle() lets
        // pending main-looper work finish before any record is read.
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        idle();
        assertFalse(read("parkingTempHis/biz1/grp1/" + old).exists());
        assertFalse(read("parkingTempHis/biz1/grp1/" + older).exists());
        assertTrue(read("parkingTempHis/biz1/grp1/" + recent).exists());
        DocumentSnapshot slots = document("parkingConfig", "comp2");
        // A ps of 1 matches the single vehicle still parked out of the three.
        assertEquals(1L, ((Number) slots.get("area.area1.4w.ps")).longValue());
        assertEquals(4L, ((Number) slots.get("area.area1.4w.fs")).longValue());
        DocumentSnapshot history = document("parkingHistory", old);
        // A checked-out entry gets e set to 1 and the mo flag, while the recent entry below keeps
        // e at 0.
        assertEquals(1L, ((Number) history.get("e")).longValue());
        assertEquals(true, history.get("mo"));
        assertEquals(0L, ((Number) document("parkingHistory", recent).get("e")).longValue());
    }
}
