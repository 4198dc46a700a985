/*
 * Shows help in two tabs: a swipeable gallery of bundled help images with a dot indicator and a
 * tip line, and a WebView showing a bundled HTML FAQ. initUI inflates custom indicator views for
 * both tabs and turns each drawable in images into a Bitmap. It passes the bitmaps to fillGallery,
 * loads the FAQ, and registers both tabs. Each gallery selection refreshes the dot view with the
 * page count and position, and shows the help_tips entry at that position.
 */
package com.draratia.android.house.activity;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.house.view.DetailDotImageView;
import com.draratia.android.house.R;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends AbsActivity {
	private List<Bitmap> mBmpList;
	private DetailDotImageView mDotImageView;
	ImageAdapter mImageAdapter;
	/**
	 * The order here is the page order, and page i pairs with help_tips entry i.
	 */
	private int[] images = new int[] { R.drawable.help1,
			R.drawable.help2, R.drawable.help3,
			R.drawable.help4 };
	private Gallery mGallery;
	private Context mContext = this;
 
	private TextView tip;
	private String[] arrays;
	
	@Override
	protected void onCreate( final Bundle savedInstanceState ) {
		enableMobClick(true);
		super.onCreate( savedInstanceState );
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView( R.layout.help );
		initUI();
	}

	private void initUI() {
		TabHost tabHost = (TabHost) findViewById(R.id.tabhost);
		// Handed to tabHost.setup below.
		LocalActivityManager localActivityManager = new LocalActivityManager(
				(Activity) mContext, true);
		
		mGallery = (Gallery) findViewById(R.id.gallery);

		RelativeLayout graphIndicator = (RelativeLayout) LayoutInflater
				.from(mContext).inflate(R.layout.tab_host_widget_left, null);
		TextView graphTv = (TextView) graphIndicator
				.findViewById(R.id.tab_widget_label_left);
		graphTv.setText(mContext.getResources().getString(
				R.string.help_in_graph));

		RelativeLayout textIndicator = (RelativeLayout) LayoutInflater.from(
				mContext).inflate(R.layout.tab_host_widget_right, null);
		TextView textTv = (TextView) textIndicator
				.findViewById(R.id.tab_widget_label_right);
		textTv.setText(mContext.getResources().getString(
				R.string.help_in_text));
		
		arrays = getResources().getStringArray(R.array.help_tips);
		
		
		tip = (TextView) findViewById(R.id.tip);
		
		mDotImageView = (DetailDotImageView) findViewById(R.id.dot_imageview);
		mGallery = (Gallery) findViewById(R.id.gallery);
		mBmpList = new ArrayList<Bitmap>();

		for(int i= 0; i < images.length; i++){
			// The cast requires every entry to be a bitmap drawable; its Bitmap is what the
			// gallery shows.
			BitmapDrawable bmpDraw = (BitmapDrawable) getResources().getDrawable(
					images[i]);
			Bitmap bmp = bmpDraw.getBitmap();
			mBmpList.add(bmp);
		}
		
		fillGallery(mBmpList);

		
		
		WebView webview = (WebView) findViewById(R.id.text_help);
		webview.loadUrl("file:///android_res/raw/help_faq.html");

		
		// setup must run before addTab, because adding tabs uses the tab widget and content frame
		// that setup finds.
		tabHost.setup(localActivityManager);
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(
				graphIndicator).setContent(R.id.favourite_fl));
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(textIndicator).setContent(R.id.called_fl));

	}
	
	

	private void fillGallery(final List<Bitmap> bmpList) {
		mImageAdapter = new ImageAdapter(this, bmpList);
		mGallery.setAdapter(mImageAdapter);
		mGallery.setSelection(mGallery.getWidth());
		// Taken once here and passed to the dot view on every selection.
		final int bmpItemNum = bmpList.size();
		mGallery.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(final AdapterView<?> parent,
					final View view, final int position, final long id) {
			}
		});
		mGallery.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(final AdapterView<?> parent,
					final View view, final int position, final long id) {

				// The dot view gets the total and the current index, for example 4 and 2 on the
				// third page.
				mDotImageView.refresh(bmpItemNum, position);
				// A page with no matching tip keeps the previous text instead of indexing past the
				// array.
				if(position < arrays.length){
					tip.setText(arrays[position]);
				}
			}

			public void onNothingSelected(final AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Shows the given bitmap list in order, using the position as the item id.
	 */
	class ImageAdapter extends BaseAdapter {
		private final Context mContext;
		private final List<Bitmap> mImageList;

		public ImageAdapter(Context c, List<Bitmap> imageList) {
			mContext = c;
			mImageList = imageList;
		}

		public int getCount() {
			return mImageList.size();
		}

		public Object getItem(int position) {
			return mImageList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds a new ImageView on every call and does not reuse convertView.
			ImageView iv = new ImageView(mContext);
			Bitmap bitmap = mImageList.get(position);

			iv.setImageBitmap(bitmap);
			// Fills the gallery's width, with the image centred inside its bounds behind 10 px of
			// padding on each side.
			iv.setLayoutParams(new Gallery.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			iv.setPadding(10, 10, 10, 10);
			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			iv.setBackgroundColor(Color.TRANSPARENT);
			return iv;
		}
	}
}
