/*
 * Runs a full-screen walkthrough: a gallery of three help images with a title line and a dot
 * indicator. It leaves for MainActivity by a tap on the last page, a leftward fling begun there,
 * the back key, or a 5 s timer. The timer runs while the last page is selected and is cancelled
 * when the user moves away or the activity pauses. The gallery listener, gesture listener,
 * lifecycle methods and timer share two fields. mLastPosition holds the selected page, and
 * mTimeOutThread holds the one timer that may still fire. The launch intent must carry
 * HELP_VIEW_KEY. Any value other than HELP_EXHIBITION_VIEW sends the user straight to
 * MainActivity.
 */
package com.draratia.android.house.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.house.view.DetailDotImageView;
import com.draratia.android.common.ui.view.SlowFlipGallery;
import com.draratia.android.house.R;

import java.util.ArrayList;
import java.util.List;

public class HelpShowImageActivity extends AbsActivity{
	private List<Bitmap> mBmpList;
	private DetailDotImageView mDotImageView;
	private LinearLayout mDotLayout;
	private ImageAdapter mImageAdapter;
	/**
	 * The last-page checks use arrays.length - 1 while the tap check uses images.length - 1, so
	 * the tips array and this list need the same length.
	 */
	private int[] images = new int[] {  R.drawable.help1,
			R.drawable.help2, R.drawable.help3 };
	private SlowFlipGallery mGallery;
    private String[] arrays;
    private TextView mTitle;
    public static final String HELP_VIEW_KEY = "help_view_key";
    public static final String HELP_EXHIBITION_VIEW = "exhibition";
	private  GestureDetector gestureDetector;
	private TimeOutThread mTimeOutThread;
	/**
	 * -1 until the gallery first selects a page, so onResume cannot start the timer early.
	 */
	private int mLastPosition = -1 ;
	@Override
	protected void onCreate( final Bundle savedInstanceState ) {
		enableMobClick(true);
        super.onCreate( savedInstanceState );
        requestWindowFeature( Window.FEATURE_NO_TITLE );  
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        setContentView(R.layout.help_show_image_layout);
        gestureDetector = new GestureDetector( new DefaultGestureDetector() );
        arrays = getResources().getStringArray(R.array.help_tips_first_launch);
        mTitle = (TextView) findViewById(R.id.help_title);
        // finish does not end onCreate, so the views below are still set up in that case.
        if(!getIntent().getStringExtra(HELP_VIEW_KEY).equals(HELP_EXHIBITION_VIEW)){
        	Intent i = new Intent(this,MainActivity.class);
        	startActivity(i);
        	finish();
        }
        mDotLayout = (LinearLayout) findViewById(R.id.dot_linearlayout);
		mDotImageView = (DetailDotImageView) findViewById(R.id.dot_imageview);
		mGallery = (SlowFlipGallery) findViewById(R.id.gallery);
		mBmpList = new ArrayList<Bitmap>();

		for(int i= 0; i < images.length; i++){
			BitmapDrawable bmpDraw = (BitmapDrawable) getResources().getDrawable(
					images[i]);
			Bitmap bmp = bmpDraw.getBitmap();
			mBmpList.add(bmp);
		}
		fillGallery(mBmpList);
		// Only a 480 px wide screen gets the extra top and dot padding.
		if(getScreenScale()==3){
			mTitle.setPadding(0, 80, 0, 0);
			mDotLayout.setPadding(0, 20, 0, 20);
		}
		
	}
	

