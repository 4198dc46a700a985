/*
 * Adapts the gallery callbacks to ThumbnailAsyncImageLoader: each call wraps the caller's
 * GalleryContext and GalleryCallback in the loader's own interfaces and forwards the cache read,
 * download, cache write and result to them.
 */
package com.draratia.android.common.util;

import android.app.Activity;
import android.graphics.Bitmap;

/**
 * Loads a gallery's pictures through {@link ThumbnailAsyncImageLoader}: the cached picture, else
 * a download that is then cached; the callback runs on the UI thread.
 */
public class GalleryAsyncImageLoader {

    /**
     * One underlying loader per instance, shared by all its loadThumbnail calls.
     */
    private final ThumbnailAsyncImageLoader mLoader = new ThumbnailAsyncImageLoader();

    public void loadThumbnail(final GalleryContext context, String tag, String imageUrl,
            final GalleryCallback callback) {
        mLoader.loadThumbnail(new ThumbnailAsyncImageLoader.ThumbnailContext() {
            @Override
            public Bitmap getThumbnail(String tag) {
                return context.getBitmap(tag);
            }

            @Override
            public Bitmap downloadFromUrl(String imageUrl) throws Exception {
                return context.downloadFromUrl(imageUrl);
            }

            @Override
            public void saveThumbnail(String tag, Bitmap bm) {
                context.saveBitmap(tag, bm);
            }
        }, tag, imageUrl, new ThumbnailAsyncImageLoader.ThumbnailCallback() {
            @Override
            public void loaded(Bitmap bm) {
                callback.loaded(bm);
            }
        });
    }

    /**
     * Implemented by the screen showing the pictures: getBitmap reads the cache by tag,
     * downloadFromUrl fetches, saveBitmap writes the cache.
     */
    public interface GalleryContext {
        Activity getActivity();

        Bitmap getBitmap(String tag);

        Bitmap downloadFromUrl(String url) throws Exception;

        void saveBitmap(String tag, Bitmap bm);
    }

    /**
     * CommunityDetailActivity tests the bitmap for null before showing it.
     */
    public interface GalleryCallback {
        void loaded(Bitmap bm);
    }
}
