/*
 * Shows the same image list as a grid of small pictures and returns the tapped position to the
 * caller. Before the grid gets its adapter, the URL list from the intent is rewritten to thumbnail
 * URLs. Each cell is then filled through a GalleryAsyncImageLoader that is given this activity as
 * its context and the position as tag. Tapping a cell sets RESULT_OK with the position under
 * BUNDLE_INDEX and finishes. The back image finishes without setting a result.
 */
package com.draratia.android.house.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratia.android.common.util.GalleryAsyncImageLoader;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.house.House;
import com.draratia.android.house.ImageManager;
import com.draratia.android.house.R;

public class CommunityDetailThumbnailGalleryActivity extends Activity 
	implements GalleryAsyncImageLoader.GalleryContext {

	Bitmap bmpSample;
	String dir;
	String[] images;
	String title;
	GridView mGridView;
	
	protected static final String TAG = "CommunityDetailGalleryActivity";
	private ImageAdapter mImageAdapter;
	private GalleryAsyncImageLoader  asyncImageLoader = new GalleryAsyncImageLoader();
	
	/**
	 * Result extra key, which the gallery activity's onActivityResult reads.
	 */
	public static String BUNDLE_INDEX = "index";
	
	int index = 0;
	/**
	 * Bounds passed to getBitmap for the small pictures.
	 */
	int maxImageWidth = 100;
	int maxImageHeight = 80;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.community_detail_thumbnail_gallery_activity);
		init();
	}
	

	private void init() {
		Intent intent = getIntent();
		dir = intent.getStringExtra(House.INTENT_DIR);
		images = intent.getStringArrayExtra(House.INTENT_IMAGES);
		title = intent.getStringExtra(House.INTENT_THUMBNAIL_TITLE);
		index = intent.getIntExtra(House.INTENT_INDEX, 0);
		
		Drawable drawable = getResources().getDrawable(R.drawable.community_default_list);
		bmpSample = ((BitmapDrawable) drawable).getBitmap();
		
		mImageAdapter = new ImageAdapter(this);
		
		
		// switch the image urls to their thumbnail versions
		for(int i = 0; i < images.length; i++) {
			images[i] = images[i].replaceFirst("community_pic", "thumbnail");
		}
		
		ImageView backImageView = (ImageView)findViewById(R.id.back_imageview);
		backImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView titleTextView = (TextView)findViewById(R.id.title);
		titleTextView .setText(title);
		
		mGridView = (GridView)findViewById(R.id.grid);
		mGridView.setAdapter(mImageAdapter);
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				Intent i = new Intent();
				Bundle b = new Bundle();
				b.putInt(BUNDLE_INDEX, position);
				i.putExtras(b);
				// The grid position is zero-based like the gallery's, so the caller can pass it
				// straight to setSelection.
				setResult(RESULT_OK, i);
				finish();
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

			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(mContext).inflate(
						R.layout.grid_item, null);
			}
			final ImageView image = (ImageView)view.findViewById(R.id.image);
			
			final String tag = ""+position;
			image.setTag(tag);
			asyncImageLoader.loadThumbnail(
					CommunityDetailThumbnailGalleryActivity.this, tag, images[position], new GalleryAsyncImageLoader.GalleryCallback() {
				@Override
				public void loaded(Bitmap bitmap) {
					Object objTag = image.getTag();
					// Same stale-view check as in the gallery: a recycled cell re-tagged for
					// another position ignores this load.
					if((objTag != null) && (objTag instanceof String)) {
						String currentTag = (String) objTag;
						if(tag.equals(currentTag)) {
							// A null result shows the default list drawable instead.
							if(bitmap == null) {
								image.setImageBitmap(bmpSample);
							} else {
								image.setImageBitmap(bitmap);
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
	public Activity getActivity() {
		return this;
	}

	@Override
	public Bitmap getBitmap(String tag) {
		// The suffix turns position 3 into "3_thumb", which keeps it apart from the "3" the
		// gallery activity uses in the same dir.
		return ImageManager.getDetailBitmap(dir, tag+"_thumb", maxImageWidth, maxImageHeight);
	}

	@Override
	public Bitmap downloadFromUrl(String url) throws Exception {
		byte[] imageData = NetworkUtils.downLoadImage(url);
		return BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
	}

	@Override
	public void saveBitmap(String tag, Bitmap bitmap) {
		// Saved under the same suffixed name that getBitmap reads.
		ImageManager.saveDetailBitmap(bitmap, dir, tag+"_thumb");
		
	}
}
