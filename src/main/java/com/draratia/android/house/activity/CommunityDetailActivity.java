/*
 * onCreate shows the community name from the intent extras, wires the back and map buttons and,
 * when a network is up, starts CommunityDetailThread for the group id; CommunityDetailHandler then
 * calls handleCommunityDetail with the result. On success the views are filled, the first
 * landscape picture is loaded into the preview and the flat types button is set up; both picture
 * screens receive cache folder names built from the group id. Without a network or on failure the
 * progress bar is hidden and a toast shown.
 */
package com.draratia.android.house.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.common.util.GalleryAsyncImageLoader;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.common.util.UIUtils;
import com.draratia.android.house.House;
import com.draratia.android.house.ImageManager;
import com.draratia.android.house.R;
import com.draratia.android.house.data.CommunityDetail;
import com.draratia.android.house.thread.CommunityDetailHandler;
import com.draratia.android.house.thread.CommunityDetailListener;
import com.draratia.android.house.thread.CommunityDetailThread;

import java.util.ArrayList;
import java.util.List;

/**
 * One community: base information, introduction, surroundings and traffic, its landscape
 * pictures and flat types, and the community on the map. Opened from ResultActivity's header
 * with the community's city, name, sourcecoount, latitude, longitude, price, group_id and image.
 */
public class CommunityDetailActivity extends AbsActivity implements CommunityDetailListener {

	/**
	 * Order matters: the ids are paired by index with detail.mSurroundings, which needs at least
	 * eight entries.
	 */
	private static final int[] SURROUNDING_IDS = { R.id.community_detail_businessdistrict_text,
			R.id.community_detail_school_text, R.id.community_detail_primaryschool_text,
			R.id.community_detail_kindergarten_text, R.id.community_detail_hospital_text,
			R.id.community_detail_medicalstation_text, R.id.community_detail_bank_text,
			R.id.community_detail_postoffice_text };
	/**
	 * Indexed by flat type; showFlatTypes reads one title for each k below
	 * CommunityDetail.FLAT_TYPES.
	 */
	private static final int[] FLAT_TITLES = { R.string.flat_1_thumbnail, R.string.flat_2_thumbnail,
			R.string.flat_3_thumbnail, R.string.flat_4_thumbnail, R.string.flat_5_thumbnail,
			R.string.flat_other_thumbnail };

