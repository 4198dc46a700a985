/*
 * Shows a house's pictures in a horizontal gallery split into six categories, chosen from a tab
 * bar; a tap opens a large view of the selected picture. For each category, the launching intent
 * supplies one string of picture URLs joined by LIST_SEPARATOR and a directory name. tabClicked
 * swaps in the chosen category's arrays, and the adapter rebuilds its items from them. The
 * activity also implements the loader's GalleryContext methods getBitmap, downloadFromUrl and
 * saveBitmap, which read and write ImageManager's detail files under the "<category
 * directory>/<position>" name that getView passes to loadThumbnail. Each loaded picture also
 * yields a rotated, scaled big bitmap for the large view, and the thumbnail button opens a grid
 * that can send back a position.
 */
package com.draratia.android.house.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher.ViewFactory;

import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.common.ui.view.GridTab;
import com.draratia.android.common.ui.view.SlowFlipGallery;
import com.draratia.android.common.util.GalleryAsyncImageLoader;
import com.draratia.android.common.util.GalleryAsyncImageLoader.GalleryCallback;
import com.draratia.android.common.util.GalleryAsyncImageLoader.GalleryContext;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.common.util.UIUtils;
import com.draratia.android.house.House;
import com.draratia.android.house.ImageManager;
import com.draratia.android.house.R;

import java.util.ArrayList;
import java.util.List;

