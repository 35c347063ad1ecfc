package versionx.parking.Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import versionx.parking.Camera.CameraActivity;
import versionx.parking.Fragment.EntryFragment;
import versionx.parking.Fragment.ExitFragment;
import versionx.parking.Fragment.FastTrackVehiclesFragment;
import versionx.parking.Fragment.ParkedVehicleLogFragment;
import versionx.parking.Fragment.SlotOperationFragment;
import versionx.parking.GetterSetter.ImagePath;
import versionx.parking.GetterSetter.ViewPagerFragment;
import versionx.parking.OfflineDataBase.FirebaseImagePath;

/**
 * Helpers shared by the screens: messages, time formats, input filters, the Main screen's tabs,
 * logout, the device name, and photos (files, camera, upload queue).
 */
public class Common {

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showAlertDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * The current time in the given SimpleDateFormat pattern, for example "hh:mm a" gives
     * "09:30 AM".
     */
    public static String getCurrentTime(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    /**
     * For example "05-03-2024 09:30 AM".
     */
    public static String formatDateTime(long milliSeconds) {
        return new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.getDefault()).format(new Date(milliSeconds));
    }

    /**
     * For example "05-03-2024 09:30:15 AM".
     */
    public static String formatDateTimeSecs(long milliSeconds) {
        return new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a", Locale.getDefault()).format(new Date(milliSeconds));
    }

    public static long toMilliSeconds(int hours) {
        return hours * 60L * 60L * 1000L;
    }

