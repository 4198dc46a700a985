/*
 * Lets the user choose a time option and an image option for a HouseFilter passed in the launching
 * intent, and hands the edited filter back. init reads the filter from the intent extra and builds
 * one radio button per string-array entry for each of the two groups. It checks the button at the
 * filter's stored index, and the listeners write the newly checked button's index back into the
 * same filter object. The OK button returns that filter with RESULT_OK. The back arrow and the
 * back key finish without calling setResult.
 */
package com.draratia.android.house.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.house.House;
import com.draratia.android.house.R;
import com.draratia.android.house.data.HouseFilter;

import java.util.ArrayList;
import java.util.List;

public class FilterMoreActivity extends Activity {
	/**
	 * Key used both for the filter read from the incoming intent and for the filter put in the
	 * result.
	 */
	public static String BUNDLE_FILTER = "filter";
	private HouseFilter mHouseFilter;
	
	private ImageView mBackIV;
	private Button mOkButton;
	RadioGroup mTimeRadioGroup;
	List<RadioButton> mTimeRadioButtons = new ArrayList<RadioButton>();
	RadioGroup mImageRadioGroup;
	List<RadioButton> mImageRadioButtons  = new ArrayList<RadioButton>();
	
	protected static final String TAG = "FilterMoreActivity";
	protected static final int REQUEST_CODE_MORE = 10;
	
    @Override
    protected void onCreate( final Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
		MobClickCombiner.onError(this);
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.filter_more_activity );
        init();
    }

    private void init(){
		// The launch intent must carry a HouseFilter under BUNDLE_FILTER, since its fields are
		// read directly below.
		mHouseFilter = (HouseFilter) getIntent().getSerializableExtra(BUNDLE_FILTER);

		//时间
		mTimeRadioGroup = (RadioGroup) findViewById(R.id.radio_group_time);
		String[] timeArray = getResources().getStringArray(R.array.filter_time);
		int position ; 
		// -1 means no choice yet and selects the first button. Any other value is used as a list
		// index, so it must be below the number of filter_time entries; mTime 2 checks the third
		// button.
		if ( mHouseFilter.mTime ==-1 )
			position = 0;
		else
			position = mHouseFilter.mTime;
		for (int i=0;i<timeArray.length;i++){
			RadioButton rb = new RadioButton(this);
			rb.setText(timeArray[i]);
			// Weight 0 keeps each button at its wrapped size instead of sharing spare space.
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, 
	                  LayoutParams.WRAP_CONTENT, 0); 
			mTimeRadioGroup.addView(rb, lp); 
			mTimeRadioButtons.add( rb );
		}
		// The initial check runs before the listener is attached, so it neither writes to the
		// filter nor logs.
		mTimeRadioGroup.check( mTimeRadioButtons.get( position ).getId() );
		mTimeRadioGroup.setOnCheckedChangeListener( new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged( final RadioGroup group, final int checkedId ) {
				// The group reports only a view id, so the index is found by comparing that id
				// with each created button's id.
				for ( int i = 0; i < mTimeRadioButtons.size(); i++ ) {
					if ( checkedId== mTimeRadioButtons.get( i ).getId() ) {
						mHouseFilter.mTime = i;
						House.MyLog(TAG, "time" + i);
					}
				}
			}
		}) ;
		
		
		//图片
		mImageRadioGroup = (RadioGroup) findViewById(R.id.radio_group_image);
		String[] imageArray = getResources().getStringArray(R.array.filter_image);
		int positionImage ; 
		// Same mapping as for time: -1 selects the first filter_image entry, and any other value
		// is an index into it.
		if ( mHouseFilter.mImage ==-1 )
			positionImage = 0;
		else
			positionImage = mHouseFilter.mImage;
		for (int i=0;i<imageArray.length;i++){
			RadioButton rb = new RadioButton(this);
			rb.setText(imageArray[i]);
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, 
	                  LayoutParams.WRAP_CONTENT, 0); 
			mImageRadioGroup.addView(rb, lp); 
			mImageRadioButtons.add( rb );
		}
		mImageRadioGroup.check( mImageRadioButtons.get( positionImage ).getId() );
		mImageRadioGroup.setOnCheckedChangeListener( new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged( final RadioGroup group, final int checkedId ) {
				for ( int i = 0; i < mImageRadioButtons.size(); i++ ) {
					if ( checkedId== mImageRadioButtons.get( i ).getId() ) {
						mHouseFilter.mImage = i;
						House.MyLog(TAG, "image" + i);
					}
				}
			}
		}) ;
		
		
		
		
		mBackIV = (ImageView) findViewById(R.id.back);
		mBackIV.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mOkButton = (Button) findViewById(R.id.ok_button);
		mOkButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				Bundle b = new Bundle();
				// Carries the filter with whatever indices the two listeners stored since launch.
				b.putSerializable(BUNDLE_FILTER, mHouseFilter);
				i.putExtras(b);
				setResult(RESULT_OK, i);
				finish();
			}
		});
		

    }
    
	@Override
	public boolean onKeyDown( final int keyCode, final KeyEvent event ) {
		// A held key acts only on its first event. The event still goes to super afterwards.
		if ( keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() ==0 ) {
			finish();
		}
		return super.onKeyDown( keyCode, event );
	}
	
  	@Override
  	public void onResume() {
  	    super.onResume();
  	    MobClickCombiner.onResume(this);
  	}
  	
  	@Override
  	public void onPause() {
  	       super.onPause();
  	       MobClickCombiner.onPause(this);
  	}
}
