/*
 * Picks the first screen at launch. After confirming that Google Play services is usable, it waits
 * three seconds and opens MainActivity when the logged-in flag in the login preferences is true,
 * or LoginActivity otherwise. If the services check fails, no navigation is scheduled and the
 * screen closes, either once the platform's error dialog is dismissed or right away with a toast.
 */
package versionx.parking.Activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import versionx.parking.R;
import versionx.parking.Util.Common;
import versionx.parking.Util.Global;

public class SplashScreenActivity extends AppCompatActivity {
private SharedPreferences sp;
    /**
     * Created on the main thread while the activity is constructed, so the delayed runnable also
     * runs on the main thread.
     */
    private final Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        initGUI();
        if (checkPlayServices()) {
            // Routing waits 3000 ms and reads the logged-in flag only when it runs.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (sp.getBoolean(Global.IS_LOGGED_IN, false)) {
                        Intent i = new Intent(getApplicationContext(), MainActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Finishing before starting the next screen keeps the splash screen out of
                        // the back stack.
                        finish();
                        startActivity(i);
                    } else {
                        Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        finish();
                        startActivity(i);

                    }


                }
            }, 3000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen closed during the delay opens nothing.
        handler.removeCallbacksAndMessages(null);
    }

    public void initGUI() {
        sp = getSharedPreferences(Global.LOGIN_SP, MODE_PRIVATE);
        ProgressBar pb = findViewById(R.id.pb_splashScreen);
        pb.getIndeterminateDrawable().setColorFilter(Color.parseColor("#1C83C4"), PorterDuff.Mode.MULTIPLY);
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                // Google's error dialog lets the user resolve fixable problems with the services
                // installation.
                Dialog dialog = googleApiAvailability.getErrorDialog(this, resultCode, 12345);

                dialog.show();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The screen closes when that dialog goes away, whether or not the problem
                        // was resolved.
                        finish();
                    }
                });
            } else {
                Common.showToast(SplashScreenActivity.this, "Google Play Service issue!");
                finish();
            }
            // Returning false keeps onCreate from scheduling the delayed routing.
            return false;
        }
        return true;
    }
}
