/*
 * Shows one community or one house listing as a single pin on a map, centred on coordinates passed
 * in the launching intent's extras. onCreate reads the "flag" extra: 1 takes the community path,
 * which carries price and listing count, and any other value takes the house path, which carries
 * an address. Both paths call initView to wire the back and route buttons and centre the map, then
 * add one marker overlay holding a Community record. Leaving by the back key or back button calls
 * recoverMap, which puts the map controller back on the location and zoom stored in preferences.
 */
package com.draratia.android.house.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.draratia.android.common.location.data.LocationInfo;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.house.House;
import com.draratia.android.house.PreferenceUtils;
import com.draratia.android.house.R;
import com.draratia.android.house.data.Community;
import com.draratia.android.house.listener.MapMoveListener;
import com.draratia.android.house.view.HouseMapView;
import com.draratia.android.house.view.MyMapOverlayItem;

import java.util.List;

public class ShowOnMyMap extends MapActivity implements MapMoveListener {
	private HouseMapView mMapView;
	private MapController mMapControl;
	private List<Overlay> mOverlayList;
	/**
	 * Popup row for the marker, inflated from a different layout per mode and handed to
	 * MyMapOverlayItem; it starts hidden.
	 */
	private View mOverlay;
	
	private double mLat;/** 纬度*/
	private double mLon;/** 经度*/
	private String mCommunityName;/** 小区名*/
	private int mPrice;/** 小区均价*/
	private int mHouseNumber;/** 正在出售房源个数*/
	private String mPicUrl;/** 图片url*/
	private long mGroupId;/** 网络数据group id*/ 
	/**
	 * Only filled on the house path; stays null for communities.
	 */
	private String mAddress;
	private int mFlag;	/**小区是1 房源是2*/
	
	private Button mRouteNav;	/** 路线导航按钮  暂时只打开GOOGLE 导航*/
	private ImageView mBack;		/** 返回上一级*/
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobClickCombiner.onError(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.show_on_map_activity);

