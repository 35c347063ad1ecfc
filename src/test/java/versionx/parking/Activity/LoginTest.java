/*
 * Signs in through LoginActivity against the example data and checks what a login writes: the
 * login preferences, the device node under device/biz1/parking/dev1, and the next started
 * activity. Two groups bring up a picker, where index 1 picks grp2. A single group is stored
 * without asking. Blank input, an unknown code, a wrong password and a business with no groups all
 * stop with a message and leave the device logged out.
 */
package versionx.parking.Activity;


import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;

import versionx.parking.AppTest;
import versionx.parking.R;
import versionx.parking.Util.Global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

    @Test
    public void signsInPicksGroupAndRegistersDevice() {
        loggedIn(1);
        assertEquals("biz1", loginSp.getString(Global.BIZ_ID, ""));
        assertEquals("grp2", loginSp.getString(Global.GROUP_ID, ""));
        assertEquals("Annexe", loginSp.getString(Global.GROUP_NAME, ""));
        assertTrue(loginSp.getBoolean(Global.IS_LOGGED_IN, false));
        // getNextStartedActivity takes the intent off Robolectric's queue, so each started
        // activity can be read only once.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        com.google.firebase.database.DataSnapshot device = read("device/biz1/parking/dev1");
        assertEquals(true, device.child("status").getValue());
        assertEquals("grp2", device.child("gId").getValue());
        // The device registers the messaging token it gets from the getToken task.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), device.child("token").getValue());
    }

    @Test
    public void refusesUnknownCodeAndWrongPassword() {
        // A single space counts as empty. The error appears on the field's TextInputLayout, and no
        // toast is shown (checked below).
        LoginActivity login = login(" ", "park1001");
        assertEquals("Enter device code...", ((TextInputLayout) login.findViewById(R.id.tl_login_code)).getError());
        login = login("1001", " ");
        assertEquals("Enter password...", ((TextInputLayout) login.findViewById(R.id.tl_login_password)).getError());
        assertNull(toast());
        login("9999", "park9999");
        assertEquals("Invalid code!", toast());
        login("1001", "wrong");
        assertEquals("Authentication failed.", toast());
        // Code and password are valid here, so only the missing group list can cause the "No group
        // found!" toast.
        FirebaseDatabase.getInstance().getReference("biz/biz1/grp").removeValue();
        login("1001", "park1001");
        assertEquals("No group found!", toast());
        assertTrue(!loginSp.getBoolean(Global.IS_LOGGED_IN, false));
    }

    @Test
    public void storesTheOnlyGroupWithoutAsking() {
        // With grp2 removed only grp1 remains, so no picker appears and loggedIn's dialog click
        // cannot be used.
        FirebaseDatabase.getInstance().getReference("biz/biz1/grp/grp2").removeValue();
        login("1001", "park1001");
        assertEquals("grp1", loginSp.getString(Global.GROUP_ID, ""));
        assertEquals("Main Building", loginSp.getString(Global.GROUP_NAME, ""));
        assertTrue(loginSp.getBoolean(Global.IS_LOGGED_IN, false));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("grp1", read("device/biz1/parking/dev1/gId").getValue());
    }
}
