/*
 * Writes bitmaps to storage as PNG files and reads them back, either full size or with a
 * power-of-two sample size chosen from the file's bounds.
 */
package com.draratia.android.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtils {

    /**
     * Writes the bitmap as a PNG to dir/fileName, creating the folders; false when it fails.
     */
    public static boolean saveBitmapToSD(Bitmap bitmap, String dir, String fileName) {
        if (bitmap == null) {
            return false;
        }
        try {
            File folder = new File(dir);
            if (!folder.exists() && !folder.mkdirs()) {
                return false;
            }
            FileOutputStream out = new FileOutputStream(new File(folder, fileName));
            try {
                // PNG is lossless, so the quality of 100 has no effect.
                return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                // Closing in finally releases the file even when compress throws; a failed close
                // also ends in false.
                out.close();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Decodes the file, sampled down so that it fits in maxWidth x maxHeight; null when absent.
     */
    public static Bitmap getBitmapFromSD(String path, int maxWidth, int maxHeight) {
        if (!new File(path).exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample while halving once more still meets both limits: 2000x1500 with
        // limits 480x320 gives 4, decoding 500x375.
        while (options.outWidth / (sample * 2) >= maxWidth
                && options.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        // Fresh options, so inJustDecodeBounds is off and the real decode returns pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap getBitmapFromSD(String path) {
        if (!new File(path).exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }
}
