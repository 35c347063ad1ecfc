package versionx.parking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.google.android.gms.common.ConnectionResult;
import com.google.firebase.FirebaseStubServer;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import versionx.parking.Activity.LoginActivity;
import versionx.parking.Activity.MainActivity;
import versionx.parking.Util.Global;

import static org.robolectric.Shadows.shadowOf;

/**
 * What every test starts from: the example data file freshly loaded, Play services present, and
 * helpers that sign the device in through LoginActivity and open MainActivity as the app does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected SharedPreferences loginSp;

    @Before
    public void startHost() {
        FirebaseStubServer.reset();
        ShadowGoogleApiAvailability.result = ConnectionResult.SUCCESS;
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        loginSp = app.getSharedPreferences(Global.LOGIN_SP, Context.MODE_PRIVATE);
    }

    /** Types the device code and password on the Login screen and taps Login. */
    protected LoginActivity login(String code, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_code)).setText(code);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.btn_code_login).performClick();
        idle();
        return login;
    }

    /** Signs in as the example device (code 1001) and picks group {@code group} (0: grp1, 1: grp2). */
    protected void loggedIn(int group) {
        login("1001", "park1001");
        AlertDialog groups = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(groups).clickOnItem(group);
        idle();
    }

    /** Opens MainActivity as the app's next started screen does, signed in to {@code group}. */
    protected MainActivity startMain(int group) {
        loggedIn(group);
        Intent next = shadowOf(app).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return main;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static <T extends Activity> T next(Application app, Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The Realtime Database node at {@code path}, as the server holds it now. */
    protected static DataSnapshot read(String path) {
        AtomicReference<DataSnapshot> seen = new AtomicReference<>();
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                seen.set(snapshot);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return seen.get();
    }

    /** The Firestore document {@code collection/id}, as the server holds it now. */
    protected static DocumentSnapshot document(String collection, String id) {
        AtomicReference<DocumentSnapshot> seen = new AtomicReference<>();
        FirebaseFirestore.getInstance().collection(collection).document(id).get().addOnSuccessListener(seen::set);
        idle();
        return seen.get();
    }

    /** Every document of {@code collection}. */
    protected static QuerySnapshot documents(String collection) {
        AtomicReference<QuerySnapshot> seen = new AtomicReference<>();
        FirebaseFirestore.getInstance().collection(collection).get().addOnSuccessListener(seen::set);
        idle();
        return seen.get();
    }
}
