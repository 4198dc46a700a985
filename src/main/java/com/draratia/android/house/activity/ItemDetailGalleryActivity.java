/*
 * Photo viewer for one listing: a Gallery strip of thumbnails, an ImageSwitcher showing the
 * selected photo, and a hidden overlay with an enlarged, possibly rotated copy. The directory,
 * image list, category and start index come from the launching Intent. Bitmaps are fetched by
 * position from DetailImageProvider, and a bundled loading picture is used while one is not yet
 * available. When the extras are present, the activity registers under TAG so imageUpdated can
 * redraw thumbnails and reload the selected photo, and onDestroy removes that registration. A
 * short tap above the strip shows the overlay; tapping the overlay or pressing Back hides it.
 */
package com.draratia.android.house.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.common.util.UIUtils;
import com.draratia.android.house.DetailImageProvider;
import com.draratia.android.house.House;
import com.draratia.android.house.R;

public class ItemDetailGalleryActivity extends AbsActivity implements
        AdapterView.OnItemSelectedListener, ViewSwitcher.ViewFactory,
        DetailImageProvider.DetailImageListener {
    protected static final String TAG = "ItemDetailGalleryActivity";
    /**
     * Height in dip of the bottom band where a tap does not open the overlay. initView converts it
     * to pixels.
     */
    private static int UNSELECT_HEIGHT = 110;
    Bitmap bmpSample;
    String dir;
    String[] images;
    int index = 0;
    /**
     * Defaults used only if the display query below fails. Otherwise they become three quarters of
     * the screen, e.g. 480x800 gives 360x600.
     */
    int maxImageWidth = 320;
    int maxImageHeight = 480;
    private Gallery mGallery;
    private ImageSwitcher mImageSwitcher;
    private ImageAdapter mImageAdapter;
    private RelativeLayout mBigImageLayout;
    private ImageView mBigImageView;
    private float mWindowWidth;
    private float mWindowHeight;
    private TextView mIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        enableMobClick(true);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.item_detail_gallery_activity);

        // On any failure the catch is empty and the 320x480 defaults stay.
        try {
            WindowManager wm = getWindowManager();
            Display display = wm.getDefaultDisplay();
            maxImageWidth = display.getWidth() * 3 / 4;
            maxImageHeight = display.getHeight() * 3 / 4;
        } catch (Exception e) {

        }

        Intent intent = getIntent();
        dir = intent.getStringExtra(House.INTENT_DIR);
        images = intent.getStringArrayExtra(House.INTENT_IMAGES);
        String category = intent.getStringExtra(House.INTENT_CATEGORY);
        index = intent.getIntExtra(House.INTENT_INDEX, 0);

        // Runs before the null check, so the views and adapter exist even without extras. With
        // images null the adapter reports zero items.
        initView();

        // The cast assumes this resource decodes to a BitmapDrawable.
        Drawable da = getResources().getDrawable(
                R.drawable.community_default_loading);
        bmpSample = ((BitmapDrawable) da).getBitmap();

        // With any extra missing, the gallery stays empty and no listener is registered.
        if (dir == null || category == null || images == null) {
            return;
        }

        mImageAdapter.notifyDataSetChanged();
        try {
            // Registered under TAG, the same key onDestroy removes. Exceptions here are swallowed.
            DetailImageProvider.getProvider().registerListener(this, TAG,
                    category, dir, images);
        } catch (Exception e) {
            e.toString();
        }

        // Position 0 is already the default selection, so only a later start index needs
        // setSelection.
        if (index > 0) {
            mGallery.setSelection(index);
        }
    }

    private void initView() {
        final float unSelect = UIUtils
                .dip2Px(ItemDetailGalleryActivity.this, UNSELECT_HEIGHT);
        mBigImageLayout = (RelativeLayout) findViewById(R.id.bigImageViewLayout);
        // Kept as floats for the scale ratios computed in onItemSelected.
        mWindowWidth = getWindowManager().getDefaultDisplay()
                .getWidth();
        mWindowHeight = getWindowManager().getDefaultDisplay()
                .getHeight();

        mIndicator = (TextView) findViewById(R.id.indicator);
        mGallery = (Gallery) findViewById(R.id.gallery);
        mImageSwitcher = (ImageSwitcher) findViewById(R.id.switcher);
        mBigImageView = (ImageView) findViewById(R.id.big_imageview);

        mImageSwitcher.setFactory(this);
        mImageSwitcher.setInAnimation(AnimationUtils.loadAnimation(this,
                android.R.anim.fade_in));
        mImageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this,
                android.R.anim.fade_out));

        mImageAdapter = new ImageAdapter(this);
        mGallery.setAdapter(mImageAdapter);
        mGallery.setOnItemSelectedListener(this);
        mGallery.setOnTouchListener(new View.OnTouchListener() {
            // Position of the last ACTION_DOWN, kept in the listener so ACTION_UP can compare
            // against it.
            float tempX;
            float tempY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    tempX = event.getX();
                    tempY = event.getY();
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    float x = event.getX();
                    float y = event.getY();
                    // A tap (not a fling) above the thumbnail strip opens the big image
                    if (Math.abs(tempX - x) < 5 && Math.abs(tempY - y) < 5) {
                        if(tempY < mWindowHeight - unSelect) {
                            mBigImageLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // Returning false leaves the event to the Gallery, so scrolling and selection
                // still work.
                return false;
            }
        });
        mBigImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mBigImageLayout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
        try {
            // E.g. position 2 of 5 images shows "3/5".
            mIndicator.setText((position + 1) + "/" + images.length);
            // Images are named by their position as a string.
            Bitmap bmp = DetailImageProvider.getBitMap(dir, ""+position, maxImageWidth, maxImageHeight);
            if(bmp == null) {
                bmp = bmpSample;
            }
            mImageSwitcher.setImageDrawable(new BitmapDrawable(bmp));
            
            Matrix matrix = new Matrix();
            int originBmpW = bmp.getWidth();
            int originBmpH = bmp.getHeight();
            // Landscape bitmaps are turned 90 degrees so they fill the portrait screen.
            if(originBmpH < originBmpW) {
                matrix.setRotate(90f);
            }
            float w = originBmpW;
            float h = originBmpH;
            float fit;
            // After rotation, width and height swap, so a landscape source compares its width with
            // the window height. E.g. an 800x600 bitmap in a 480x800 window gives fit =
            // min(800/800, 480/600) = 0.8, and the rotated result is 480x640.
            if(w < h) {
                fit = Math.min((mWindowWidth / w), (mWindowHeight / h));
            } else {
                fit = Math.min((mWindowHeight / w), (mWindowWidth / h));
            }
            matrix.postScale(fit,fit);
            // Applies the rotation and scale to the whole source bitmap, filtering while scaling.
            Bitmap bigBmp = Bitmap.createBitmap(bmp,0,0,(int)w,(int)h,matrix,true);
            mBigImageView.setImageBitmap(bigBmp);
        } catch(Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public View makeView() {
        // ImageSwitcher calls this for each of the two views it switches between. Both fill the
        // switcher on a black background.
        ImageView i = new ImageView(this);
        i.setBackgroundColor(Color.BLACK);
        i.setScaleType(ImageView.ScaleType.FIT_CENTER);
        i.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        return i;
    }

    /**
     * Reads the outer activity's images, dir and size limits directly. Items are identified by
     * position only.
     */
    class ImageAdapter extends BaseAdapter {
        private final Context mContext;

        public ImageAdapter(Context c) {
            mContext = c;
        }

        @Override
        public int getCount() {
            return images == null ? 0 : images.length;
        }

        @Override
        public Object getItem(int position) {
            return "";
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds a new view and fetches the bitmap again on every call, without reusing
            // convertView.
            ImageView iv = new ImageView(mContext);
            Bitmap bitmap = DetailImageProvider.getBitMap(dir, ""+position, maxImageWidth, maxImageHeight);
            if (bitmap == null) {
                bitmap = bmpSample;
            }
            iv.setImageBitmap(bitmap);
            iv.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            iv.setAdjustViewBounds(true);
            // Thumbnails are capped at 150 px tall, and adjustViewBounds lets the view size follow
            // the bitmap's aspect ratio.
            iv.setMaxHeight(150);
            iv.setPadding(10, 6, 10, 6);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setBackgroundColor(Color.WHITE);
            return iv;
        }

    }

    @Override
    public void imageUpdated(String category, String bmpName) {
        // Parses the name back to a position, matching the names used by getBitMap. A non-numeric
        // name throws NumberFormatException, which is not caught here.
        int order = Integer.valueOf(bmpName);
        if (order < images.length) {

            mImageAdapter.notifyDataSetChanged();

            // The selected photo is shown again in the switcher and the big view; other positions
            // update through the thumbnail redraw.
            if (order == mGallery.getSelectedItemPosition()) {
                onItemSelected(mGallery, mGallery.getSelectedView(), order, order);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back first closes an open overlay. Only when the overlay is hidden does Back reach the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && mBigImageLayout.getVisibility() == View.VISIBLE) {
            mBigImageLayout.setVisibility(View.GONE);
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the same TAG as registration, so the provider stops calling imageUpdated on this
        // destroyed activity.
        DetailImageProvider.removeListener(TAG);
    }
}
