/*
 * Times the splash screen's routing on the paused main looper. With Play services available, it
 * waits 3 seconds, starts Main or Login depending on IS_LOGGED_IN, and finishes. A resolvable
 * error from ShadowGoogleApiAvailability shows the resolution dialog, and the splash stays until
 * that dialog is dismissed. An unresolvable error shows a toast and closes at once.
 */
package versionx.parking.Activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import versionx.parking.AppTest;
import versionx.parking.ShadowGoogleApiAvailability;
import versionx.parking.Util.Global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashScreenTest extends AppTest {

    private SplashScreenActivity splash() {
        return Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
    }

    private static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void opensMainWhenLoggedInElseLoginAfterThreeSeconds() {
        loginSp.edit().putBoolean(Global.IS_LOGGED_IN, true).apply();
        SplashScreenActivity splash = splash();
        // After 2900 ms nothing has started; 100 ms more reaches 3000 ms, and Main starts at that
        // boundary.
        wait(2900);
        assertNull(shadowOf(app).getNextStartedActivity());
        wait(100);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The flag is read when the second splash is created, so this one goes to Login.
        loginSp.edit().putBoolean(Global.IS_LOGGED_IN, false).apply();
        splash();
        wait(3000);
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playServicesMissingShowsItsDialogAndClosesOnDismiss() {
        loginSp.edit().putBoolean(Global.IS_LOGGED_IN, true).apply();
        // SERVICE_MISSING counts as user-resolvable, so a dialog is shown instead of a toast.
        ShadowGoogleApiAvailability.result = ConnectionResult.SERVICE_MISSING;
        SplashScreenActivity splash = splash();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Even after the full delay nothing starts while the dialog is open, so navigation waits
        // on Play services.
        wait(3000);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNull(next);
        assertFalse(splash.isFinishing());
        // Dismissing the dialog, not the timer, is what finishes the splash.
        dialog.dismiss();
        idle();
        assertTrue(splash.isFinishing());

        // An error the user cannot resolve: a toast, and the screen closes at once.
        ShadowGoogleApiAvailability.result = ConnectionResult.INTERNAL_ERROR;
        splash = splash();
        assertEquals("Google Play Service issue!", toast());
        assertTrue(splash.isFinishing());
    }
}
