/*
 * Starts the app under Robolectric and prints what the first screen after the splash shows,
 * asserting nothing; the output goes to standard output, one line per visible text.
 */
package versionx.parking;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import versionx.parking.Activity.SplashScreenActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): Robolectric, the host, starts SplashScreenActivity, lets the
 * 3-second splash pass, opens the screen it asks for and prints that screen's visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Three seconds of looper time covers the splash wait; a shorter wait would leave no
        // started activity to open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // When no activity was started, the run prints a message and ends instead of failing.
        if (next == null) {
            System.out.println("The splash screen opened nothing.");
            return;
        }
        // The activity is built from the same intent, so it receives its extras.
        Activity screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The intent must name an explicit component; its class is loaded by name, and a
            // missing class becomes IllegalStateException.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view) {
        // A view that is not shown is skipped together with its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Prints the text if there is any. An empty EditText prints its hint in brackets, and
            // other empty views print nothing.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text instanceof EditText && text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (!shown.isEmpty()) {
                System.out.println(shown);
            }
        }
        if (view instanceof ViewGroup) {
            // Children are visited depth-first in child order, so the output follows the layout
            // tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
