/*
 * Lets the user edit a house search filter: price, area and room-number ranges on seek bars, and
 * floor, agency, time and image choices in single-choice dialogs. init loads the saved filter from
 * PreferenceUtils into mHouseFilter and reads the current city's price steps from the address
 * database while it is open. It then wires every listener and calls initCurrentShow to set labels
 * and bar positions from the filter. Each listener writes straight into mHouseFilter and redraws
 * its own label, with -1 meaning no limit in each numeric field. The OK button logs each choice as
 * an analytics event and persists the filter; back and the back icon leave it unsaved.
 */
package com.draratia.android.house.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.house.House;
import com.draratia.android.house.PreferenceUtils;
import com.draratia.android.house.R;
import com.draratia.android.house.data.HouseFilter;
import com.draratia.android.house.db.PCDZAddressManager;

/**
 * Holds the seek bars, dialog rows and labels plus the step arrays that map bar positions and
 * dialog indexes to filter values.
 */
public class FilterActivity extends AbsActivity {
	
	protected static final String TAG = "FilterActivity";
	/**
	 * Working copy of the saved filter, changed in place by every listener and written back to
	 * preferences only from the OK button; each numeric field uses -1 for no limit.
	 */
	private HouseFilter mHouseFilter; 
	/**
	 * Price steps as numeric strings split from a city's comma-separated price list; empty when
	 * neither the current nor the default city has one. The other arrays come from string
	 * resources.
	 */
	String[] mPriceArray;
	String[] mAreaArray;
	String[] mRoomNumberArray;
	String[] mFloorArray;
	String[] mAgencyArray;
	String[] mTimeArray;
	String[] mImageArray;
	private LinearLayout mFilterFloorLayout;
	private LinearLayout mFilterAgencyLayout;
	private LinearLayout mFilterTimeLayout;
	private LinearLayout mFilterImageLayout;
	private TextView mFilterFloorTextView;
	private TextView mFilterAgencyTextView;
	private TextView mFilterTimeTextView;
	private TextView mFilterImageTextView;
	private TextView mPriceTextView;
	private TextView mAreaTextView;
	private TextView mRoomNumTextView;
	private Resources mResource;
    private ImageView mBackIV;
	private Button mOkButton;
	private SeekBar mPriceSeekBar;
	private SeekBar mAreaSeekBar;
	private SeekBar mRoomNumSeekBar;
	/**
	 * Opened at the start of init and closed near its end; getCurrentCityPrice runs in between and
	 * relies on it being open.
	 */
	private PCDZAddressManager mPCDZAddressManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		enableMobClick(true);
		super.onCreate(savedInstanceState);
		// Android throws if a window feature is requested after content is set, so this has to
		// precede setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.filter_activity);
		init();
	}
	
    /**
     * Only the first back key event, not auto-repeats, resets the refresh status to idle; the key
     * is passed on to the base class either way.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
        	House.refresh_status = House.REFRESH_STATUS_IDLE;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	private void init() {
		mPCDZAddressManager = new PCDZAddressManager(this);
		mPCDZAddressManager.openDatabase();
		mPriceTextView = (TextView)findViewById(R.id.price_section_tv);
		mAreaTextView = (TextView)findViewById(R.id.area_section_tv);
		mRoomNumTextView = (TextView)findViewById(R.id.room_number_tv);
		// Loaded before any listener or bar is set up, since every listener and initCurrentShow
		// read and write this object.
		mHouseFilter = PreferenceUtils.getCurrentHouseFilter(FilterActivity.this);
		mResource = getResources();
		mBackIV = (ImageView)findViewById(R.id.back);
		mBackIV.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				House.refresh_status = House.REFRESH_STATUS_IDLE; 
				finish();
			}
			
		});
		mOkButton = (Button)findViewById(R.id.ok_button);
		mOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Events reuse the label strings the screen shows, except area, which uses the
				// plain-text variant from getAreaStr.
				MobClickCombiner.onEvent(FilterActivity.this, "filter_price", getPriceStr(mHouseFilter));
				MobClickCombiner.onEvent(FilterActivity.this, "filter_roomnumber", getRoomNumStr(mHouseFilter));
				// Personal is checked first; the agency dialog never sets both flags, so the order
				// only matters for a filter loaded with both true.
				if (mHouseFilter.mIsPersonal) {
					MobClickCombiner.onEvent(FilterActivity.this, "filter_agencytype", "personal");
				}
				else if (mHouseFilter.mIsAgency) {
					MobClickCombiner.onEvent(FilterActivity.this, "filter_agencytype", "agency");
				}
				else {
					MobClickCombiner.onEvent(FilterActivity.this, "filter_agencytype", "unlimited");
				}
				MobClickCombiner.onEvent(FilterActivity.this, "filter_area", getAreaStr(mHouseFilter));
				MobClickCombiner.onEvent(FilterActivity.this, "filter_housefloor", getFloorStr(mHouseFilter));
				MobClickCombiner.onEvent(FilterActivity.this, "filter_time", getTimeStr(mHouseFilter));
				MobClickCombiner.onEvent(FilterActivity.this, "filter_image", getImageStr(mHouseFilter));
				// The filter is saved before refresh_status is set to changed and the activity
				// finishes. Back and the back icon set idle instead and leave the saved filter
				// untouched.
				PreferenceUtils.saveHouseFilter(FilterActivity.this, mHouseFilter);
				ItemizeActivity.RESUME_ACTION = ItemizeActivity.ACTION_FILTER_CHANGED;
				House.refresh_status = House.REFRESH_STATUS_LOCATION_OR_FILTER_CHANGED; 
				finish();
			}
		});
		// Must run after openDatabase above; mResource is set earlier because the area and room
		// arrays read from it.
		mPriceArray = getCurrentCityPrice();
		mAreaArray = mResource.getStringArray(R.array.area_section);
		mRoomNumberArray = mResource.getStringArray(R.array.room_number);
		
		mPriceSeekBar = (SeekBar)findViewById(R.id.price_section_sb);
		mAreaSeekBar = (SeekBar)findViewById(R.id.area_section_sb);
		mRoomNumSeekBar = (SeekBar)findViewById(R.id.room_number_sb);

		// Progress 0 means no limit, 1 is "below the first value", max is "above the last value"
		final int priceLength = mPriceArray.length + 1;
		// Example with steps {"500000","1000000","2000000"}: max is 4; progress 1 gives only a
		// high of 500000, progress 2 gives low 500000 and high 1000000, progress 4 gives low
		// 2000000 and no high. An empty array gives a max of 1.
		mPriceSeekBar.setMax(priceLength);
		mPriceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
				// A non-numeric step makes Integer.parseInt throw, and an empty array makes
				// progress 1 index past its end. Both are caught and logged here, which leaves the
				// filter partly updated.
				try {
				if (value == 0) {
					mHouseFilter.mPriceHight = -1;
					mHouseFilter.mPriceLow = -1;
				}
				else if (value == 1) {
					mHouseFilter.mPriceLow = -1;
					mHouseFilter.mPriceHight = Integer.parseInt(mPriceArray[value - 1]);
				}
				else if (value == priceLength ) {
					mHouseFilter.mPriceHight = -1;
					mHouseFilter.mPriceLow = Integer.parseInt(mPriceArray[value - 2]);
				}
				else {
					// A middle step spans two neighbouring entries: value - 2 is the lower bound,
					// value - 1 the upper.
					mHouseFilter.mPriceHight = Integer.parseInt(mPriceArray[value - 1]);
					mHouseFilter.mPriceLow = Integer.parseInt(mPriceArray[value - 2]);
				}
				showPrice(mHouseFilter);
				} catch (Exception e) {
					Log.e("FilterActivity", e.toString());
				}
			}
		});	
		
		// Area uses the same progress-to-range mapping as price; the parsed values are stored as
		// given, with no scaling.
		final int areaLength = mAreaArray.length + 1;
		mAreaSeekBar.setMax(areaLength);
		mAreaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
				if (value == 0) {
					mHouseFilter.mAreaLow = -1;
					mHouseFilter.mAreaHight = -1;
				} else if (value == 1) {
					mHouseFilter.mAreaLow = -1;
					mHouseFilter.mAreaHight = Integer.parseInt(mAreaArray[value - 1]);
				} else if (value == areaLength ) {
					mHouseFilter.mAreaLow = Integer.parseInt(mAreaArray[value - 2]);
					mHouseFilter.mAreaHight = -1;
				} else {
					mHouseFilter.mAreaHight = Integer.parseInt(mAreaArray[value - 1]);
					mHouseFilter.mAreaLow = Integer.parseInt(mAreaArray[value - 2]);
				}
				showArea(mHouseFilter);
			}
		});	
		
		// Room progress indexes the array directly: max is length - 1 and progress 0 is no limit,
		// so entry 0 is never parsed. For five entries, progress 3 stores Integer.parseInt of
		// entry 3.
		final int roomNumLength = mRoomNumberArray.length - 1;
		mRoomNumSeekBar.setMax(roomNumLength);
		mRoomNumSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
				if (value == 0) {
					mHouseFilter.mRoomNumber = -1;
				} else {
					mHouseFilter.mRoomNumber = Integer.parseInt(mRoomNumberArray[value]);
				}
				showRoomNum(mHouseFilter);
			}
		});	
		
		mFilterFloorTextView = (TextView)findViewById(R.id.filter_floor_selected);
		mFloorArray = mResource.getStringArray(R.array.filter_floor);
		mFilterFloorLayout = (LinearLayout)findViewById(R.id.filter_floor_ll);
		mFilterFloorLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// A stored -1 preselects entry 0. Choosing an entry stores its index, so picking
				// entry 0 stores 0, not -1, and the label then shows that entry's text rather than
				// the no_condition string.
				int currentSelected = mHouseFilter.mFloor;
				if (mHouseFilter.mFloor == -1) {
					currentSelected = 0;
				}
				AlertDialog.Builder dialog = new AlertDialog.Builder(FilterActivity.this);
				dialog.setTitle(R.string.filter_floor_label);
				dialog.setSingleChoiceItems(mFloorArray, currentSelected, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
						mHouseFilter.mFloor = which;
						showFloor(mHouseFilter);
					}
				});
				dialog.show();		
			}
		});
		
		mFilterAgencyTextView = (TextView)findViewById(R.id.filter_agency_selected);
		mAgencyArray = mResource.getStringArray(R.array.filter_agency);
		mFilterAgencyLayout = (LinearLayout)findViewById(R.id.filter_agency_ll);
		mFilterAgencyLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Dialog order is 0 no limit, 1 agency, 2 personal; any other flag pair, including
				// both true, preselects 0.
				int currentSelected = 0;
				if (mHouseFilter.mIsAgency && !mHouseFilter.mIsPersonal) {
					currentSelected = 1;
				}
				else if (!mHouseFilter.mIsAgency && mHouseFilter.mIsPersonal){
					currentSelected = 2;
				}
				else {
					currentSelected = 0;
				}
				AlertDialog.Builder dialog = new AlertDialog.Builder(FilterActivity.this);
				dialog.setTitle(R.string.filter_agency_title);
				dialog.setSingleChoiceItems(mAgencyArray, currentSelected, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
						// Index 0, or any index past 2, clears both flags, which means no agency
						// limit.
						if (which == 1) {
							mHouseFilter.mIsAgency = true;
							mHouseFilter.mIsPersonal = false;
						}
						else if (which ==2) {
							mHouseFilter.mIsAgency = false;
							mHouseFilter.mIsPersonal = true;
						}
						else {
							mHouseFilter.mIsAgency = false;
							mHouseFilter.mIsPersonal = false;
						}
						initAgencyGroup(mHouseFilter);
					}
				});
				dialog.show();				
			}
			
		});
		
		mFilterTimeTextView = (TextView)findViewById(R.id.filter_time_selected);
		mTimeArray = mResource.getStringArray(R.array.filter_time);
		mFilterTimeLayout = (LinearLayout)findViewById(R.id.filter_time_ll);
		mFilterTimeLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Same -1-to-0 preselection and index storage as the floor dialog.
				int currentSelected = mHouseFilter.mTime;
				if (mHouseFilter.mTime == -1) {
					currentSelected = 0;
				}
				AlertDialog.Builder dialog = new AlertDialog.Builder(FilterActivity.this);
				dialog.setTitle(R.string.filter_time_title);
				dialog.setSingleChoiceItems(mTimeArray, currentSelected, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
						mHouseFilter.mTime = which;
						showTime(mHouseFilter);
					}
				});
				dialog.show();				
			}
			
		});
		
		mFilterImageTextView = (TextView)findViewById(R.id.filter_image_selected);
		mImageArray = mResource.getStringArray(R.array.filter_image);
		mFilterImageLayout = (LinearLayout)findViewById(R.id.filter_image_ll);
		mFilterImageLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Same -1-to-0 preselection and index storage as the floor dialog.
				int currentSelected = mHouseFilter.mImage;
				if (mHouseFilter.mImage == -1) {
					currentSelected = 0;
				}
				AlertDialog.Builder dialog = new AlertDialog.Builder(FilterActivity.this);
				dialog.setTitle(R.string.filter_image_title);
				dialog.setSingleChoiceItems(mImageArray, currentSelected, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
						mHouseFilter.mImage = which;
						showImage(mHouseFilter);
					}
				});
				dialog.show();				
			}
			
		});
		
		// Nothing after this point reads the database, since the prices are already held in
		// mPriceArray.
		mPCDZAddressManager.closeDatabase();
		// Runs last so every seek bar listener exists when the bars are positioned.
		initCurrentShow();
	}
	
	// Price steps of the current city, falling back to the default city
	private String[] getCurrentCityPrice() {
		// Stays empty when no lookup yields a non-empty string, which gives the price bar a max of
		// 1.
		String[] priceArray = new String[0];
		try {
			String cityName = PreferenceUtils.getCurrentCityName(FilterActivity.this);
			int cityId = mPCDZAddressManager.getCityIdByCityName(cityName);
			String curCityStr =  mPCDZAddressManager.getPriceByCity(cityId);
			if (curCityStr != null && curCityStr.length() > 0) {
				// split(",") keeps each entry as written, so "500000,1000000" gives two steps; the
				// bar listener parses each with Integer.parseInt.
				priceArray = curCityStr.split(",");
			}
			else {
				// A null or empty price string for the current city falls back to the default
				// city's list.
				cityName = getResources().getString(R.string.defalut_city);
				cityId = mPCDZAddressManager.getCityIdByCityName(cityName);
				String detailCityStr =  mPCDZAddressManager.getPriceByCity(cityId);
				if (detailCityStr != null && detailCityStr.length() > 0) {
					priceArray = detailCityStr.split(",");
				}
			}
		} catch (Exception e) {
			// A failure in the current-city lookup also falls back to the default city; this
			// second lookup has no try block of its own, so its exceptions reach init.
			String cityName = getResources().getString(R.string.defalut_city);
			int cityId = mPCDZAddressManager.getCityIdByCityName(cityName);
			String detailCityStr =  mPCDZAddressManager.getPriceByCity(cityId);
			if (detailCityStr != null && detailCityStr.length() > 0) {
				priceArray = detailCityStr.split(",");
			}
		}
		return priceArray;
	}
	
    private void showImage(HouseFilter houseFilter) {
    	mFilterImageTextView.setText(getImageStr(houseFilter));
    }
    
    private String getImageStr(HouseFilter houseFilter) {
		String str;
		// -1 shows the no_condition string; any other value is used as an index into the resource
		// array, as in getTimeStr and getFloorStr.
		if (houseFilter.mImage == -1) {
			str = mResource.getString(R.string.no_condition);
		} else {
			str = mImageArray[houseFilter.mImage];
		}
		return str;
    }
    
    private void showTime(HouseFilter houseFilter) {
    	mFilterTimeTextView.setText(getTimeStr(houseFilter));
    }
    
    private String getTimeStr(HouseFilter houseFilter) {
		String str;
		if (houseFilter.mTime == -1) {
			str = mResource.getString(R.string.no_condition);
		} else {
			str = mTimeArray[houseFilter.mTime];
		}
		return str;
    }
    
    private void showFloor(HouseFilter houseFilter) {
    	mFilterFloorTextView.setText(getFloorStr(houseFilter));
    }
    
    private String getFloorStr(HouseFilter houseFilter) {
		String str;
		if (houseFilter.mFloor == -1) {
			str = mResource.getString(R.string.no_condition);
		} else {
			str = mFloorArray[houseFilter.mFloor];
		}
		return str;
    }
    
    private void showRoomNum(HouseFilter houseFilter) {
    	mRoomNumTextView.setText(getRoomNumStr(houseFilter));
    }
    
    private String getRoomNumStr(HouseFilter houseFilter) {
		String str;
		// Example: mRoomNumber 3 gives "3" followed by the room_unit string.
		String unit = mResource.getString(R.string.room_unit);
		if (houseFilter.mRoomNumber == -1) {
			str = mResource.getString(R.string.no_condition);
		} else {
			str = houseFilter.mRoomNumber + unit;
		}
		return str;
    }
    
	private void showPrice(HouseFilter houseFilter) {
		mPriceTextView.setText(getPriceStr(houseFilter));
	}
	
	private String getPriceStr(HouseFilter houseFilter) {
		String str;
		// Prices are divided by 10000 with integer division, so a high of 1500000 shows as 150
		// followed by the ten_thousand string and any remainder below 10000 is dropped.
		String unit = mResource.getString(R.string.ten_thousand);
		if (houseFilter.mPriceHight == -1 && houseFilter.mPriceLow == -1) {
			str = mResource.getString(R.string.no_condition);
		}
		else if (houseFilter.mPriceHight != -1 && houseFilter.mPriceLow == -1) {
			// The filter_area_textview format is reused for price; it receives the String "0" here
			// and ints in the last case, so its placeholders must accept both types.
			str = String.format(mResource.getString(R.string.filter_area_textview)
					, "0"
					, (houseFilter.mPriceHight / 10000))+ unit;
		}
		else if (houseFilter.mPriceHight == -1 && houseFilter.mPriceLow != -1) {
			// Only a lower bound: shows that value, the unit, then the upon string.
			str = (houseFilter.mPriceLow / 10000) + unit + mResource.getString(R.string.upon);
		}
		else {
			str = String.format(mResource.getString(R.string.filter_area_textview)
					, (houseFilter.mPriceLow / 10000)
					, (houseFilter.mPriceHight / 10000))+ unit;
		}
		return str;
	}
	
	private void showArea(HouseFilter houseFilter) {
		// HTML superscript markup rendered through Html.fromHtml; getAreaStr repeats the same
		// cases with a plain "m2" for analytics strings.
		String unit = "m<sup><small>2</small></sup>";
		String str = mResource.getString(R.string.filter_area_textview);
		if (houseFilter.mAreaHight == -1 && houseFilter.mAreaLow == -1) {
			// The no-limit case sets plain text, with no HTML to render.
			str = mResource.getString(R.string.no_condition);
			mAreaTextView.setText(str);
		}
		else if (houseFilter.mAreaHight != -1 && houseFilter.mAreaLow == -1) {
			str = String.format(str, "0", houseFilter.mAreaHight)+ unit;
			mAreaTextView.setText(Html.fromHtml(str));
		}
		else if (houseFilter.mAreaHight == -1 && houseFilter.mAreaLow != -1) {
			str = mAreaArray[mAreaArray.length - 1] + unit + mResource.getString(R.string.upon);
			mAreaTextView.setText(Html.fromHtml(str));
		}
		else {
			str = String.format(str, houseFilter.mAreaLow, houseFilter.mAreaHight)+ unit;
			mAreaTextView.setText(Html.fromHtml(str));
		}
	}
	
	private String getAreaStr(HouseFilter houseFilter) {
		String unit = "m2";
		String str = mResource.getString(R.string.filter_area_textview);
		String returnStr;
		if (houseFilter.mAreaHight == -1 && houseFilter.mAreaLow == -1) {
			returnStr = mResource.getString(R.string.no_condition);
		}
		else if (houseFilter.mAreaHight != -1 && houseFilter.mAreaLow == -1) {
			returnStr = String.format(str, "0", houseFilter.mAreaHight)+ unit;
		}
		else if (houseFilter.mAreaHight == -1 && houseFilter.mAreaLow != -1) {
			returnStr = mAreaArray[mAreaArray.length - 1] + unit + mResource.getString(R.string.upon);
		}
		else {
			returnStr = String.format(str, houseFilter.mAreaLow, houseFilter.mAreaHight)+ unit;
		}
		return returnStr;
	}
	
	/**
	 * setProgress on a bar whose listener is already attached fires onProgressChanged when the
	 * value changes, so the cases below also rewrite the filter bounds from the array and redraw
	 * the label.
	 */
	private void initPriceBar(HouseFilter hf) {
		if (hf.mPriceHight == -1 && hf.mPriceLow == -1) {
			mPriceSeekBar.setProgress(0);
		}
		else if (hf.mPriceHight != -1 && hf.mPriceLow == -1 && mPriceSeekBar.getMax() > 0) {
			mPriceSeekBar.setProgress(1);
		}
		else if (hf.mPriceHight == -1 && hf.mPriceLow != -1) {
			// An open upper bound goes to the top step, where the listener sets the low bound to
			// the last array entry.
			mPriceSeekBar.setProgress(mPriceSeekBar.getMax());
		}
		else {
			try {
				// Locates the stored high bound among the steps; progress is index + 1, so with
				// steps {"500000","1000000","2000000"} a high of 2000000 gives progress 3. A high
				// missing from the array gives -1 and so progress 0, the no-limit step.
				int position = getIntPositionInArray(mPriceArray, ""+hf.mPriceHight);
				mPriceSeekBar.setProgress(position + 1);
			} catch (Exception e) {
				// On an exception the price label shows no limit and the bar returns to step 0.
				mPriceTextView.setText(mResource.getString(R.string.no_condition));
				mPriceSeekBar.setProgress(0);
			}
		}
	}
	
	private void initAreaBar(HouseFilter hf) {
		if (hf.mAreaHight == -1 && hf.mAreaLow == -1) {
			mAreaSeekBar.setProgress(0);
		}
		else if (hf.mAreaLow == -1 && hf.mAreaHight != -1 && mAreaSeekBar.getMax() > 0) {
			mAreaSeekBar.setProgress(1);
		}
		else if (hf.mAreaLow != -1 && hf.mAreaHight == -1) {
			mAreaSeekBar.setProgress(mAreaSeekBar.getMax());
		}
		else {
			int position;
			try {
				// Same index + 1 mapping as the price bar, matched on the decimal text of
				// mAreaHight.
				position = getIntPositionInArray(mAreaArray, ""+hf.mAreaHight);
				mAreaSeekBar.setProgress(position + 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void initAgencyGroup(HouseFilter hf) {
		if (hf.mIsAgency && !hf.mIsPersonal) {
			mFilterAgencyTextView.setText(R.string.agency);
		}
		else if (!hf.mIsAgency && hf.mIsPersonal){
			mFilterAgencyTextView.setText(R.string.personal);
		}
		else {
			mFilterAgencyTextView.setText(R.string.no_condition);
		}
	}
	
	private void initRoomNumBar(HouseFilter hf) {
		if (hf.mRoomNumber == -1) {
			mRoomNumSeekBar.setProgress(0);
		}
		else {
			int position;
			try {
				// Room progress equals the array index with no offset, matching the listener that
				// reads mRoomNumberArray[value].
				position = getIntPositionInArray(mRoomNumberArray, ""+hf.mRoomNumber);
				mRoomNumSeekBar.setProgress(position);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Linear search by exact string equality, returning the first match or -1; callers build the
	 * value with "" + int, so an entry with spaces or leading zeros never matches. Nothing in the
	 * loop throws, despite the throws clause.
	 */
	private int getIntPositionInArray(String[] array, String value) throws Exception {
			for (int i = 0; i < array.length; i++) {
				if (array[i].equals(value)) {
					return i;
				}
			}
			return -1;
	}
	
	/**
	 * Labels are drawn first from the stored filter; the bar setup that follows can redraw the
	 * price, area and room labels again through the seek bar listeners.
	 */
	private void initCurrentShow() {
		showFloor(mHouseFilter);
		showTime(mHouseFilter);
		showImage(mHouseFilter);
		showRoomNum(mHouseFilter);
		showPrice(mHouseFilter);
		showArea(mHouseFilter);
		initPriceBar(mHouseFilter);
		initAreaBar(mHouseFilter);
		initRoomNumBar(mHouseFilter);
		initAgencyGroup(mHouseFilter);
	}
	
	/**
	 * Only the more-filter request with RESULT_OK is handled. Only time and image are copied, and
	 * their labels are not redrawn here.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case FilterMoreActivity.REQUEST_CODE_MORE:
			switch (resultCode) {
			case RESULT_OK:
				// Only time and image are taken from the returned filter; mHouseFilter stays the
				// same object, so the OK button saves these values with the rest.
				HouseFilter filter = (HouseFilter)data.getSerializableExtra(FilterMoreActivity.BUNDLE_FILTER);
				mHouseFilter.mTime = filter.mTime;
				mHouseFilter.mImage = filter.mImage;
				break;
			}
		}
	}

}
