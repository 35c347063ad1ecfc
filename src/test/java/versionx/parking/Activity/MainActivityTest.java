/*
 * Checks that an open MainActivity follows live Realtime Database data. The flags under
 * masterData/biz1/grp2/parking/wf set the tabs and the wrong-parking menu item. The device node
 * sets the header name, answers a version request and logs out on status false.
 * admin/app/parking/ver shows or hides the update banner. Writes go through set(), which idles the
 * looper so listeners fire before each assert.
 */
package versionx.parking.Activity;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import versionx.parking.AppTest;
import versionx.parking.R;
import versionx.parking.Util.Global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    /**
     * The write is queued without waiting for its result; idle() then runs it together with the
     * listeners it triggers.
     */
    private static void set(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        idle();
    }

    /**
     * Titles come back in tab order, so the asserts also fix the order of the tabs.
     */
    private static List<String> tabs(MainActivity main) {
        TabLayout tabLayout = main.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            titles.add(tabLayout.getTabAt(i).getText().toString());
        }
        return titles;
    }

    private static boolean wrongParkingShown(MainActivity main) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        return nav.getMenu().findItem(R.id.menu_wrong_parking).isVisible();
    }

    private static String header(MainActivity main, int id) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        return ((TextView) nav.getHeaderView(0).findViewById(id)).getText().toString();
    }

    @Test
    public void tabsAndWrongParkingFollowMasterDataFlags() {
        String flags = "masterData/biz1/grp2/parking/wf/";
        // With nEntry missing, Entry and Exit still show, so an absent flag acts like true.
        FirebaseDatabase.getInstance().getReference(flags + "nEntry").removeValue();
        MainActivity main = startMain(1);
        assertEquals(Arrays.asList("Entry", "Exit"), tabs(main));
        assertFalse(wrongParkingShown(main));

        set(flags + "log", true);
        assertEquals(Arrays.asList("Entry", "Exit", "Log"), tabs(main));
        set(flags + "wp", true);
        assertTrue(wrongParkingShown(main));
        set(flags + "nEntry", false);
        assertEquals(Arrays.asList("Log"), tabs(main));
        assertEquals(View.GONE, main.findViewById(R.id.tabs).getVisibility());
        set(flags + "log", false);
        set(flags + "nEntry", true);
        set(flags + "wp", false);
        // Turning the flags back restores the first layout, so tabs are rebuilt from the current
        // flags and not only added to.
        assertEquals(Arrays.asList("Entry", "Exit"), tabs(main));
        assertFalse(wrongParkingShown(main));

        // All of grp1's flags on.
        main = startMain(0);
        assertEquals(Arrays.asList("Entry", "Exit", "Fast Track", "Log", "Slots"), tabs(main));
        assertTrue(wrongParkingShown(main));
    }

    @Test
    public void deviceNodeRenamesAnswersAndLogsOut() {
        MainActivity main = startMain(0);
        String device = "device/biz1/parking/dev1";
        assertEquals("City Centre Parking", header(main, R.id.nav_header_businessName));
        assertEquals("Main Building", header(main, R.id.nav__header_groupName));
        assertEquals(read(device + "/nm").getValue(), header(main, R.id.nav__header_deviceName));

        set(device + "/nm", "Gate A");
        assertEquals("Gate A", header(main, R.id.nav__header_deviceName));
        assertEquals("Gate A", loginSp.getString("device_name", ""));

        HashMap<String, Object> request = new HashMap<>();
        request.put("ver", "old");
        // Setting l to "ver" is a request. The device answers by writing its version 2.6.4 to ver,
        // over "old", and clears l to "" so the request is answered once.
        request.put("l", "ver");
        FirebaseDatabase.getInstance().getReference(device).updateChildren(request);
        idle();
        DataSnapshot node = read(device);
        assertEquals("2.6.4", node.child("ver").getValue());
        assertEquals("", node.child("l").getValue());

        set(device + "/status", false);
        // status false finishes Main, clears the login flag and starts Login.
        assertTrue(main.isFinishing());
        assertFalse(loginSp.getBoolean(Global.IS_LOGGED_IN, false));
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A fresh splash screen then also routes to Login after its 3 seconds, so the logout was
        // saved.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void versionBannerAndOldLogins() {
        MainActivity main = startMain(0);
        View banner = main.findViewById(R.id.layout_app_expired);
        assertEquals(View.GONE, banner.getVisibility());
        set("admin/app/parking/ver", "2.7.0");
        assertEquals(View.VISIBLE, banner.getVisibility());
        set("admin/app/parking/ver", "2.6.4");
        assertEquals(View.GONE, banner.getVisibility());

        // A login stored by a version before code 10 is logged out when Main opens.
        loggedIn(0);
        // Written after login and before Main is built, so Main reads the value when it opens.
        loginSp.edit().putInt(Global.LOGGED_IN_VERSION_CODE, 9).apply();
        Intent next = shadowOf(app).getNextStartedActivity();
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        assertTrue(main.isFinishing());
        assertFalse(loginSp.getBoolean(Global.IS_LOGGED_IN, false));
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
