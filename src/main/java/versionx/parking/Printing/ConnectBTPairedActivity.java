package versionx.parking.Printing;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import versionx.parking.Fragment.SettingsFragment;
import versionx.parking.R;

/**
 * Printer settings screen: hosts SettingsFragment, which lists the printers and owns the
 * refresh and disconnect menu.
 */
public class ConnectBTPairedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_bt_paired);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.connect_bt_container, new SettingsFragment())
                    .commit();
        }
    }
}