    /**
     * Keeps only the letters A to Z and the digits; small letters are turned into capitals.
     */
    public static InputFilter getCapsTextNumFilter() {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuilder sb = new StringBuilder();
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (c >= 'a' && c <= 'z') {
                        sb.append(Character.toUpperCase(c));
                    } else if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                        sb.append(c);
                    }
                }
                // null keeps the source as typed.
                if (sb.toString().contentEquals(source.subSequence(start, end))) {
                    return null;
                }
                return sb.toString();
            }
        };
    }

    /**
     * Model followed by manufacturer, for example "V1s-G" and "SUNMI" give "V1s-GSUNMI".
     */
    public String getDeviceName() {
        return Build.MODEL + Build.MANUFACTURER;
    }

    /**
     * The Main screen's tabs, switched on by the master-data flags in the login preferences:
     * normal_entry (Entry and Exit, on when not stored), fast_track_entry, parked_vehicles_log
     * and slot_entry (off when not stored).
     */
    public static List<ViewPagerFragment> getViewPagerFragments(SharedPreferences loginSp) {
        List<ViewPagerFragment> viewPagerFragments = new ArrayList<>();
        if (loginSp.getBoolean(Global.NORMAL_ENTRY, true)) {
            viewPagerFragments.add(new ViewPagerFragment("Entry", new EntryFragment()));
            viewPagerFragments.add(new ViewPagerFragment("Exit", new ExitFragment()));
        }
        if (loginSp.getBoolean(Global.FAST_TRACK_ENTRY, false)) {
            viewPagerFragments.add(new ViewPagerFragment("Fast Track", new FastTrackVehiclesFragment()));
        }
        if (loginSp.getBoolean(Global.PARKED_VEHICLES_LOG, false)) {
            viewPagerFragments.add(new ViewPagerFragment("Log", new ParkedVehicleLogFragment()));
        }
        if (loginSp.getBoolean(Global.SLOT_ENTRY, false)) {
            viewPagerFragments.add(new ViewPagerFragment("Slots", new SlotOperationFragment()));
        }
        return viewPagerFragments;
    }

    /**
     * Sets the tab titles in bold. tabStrip is the TabLayout's first child, which holds one view
     * per tab.
     */
    public static void changeTabFont(ViewGroup tabStrip, Context context) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            View tab = tabStrip.getChildAt(i);
            if (!(tab instanceof ViewGroup)) {
                continue;
            }
            for (int j = 0; j < ((ViewGroup) tab).getChildCount(); j++) {
                View child = ((ViewGroup) tab).getChildAt(j);
                if (child instanceof TextView) {
                    ((TextView) child).setTypeface(Typeface.DEFAULT_BOLD);
                }
            }
        }
    }

    /**
     * Clears the login preferences, so the splash screen opens Login next time, and signs out.
     * Keys are removed one by one: the fragments' preference listeners expect a key, and clear()
     * reports none.
     */
    public void logout(Activity activity) {
        SharedPreferences sp = activity.getSharedPreferences(Global.LOGIN_SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        for (String key : sp.getAll().keySet()) {
            editor.remove(key);
        }
        editor.apply();
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * The connect and disconnect actions BluetoothLeService broadcasts.
     */
    public static IntentFilter makeGattUpdateIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        return intentFilter;
    }

    /**
     * Path of a file with this name in the app's picture folder (Pictures/parking), which is
     * created when missing. The file itself is not created.
     */
    public String createFileFolder(String name) {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), Global.APP_NAME);
        folder.mkdirs();
        return new File(folder, name).getAbsolutePath();
    }

    public static void deleteImages(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Decodes the file scaled down by the largest power of two that keeps it at least
     * reqWidth x reqHeight.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int inSampleSize = 1;
        while ((options.outHeight / (inSampleSize * 2)) >= reqHeight && (options.outWidth / (inSampleSize * 2)) >= reqWidth) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Opens CameraActivity. The picture comes back as the PHOTO_TAKEN broadcast carrying this
     * request code and the file's path.
     */
    public void dispatchTakePictureIntent(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra("requestCode", requestCode);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Works through the upload queue one row at a time: the file goes to Storage under the row's
     * storage folder, its download URL is written into the record the row belongs to, then the
     * row and its reference rows are removed and the next row follows. A failed step leaves the
     * row for the next call.
     */
    public static void uploadImages(Context context) {
        final Context appContext = context.getApplicationContext();
        FirebaseImagePath queue = new FirebaseImagePath(appContext);
        queue.open();
        ArrayList<ImagePath> rows = queue.getData();
        if (rows.isEmpty()) {
            queue.close();
            return;
        }
        final ImagePath row = rows.get(0);
        ArrayList<ImagePath> refs = queue.getDataRef(row.getRowId());
        queue.close();
        final String databasePath = refs.isEmpty() ? null : refs.get(0).getDatabasePath();

        // The session URI holds the download URL once the file is in Storage, so a row whose
        // record write failed is not uploaded again.
        if (row.getSessionUri() != null) {
            writeImageUrl(appContext, row, databasePath, row.getSessionUri());
            return;
        }
        File file = new File(row.getLocalPath());
        final StorageReference reference = FirebaseStorage.getInstance().getReference(row.getStoragePath() + file.getName());
        reference.putFile(Uri.fromFile(file)).continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                if (!task.isSuccessful()) {
                    throw task.getException();
                }
                return reference.getDownloadUrl();
            }
        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                if (!task.isSuccessful()) {
                    return;
                }
                String url = task.getResult().toString();
                FirebaseImagePath queue = new FirebaseImagePath(appContext);
                queue.open();
                queue.addSessionUri(row.getRowId(), url);
                queue.close();
                writeImageUrl(appContext, row, databasePath, url);
            }
        });
    }

    /**
     * The database path reads <collection>/<biz>/<group>/<history key>/img/<image key>: the
     * segments after the history key name the field of the record (history key) in the row's
     * collection, for example "img.<image key>". With no reference row nothing is written.
     */
    private static void writeImageUrl(final Context context, final ImagePath row, String databasePath, String url) {
        if (databasePath == null) {
            removeRow(context, row);
            return;
        }
        String[] segments = databasePath.split("/");
        String collection = row.getDatabaseCollNm() != null ? row.getDatabaseCollNm() : segments[0];
        int hisKeyIndex = Arrays.asList(segments).indexOf(row.getHisKey());
        StringBuilder field = new StringBuilder();
        for (int i = hisKeyIndex + 1; i < segments.length; i++) {
            if (field.length() > 0) {
                field.append(".");
            }
            field.append(segments[i]);
        }
        Map<String, Object> update = new HashMap<>();
        update.put(field.toString(), url);
        PersistentDatabase.getFirestoreDatabase().collection(collection).document(row.getHisKey()).update(update)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            removeRow(context, row);
                        }
                    }
                });
    }

    /**
     * Deletes the row and its reference rows, then goes on with the next row.
     */
    private static void removeRow(Context context, ImagePath row) {
        FirebaseImagePath queue = new FirebaseImagePath(context);
        queue.open();
        queue.deleteStoragePath(Long.parseLong(row.getRowId()));
        queue.deleteDatabasePath(Long.parseLong(row.getRowId()));
        queue.close();
        uploadImages(context);
    }
}