	/**
	 * Kept whole so the map button can forward every extra to ShowOnMyMap.
	 */
	private Bundle mExtras;
	private long mGroupId;
	private CommunityDetail mDetail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		enableMobClick(true);
		super.onCreate(savedInstanceState);
		// Must precede setContentView; Android rejects window features requested after content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.community_detail_activity);
		mExtras = getIntent().getExtras();
		// getLong gives 0 when the extra is missing, and 0 is then sent to the thread and used in
		// cache folder names.
		mGroupId = mExtras.getLong(House.BUNDLE_GROUP_ID);
		((TextView) findViewById(R.id.detail_title)).setText(mExtras.getString(House.BUNDLE_NAME));
		findViewById(R.id.back_imageview).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.map_navigate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CommunityDetailActivity.this, ShowOnMyMap.class);
				intent.putExtras(mExtras);
				// Sends ShowOnMyMap this screen's extras plus BUNDLE_FLAG set to 1.
				intent.putExtra(House.BUNDLE_FLAG, 1);
				startActivity(intent);
			}
		});
		if (NetworkUtils.isNetworkAvailable(this)) {
			new CommunityDetailThread(new CommunityDetailHandler(this), mGroupId).start();
		} else {
			showFailure(R.string.network_unavailable);
		}
	}

	/**
	 * Leaves the content scroll view untouched; only handleCommunityDetail makes it visible.
	 */
	private void showFailure(int text) {
		findViewById(R.id.content_pb).setVisibility(View.GONE);
		UIUtils.displayToast(this, text);
	}

	@Override
	public void handleCommunityDetail(boolean success, CommunityDetail detail) {
		if (!success) {
			showFailure(R.string.service_unavailable);
			return;
		}
		mDetail = detail;
		findViewById(R.id.content_pb).setVisibility(View.GONE);
		findViewById(R.id.content_scrollview).setVisibility(View.VISIBLE);
		setText(R.id.name, detail.mName);
		// A price of 0 shows the unavailable text instead of a formatted average.
		setText(R.id.price, detail.mPrice == 0 ? getString(R.string.unavailable)
				: String.format(getString(R.string.rent_average_price), detail.mPrice));
		setText(R.id.source, String.format(getString(R.string.community_detail_sourcecount), detail.mSourceCount));
		setText(R.id.build_time, getString(R.string.build_time) + detail.mBuildTime);
		setText(R.id.decoration_info, getString(R.string.decoration_info) + detail.mDecoration);
		setText(R.id.floors, getString(R.string.floors) + detail.mFloors);
		setText(R.id.floor_area_ratio, getString(R.string.floor_area_ratio) + detail.mFloorAreaRatio);
		setText(R.id.property_company, getString(R.string.property_company) + detail.mPropertyCompany);
		// An empty introduction shows a placeholder; mIntroduce must not be null.
		setText(R.id.community_introduce, detail.mIntroduce.length() == 0
				? getString(R.string.community_detail_intro_unavailable) : detail.mIntroduce);
		for (int i = 0; i < SURROUNDING_IDS.length; i++) {
			setText(SURROUNDING_IDS[i], detail.mSurroundings[i]);
		}
		setText(R.id.community_detail_bus_text, detail.mBus);
		setText(R.id.community_detail_subway_text, detail.mSubway);
		// Both read mDetail, so they run only after it is set above.
		showLandscapes();
		showFlatTypes();
	}

	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}

	/**
	 * Gives per-community cache folder names: group 42 yields "group42landscape" and
	 * "group42flat3".
	 */
	private String dir(String what) {
		return "group" + mGroupId + what;
	}

	private void showLandscapes() {
		final String[] images = mDetail.mLandscapes.toArray(new String[0]);
		final ImageView preview = (ImageView) findViewById(R.id.community_pic);
		// No pictures: the preview is hidden and gets neither a click listener nor a load.
		if (images.length == 0) {
			preview.setVisibility(View.GONE);
			return;
		}
		preview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(CommunityDetailActivity.this, CommunityDetailGalleryActivity.class);
				i.putExtra(House.INTENT_DIR, dir("landscape"));
				i.putExtra(House.INTENT_IMAGES, images);
				i.putExtra(House.INTENT_CATEGORY, House.CATEGORY_LANDSCAPE);
				i.putExtra(House.INTENT_THUMBNAIL_TITLE, getString(R.string.community_landscape_thumbnail));
				i.putExtra(House.INTENT_INDEX, 0);
				startActivity(i);
			}
		});
		// The first picture is cached under tag "0" in the landscape folder and shown in the
		// preview once loaded.
		new GalleryAsyncImageLoader().loadThumbnail(new GalleryAsyncImageLoader.GalleryContext() {
			@Override
			public Activity getActivity() {
				return CommunityDetailActivity.this;
			}

			@Override
			public Bitmap getBitmap(String tag) {
				// Before layout getWidth is 0, so the width passed is 1.
				return ImageManager.getDetailBitmap(dir("landscape"), tag, preview.getWidth() + 1, 400);
			}

			@Override
			public Bitmap downloadFromUrl(String url) throws Exception {
				byte[] data = NetworkUtils.downLoadImage(url);
				return BitmapFactory.decodeByteArray(data, 0, data.length);
			}

			@Override
			public void saveBitmap(String tag, Bitmap bm) {
				ImageManager.saveDetailBitmap(bm, dir("landscape"), tag);
			}
		}, "0", images[0], new GalleryAsyncImageLoader.GalleryCallback() {
			@Override
			public void loaded(Bitmap bm) {
				// A null bitmap leaves the preview with whatever image the layout gave it.
				if (bm != null) {
					preview.setImageBitmap(bm);
				}
			}
		});
	}

	private void showFlatTypes() {
		int count = 0;
		// The label counts pictures over all types: lists of 3, 0 and 2 show "(5)".
		for (List<String> flat : mDetail.mFlatTypes) {
			count += flat.size();
		}
		TextView flats = (TextView) findViewById(R.id.flat_landscape_preview);
		flats.setText(getString(R.string.community_flat_type) + "(" + count + ")");
		flats.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] urls = new String[CommunityDetail.FLAT_TYPES];
				String[] dirs = new String[CommunityDetail.FLAT_TYPES];
				String[] titles = new String[CommunityDetail.FLAT_TYPES];
				int first = 0;
				// Walks down so the last assignment to first is the lowest type with pictures:
				// types 2 and 4 filled gives 2; all empty leaves 0.
				for (int k = CommunityDetail.FLAT_TYPES - 1; k >= 0; k--) {
					// mFlatTypes must hold FLAT_TYPES lists; the gallery string is built from a
					// copy of each.
					List<String> flat = new ArrayList<String>(mDetail.mFlatTypes.get(k));
					urls[k] = CommunityDetailClassifiedGalleryActivity.getPictureListString(flat);
					dirs[k] = dir("flat" + k);
					titles[k] = getString(FLAT_TITLES[k]);
					if (!flat.isEmpty()) {
						first = k;
					}
				}
				Intent i = new Intent(CommunityDetailActivity.this, CommunityDetailClassifiedGalleryActivity.class);
				i.putExtra(CommunityDetailClassifiedGalleryActivity.BUNDLE_GALLERY_URL_ARRAY, urls);
				i.putExtra(CommunityDetailClassifiedGalleryActivity.BUNDLE_GALLERY_DIR, dirs);
				// Unlike the landscape gallery's single title, this passes one title per type
				// under the same key.
				i.putExtra(House.INTENT_THUMBNAIL_TITLE, titles);
				i.putExtra(CommunityDetailClassifiedGalleryActivity.BUNDLE_GALLERY_HUXING_INDEX, first);
				startActivity(i);
			}
		});
	}
}
