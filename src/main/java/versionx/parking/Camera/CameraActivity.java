package versionx.parking.Camera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import versionx.parking.Util.Common;
import versionx.parking.Util.Global;

/**
 * Takes one picture through the device's camera app and saves the picture it returns as a JPEG at
 * the "path" extra, or at a new file in the app's picture folder. The screen that asked learns of
 * it from the PHOTO_TAKEN broadcast (extras "requestCode" and "path") and from this activity's
 * result (extra "path"). A cancelled or failed capture just closes.
 */
public class CameraActivity extends Activity {

    private static final int CAPTURE_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the camera app is already open.
        if (savedInstanceState == null) {
            try {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAPTURE_REQUEST_CODE);
            } catch (ActivityNotFoundException e) {
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != CAPTURE_REQUEST_CODE) {
            return;
        }
        // Without EXTRA_OUTPUT the camera app returns the picture as the "data" bitmap.
        Bitmap bitmap = null;
        if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            bitmap = (Bitmap) data.getExtras().get("data");
        }
        if (bitmap == null) {
            finish();
            return;
        }
        String path = getIntent().getStringExtra("path");
        if (path == null) {
            path = new Common().createFileFolder(new Date().getTime() + ".jpg");
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            finish();
            return;
        }

        Intent photoTaken = new Intent(Global.PHOTO_TAKEN_ACTION);
        photoTaken.setPackage(getPackageName());
        photoTaken.putExtra("requestCode", getIntent().getIntExtra("requestCode", 0));
        photoTaken.putExtra("path", path);
        sendBroadcast(photoTaken);

        Intent result = new Intent();
        result.putExtra("path", path);
        setResult(RESULT_OK, result);
        finish();
    }
}
