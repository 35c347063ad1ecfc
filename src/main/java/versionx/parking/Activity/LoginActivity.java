/*
 * Signs a business device in with a device code and password, then loads its business record and
 * stores what later screens read. onClick checks the two fields and calls isUserRegistered, which
 * authenticates through Firebase Auth, then queries the "biz" node for the matching code and
 * copies its fields into the login preferences. A single group finishes login at once, while
 * several go through openDialogForGroupSelection, which saves the same values. Both completion
 * paths call updateDevice to record this handset under the business, then replace the task with
 * MainActivity after setting the logged-in flag that the splash screen checks.
 */
package versionx.parking.Activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import versionx.parking.BuildConfig;
import versionx.parking.GetterSetter.Groups;
import versionx.parking.R;
import versionx.parking.Util.Common;
import versionx.parking.Util.Global;
import versionx.parking.Util.PersistentDatabase;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    TextInputLayout tl_login_pwd, tl_login_code;
    Button btn_verify;
    AlertDialog.Builder alertdialog;
    /**
     * Login preferences opened under Global.LOGIN_SP. SplashScreenActivity reads the logged-in
     * flag from this same file, and updateDevice reads the business and group ids saved here.
     */
    SharedPreferences loginSp;
    TextInputEditText et_login_pwd, et_login_code;
    /**
     * Progress dialog kept as a field so that the asynchronous callbacks of isUserRegistered can
     * dismiss it on every outcome.
     */
    ProgressDialog dialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        InitUI();
    }

    /**
     * Looks up the views and opens the preferences. It must run before any click, since
     * isUserRegistered and updateDevice use these fields.
     */
    public void InitUI() {
        loginSp = getSharedPreferences(Global.LOGIN_SP, MODE_PRIVATE);
        et_login_pwd = findViewById(R.id.et_login_password);
        et_login_code = findViewById(R.id.et_login_code);
        btn_verify = findViewById(R.id.btn_code_login);
        btn_verify.setOnClickListener(this);
        tl_login_pwd = findViewById(R.id.tl_login_password);
        tl_login_code = findViewById(R.id.tl_login_code);
    }

    /**
     * Runs two asynchronous steps in order: sign-in, then a one-time read of the business whose
     * code matches. Every failure branch dismisses the progress dialog and shows a toast, leaving
     * the user on this screen to try again.
     */
    public void isUserRegistered() {
        final ArrayList<Groups> gl = new ArrayList<>();
        dialog = new ProgressDialog(this);
        dialog.show();
        dialog.setMessage("Verifying...");
        // Both values are trimmed, matching the emptiness checks in onClick, so surrounding spaces
        // never reach the sign-in or the query.
        final String deviceCode = et_login_code.getText().toString().trim();
        final String password = et_login_pwd.getText().toString().trim();
        // The device code signs in as an e-mail account on a fixed domain
        FirebaseAuth.getInstance().signInWithEmailAndPassword(deviceCode + "@device-login.example", password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Resolves the "biz" node of the database that PersistentDatabase
                            // returns.
                            final DatabaseReference myRef =
                                    PersistentDatabase.getDatabase().getReference().getDatabase().getReference("biz");
                            // Matches children of "biz" whose "code" equals the typed device code.
                            // The listener fires once with all matches and does not stay attached.
                            myRef.orderByChild("code").equalTo(deviceCode).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(final DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.exists()) {
                                        // Each matching business is handled in turn, so if several
                                        // share a code, the later one's values overwrite the
                                        // stored ones.
                                        for (final DataSnapshot ds : dataSnapshot.getChildren()) {
                                            // Keeps this business node cached and synced locally
                                            // after login.
                                            myRef.child(ds.getKey()).keepSynced(true);
                                            loginSp.edit().putString(Global.BIZ_ID, ds.getKey()).apply();
                                            loginSp.edit().putString(Global.BIZ_TYPE, ds.child("typ").getValue(String.class)).apply();
                                            loginSp.edit().putString("biz_company_name", ds.child("nm").getValue(String.class)).apply();
                                            // Records the build's version code at login time
                                            // alongside the business data.
                                            loginSp.edit().putInt("logged_in_version_code", BuildConfig.VERSION_CODE).apply();
                                            // Each child of "grp" becomes a Groups entry, with the
                                            // child key as its id and its "nm" value as its name.
                                            for (DataSnapshot snapshot : ds.child("grp").getChildren()) {
                                                Groups g = new Groups();
                                                g.setGroupId(snapshot.getKey());
                                                g.setGroupName(snapshot.child("nm").getValue().toString());
                                                gl.add(g);
                                                dialog.dismiss();
                                            }
                                            // With more than one group the user picks one in a
                                            // dialog. With none login stops here; otherwise the
                                            // only group is stored directly and login completes.
                                            if (gl.size() > 1) {
                                                openDialogForGroupSelection(gl, ds);
                                            } else if (gl.isEmpty()) {
                                                dialog.dismiss();
                                                Toast.makeText(LoginActivity.this, "No group found!", Toast.LENGTH_SHORT).show();
                                            } else {
                                                SharedPreferences.Editor editor = loginSp.edit();
                                                editor.putString(Global.GROUP_ID, gl.get(0).getGroupId());
                                                editor.putString("groupName", gl.get(0).getGroupName());
                                                // Expiry date and profile image are optional in the
                                                // record and are stored only when present.
                                                if (ds.hasChild("expDt")) {
                                                    editor.putString(Global.BIZ_EXPIRY_DATE, ds.child("expDt").getValue().toString());
                                                }
                                                if (ds.hasChild("img")) {
                                                    editor.putString("ProfileImg", ds.child("img").getValue().toString());
                                                }
                                                editor.apply();
                                                // Runs after editor.apply(), whose in-memory update
                                                // is immediate, so updateDevice reads the group id
                                                // just saved when it writes gId.
                                                updateDevice();
                                                dialog.dismiss();
                                                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                                                // Together these flags start MainActivity in a fresh
                                                // task with the existing stack cleared, so Back does
                                                // not return to login.
                                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                // Set just before leaving. On the next launch,
                                                // SplashScreenActivity sends the user straight to
                                                // MainActivity when this flag is true.
                                                loginSp.edit().putBoolean(Global.IS_LOGGED_IN, true).apply();
                                                finish();
                                                startActivity(i);
                                            }
                                        }
                                    } else {
                                        // The sign-in succeeded, but no business has this code.
                                        dialog.dismiss();
                                        Toast toast = Toast.makeText(LoginActivity.this, "Invalid code!", Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                    // The read was cancelled or refused, and the database's own
                                    // message is shown as it is.
                                    dialog.dismiss();
                                    Toast.makeText(LoginActivity.this, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            // The email/password sign-in built from the code did not succeed.
                            dialog.dismiss();
                            Toast.makeText(LoginActivity.this, "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                dialog.dismiss();
                Toast.makeText(LoginActivity.this, "Authentication failed.",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Registers this handset under device/<business id>/<app name>/<Android ID>, reading BIZ_ID
     * and GROUP_ID from the preferences, so it must be called after both are saved. It reads the
     * node once first so that an existing device name can be kept.
     */
    private void updateDevice() {

        // ANDROID_ID serves as the device's key in the database path and is also stored locally as
        // "uuid".
        final String uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        final DatabaseReference deviceRef = PersistentDatabase.getDatabase().getReference("device/" + loginSp.getString(Global.BIZ_ID, "") + "/" + Global.APP_NAME + "/" + uuid);
        loginSp.edit().putString("uuid", uuid).apply();
        // The default device name is the current time, formatted with the pattern "hh:mm a". It is
        // saved locally on every call but sent to the database only when the node has no name yet.
        final String s = Common.getCurrentTime("hh:mm a");
        loginSp.edit().putString("device_name", s).apply();

        deviceRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                HashMap<String, Object> updates = new HashMap<>();
                updates.put("status", true);
                updates.put("del", false);
                // Only a missing name is filled in, so a name already set on this node survives
                // later logins.
                if (!dataSnapshot.hasChild("nm")) {
                    updates.put("nm", s);
                }
                updates.put("ver", BuildConfig.VERSION_NAME);
                updates.put("dt", Calendar.getInstance().getTimeInMillis());
                updates.put("app", Global.APP_NAME);
                // updateChildren merges just these keys and leaves the node's other children
                // untouched.
                deviceRef.updateChildren(updates);
                deviceRef.child("gId").setValue(loginSp.getString(Global.GROUP_ID, ""));
                // The messaging token arrives through a Task and is written once it is there.
                FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String token) {
                        deviceRef.child("token").setValue(token);
                    }
                });

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Shows the group names as a single-choice list. Tapping any item saves that group along with
     * the business's person name, expiry date and image, registers the device and opens
     * MainActivity, finishing the same way as the one-group path in isUserRegistered.
     */
    public void openDialogForGroupSelection(final ArrayList<Groups> gl, final DataSnapshot ds) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("Select Group");
        // Names are copied in list order, so the clicked index which points to the same entry in
        // groupName and in gl.
        final String[] groupName = new String[gl.size()];

        for (int i = 0; i < gl.size(); i++) {
            groupName[i] = gl.get(i).getGroupName();
        }

        // Item 0 appears checked at first, but nothing is saved until the user taps an item.
        builder.setSingleChoiceItems(groupName, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                loginSp.edit().putString(Global.GROUP_ID, gl.get(which).getGroupId()).apply();
                loginSp.edit().putString(Global.BIZ_PERSON_NAME, ds.child("person").child("nm").getValue().toString()).apply();
                SharedPreferences.Editor editor = loginSp.edit();
                // This apply commits groupName. The later puts on the same editor are committed by
                // the second apply.
                editor.putString("groupName", groupName[which]).apply();
                if (ds.hasChild("expDt")) {
                    editor.putString(Global.BIZ_EXPIRY_DATE, ds.child("expDt").getValue().toString());
                }
                if (ds.hasChild("img")) {
                    editor.putString("ProfileImg", ds.child("img").getValue().toString());
                }
                editor.apply();
                updateDevice();

                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                loginSp.edit().putBoolean(Global.IS_LOGGED_IN, true).apply();
                finish();
                startActivity(i);
                // Here dialog is the click callback's parameter, so this closes the group picker,
                // not the progress dialog field.
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void onClick(View v) {
        // Checks the device code before the password, which is checked only once the code is
        // non-empty, so at most one new error shows per click. Sign-in starts only when both
        // fields are filled.
        if (v.getId() == R.id.btn_code_login) {
            if (et_login_code.getText().toString().trim().isEmpty()) {
                tl_login_code.setErrorEnabled(true);
                tl_login_code.setError("Enter device code...");
            } else {
                tl_login_code.setErrorEnabled(false);
                if (et_login_pwd.getText().toString().trim().isEmpty()) {
                    tl_login_pwd.setErrorEnabled(true);
                    tl_login_pwd.setError("Enter password...");
                } else {
                    isUserRegistered();
                }
            }

        }
    }
}