	private void fillGallery(final List<Bitmap> bmpList) {
		mImageAdapter = new ImageAdapter(this, bmpList);
		mGallery.setAdapter(mImageAdapter);
		final int bmpItemNum = bmpList.size();

		mGallery.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(final AdapterView<?> parent,
					final View view, final int position,final long id) {
				mDotImageView.refresh(bmpItemNum, position);
				if(position < arrays.length)
					mTitle.setText(arrays[position]);
				// on the last page, leave for the main screen after a delay
				if(position==arrays.length-1){
					// Any running timer is stopped before a new one starts, so at most one is
					// live. Reselecting the last page after 3 s restarts the full 5 s wait.
					if(mTimeOutThread!=null&&mTimeOutThread.isAlive()){
						mTimeOutThread.interrupt();
						mTimeOutThread=null;
					}
						mTimeOutThread = new TimeOutThread();
						mTimeOutThread.start();	
				}else if(mTimeOutThread!=null&&mTimeOutThread.isAlive()){
					mTimeOutThread.interrupt();
					mTimeOutThread=null;
				}
					
					// Read by onResume to restart the timer, and by the gesture listener to know
					// the page where a touch began.
					mLastPosition = position;
			}

			public void onNothingSelected(final AdapterView<?> parent) {

			}
		});
		mGallery.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Taps on earlier pages do nothing.
				if (position == images.length-1){
					jumpActivity();
				}
			}});
		mGallery.setOnTouchListener(new OnTouchListener() {
			 public boolean onTouch( View v, MotionEvent event) {   
		            // onDown and onFling both return false, so the detector reports the touch as
		            // unhandled and the gallery still scrolls normally.
		            return gestureDetector.onTouchEvent(event);   
		   } });
	}
	
     private void jumpActivity(){
 		Intent i = new Intent(this, MainActivity.class);
		startActivity(i);
		
		overridePendingTransition(R.anim.ssl_fade, R.anim.ssl_lighten);
		// The timer is cleared after the jump so it cannot trigger a second jump.
		finish();
		if(mTimeOutThread!=null&&mTimeOutThread.isAlive()){
			mTimeOutThread.interrupt();
			mTimeOutThread=null;
		}
     }
	
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the walkthrough stops the last page's timer; onResume starts it again.
		if (mTimeOutThread != null) {
			mTimeOutThread.interrupt();
			mTimeOutThread = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only a pause on the last page restarts the timer, and it gets a fresh 5 s.
		if (mLastPosition == arrays.length - 1 && mTimeOutThread == null) {
			mTimeOutThread = new TimeOutThread();
			mTimeOutThread.start();
		}
	}

	@Override
	public boolean onKeyDown( final int keyCode, final KeyEvent event ) {
		if ( keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() ==0 ) {
			jumpActivity();
		}
		return super.onKeyDown( keyCode, event );
	}

	/**
	 * Maps the display width in pixels to a scale: 240 gives 1, 320 gives 2, 480 gives 3, and any
	 * other width gives 2.
	 */
	public int getScreenScale() {
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
	    switch(dm.widthPixels){
		    case 240:
		    	return 1;
		    case 320:
		    	return 2;
		    case 480:
		    	return 3;
		    default:
		    	 return 2;
	    }
     }
	
	class DefaultGestureDetector extends SimpleOnGestureListener { 
	     /**
	      * Page selected when the finger went down, so a fling is judged by the page where it
	      * started, not the one the gallery scrolls to.
	      */
	     int mDownPosition;
		@Override
		public boolean onDown(MotionEvent e) {
			mDownPosition=mLastPosition;
			return false;
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			Log.e("mGallery.getSelectedItemId()", mGallery.getSelectedItemId()+"");
			// The finger must travel over 20 px toward the left, faster than 20 px/s. A move from
			// x 300 to x 250 gives 50, which jumps when started on the last page.
			if(mDownPosition == arrays.length-1 && e1.getX()-e2.getX()>20&& Math.abs(velocityX)>20)
				jumpActivity();
			return false;
		}
     }  
	
	/**
	 * One instance per stay on the last page. Only the instance still held in mTimeOutThread may
	 * jump.
	 */
	class TimeOutThread extends Thread
	{ 
		@Override
		public void run()
		{
			try{
				// An interrupt during the sleep throws InterruptedException, which skips
				// jumpActivity. The jump runs on the UI thread, and only for the timer still
				// current there, so one stopped by onPause meanwhile does not leave.
				sleep(5000);
				runOnUiThread(new Runnable() {
					public void run() {
						if (mTimeOutThread == TimeOutThread.this) {
							jumpActivity();
						}
					}
				});
			}
		        catch (InterruptedException e)
		        {
			          e.printStackTrace();
		        }
		}
	}
	
	/**
	 * Shows the bitmaps in list order, using the position as the item id. getView builds a new
	 * centred, padded ImageView on every call.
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
			ImageView iv = new ImageView(mContext);
			Bitmap bitmap = mImageList.get(position);

			iv.setImageBitmap(bitmap);
			iv.setLayoutParams(new Gallery.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			iv.setPadding(10, 10, 10, 10);
			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			iv.setBackgroundColor(Color.TRANSPARENT);
			return iv;
		}
	}
		
}
