/*
 * Opens the wrong-parking dialog from the drawer and checks its save. An empty reg or an empty
 * charge is refused with a mandatory-field error on its layout, and nothing is written. A full
 * form writes one wrongParking document and shows a success toast.
 */
package versionx.parking.Fragment;

import android.widget.EditText;
import android.widget.RadioButton;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Test;

import versionx.parking.Activity.MainActivity;
import versionx.parking.AppTest;
import versionx.parking.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class WrongParkingTest extends AppTest {

    @Test
    public void savesWrongParkingAndRefusesEmptyRegOrCharge() {
        MainActivity main = startMain(0);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_wrong_parking, 0);
        idle();
        // The dialog is found by its class name used as the fragment tag, after the drawer action
        // has been idled.
        WrongParkingDialogFragment dialog = (WrongParkingDialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(WrongParkingDialogFragment.class.getName());
        EditText reg = dialog.getView().findViewById(R.id.et_wp_regNo);
        EditText charge = dialog.getView().findViewById(R.id.et_wp_charge);
        TextInputLayout regLayout = dialog.getView().findViewById(R.id.tl_wp_regNo);
        TextInputLayout chargeLayout = dialog.getView().findViewById(R.id.tl_wp_charge);

        charge.setText("200");
        dialog.getView().findViewById(R.id.btn_wp_save).performClick();
        // Asserted without idling, so the error is set during the click itself.
        assertEquals("field is mandatory..", regLayout.getError());
        reg.setText("KA01AB1234");
        charge.setText("");
        dialog.getView().findViewById(R.id.btn_wp_save).performClick();
        assertNull(regLayout.getError());
        // With the reg filled its error clears, and the empty charge is reported instead.
        assertEquals("field is mandatory..", chargeLayout.getError());
        idle();
        // Idling before counting shows that neither refused save reached Firestore.
        assertEquals(0, documents("wrongParking").size());

        charge.setText("200");
        ((RadioButton) dialog.getView().findViewById(R.id.rb_wp_four_wheeler)).setChecked(true);
        ((EditText) dialog.getView().findViewById(R.id.et_wp_descp)).setText(" Blocking gate ");
        dialog.getView().findViewById(R.id.btn_wp_save).performClick();
        idle();
        // The four-wheeler radio stores typ 4, the charge is stored as the number 200, and the
        // description is trimmed of its surrounding spaces.
        DocumentSnapshot wrong = documents("wrongParking").getDocuments().get(0);
        assertEquals("KA01AB1234", wrong.get("reg"));
        assertEquals(4, ((Number) wrong.get("typ")).intValue());
        assertEquals(200, ((Number) wrong.get("ch")).intValue());
        assertEquals("Blocking gate", wrong.get("desc"));
        assertEquals("biz1", wrong.get("bId"));
        assertEquals("Data Saved Successfully...", toast());
    }
}
