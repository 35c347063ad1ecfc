/*
 * Drives the Entry tab of MainActivity and holds helpers the exit tests reuse. They find fragments
 * and custom field rows, pick from a company or area list, park a vehicle and read back its key,
 * backdate an entry, and read the last printed slip. qr() decodes the slip's QR raster. The tests
 * save a visitor entry and check the Realtime Database temp record, the Firestore history record,
 * the slot counts and the slip. They also check the refusals for a duplicate reg, missing fields
 * and full slots.
 */
package versionx.parking.Fragment;

import android.text.InputType;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import versionx.parking.Activity.MainActivity;
import versionx.parking.AppTest;
import versionx.parking.GetterSetter.FieldInfo;
import versionx.parking.MyApplication;
import versionx.parking.R;
import versionx.parking.Util.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EntryFragmentTest extends AppTest {

    /**
     * Returns the first attached fragment of the type, or fails the test with an AssertionError if
     * there is none.
     */
    public static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The custom field row whose definition key is {@code key}. */
    public static TextView field(View entry, String key) {
        LinearLayout fields = entry.findViewById(R.id.ll_dynamic_fields);
        for (int i = 0; i < fields.getChildCount(); i++) {
            // A custom field row holds either a plain editText or an autocomplete; the FieldInfo
            // tag on whichever is present carries the definition key.
            TextView e = fields.getChildAt(i).findViewById(R.id.editText);
            if (e == null) e = fields.getChildAt(i).findViewById(R.id.autocompletetxt);
            if (((FieldInfo) e.getTag()).getKey().equals(key)) return e;
        }
        throw new AssertionError("no field " + key);
    }

    /** Picks {@code name} from the Entry tab's company or area list as a tap on its row does. */
    public static void pick(View entry, int listId, String name) {
        AutoCompleteTextView list = entry.findViewById(listId);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i).toString().equals(name)) {
                // setText with false keeps the dropdown from filtering and showing; the item click
                // listener is then called with the row index, as a tap would.
                list.setText(name, false);
                list.getOnItemClickListener().onItemClick(null, null, i, i);
                return;
            }
        }
        throw new AssertionError("no " + name);
    }

    /** Fills in and saves an entry (company null: visitor); returns its key. */
    public static String park(MainActivity main, String company, int wheels, String reg) {
        View v = fragment(main, EntryFragment.class).getView();
        if (company == null) {
            // A null company ticks the visitor box instead of picking from the list.
            v.findViewById(R.id.cb_visitor).performClick();
        } else {
            pick(v, R.id.atv_veh_company, company);
        }
        v.findViewById(wheels == 2 ? R.id.rb_two_wheeler : R.id.rb_four_wheeler).performClick();
        ((EditText) v.findViewById(R.id.et_veh_regNo)).setText(reg);
        v.findViewById(R.id.btn_save_entry).performClick();
        idle();
        String key = null;
        // The key is found by matching the reg without spaces against each temp record's reg; it
        // is null if none matches, and if several match the last one read wins.
        for (DataSnapshot c : read("parkingTempHis/biz1/grp1").getChildren())
            if (reg.replace(" ", "").equals(c.child("reg").getValue())) key = c.getKey();
        return key;
    }

    /** Moves the entry time of a parked vehicle {@code minutes} back; returns the new time. */
    public static long backdate(String key, int minutes) {
        DataSnapshot in = read("parkingTempHis/biz1/grp1/" + key + "/in/dt");
        // 60000L keeps the product a long; 90 minutes moves the time back by 5,400,000 ms.
        long dt = (Long) in.getValue() - minutes * 60000L;
        // The temp record and the Firestore history record are both moved, so they still agree on
        // the entry time.
        FirebaseDatabase.getInstance().getReference("parkingTempHis/biz1/grp1/" + key + "/in/dt").setValue(dt);
        FirebaseFirestore.getInstance().collection("parkingHistory").document(key).update(Collections.singletonMap("in.dt", dt));
        idle();
        return dt;
    }

    /** The slip bytes PrintingUtils/ExitFragment last handed on, as the app keeps them. */
    public static byte[] slip(MainActivity main) {
        // Reads the buffer the application keeps for the printer, not what a printer received.
        return ((MyApplication) main.getApplication()).getPrint().getBuf();
    }

    /** The text of the QR raster (GS v 0 lines) after the first command of an entry slip. */
    public static String qr(byte[] slip) {
        // The first command is taken to be 3 bytes, so the raster starts at offset 3. Each GS v 0
        // line is 8 header bytes, with the width in bytes at header offsets 4 and 5 (low byte
        // first), followed by that many data bytes.
        int at = 3, bytes = (slip[at + 4] & 0xFF) | (slip[at + 5] & 0xFF) << 8, rows = 0;
        while (slip[at + rows * (bytes + 8)] == 0x1D && slip[at + rows * (bytes + 8) + 1] == 0x76) rows++;
        int[] px = new int[bytes * 8 * rows];
        for (int y = 0; y < rows; y++)
            for (int x = 0; x < bytes * 8; x++)
                px[y * bytes * 8 + x] = (slip[at + y * (bytes + 8) + 8 + x / 8] >> (7 - x % 8) & 1) == 1 ? 0xFF000000 : 0xFFFFFFFF;
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bytes * 8, rows, px)))).getText();
        } catch (Exception e) {
            throw new AssertionError("no QR code in the slip", e);
        }
    }

    public static String text(byte[] slip) {
        // ISO-8859-1 maps each byte to one char, so printer control bytes cannot break decoding
        // around the readable text.
        return new String(slip, StandardCharsets.ISO_8859_1);
    }

    @Test
    public void savesVisitorEntryWithCustomFieldsSlotsAndSlip() {
        MainActivity main = startMain(0);
        View v = fragment(main, EntryFragment.class).getView();
        field(v, "mob").setText("9876543210");
        field(v, "Kx7cQ2mZp9RtLw4sVb1N").setText("Red");
        // The reg is typed with a space and saved as 1234; a visitor with two wheels.
        String key = park(main, null, 2, "12 34");

        DataSnapshot temp = read("parkingTempHis/biz1/grp1/" + key);
        assertEquals("1234", temp.child("reg").getValue());
        assertEquals("2W#1234", temp.child("regTyp").getValue());
        assertEquals("area1", temp.child("aId").getValue());
        assertEquals("comp3", temp.child("cId").getValue());
        assertEquals(2L, temp.child("typ").getValue());
        // The temp record keeps the area and company ids, the wheel count and the flag ch, which
        // also ends the QR text.
        assertEquals(true, temp.child("ch").getValue());
        long in = (Long) temp.child("in").child("dt").getValue();
        DocumentSnapshot doc = document("parkingHistory", key);
        assertEquals("1234", doc.getString("reg"));
        assertEquals("Visitors", doc.getString("cNm"));
        assertEquals("North Gate", doc.getString("aNm"));
        assertEquals(0L, ((Number) doc.get("e")).longValue());
        assertEquals(in, ((Number) doc.get("in.dt")).longValue());
        // Custom fields are stored by definition key: a plain field's text under val, and a
        // dropdown's choice under val and its option id.
        assertEquals("9876543210", doc.get("mob.val"));
        assertEquals("Red", doc.get("Kx7cQ2mZp9RtLw4sVb1N.val.o1"));
        DocumentSnapshot slots = document("parkingConfig", "comp3");
        // The slot counts under this company's config read as shown once this vehicle is in.
        assertEquals(7L, ((Number) slots.get("area.area1.2w.fs")).longValue());
        assertEquals(1L, ((Number) slots.get("area.area1.2w.ps")).longValue());
        assertEquals(11L, ((Number) slots.get("fs")).longValue());

        byte[] slip = slip(main);
        // The QR text is key#company#area#reg#wheels#entry time#ch.
        assertEquals(key + "#comp3#area1#1234#2#" + in + "#true", qr(slip));
        String text = text(slip);
        assertTrue(text, text.contains(" Veh# 1234"));
        assertTrue(text, text.contains(" IN: " + Common.formatDateTimeSecs(in)));
        assertTrue(text, text.contains(" Company: Visitors"));
        assertTrue(text, text.contains("Mobile: 9876543210"));
        assertTrue(text, text.contains("Colour: Red"));
        // The reg input is emptied after a save.
        assertEquals("", ((EditText) v.findViewById(R.id.et_veh_regNo)).getText().toString());

        // the same vehicle again: refused, the reg input widened to capitals and digits
        v.findViewById(R.id.cb_visitor).performClick();
        park(main, null, 2, "1234");
        assertEquals("This Reg no already exists,provide complete reg number..!",
                ((TextInputLayout) v.findViewById(R.id.tl_veh_regNo)).getError().toString());
        // A second save of the same reg is refused; the reg input switches to capitals so a full
        // number can be typed, and still only one temp record exists.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, ((EditText) v.findViewById(R.id.et_veh_regNo)).getInputType());
        assertEquals(1, read("parkingTempHis/biz1/grp1").getChildrenCount());
    }

    @Test
    public void refusesMissingCompanyRegAndCustomFields() {
        MainActivity main = startMain(0);
        View v = fragment(main, EntryFragment.class).getView();
        // Marks the mobile field required through the field definitions, which the form follows
        // once idle() delivers the change.
        FirebaseDatabase.getInstance().getReference("field/biz1/grp1/mods/parking/mob/req").setValue(true);
        idle();
        TextView colour = field(v, "Kx7cQ2mZp9RtLw4sVb1N");
        colour.setText("Blue");
        v.findViewById(R.id.btn_save_entry).performClick();
        idle();
        assertEquals("Select Company...", ((TextInputLayout) v.findViewById(R.id.tl_veh_company)).getError().toString());
        assertEquals("Enter Vehicle Reg.No..", ((TextInputLayout) v.findViewById(R.id.tl_veh_regNo)).getError().toString());
        assertEquals("field is mandatory...", field(v, "mob").getError().toString());
        // Typed text that is not one of the dropdown's options is refused and wiped.
        assertEquals("Select from drop down...", colour.getError().toString());
        assertEquals("", colour.getText().toString());

        // no free slot for the type: refused, the count stays at 0
        FirebaseFirestore.getInstance().collection("parkingConfig").document("comp3")
                .update(Collections.singletonMap("area.area1.2w.fs", 0));
        idle();
        field(v, "mob").setText("9876543210");
        park(main, null, 2, "4321");
        assertEquals("Parking slots were full...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(0L, ((Number) document("parkingConfig", "comp3").get("area.area1.2w.fs")).longValue());
        // No temp record at all was created by the refused save.
        assertFalse(read("parkingTempHis").exists());
    }
}
