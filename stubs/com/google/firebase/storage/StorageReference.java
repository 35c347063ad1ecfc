/*
 * Replacement for Cloud Storage for Firebase's StorageReference (a local stand-in, not the maker's
 * SDK): a path in a folder of the app's files. putFile copies the file's bytes there; the download
 * URL is the file:// Uri of that copy. Both return finished Tasks.
 */
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    private File storedFile() {
        Context context = ActivityThread.currentApplication();
        return new File(new File(context.getFilesDir(), "firebase-storage"), path);
    }

    public Task<UploadTask.TaskSnapshot> putFile(Uri uri) {
        File target = storedFile();
        target.getParentFile().mkdirs();
        try (InputStream in = "file".equals(uri.getScheme()) || uri.getScheme() == null
                ? new FileInputStream(uri.getPath())
                : ActivityThread.currentApplication().getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(new UploadTask.TaskSnapshot());
    }

    /** Fails when nothing is stored at this path. */
    public Task<Uri> getDownloadUrl() {
        File stored = storedFile();
        if (!stored.isFile()) {
            return Tasks.forException(new FileNotFoundException("Nothing stored at " + path));
        }
        return Tasks.forResult(Uri.fromFile(stored));
    }
}
