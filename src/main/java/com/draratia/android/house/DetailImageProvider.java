/*
 * Singleton that reports detail images to listeners grouped by category. On registration it first
 * announces images already saved in a directory. It then downloads the missing URLs on a
 * background thread, saving each under its index in the URL array as the name. Each saved image is
 * announced on the UI thread to every registered listener whose category matches ignoring case.
 * curDownSet keeps two threads from fetching the same URL at once. The static maps exist only
 * after the first getProvider call.
 */
package com.draratia.android.house;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Display;

import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.common.util.UIUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DetailImageProvider {
    
    private static DetailImageProvider mProvider = null;
    /**
     * downing items
     */
    private static Set<String> curDownSet = null;
    /**
     * list item adapter
     */
    private static Map<String, DetailImageListener> mListenerMap = null;
    private static Map<String, String> mCategoryMap = null;

    /**
     * Not synchronized; the first call creates the instance and all three static collections.
     */
    public static DetailImageProvider getProvider() {
        if (mProvider == null) {
            mProvider = new DetailImageProvider();
            curDownSet = Collections.synchronizedSet(new HashSet<String>());
            mListenerMap = new Hashtable<String, DetailImageListener>();
            mCategoryMap = new Hashtable<String, String>();
        }
        return mProvider;
    }

    private DetailImageProvider() {
    };

    public void registerListener(DetailImageListener listener, String flag, String category,
            final String dir, final String[] bitmapUrl) throws Exception {
        // Defaults used when the listener is not an Activity or the display can't be read.
        int maxImageWidth = 320;
        int maxImageHeight = 480;
        mListenerMap.put(flag, listener);
        mCategoryMap.put(flag, category);
        try {
            Display display = ((Activity) listener).getWindowManager().getDefaultDisplay();
            // Three quarters of the screen, e.g. 480x800 gives 360x600.
            maxImageWidth = display.getWidth() * 3 / 4;
            maxImageHeight = display.getHeight() * 3 / 4;
        } catch (Exception e) {
            // ignore
        }
        List<String> names = ImageManager.getDetailBitmapNames(dir);
        // found the existed bitmap
        if (names.size() > 0) {
            // For each saved name, up to the number of URLs, every listener of the same category
            // is told, including the one just added.
            for (int i = 0; i < names.size() && i < bitmapUrl.length; i++) {
                for (String key : mListenerMap.keySet()) {
                    if (mCategoryMap.get(key).equalsIgnoreCase(category)) {
                        mListenerMap.get(key).imageUpdated(category, names.get(i));
                    }
                }
            }
        }

        // downing the bitmaps that don't be existed
        if (bitmapUrl != null && bitmapUrl.length != 0 && listener != null) {
            // The network check and toast require the listener to be an Activity.
            if (!NetworkUtils.isNetworkAvailable((Activity) listener)) {
                UIUtils.displayLongTimeToast((Activity) listener, R.string.network_unavailable);
            } else {
                // When the saved count equals the URL count, nothing is fetched; otherwise each
                // index not yet saved is downloaded.
                if (names.size() != bitmapUrl.length) {
                    final int imageW = maxImageWidth;
                    final int imageH = maxImageHeight;
                    new Thread() {
                        @Override
                        public void run() {
                            for (int i = 0; i < bitmapUrl.length; i++) {
                                final String url = bitmapUrl[i];
                                // add reports false for a URL that another thread is downloading
                                if (!names.contains("" + i) && curDownSet.add(url)) {
                                    final String bmpName = "" + i;

                                    try {
                                        byte[] byteArray = NetworkUtils.downLoadImage(url);
                                        final Bitmap bmp = decodeFile(byteArray, imageW, imageH);
                                        ImageManager.saveDetailBitmap(bmp, dir, bmpName);
                                        // The bitmap is recycled once saved; listeners receive
                                        // only its name.
                                        bmp.recycle();
                                        ((Activity) listener).runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                for (String key : mListenerMap.keySet()) {
                                                    if (mCategoryMap.get(key)
                                                            .equalsIgnoreCase(category)) {
                                                        mListenerMap.get(key).imageUpdated(
                                                                category, bmpName);
                                                    }
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                        // A failure on one URL is logged and the loop moves on to
                                        // the next.
                                        e.printStackTrace();
                                    } finally {
                                        // A failed download may be tried again later.
                                        curDownSet.remove(url);
                                    }

                                }
                            }
                        }
                    }.start();
                }
            }
        }
    }

    /**
     * First pass reads only the size; scale doubles while both halved sides still reach the
     * maximum. A 2000x1500 image with max 360x600: 1000x750 passes, 500x375 fails, so scale 2
     * decodes about 1000x750. Returns null on any exception.
     */
    private static Bitmap decodeFile(byte[] byteArray, int imageMaxWidth,
            int imageMaxHeight) {
        Bitmap b = null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, o);
            int scale = 1;
            while (o.outWidth / 2 >= imageMaxWidth
                    && o.outHeight / 2 >= imageMaxHeight) {
                o.outWidth /= 2;
                o.outHeight /= 2;
                scale *= 2;
            }
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            b = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, o2);
        } catch (Exception e) {
            // ignore
        }
        return b;
    }

    public interface DetailImageListener {

        public void imageUpdated(String category, String name);

    }

    /**
     * The maps keep a reference to the listener until this runs for its flag.
     */
    public static void removeListener(String flag) {
        try {
            mListenerMap.remove(flag);
            mCategoryMap.remove(flag);
        } catch (Exception e) {
            Log.e(e.toString(), "");
        }
    }

    /**
     * Returns null if ImageManager throws.
     */
    public static Bitmap getBitMap(final String dir, final String name, final int maxWidth,
            final int maxHeight) {
        Bitmap bitmap = null;
        try {
            bitmap = ImageManager.getDetailBitmap(dir, name, maxWidth, maxHeight);
        } catch (Exception e) {
            // ignore
        }
        return bitmap;
    }

}
