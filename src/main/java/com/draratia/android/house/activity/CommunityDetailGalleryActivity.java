/*
 * Shows a horizontal gallery of the image URLs from the starting intent. Each item is filled
 * through a GalleryAsyncImageLoader, which is given this activity as its context and the item
 * position as tag. When an item's bitmap arrives, a rotated, screen-fitted copy is kept on its
 * ImageView, and that copy moves to the big image once the item is selected. Until then mIsLoading
 * makes taps do nothing. A short tap above the bottom band shows the big view, and tapping it or
 * pressing Back hides it again. The thumbnail button starts the grid activity for a result and
 * selects the position it returns.
 */
package com.draratia.android.house.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.common.util.GalleryAsyncImageLoader;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.common.util.UIUtils;
import com.draratia.android.house.House;
import com.draratia.android.house.ImageManager;
import com.draratia.android.house.R;

/**
 * Full-screen gallery of the URLs passed in House.INTENT_IMAGES. A short tap above the bottom band
 * opens a rotated, scaled big view, and the thumbnail button opens a grid that returns the chosen
 * position.
 */
public class CommunityDetailGalleryActivity extends AbsActivity implements 
		AdapterView.OnItemSelectedListener, ViewSwitcher.ViewFactory, GalleryAsyncImageLoader.GalleryContext {
	/**
	 * Default drawable's bitmap, used both in the gallery item and as the source of the big copy
	 * when the loader delivers null.
	 */
	Bitmap bmpSample;
	String dir;
	String[] images;
	String category;
	String thumbnailTitle;
	protected static final String TAG = "CommunityDetailGalleryActivity";
	protected static final int REQUEST_CODE_THUMBNAIL = 14;
	private TextView mIndicator;
	private Gallery mGallery;
	private ImageAdapter mImageAdapter;
	private RelativeLayout mBigImageLayout;
	private ImageView mBigImageView;
	private ImageView mBackImageView;
	private Button mThumbnailButton;
	private float mWindowWidth;
	private float mWindowHeight;
	/**
	 * Height in dip of the bottom band where a tap never opens the big view; initView converts it
	 * to pixels once.
	 */
	private static int UNSELECT_HEIGHT = 110;//dip
	private GalleryAsyncImageLoader  asyncImageLoader = new GalleryAsyncImageLoader();
	/**
	 * True from any getView call until a selected item's big bitmap is set, either in the load
	 * callback or in onItemSelected; while it is true the gallery touch listener ignores events.
	 */
	private boolean mIsLoading = false;
	int index = 0;
	/**
	 * Fallback bounds passed to getBitmap if the display query in onCreate throws.
	 */
	int maxImageWidth = 320;
	int maxImageHeight = 480;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		enableMobClick(true);
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.community_detail_gallery_activity);
		
		// Bitmaps are requested at three quarters of the screen size, e.g. 480x800 gives 360x600.
		try {
			Display display = getWindowManager().getDefaultDisplay();
			maxImageWidth = display.getWidth()*3/4;
			maxImageHeight = display.getHeight()*3/4;
		} catch (Exception e) {}
		
		Intent intent = getIntent();
		dir = intent.getStringExtra(House.INTENT_DIR);
		images = intent.getStringArrayExtra(House.INTENT_IMAGES);
		category = intent.getStringExtra(House.INTENT_CATEGORY);
		thumbnailTitle = intent.getStringExtra(House.INTENT_THUMBNAIL_TITLE);
		index = intent.getIntExtra(House.INTENT_INDEX, 0);
		
		initView();
		Drawable drawable = getResources().getDrawable(R.drawable.community_default_detail);
		bmpSample = ((BitmapDrawable) drawable).getBitmap();
	}

	private void initView() {

		float unSelect = UIUtils.dip2Px(this, UNSELECT_HEIGHT);
		mBigImageLayout = (RelativeLayout) findViewById(R.id.bigImageViewLayout);

		Display display = getWindowManager().getDefaultDisplay();
		mWindowWidth = display.getWidth();
		mWindowHeight = display.getHeight();
		mIndicator = (TextView) findViewById(R.id.indicator);
		mGallery = (Gallery) findViewById(R.id.gallery);
		mGallery.setFadingEdgeLength(0);
		mBigImageView = (ImageView) findViewById(R.id.big_imageview);
		mImageAdapter = new ImageAdapter(this);
		mGallery.setAdapter(mImageAdapter);
		mGallery.setOnItemSelectedListener(this);
		// Tells a tap from a fling: the press position is remembered on down and compared on up.
		// Returning false lets the Gallery still scroll and select.
		mGallery.setOnTouchListener(new View.OnTouchListener() {
									float tempX;
									float tempY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if(mIsLoading) {
					return false;
				}
				
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					tempX = event.getX();
					tempY = event.getY();
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					float x = event.getX();
					float y = event.getY();

					// A release within 5 px of the press on both axes counts as a tap, but only if
					// the press started above the bottom band; e.g. with unSelect at 165 px on an
					// 800 px window, presses below y=635 are ignored.
					if ((Math.abs(tempX - x) < 5)
							&& (Math.abs(tempY - y) < 5)
							&& (tempY < (mWindowHeight - unSelect))) {
						mBigImageLayout.setVisibility(View.VISIBLE);
					}
				}
				return false;
			}
		});

		mBigImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBigImageLayout.setVisibility(View.GONE);

			}
		});
		
		mBackImageView = (ImageView)findViewById(R.id.back);
		mThumbnailButton = (Button)findViewById(R.id.go_thumbnail);
		
		mBackImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The grid gets the same dir and URLs, and the position chosen there comes back in
		// onActivityResult.
		mThumbnailButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(CommunityDetailGalleryActivity.this, CommunityDetailThumbnailGalleryActivity.class);
				i.putExtra(House.INTENT_DIR, dir);
				i.putExtra(House.INTENT_IMAGES, images);
				i.putExtra(House.INTENT_THUMBNAIL_TITLE, thumbnailTitle);
				CommunityDetailGalleryActivity.this.startActivityForResult(i, REQUEST_CODE_THUMBNAIL);
			}
		});
	}

	class ImageAdapter extends BaseAdapter {

		public ImageAdapter(Context c) {
			mContext = c;
		}

		@Override
		public int getCount() {
			return images.length;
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			
			// Set on every getView call and cleared only when the selected item's picture reaches
			// the big image. Until then, taps cannot open it.
			mIsLoading = true;
			
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(mContext).inflate(
						R.layout.community_gallery_item, null);
			}
			final ImageView image = (ImageView) view.findViewById(R.id.imageview);
			// The position as a string is the key the loader is given for this item, and it
			// records which position a recycled view currently shows.
			final String tag = ""+position;
			image.setTag(tag);
			
			asyncImageLoader.loadThumbnail(
					CommunityDetailGalleryActivity.this, tag, images[position], new GalleryAsyncImageLoader.GalleryCallback() {
				@Override
				public void loaded(Bitmap bm) {
					// A recycled view may have been re-tagged for another position before this
					// load finished, so the bitmap is applied only if the tag still matches.
					Object objTag = image.getTag();
					if((objTag != null) && (objTag instanceof String)) {
						String currentTag = (String) objTag;
						if(tag.equals(currentTag)) {
							Bitmap bitmap = null;
							if(bm == null) {
								bitmap = bmpSample;
							} else {
								bitmap = bm;
							}
							image.setImageBitmap(bitmap);
							
							Matrix matrix = new Matrix();
							int originBmpW = bitmap.getWidth();
							int originBmpH = bitmap.getHeight();
							
							// Landscape bitmaps are turned 90 degrees so the big copy is always
							// portrait.
							if(originBmpH < originBmpW) {
								matrix.setRotate(90);
							}
							
							float sx;
							float width = originBmpW;
							float height = originBmpH;
							// The factor makes the rotated bitmap fit the window. A 400x300 bitmap
							// on a 480x800 window is rotated, and sx = min(800/400, 480/300) = 1.6
							// gives 480x640. A portrait 300x400 gets min(480/300, 800/400) = 1.6
							// as well.
							if(width < height) {
								sx = Math.min(mWindowWidth/width, mWindowHeight/height);
							} else {
								sx = Math.min(mWindowHeight/width, mWindowWidth/height);
							}
							
							matrix.postScale(sx, sx);
							// set big bitmap: kept with its item, and shown while the item is selected
							Bitmap bigBmp = Bitmap.createBitmap(bitmap, 0, 0, (int)width, (int)height, matrix, true);
							// Stored under a separate key so the plain String tag used for the
							// match check stays intact.
							image.setTag(R.id.big_imageview, bigBmp);
							// Only the selected item updates the big image; other items wait for
							// onItemSelected to pick up their stored copy.
							if (position == mGallery.getSelectedItemPosition()) {
								mBigImageView.setImageBitmap(bigBmp);

								mIsLoading = false;
							}
						}
						
					}
				}
			});
			return view;
			
		}

		private final Context mContext;
	}


	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Position is zero-based, so the indicator reads 1/N on the first item.
		mIndicator.setText((position + 1) + "/" + images.length);
		// An item whose picture has loaded brings its big picture with it.
		Object big = view == null ? null : view.findViewById(R.id.imageview).getTag(R.id.big_imageview);
		// If this item's load has not finished, the big image keeps its previous bitmap and
		// mIsLoading is left unchanged.
		if (big != null) {
			mBigImageView.setImageBitmap((Bitmap) big);
			mIsLoading = false;
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Builds a black, fit-centred ImageView that fills its parent.
	 */
	@Override
	public View makeView() {
		ImageView i = new ImageView(this);
		i.setBackgroundColor(Color.BLACK);
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		i.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		return i;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back first closes an open big view while the activity stays open; only when the big view
		// is hidden does Back reach the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (mBigImageLayout.getVisibility() == View.VISIBLE)) {
			mBigImageLayout.setVisibility(View.GONE);
			result = false;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public Bitmap getBitmap(String tag) {
		// Asks ImageManager for this position's bitmap under dir, passing the size bounds computed
		// in onCreate.
		return ImageManager.getDetailBitmap(dir, tag, maxImageWidth, maxImageHeight);
	}

	@Override
	public Bitmap downloadFromUrl(String url) throws Exception {
		byte[] imageData = NetworkUtils.downLoadImage(url);
		// BitmapFactory returns null when the bytes cannot be decoded.
		return BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
	}

	@Override
	public void saveBitmap(String tag, Bitmap bitmap) {
		// Saved under the bare position tag; the grid activity uses the same dir with a "_thumb"
		// suffix, so the two sizes are kept under different names.
		ImageManager.saveDetailBitmap(bitmap, dir, tag);
	}

	@Override
	protected void onActivityResult(int requestCode , int resultCode , Intent data){ 
		switch (requestCode){ 
		case REQUEST_CODE_THUMBNAIL: 
			switch(resultCode) { 
			case RESULT_OK:
				// The grid sends the clicked position under BUNDLE_INDEX. The default of -1 means
				// the extra was absent, and then the selection stays as it is, as it does for any
				// result other than RESULT_OK.
				int index = data.getIntExtra(CommunityDetailThumbnailGalleryActivity.BUNDLE_INDEX, -1);
				if(index != -1) {
					mGallery.setSelection(index);
				}
				break;
			default:
				break;
			}
		
		} 
	} 
}
