/*
 * Exercises the Slots tab's plus and minus buttons against the free-slot counts in parkingConfig
 * documents; each button acts only after a Yes confirmation. Plus takes a free slot and minus
 * returns one, and the shown number follows the stored one. Minus past the total and plus at zero
 * free are refused with toasts and leave the store unchanged.
 */
package versionx.parking.Fragment;

import android.content.DialogInterface;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import versionx.parking.Activity.MainActivity;
import versionx.parking.AppTest;
import versionx.parking.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SlotOperationTest extends AppTest {
    /**
     * Set by the test before any helper runs; the helpers read their views from it.
     */
    private SlotOperationFragment page;

    /** Taps {@code id} (+ or -) and Yes in the confirmation it asks. */
    private void tapAndConfirm(int id) {
        page.getView().findViewById(id).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String shown() {
        return ((TextView) page.getView().findViewById(R.id.tv_slot_num)).getText().toString();
    }

    private static long stored(String field) {
        // Reads a comp1 parkingConfig field as a long; comp1 is the company picked as Acme Corp in
        // this test.
        return ((Number) document("parkingConfig", "comp1").get(field)).longValue();
    }

    @Test
    public void plusAndMinusChangeFreeSlotsUpToTheTotal() {
        MainActivity main = startMain(0);
        page = FastTrackTest.page(main, "Slots", SlotOperationFragment.class);
        shadowOf(main).clickMenuItem(R.id.slot_area_selection);
        idle();
        FastTrackTest.pick("Acme Corp");
        assertEquals("20", shown());

        tapAndConfirm(R.id.iv_add_slot);
        assertEquals("19", shown());
        // Plus lowers area1's two-wheeler free count from 20 to 19, and the company-wide fs to 29
        // along with it.
        assertEquals(19, stored("area.area1.2w.fs"));
        assertEquals(29, stored("fs"));

        tapAndConfirm(R.id.iv_sub_slot);
        assertEquals("20", shown());
        assertEquals(20, stored("area.area1.2w.fs"));

        // A further minus would go above the total of 20, so it is refused and nothing changes.
        tapAndConfirm(R.id.iv_sub_slot);
        assertEquals("Reached total slots limit..", toast());
        assertEquals("20", shown());
        assertEquals(20, stored("area.area1.2w.fs"));

        ((RadioButton) page.getView().findViewById(R.id.rb_slot_four_wheeler)).setChecked(true);
        // Checking four-wheeler switches the shown count to that type's 10 without any
        // confirmation.
        assertEquals("10", shown());
        tapAndConfirm(R.id.iv_add_slot);
        assertEquals("9", shown());
        assertEquals(9, stored("area.area1.4w.fs"));

        // no free slot left: refused, nothing stored
        FirebaseFirestore.getInstance().collection("parkingConfig").document("comp2")
                .update(Collections.singletonMap("area.area1.4w.fs", 0));
        // Globex's four-wheeler free count was just forced to 0, so after picking Globex plus has
        // no slot to take.
        shadowOf(main).clickMenuItem(R.id.slot_area_selection);
        idle();
        FastTrackTest.pick("Globex");
        assertEquals("0", shown());
        tapAndConfirm(R.id.iv_add_slot);
        assertEquals("Parking slots were full...", toast());
        assertEquals("0", shown());
        assertEquals(0L, ((Number) document("parkingConfig", "comp2").get("area.area1.4w.fs")).longValue());
    }
}
