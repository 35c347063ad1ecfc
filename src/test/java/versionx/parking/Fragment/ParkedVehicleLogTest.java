/*
 * Checks the Log tab's save rules. A blank reg is refused with an error on its layout. A custom
 * field whose req flag is set in the realtime database before the tab opens is refused while
 * blank. A filled form writes one parkingLog document and empties the reg box.
 */
package versionx.parking.Fragment;

import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Test;

import java.util.Map;

import versionx.parking.Activity.MainActivity;
import versionx.parking.AppTest;
import versionx.parking.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ParkedVehicleLogTest extends AppTest {

    @Test
    public void savesLogWithCustomFieldsAndRefusesEmptyRegOrMandatoryField() {
        MainActivity main = startMain(0);
        FirebaseDatabase.getInstance().getReference("field/biz1/grp1/mods/parkingLog/nm/req").setValue(true);
        ParkedVehicleLogFragment page = FastTrackTest.page(main, "Log", ParkedVehicleLogFragment.class);
        EditText reg = page.getView().findViewById(R.id.log_et_veh_regNo);
        // The driver input is inside the first row added to the dynamic-fields container; its
        // input class must be plain text.
        EditText driver = ((LinearLayout) page.getView().findViewById(R.id.log_ll_dynamic_fields)).getChildAt(0).findViewById(R.id.editText);
        TextInputLayout regLayout = page.getView().findViewById(R.id.log_tl_veh_regNo);
        assertEquals(InputType.TYPE_CLASS_TEXT, driver.getInputType() & InputType.TYPE_MASK_CLASS);

        driver.setText("Ravi");
        page.getView().findViewById(R.id.log_btn_save_entry).performClick();
        idle();
        // The reg check comes first: with only the driver filled, the reg layout shows the error
        // and nothing is stored.
        assertEquals("Enter Vehicle Reg.No..", regLayout.getError());
        assertEquals(0, documents("parkingLog").size());

        reg.setText("KA01AB1234");
        // A single space counts as blank for the mandatory field. On this attempt the reg error is
        // cleared.
        driver.setText(" ");
        page.getView().findViewById(R.id.log_btn_save_entry).performClick();
        idle();
        assertNull(regLayout.getError());
        assertEquals("field is mandatory...", driver.getError().toString());
        assertEquals(0, documents("parkingLog").size());

        driver.setText("Ravi");
        page.getView().findViewById(R.id.log_btn_save_entry).performClick();
        idle();
        // The saved document holds the reg, the business and group ids, and the custom field as a
        // map of its value val and its label nm.
        DocumentSnapshot log = documents("parkingLog").getDocuments().get(0);
        assertEquals("KA01AB1234", log.get("reg"));
        assertEquals("biz1", log.get("bId"));
        assertEquals("grp1", log.get("gId"));
        assertEquals("Ravi", ((Map<?, ?>) log.get("nm")).get("val"));
        assertEquals("Driver name", ((Map<?, ?>) log.get("nm")).get("nm"));
        assertEquals("", reg.getText().toString());
    }
}
