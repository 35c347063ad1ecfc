/*
 * Takes photos end to end: a button on MainActivity starts CameraActivity, which asks the camera
 * app for a picture, finishes and broadcasts PHOTO_TAKEN with the saved file's path. The Entry or
 * fast-track page then lists a thumbnail for it. Saving an entry queues each photo in the
 * FirebaseImagePath store as a row plus a reference row naming the database field. It then uploads
 * the file under the entry's key and writes the URL into the record's img map. The tests check
 * four cases: a good upload empties the queue, a missing file stays queued until the next
 * MainActivity start, recreate keeps the fast-track list, and deleting in the viewer removes the
 * file, thumbnail and rows.
 */
package versionx.parking.Camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import versionx.parking.Activity.MainActivity;
import versionx.parking.AppTest;
import versionx.parking.Fragment.EntryFragment;
import versionx.parking.Fragment.FastTrackVehiclesFragment;
import versionx.parking.GetterSetter.ImagePath;
import versionx.parking.OfflineDataBase.FirebaseImagePath;
import versionx.parking.R;
import versionx.parking.Util.Global;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhotoTest extends AppTest {

    /**
     * Returns the first attached fragment of the type; throwing instead of returning null makes a
     * missing page fail at the lookup.
     */
    private static <T extends Fragment> T page(MainActivity main, Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static RecyclerView list(Fragment page, int id) {
        RecyclerView list = page.getView().findViewById(id);
        // RecyclerView binds view holders only after measure and layout; 0 as both specs means
        // unspecified, and the 1000x2000 box leaves room for the rows read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /**
     * Taps {@code button}; CameraActivity opens and the camera app answers with a picture. Returns
     * the path the PHOTO_TAKEN broadcast carried.
     */
    private String takePhoto(MainActivity main, int button) {
        main.findViewById(button).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());
        // The captured intent is replayed into a real CameraActivity, so it gets whatever extras
        // the button set.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started).setup().get();
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera app's reply carries a Bitmap in the "data" extra; 64x48 ARGB is enough for
        // CameraActivity to write a non-empty file.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        assertTrue(camera.isFinishing());
        idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the latest broadcast is read, so PHOTO_TAKEN must be the last one sent once idle()
        // returns.
        Intent taken = sent.get(sent.size() - 1);
        assertEquals(Global.PHOTO_TAKEN_ACTION, taken.getAction());
        return taken.getStringExtra("path");
    }

    /** Fills the entry form (Acme, four-wheeler, reg {@code reg}) and taps Save. */
    private static void saveEntry(EntryFragment entry, String reg) {
        AutoCompleteTextView company = entry.getView().findViewById(R.id.atv_veh_company);
        ListAdapter companies = company.getAdapter();
        // Each company row whose text is exactly Acme Corp is selected through the item click
        // listener, as a tap would do; with no match nothing is selected.
        for (int i = 0; i < companies.getCount(); i++) {
            if (companies.getItem(i).toString().equals("Acme Corp")) {
                company.setText("Acme Corp");
                company.getOnItemClickListener().onItemClick(null, null, i, i);
            }
        }
        entry.getView().findViewById(R.id.rb_four_wheeler).performClick();
        ((EditText) entry.getView().findViewById(R.id.et_veh_regNo)).setText(reg);
        entry.getView().findViewById(R.id.btn_save_entry).performClick();
        idle();
    }

    private FirebaseImagePath queue() {
        // Opens a fresh handle on the local upload queue each time; callers close it after
        // reading.
        return new FirebaseImagePath(app).open();
    }

    @Test
    public void entryPhotoIsUploadedWithTheSavedEntry() throws Exception {
        MainActivity main = startMain(0);
        EntryFragment entry = page(main, EntryFragment.class);
        takePhoto(main, R.id.img_btn);
        // One photo taken gives one thumbnail.
        assertEquals(1, list(entry, R.id.recycleList).getAdapter().getItemCount());

        saveEntry(entry, "4321");
        DocumentSnapshot record = documents("parkingHistory").getDocuments().get(0);
        assertEquals("4321", record.get("reg"));
        Map<?, ?> img = (Map<?, ?>) record.get("img");
        assertEquals(1, img.size());
        File stored = new File(Uri.parse(img.values().iterator().next().toString()).getPath());
        // Storage here is file-backed under filesDir/firebase-storage, so the URL's path must sit
        // in the folder biz1/grp1/parking/<record id>.
        assertEquals(new File(app.getFilesDir(), "firebase-storage/biz1/grp1/parking/" + record.getId()), stored.getParentFile());
        assertTrue(stored.length() > 0);
        FirebaseImagePath queue = queue();
        // Both tables of the queue are empty after a good upload: the upload rows and the rows
        // naming where each URL goes.
        assertTrue(queue.getAllData().isEmpty());
        assertTrue(queue.getAllDataRef().isEmpty());
        queue.close();
        assertEquals(0, list(entry, R.id.recycleList).getAdapter().getItemCount());
    }

    @Test
    public void failedUploadStaysQueuedForTheNextCall() throws Exception {
        MainActivity main = startMain(0);
        EntryFragment entry = page(main, EntryFragment.class);
        File photo = new File(takePhoto(main, R.id.img_btn));
        byte[] bytes = Files.readAllBytes(photo.toPath());
        // With the file gone before the save, the upload fails while its queue rows are still
        // written.
        assertTrue(photo.delete());

        saveEntry(entry, "4321");
        DocumentSnapshot record = documents("parkingHistory").getDocuments().get(0);
        assertNull(record.get("img"));
        FirebaseImagePath queue = queue();
        ImagePath row = queue.getData().get(0);
        assertEquals(record.getId(), row.getHisKey());
        // The row keeps the storage folder (ending in /) and the local file; its reference row,
        // found by row id, names the field parkingHistory/biz1/grp1/<id>/img/<row key> that takes
        // the URL.
        assertEquals("biz1/grp1/parking/" + record.getId() + "/", row.getStoragePath());
        assertEquals(photo.getPath(), row.getLocalPath());
        assertEquals("parkingHistory/biz1/grp1/" + record.getId() + "/img/" + row.getKey(),
                queue.getDataRef(row.getRowId()).get(0).getDatabasePath());
        queue.close();

        // the file is back: the next start of the Main screen moves it
        Files.write(photo.toPath(), bytes);
        // Built from the first activity's intent, so the second MainActivity starts with the same
        // extras.
        Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
        idle();
        // The dotted path reads the img entry for this row key; the stored file must hold exactly
        // the bytes put back.
        String url = (String) document("parkingHistory", record.getId()).get("img." + row.getKey());
        assertArrayEquals(bytes, Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath()));
        queue = queue();
        assertTrue(queue.getAllData().isEmpty());
        assertTrue(queue.getAllDataRef().isEmpty());
        queue.close();
    }

    @Test
    public void fastTrackPhotoIsListedAndSurvivesRecreate() {
        loggedIn(0);
        // loggedIn() leaves the next started activity as MainActivity's intent, so building from
        // it here keeps a controller for recreate().
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        idle();
        MainActivity main = controller.get();
        takePhoto(main, R.id.fab_record_vehicle_photo);
        assertEquals(1, list(page(main, FastTrackVehiclesFragment.class), R.id.rv_recorded_vehicles).getAdapter().getItemCount());
        // routed by request code: not a thumbnail of the entry form
        assertEquals(0, list(page(main, EntryFragment.class), R.id.recycleList).getAdapter().getItemCount());

        // recreate() destroys and rebuilds the activity and its fragments, so the recorded list is
        // read again from the new instance.
        controller.recreate();
        idle();
        main = controller.get();
        assertEquals(1, list(page(main, FastTrackVehiclesFragment.class), R.id.rv_recorded_vehicles).getAdapter().getItemCount());
    }

    @Test
    public void deletingInViewerRemovesThumbnailFileAndQueueRows() throws Exception {
        // Glide loads on the calling thread, so the viewer's picture is in after idle()
        Field glide = Glide.class.getDeclaredField("glide");
        glide.setAccessible(true);
        // Nulling Glide's static instance by reflection lets setup() install one whose disk-cache
        // and resize work runs on a direct executor.
        glide.set(null, null);
        ExecutorService inline = MoreExecutors.newDirectExecutorService();
        Glide.setup(new GlideBuilder(app).setDiskCacheService(inline).setResizeService(inline));
        MainActivity main = startMain(0);
        EntryFragment entry = page(main, EntryFragment.class);
        File photo = new File(takePhoto(main, R.id.img_btn));
        // a row queued for this file earlier, as the entry form's save queues it
        FirebaseImagePath queue = queue();
        // Row key "0" matches the /img/0 end of the reference path, and createEntry's returned id
        // links the reference row to this row.
        ImagePath row = new ImagePath("0", null);
        row.setHisKey("h1");
        row.setStoragePath("biz1/grp1/parking/h1/");
        row.setLocalPath(photo.getPath());
        row.setDatabaseCollNm("parkingHistory");
        ImagePath ref = new ImagePath();
        ref.setRowId(String.valueOf(queue.createEntry(row)));
        ref.setDatabasePath("parkingHistory/biz1/grp1/h1/img/0");
        queue.createEntryRef(ref);
        queue.close();

        RecyclerView list = list(entry, R.id.recycleList);
        // Tapping the thumbnail image opens the viewer dialog.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.in_image).performClick();
        idle();
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        // shown once the picture is in
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.deleteImg).getVisibility());
        viewer.findViewById(R.id.deleteImg).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Confirming must close the viewer, drop the thumbnail, delete the file and remove the
        // queued rows for that file, including the hand-made ones above.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertFalse(viewer.isShowing());
        assertFalse(photo.exists());
        queue = queue();
        assertTrue(queue.getAllData().isEmpty());
        assertTrue(queue.getAllDataRef().isEmpty());
        queue.close();
    }
}