public class CommunityDetailClassifiedGalleryActivity extends AbsActivity
        implements OnItemSelectedListener, ViewFactory, GridTab.GridTabListener, GalleryContext {
    public static final String BUNDLE_GALLERY_INDEX = "index";
    /**
     * Keys for the per-category URL strings and per-category directory names, read together in
     * onCreate; the two arrays must match in length and order.
     */
    public static final String BUNDLE_GALLERY_URL_ARRAY = "url_array_gallery";
    public static final String BUNDLE_GALLERY_DIR = "dir";
    public static final String BUNDLE_GALLERY_HUXING_INDEX = "gallery_huxing_index";
    public static final String BUNDLE_COMMUNITY_NAME = "commnity_name";
    public static final String BUNDLE_CITY = "city";
    
    // 列表分隔符
    public static final String LIST_SEPARATOR = "<<###>>";
    protected static final String TAG = "DetailGalleryActivity";
    /**
     * onActivityResult only acts on results that come back under this code.
     */
    protected static final int REQUEST_CODE_THUMBNAIL = 14;
    private int mTotalNumber;
    private ImageAdapter mImageAdapter;
    private SlowFlipGallery mGallery;
    private ImageView mBigImageView;
    private RelativeLayout mBigImageLayout;
    private TextView mCurrentPositionTextView;
    private String mCurrentDir;
    private int mCurrentNumber;
    /**
     * Display height in pixels, compared with the touch y so that touches in the bottom strip of
     * UNSELECT_HEIGHT dp do not count as taps.
     */
    private float mWindowHeight;
    /**
     * URLs of the current category; always one row of mImageStringArray, switched by tabClicked.
     */
    private String[] mImageString;
    /**
     * One row per category, indexed like mImageDir and the tabs; onCreate reads rows 0 to 5 when
     * it builds the tabs.
     */
    private String[][] mImageStringArray;
    private String[] mImageDir;
    private String[] mThumbnailTitles;
    private int mIndex;
    /**
     * Placeholder shown for an empty category and when a load gives no bitmap.
     */
    Bitmap bmpSample;
    /**
     * A single loader for the whole activity, shared by every adapter item.
     */
    private GalleryAsyncImageLoader asyncImageLoader = new GalleryAsyncImageLoader();
    /**
     * In dp, converted with dip2Px in onCreate.
     */
    private static int UNSELECT_HEIGHT = 110;
    /**
     * Pixel bounds for the big bitmap, set in onCreate from 320 by 400 dp; they are 0 until then.
     */
    private int mImageMaxWidth = 0;
    private int mImageMaxHeight = 0;
    
    /**
     * Set in getView and cleared once the selected item's image is shown. While it is set, taps
     * are ignored, so the large view never opens on a stale bitmap.
     */
    private boolean mIsLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        enableMobClick(true);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.community_detail_classified_gallery);
        // add default image
        Resources res = getResources();
        Drawable drawable = res.getDrawable(R.drawable.community_default_detail);
        // The cast requires the default drawable to be a BitmapDrawable; its bitmap is taken once
        // and reused as the placeholder.
        bmpSample = ((BitmapDrawable) drawable).getBitmap();

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        
        // Each category string is split back into URLs with getPictureStringList, so array and
        // mImageDir must share length and category order.
        String[] array = bundle.getStringArray(BUNDLE_GALLERY_URL_ARRAY);
        mImageDir = bundle.getStringArray(BUNDLE_GALLERY_DIR);
        mThumbnailTitles = bundle.getStringArray(House.INTENT_THUMBNAIL_TITLE);
        mGallery = (SlowFlipGallery) findViewById(R.id.gallery);
        mGallery.setFadingEdgeLength(0);
        mBigImageView = (ImageView) findViewById(R.id.big_imageview);
        mBigImageLayout = (RelativeLayout) findViewById(R.id.bigImageViewLayout);
        mCurrentPositionTextView = (TextView) findViewById(R.id.number_tv);
        // These bounds go to getDetailBitmap for cached reads and serve as the scaling limits for
        // the big bitmap in getView.
        mImageMaxWidth = (int) UIUtils.dip2Px(this, 320);
        mImageMaxHeight = (int) UIUtils.dip2Px(this, 400);
        
        mImageStringArray = new String[array.length][];
        for (int i = 0; i < array.length; i++) {
            mImageStringArray[i] = getPictureStringList(array[i]).toArray(new String[0]);
        }
        
        // Bundle.getInt gives 0 when the key is missing, which opens the first category.
        mIndex = bundle.getInt(BUNDLE_GALLERY_HUXING_INDEX); 
        mImageString = mImageStringArray[mIndex];
        mTotalNumber = mImageString.length;
        mCurrentDir = mImageDir[mIndex];
        // An empty category still shows one placeholder item (see getCount), so the counter is
        // hidden rather than showing a position.
        if (mImageString.length == 0) {
            mCurrentPositionTextView.setVisibility(View.GONE);
        } else {
            mCurrentPositionTextView.setVisibility(View.VISIBLE);
        }
        mImageAdapter = new ImageAdapter(this);
        mGallery.setAdapter(mImageAdapter);
        mGallery.setOnItemSelectedListener(this);
        
        // If unSelect comes to 165 px on an 800 px high display, only touches that start above y
        // 635 can open the big view.
        final float unSelect = UIUtils.dip2Px(this, UNSELECT_HEIGHT);
        mWindowHeight = getWindowManager().getDefaultDisplay().getHeight();
        
        mGallery.setOnTouchListener(new OnTouchListener() {

            float tempX, tempY;
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(mImageString.length != 0 && !mIsLoading){
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        tempX = event.getX();
                        tempY = event.getY();
                    }

                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        float x = event.getX();
                        float y = event.getY();
                        // A tap is a press and release less than 5 px apart on both axes. Longer
                        // moves are left to the gallery, because this listener always returns
                        // false and never consumes events.
                        if (Math.abs(tempX - x) < 5 && Math.abs(tempY - y) < 5) {
                            // 点击的在图片上
                            if (tempY < (mWindowHeight - unSelect)) {
                                mBigImageLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
                return false;
            }
        });
        
        // Tapping the big picture closes it; the back key does the same in onKeyDown.
        mBigImageView.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                mBigImageLayout.setVisibility(View.GONE);
            }
            
        });

        
        ImageView backImageView = (ImageView) findViewById(R.id.back);
        Button thumbnailButton = (Button) findViewById(R.id.go_thumbnail);
        backImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
            
        });
        
        thumbnailButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(CommunityDetailClassifiedGalleryActivity.this, 
                        CommunityDetailThumbnailGalleryActivity.class);
                // The same directory is sent as both INTENT_DIR and INTENT_CATEGORY, together with
                // the current URLs and the current category's title.
                i.putExtra(House.INTENT_DIR, mCurrentDir);
                i.putExtra(House.INTENT_IMAGES, mImageString);
                i.putExtra(House.INTENT_CATEGORY, mCurrentDir);
                i.putExtra(House.INTENT_THUMBNAIL_TITLE, mThumbnailTitles[mIndex]);
                startActivityForResult(i, REQUEST_CODE_THUMBNAIL);
            }
            
        });
        
        
        LinearLayout gridContainer = (LinearLayout) findViewById(R.id.collection);
        GridTab gridTab = new GridTab(this, 3);
        // The six tabs follow the row order of mImageStringArray, so a tab index equals a category
        // index; each label formats that category's picture count.
        gridTab.addTab(String.format(getString(R.string.flat_1), mImageStringArray[0].length), Color.BLACK, Color.WHITE, R.drawable.grid_tab_btn_left,
                R.drawable.grid_tab_btn_left_selected);
        gridTab.addTab(String.format(getString(R.string.flat_2), mImageStringArray[1].length), Color.BLACK, Color.WHITE, R.drawable.grid_tab_btn_mid,
                R.drawable.grid_tab_btn_mid_selected);
        gridTab.addTab(String.format(getString(R.string.flat_3), mImageStringArray[2].length), Color.BLACK, Color.WHITE, R.drawable.grid_tab_btn_right,
                R.drawable.grid_tab_btn_right_selected);
        gridTab.addTab(String.format(getString(R.string.flat_4), mImageStringArray[3].length), Color.BLACK, Color.WHITE, R.drawable.grid_tab_btn_left,
                R.drawable.grid_tab_btn_left_selected);
        gridTab.addTab(String.format(getString(R.string.flat_5), mImageStringArray[4].length), Color.BLACK, Color.WHITE, R.drawable.grid_tab_btn_mid,
                R.drawable.grid_tab_btn_mid_selected);
        gridTab.addTab(String.format(getString(R.string.flat_other), mImageStringArray[5].length), Color.BLACK, Color.WHITE, R.drawable.grid_tab_btn_right,
                R.drawable.grid_tab_btn_right_selected);
        gridTab.setSelectedIndex(mIndex);
        gridTab.compose();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        gridContainer.addView(gridTab, lp);
        gridTab.setListener(this);
    }

    @Override
    public void tabClicked(int tab) {
        // Every per-category field changes together. mCurrentDir must change with mImageString,
        // because pending callbacks compare their category with it and drop pictures from the old
        // one.
        mIndex = tab;
        mImageString = mImageStringArray[tab];
        mTotalNumber = mImageString.length;
        mCurrentDir = mImageDir[tab];
        if (mImageString.length == 0) {
            mCurrentPositionTextView.setVisibility(View.GONE);
        } else {
            mCurrentPositionTextView.setVisibility(View.VISIBLE);
        }
        mImageAdapter.notifyDataSetChanged();
        // Returns to the first picture and sets the counter to "1/N" by hand; when N is 0 the
        // counter is hidden anyway.
        mGallery.setSelection(0);
        mCurrentPositionTextView.setText("1/" + mTotalNumber);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public Bitmap getBitmap(String image_name) {
        // Cached files live under the category directory and are decoded within 320x400 dp. The
        // name is "<category directory>/<position>", the category the load began in.
        String[] name = image_name.split("/");
        // The split yields exactly two parts only if the directory name has no slash; name[1] is
        // the position, used as the image id.
        return ImageManager.getDetailBitmap(name[0], name[1],
                mImageMaxWidth, mImageMaxHeight);
    }
    
    @Override
    public Bitmap downloadFromUrl(String imageUrl) throws Exception {
        byte[] imageData = NetworkUtils.downLoadImage(imageUrl);
        // decodeByteArray returns null for bytes that are not an image, so a failed decode shows
        // up as a null bitmap rather than an exception.
        return BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
    }

    @Override
    public void saveBitmap(String image_name, Bitmap bitmap) {
        // Writes under the same directory/position name that getBitmap reads, so a later load of
        // this item can come from the stored file.
        String[] name = image_name.split("/");
        ImageManager.saveDetailBitmap(bitmap, name[0], name[1]);
    }
    

    class ImageAdapter extends BaseAdapter {
        private final Context mContext;
        
        public ImageAdapter(Context c) {
            mContext = c;
        }

        @Override
        public int getCount() {
            // An empty category reports one item so the gallery still shows the placeholder.
            if (mImageString.length == 0) {
                return 1;
            } else {
                return mImageString.length;
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The placeholder branch below clears the flag at once because nothing loads there;
            // otherwise the selected item's callback or onItemSelected clears it.
            mIsLoading = true;
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                // Inflated only when no recycled view is given; a recycled view keeps its old tags
                // until they are overwritten below.
                view = inflater.inflate(R.layout.community_gallery_item, null);

            }
            final ImageView image = (ImageView) view.findViewById(R.id.imageview);
            
            if (mImageString.length == 0) {
                image.setImageBitmap(bmpSample);
                mIsLoading = false;
            } else {
                // Views are recycled, so a late callback may arrive after this view has moved to
                // another position or the category has changed. The position tag and the
                // category make sure only the matching callback sets the image.
                final String tag = positionNumberToString(position);
                final String dir = mCurrentDir;
                image.setTag(tag);
                // For position 2 in directory d the name is "d/2", which getBitmap and saveBitmap
                // split apart again; the third argument is this position's URL.
                asyncImageLoader.loadThumbnail(CommunityDetailClassifiedGalleryActivity.this, 
                        dir + "/" + tag, mImageString[position], new GalleryCallback() {
                    @Override
                    public void loaded(Bitmap bm) {
                        Object objTag = image.getTag();
                        if (objTag != null && objTag instanceof String) {
                            String currentTag = (String) objTag;
                            if (tag.equals(currentTag) && dir.equals(mCurrentDir)) {
                                final Bitmap bitmap;
                                // A load that gives no bitmap shows the placeholder, and the big
                                // view is built from the placeholder too.
                                if (bm == null) {
                                    bitmap = bmpSample;
                                } else {
                                    bitmap = bm;
                                }
                                image.setImageBitmap(bitmap);
                                
                                Matrix matrix = new Matrix();
                                // Landscape pictures are turned 90 degrees so that their long side
                                // runs vertically, matching the taller-than-wide bounds.
                                int originBmpW = bitmap.getWidth();
                                int originBmpH = bitmap.getHeight();
                                //原图宽>高,旋转90度
                                if (originBmpH < originBmpW) {
                                    matrix.setRotate(90);
                                }
                                float sx;
                                // After rotation, width and height trade places, so the bounds are
                                // swapped. With bounds 320 by 400, an 800 by 600 picture becomes
                                // 600 by 800 and sx = min(400/800, 320/600) = 0.5, giving 300 by
                                // 400. A 300 by 600 portrait gets min(320/300, 400/600) = 0.67,
                                // giving 200 by 400. Square pictures take the else branch, which
                                // gives the same factor for equal sides.
                                if (originBmpW < originBmpH) {
                                    sx = Math.min((float)mImageMaxWidth/originBmpW, (float)mImageMaxHeight/originBmpH);
                                } else {
                                    sx = Math.min((float)mImageMaxHeight/originBmpW, (float)mImageMaxWidth/originBmpH);
                                }
                                matrix.postScale(sx, sx);
                                
                                // postScale follows setRotate, so rotation is applied before
                                // scaling; filtering is on for the scaled result.
                                Bitmap bigBmp = Bitmap.createBitmap(bitmap, 0, 0, originBmpW, 
                                        originBmpH, matrix, true);
                                // Kept with its item, and shown while the item is selected.
                                image.setTag(R.id.big_imageview, bigBmp);
                                // Only the selected item updates the big view and ends loading;
                                // other items keep their big bitmap in the tag until
                                // onItemSelected reads it.
                                if (position == mGallery.getSelectedItemPosition()) {
                                    mBigImageView.setImageBitmap(bigBmp);
                                    mIsLoading = false;
                                }
                            }
                        }
                        
                    }
                    
                });
            }
            return view;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The counter is 1-based: position 0 of 5 items shows "1/5".
        mCurrentNumber = position + 1;
        mCurrentPositionTextView.setText(mCurrentNumber + "/" + mTotalNumber);
        // An item whose picture has loaded brings its big picture with it.
        Object big = view == null ? null : view.findViewById(R.id.imageview).getTag(R.id.big_imageview);
        // If the item's picture has not loaded yet, the big view keeps its previous bitmap and
        // mIsLoading stays set until that item's callback arrives.
        if (big != null) {
            mBigImageView.setImageBitmap((Bitmap) big);
            mIsLoading = false;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public View makeView() {
        // Builds a black, full-size image view that fits its picture inside its bounds without
        // cropping.
        ImageView i = new ImageView(this);
        i.setBackgroundColor(Color.BLACK);
        i.setScaleType(ImageView.ScaleType.FIT_CENTER);
        i.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
        return i;
    }

    private String positionNumberToString(int position) {
        // The decimal position serves both as the view tag and as the image id in stored file
        // names, so the two must keep the same format.
        return "" + position;
    }

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_CODE_THUMBNAIL:
            switch (resultCode) {
            case RESULT_OK:
                // -1 is the default when the result carries no index, and then the selection is
                // left unchanged.
                int index = data.getIntExtra(CommunityDetailThumbnailGalleryActivity.BUNDLE_INDEX, -1);
                if (index != -1) {
                    mGallery.setSelection(index);
                }
                break;
    
            default:
                break;
            }
    
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While the big view is open, back closes it and the key does not reach the base
            // class's back handling.
            if (mBigImageLayout.getVisibility() == View.VISIBLE) {
                mBigImageLayout.setVisibility(View.GONE);
                return false;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public static String getPictureListString(List<String> picList) {
        // Joins the entries with LIST_SEPARATOR and drops the trailing one, so ["a", "b"] becomes
        // "a<<###>>b", and null or empty input gives "". Entries must not contain the separator,
        // or getPictureStringList will split them apart.
        String s = "";
        if (picList != null && picList.size() != 0) {
            StringBuilder sb = new StringBuilder();
            for (String ss : picList) {
                sb.append(ss + LIST_SEPARATOR);
            }
            s = sb.substring(0, sb.length() - LIST_SEPARATOR.length());
        }
        return s;
    }
    
    public static List<String> getPictureStringList(String s) {
        List<String> list = new ArrayList<String>();
        if (s != null && s.length() != 0) {
            // split reads the separator as a regular expression, but none of its characters is
            // special there, so it matches literally. Trailing empty parts are dropped:
            // "a<<###>>b" gives ["a", "b"], and null or "" gives an empty list.
            String[] arrays = s.split(LIST_SEPARATOR);
            for (String ss : arrays) {
                list.add(ss);
            }
        }
        return list;
    }
}
