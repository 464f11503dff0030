// Stand-in for the file storage helper library (not served by any registry): creates folders and writes bitmaps to real files.
package com.snatik.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Storage {
    private static final String TAG = "Storage";

    /** The context is not needed for plain file paths; it is taken so callers can pass theirs. */
    public Storage(Context context) {
    }

    /** Absolute path of the shared external storage root. */
    public String getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** Creates the folder and any missing parents; true if it exists afterwards. */
    public boolean createDirectory(String path) {
        File dir = new File(path);
        if (dir.isDirectory()) {
            return true;
        }
        boolean made = dir.mkdirs();
        if (!made && !dir.isDirectory()) {
            Log.w(TAG, "could not create directory " + path);
            return false;
        }
        return true;
    }

    /** Writes the bitmap to the file (PNG-encoded, whatever the name's extension), replacing it. */
    public boolean createFile(String path, Bitmap bitmap) {
        if (bitmap == null) {
            Log.w(TAG, "no bitmap to write to " + path);
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            return written;
        } catch (IOException e) {
            Log.w(TAG, "could not write " + path, e);
            return false;
        }
    }
}
