package com.draratia.android.common.app;

import android.graphics.Bitmap;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.draratia.android.common.util.ThumbnailAsyncImageLoader;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An adapter whose rows show a picture per key. bindImage shows the default picture at once,
 * then loads the key's picture off the UI thread, first from loadImageLocal, else from
 * loadImageRemote, and shows it only while the view still shows that key.
 *
 * @param <K> the key of a row's picture
 * @param <E> what a subclass needs besides key and URL to load it
 */
public abstract class IconAdapter<K, E> extends BaseAdapter {

    private final ThumbnailAsyncImageLoader mLoader = new ThumbnailAsyncImageLoader();
    private final int mDefaultImage;
    private final Map<K, Bitmap> mCache;
    private boolean mStopped;

    /**
     * @param memoryCache  keep loaded pictures in memory
     * @param defaultImage the picture shown until the key's picture is loaded
     * @param cacheSize    how many pictures the memory keeps, 0 for all
     */
    public IconAdapter(boolean memoryCache, int defaultImage, final int cacheSize) {
        mDefaultImage = defaultImage;
        mCache = !memoryCache ? null : new LinkedHashMap<K, Bitmap>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, Bitmap> eldest) {
                return cacheSize > 0 && size() > cacheSize;
            }
        };
    }

    protected abstract Bitmap loadImageLocal(K key, String url, E extra);

    protected abstract Bitmap loadImageRemote(K key, String url, E extra);

    protected void bindImage(final K key, final String url, final ImageView view, final E extra) {
        view.setTag(key);
        Bitmap cached = mCache == null ? null : mCache.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        view.setImageResource(mDefaultImage);
        mLoader.loadThumbnail(new ThumbnailAsyncImageLoader.ThumbnailContext() {
            @Override
            public Bitmap getThumbnail(String tag) {
                return loadImageLocal(key, url, extra);
            }

            @Override
            public Bitmap downloadFromUrl(String imageUrl) {
                return loadImageRemote(key, url, extra);
            }

            @Override
            public void saveThumbnail(String tag, Bitmap bm) {
                // loadImageRemote keeps what it loads
            }
        }, String.valueOf(key), url, new ThumbnailAsyncImageLoader.ThumbnailCallback() {
            @Override
            public void loaded(Bitmap bm) {
                if (bm == null || mStopped) {
                    return;
                }
                if (mCache != null) {
                    mCache.put(key, bm);
                }
                if (key.equals(view.getTag())) {
                    view.setImageBitmap(bm);
                }
            }
        });
    }

    public void onResume() {
        if (mStopped) {
            mStopped = false;
            notifyDataSetChanged();
        }
    }

    public void onStop() {
        mStopped = true;
    }

    public void onDestroy() {
        mStopped = true;
        if (mCache != null) {
            mCache.clear();
        }
    }
}
