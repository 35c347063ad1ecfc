/*
 * Tests area selection through MainActivity's multi-choice dialog and checks both places the
 * choice is kept: the preference set of "id#name" strings and the area node under
 * device/biz1/parking/dev1. Each helper ends with idle(), so queued database callbacks and UI
 * posts run before the asserts. Group 1 lists two areas and shows the dialog on start. Group 0 has
 * a single area, which is stored without asking.
 */
package versionx.parking.Activity;

import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import versionx.parking.AppTest;
import versionx.parking.R;
import versionx.parking.Util.Global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AreaSelectionTest extends AppTest {

    private static void selectArea(MainActivity main) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.menu_sel_area, 0);
        idle();
    }

    private static void tick(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        // The view is null and the id is the position. In the dialog's multi-choice list, this
        // toggles the item's checked state.
        list.performItemClick(null, position, position);
        idle();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private Set<String> areaKeys() {
        return loginSp.getStringSet(Global.AREA_KEYS, new HashSet<>());
    }

    @Test
    public void severalAreasArePickedInTheDialog() {
        MainActivity main = startMain(1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ok(dialog);
        // Confirming with nothing ticked shows a toast and leaves the dialog open.
        assertEquals("Select atleast one area", toast());
        assertTrue(dialog.isShowing());

        // Sorted by name: East Wing, West Wing.
        tick(dialog, 1);
        ok(dialog);
        assertFalse(dialog.isShowing());
        // Each stored entry joins the area id and the area name with "#".
        assertEquals(Collections.singleton("area3#West Wing"), areaKeys());
        DataSnapshot area = read("device/biz1/parking/dev1/area");
        assertEquals(1, area.getChildrenCount());
        assertEquals("West Wing", area.child("area3").getValue());

        selectArea(main);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Reopening the dialog restores the earlier choice as checked, so ticking position 0 adds
        // East Wing instead of replacing West Wing.
        assertTrue(dialog.getListView().isItemChecked(1));
        tick(dialog, 0);
        ok(dialog);
        assertEquals(new HashSet<>(java.util.Arrays.asList("area2#East Wing", "area3#West Wing")), areaKeys());
        area = read("device/biz1/parking/dev1/area");
        assertEquals("East Wing", area.child("area2").getValue());
        assertEquals("West Wing", area.child("area3").getValue());

        // West Wing unticked: no longer assigned to the device
        selectArea(main);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        tick(dialog, 1);
        ok(dialog);
        area = read("device/biz1/parking/dev1/area");
        // Unticking removes area3's child from the device node, not just from the preferences.
        assertEquals(1, area.getChildrenCount());
        assertEquals("East Wing", area.child("area2").getValue());
    }

    @Test
    public void oneAreaIsStoredWithoutAskingAndNoneAsksToConfigure() {
        MainActivity main = startMain(0);
        assertEquals(Collections.singleton("area1#North Gate"), areaKeys());
        // Passes whether no dialog was ever created or the latest one is closed.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        // Once area1's typ no longer holds its original value, the menu finds no area to offer and
        // shows the configure toast instead of a dialog.
        FirebaseFirestore.getInstance().collection("parkingConfig").document("area1")
                .update(Collections.singletonMap("typ", "gone"));
        idle();
        selectArea(main);
        assertEquals("Please Configure Area...", toast());
    }
}
