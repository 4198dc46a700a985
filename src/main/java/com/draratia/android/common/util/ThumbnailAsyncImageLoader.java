/*
 * Loads a bitmap off the UI thread. It asks ThumbnailContext for a cached copy; on a miss it
 * downloads one and caches it if the download worked. The result, which may be null, goes to
 * ThumbnailCallback through a Handler.
 */
package com.draratia.android.common.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

public class ThumbnailAsyncImageLoader {

    public void loadThumbnail(final ThumbnailContext context, final String tag,
            final String imageUrl,
            final ThumbnailCallback imageCallback) {
        // A no-argument Handler binds to the calling thread's Looper, so this must be called from
        // a Looper thread such as the UI thread, where loaded then runs.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                imageCallback.loaded((Bitmap) message.obj);
            }
        };

        new Thread() {
            @Override
            public void run() {
                Bitmap bitmap = context.getThumbnail(tag);

                if (bitmap == null) {
                    try {
                        // Any download exception leaves bitmap null; null is neither saved nor
                        // kept from reaching the callback.
                        bitmap = context.downloadFromUrl(imageUrl);
                    } catch (Exception e) {

                    }
                    if (bitmap != null) {
                        context.saveThumbnail(tag, bitmap);
                    }
                }

                Message message = handler.obtainMessage(0, bitmap);
                handler.sendMessage(message);
            }
        }.start();
    }

    public interface ThumbnailContext {

        public Bitmap getThumbnail(String tag);

        public Bitmap downloadFromUrl(String imageUrl) throws Exception;

        public void saveThumbnail(String tag, Bitmap bm);
    }

    public interface ThumbnailCallback {
        public void loaded(Bitmap bm);
    }

}
