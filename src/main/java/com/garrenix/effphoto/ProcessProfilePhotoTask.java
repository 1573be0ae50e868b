package com.garrenix.effphoto;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;

/**
 * Decodes the cropped picture file off the UI thread. The bitmap is mutable ARGB_8888; a missing
 * or undecodable file gives null. Callers override onPostExecute to take the result.
 */
public class ProcessProfilePhotoTask extends AsyncTask<File, Void, Bitmap> {

    @Override
    protected Bitmap doInBackground(File... files) {
        if (files.length == 0 || files[0] == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inMutable = true;
        return BitmapFactory.decodeFile(files[0].getAbsolutePath(), options);
    }
}