		Bundle bundle = getIntent().getExtras();
		// An absent "flag" extra reads as 0, so it takes the house branch.
		mFlag = bundle.getInt("flag");
		if (mFlag == 1) {
			mLat = bundle.getDouble("latitude");
			mLon = bundle.getDouble("longitude");
			mCommunityName = bundle.getString("name");
			mPrice = bundle.getInt("price");
			// The key string must match the sender's spelling exactly, or the count silently reads
			// as 0.
			mHouseNumber = bundle.getInt("sourcecoount");
			mPicUrl = bundle.getString("image");
			mGroupId = bundle.getLong("group_id");
			initCommunityView();
		} else {
			mLat = bundle.getDouble("latitude");
			mLon = bundle.getDouble("longitude");
			mCommunityName = bundle.getString("name");
			mPicUrl = bundle.getString("image");
			mGroupId = bundle.getLong("group_id");
			mAddress = bundle.getString("address");
			initHouseView();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		House.MyLog("ShowOnMyMap.onKeyDown()", "testOnkeydown");		
		// The repeat-count check makes a held back key act only once.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			// finish only schedules the activity's end, so recoverMap still runs afterwards on the
			// same controller.
			recoverMap();
		}
		return false;
	}
	
	private void initView() {
		mBack = (ImageView) findViewById(R.id.back);
		mBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				recoverMap();
			}
		});
		
		mRouteNav = (Button) findViewById(R.id.route_nav);
		mRouteNav.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String format_url = "http://ditu.google.cn/maps?f=d&source=s_d&daddr=%s,%s&hl=zh&t=m&dirflg=d";
				// Latitude comes first, then longitude, as plain decimal strings; for example 39.9
				// and 116.4 give daddr=39.9,116.4.
				final String url = String.format(format_url,String.valueOf(mLat),String.valueOf(mLon));
				
		        try {
		            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		            intent.addFlags(0);
		            // Targets the Maps app's activity directly. If that app is missing,
		            // startActivity throws, and the catch shows the error toast instead.
		            intent.setClassName("com.google.android.apps.maps",
		                    "com.google.android.maps.MapsActivity");
		            startActivity(intent);
		        } catch (Exception e) {
		        	Toast.makeText(ShowOnMyMap.this, R.string.googlemap_navagitor_error, Toast.LENGTH_LONG).show();
		        }
		        return;
			}
		});
		
        mMapView = (HouseMapView)findViewById(R.id.show_on_map);
        mMapView.setMoveListener(this);

        // Whether built-in zoom controls appear follows the stored preference.
        boolean isZoom = PreferenceUtils.isShowZoom(this);
        if (isZoom) {
        	mMapView.setBuiltInZoomControls(true);
        } else {
        	mMapView.setBuiltInZoomControls(false);
        }
        LocationInfo info = PreferenceUtils.getLocationInfo(this);
        mOverlayList = mMapView.getOverlays();
        mMapControl = mMapView.getController();
        // Zoom comes from the stored location info, while the centre is this item's own point.
        mMapControl.setZoom(info.zoom);
        // GeoPoint takes microdegrees, so 39.9 becomes 39900000; the int cast drops any further
        // fraction.
        mMapControl.setCenter(new GeoPoint((int) (mLat * 1E6),
        		(int) (mLon * 1E6)));
	}
	
	private void initCommunityView() {
		initView();
		// Inflated without a parent and added to the map view, so the overlay can show it when
		// needed.
		mOverlay = LayoutInflater.from(this).inflate(R.layout.overlay_row, null);
		mOverlay.setVisibility(View.GONE);
		mMapView.addView(mOverlay);
		
		Drawable marker = getResources().getDrawable(R.drawable.pin_icon);
        MyMapOverlayItem itemizedOverlay = new MyMapOverlayItem(marker, ShowOnMyMap.this, mOverlay, mMapView);
    	
        int latE6 = (int) (mLat * 1E6);
        int lonE6 = (int) (mLon * 1E6);
        OverlayItem overlayitem = new OverlayItem(new GeoPoint(latE6, lonE6), null, null);

        Community community = new Community();
    	community.lat = mLat;
    	community.lon = mLon;
        community.name = mCommunityName;
        community.housePrice = mPrice;
        community.sourceCount = mHouseNumber;
        community.thumbnail = mPicUrl;
        community.groupId = mGroupId;
        // The trailing 1 marks community mode, matching mFlag.
        itemizedOverlay.addItem(overlayitem, community, false, 1);
        mOverlayList.add(itemizedOverlay);
        
        // Redraws the map so the newly added overlay appears.
        mMapView.invalidate();
	}
	
	private void initHouseView() {
		initView();
		mOverlay = LayoutInflater.from(this).inflate(R.layout.overlay_row_house, null);
		mOverlay.setVisibility(View.GONE);
		mMapView.addView(mOverlay);
		
        Drawable marker = getResources().getDrawable(R.drawable.pin_icon);
        MyMapOverlayItem itemizedOverlay = new MyMapOverlayItem(marker, ShowOnMyMap.this, mOverlay, mMapView);

        int latE6 = (int) (mLat * 1E6);
        int lonE6 = (int) (mLon * 1E6);
        OverlayItem overlayitem = new OverlayItem(new GeoPoint(latE6, lonE6), null, null);

        Community community = new Community();
        community.lat = mLat;
        community.lon = mLon;
        community.name = mCommunityName;
        community.thumbnail = mPicUrl;
        community.groupId = mGroupId;
        community.address = mAddress;
        // The trailing 2 marks house mode, matching the house branch of mFlag.
        itemizedOverlay.addItem(overlayitem, community, false, 2);
        
        mOverlayList.add(itemizedOverlay);
        mMapView.invalidate();
	}

	@Override
	protected boolean isRouteDisplayed() {
		// Required by MapActivity; this screen never draws a route.
		return false;
	}

	@Override
	public void mapMoved() {
	}

	@Override
	public void hideOver() {
	}
	
	/**
	 * Re-centres and re-zooms the controller from the stored location info. The null check covers
	 * a call made before initView has assigned the controller.
	 */
	private void recoverMap(){
		LocationInfo info = PreferenceUtils.getLocationInfo(this);
    	if (mMapControl != null) {
			mMapControl.setCenter(new GeoPoint((int) (info.lat * 1E6),
					(int) (info.lon * 1E6)));
			mMapControl.setZoom(info.zoom);
    	}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics resume and pause are paired across onResume and onPause.
		MobClickCombiner.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobClickCombiner.onPause(this);
	}

	@Override
	public void onZoomChanged() {
	}
}
