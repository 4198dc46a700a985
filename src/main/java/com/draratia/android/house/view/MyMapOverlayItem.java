/*
 * An itemized map overlay that keeps parallel lists of overlay items and Community records, draws
 * a pin bitmap at each item's screen point, and shows a popup view for a tapped item. addItem
 * appends to both lists at the same index and repopulates. The canClick and flag values from the
 * most recent call apply to every item. onTap(int) fills the popup with the community's name,
 * price or address, and its thumbnail, which comes from cache or is downloaded on a background
 * thread. It then picks the popup's vertical alignment, shifts it horizontally to stay within the
 * map width, and shows it. Clicking the popup's inner view opens ResultActivity with the
 * community's fields as extras.
 */
package com.draratia.android.house.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.common.util.UIUtils;
import com.draratia.android.house.House;
import com.draratia.android.house.ImageManager;
import com.draratia.android.house.R;
import com.draratia.android.house.activity.ResultActivity;
import com.draratia.android.house.activity.SearchOnMapActivity;
import com.draratia.android.house.data.Community;

import java.util.ArrayList;

public class MyMapOverlayItem extends ItemizedOverlay<OverlayItem> {
	/**
	 * mItemList and mComList are filled together by addItem, so index i in one matches index i in
	 * the other.
	 */
	private final ArrayList<OverlayItem> mItemList = new ArrayList<OverlayItem>();
	private final ArrayList<Community> mComList = new ArrayList<Community>();
	private final Context mContext;
	private final View mOverlayView;
	private final MapView mMapView;
	private boolean mHasClickCellView = false;
	/**
	 * The community index the popup currently shows. The click handler reads it, and the download
	 * callback compares against it so a late image for another pin is not shown.
	 */
	private int mClickOnIndex = 0;
	/**
	 * Overwritten by every addItem, so the last added item's value governs clicks on all popups.
	 */
	private boolean mCanClick = true;
	private int mOffsetX = 0;
	/**
	 * Also overwritten by every addItem. A value of 2 shows the address and a narrower popup, 0
	 * shows the arrow, and any other value shows price and count without the arrow.
	 */
	private int mFlag = 0;
	private float mOffsetY = 0;

	/**
	 * The view is the popup layout. It must sit in mapView with MapView.LayoutParams, because
	 * onTap casts its layout params to that type.
	 */
	public MyMapOverlayItem(Drawable marker, Context context, View view,
			MapView mapView) {
		super(marker);
		mContext = context;
		mOverlayView = view;
		mMapView = mapView;
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mItemList.get(i);
	}

	@Override
	public int size() {
		return mItemList.size();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		try {
			int count = size();
			for (int i = 0; i < count; i++) {
				// Each item's E6 latitude and longitude are projected to the current screen pixels
				// on every draw, so the pins follow panning and zooming.
				Projection projection = mapView.getProjection();
				Point point = new Point();
				projection.toPixels(new GeoPoint(mItemList.get(i).getPoint()
						.getLatitudeE6(), mItemList.get(i).getPoint()
						.getLongitudeE6()), point);

				int x = point.x;
				int y = point.y;
				try {
					Paint paint = new Paint();
					Bitmap bitmap = BitmapFactory.decodeResource(mContext
							.getResources(), R.drawable.pin_icon);
					// The pin is drawn at its natural size with its top-left corner on the
					// projected point.
					canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap
							.getWidth(), bitmap.getHeight()), new RectF(x, y,
							x + bitmap.getWidth(), y + bitmap.getHeight()),
							paint);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Any exception from projection or the superclass draw is swallowed for the whole
			// frame.
			super.draw(canvas, mapView, shadow);
		} catch (Exception e) {
		}
	}

	/**
	 * Opens the popup from code by attaching the click handler and running the same path as a tap
	 * on that item.
	 */
	public void showPopup(int index) {
		initTapClick();
		onTap(index);
	}

	/**
	 * Hides the inner overlay view and replaces its click listener. The new listener reads
	 * mClickOnIndex when clicked, not when attached.
	 */
	private void initTapClick() {
		OverlayView overlayview = (OverlayView) mOverlayView
				.findViewById(R.id.overlay_view);
		overlayview.setVisibility(View.GONE);
		overlayview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Set before the mCanClick check, so a click is recorded even when navigation is
				// disabled.
				mHasClickCellView = true;
				if (!mCanClick) {
					return;
				}
				// The global refresh status is reset to idle before the result screen is started.
				House.refresh_status = House.REFRESH_STATUS_IDLE;
				Intent intent = new Intent(mContext, ResultActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("searchformat", 0);
				bundle.putInt("price",
						mComList.get(mClickOnIndex).housePrice);
				bundle.putString("keyword", mComList
						.get(mClickOnIndex).name);
				bundle.putLong("group_id", mComList
						.get(mClickOnIndex).groupId);
				bundle.putString("city", mComList.get(
						mClickOnIndex).city);
				bundle.putInt("sourcecoount",
						mComList.get(mClickOnIndex).sourceCount);
				bundle.putDouble("latitude",
						mComList.get(mClickOnIndex).lat);
				bundle.putDouble("longitude",
						mComList.get(mClickOnIndex).lon);
				bundle.putString("image", mComList
						.get(mClickOnIndex).thumbnail);
				bundle.putString("address",
						mComList.get(mClickOnIndex).address);
				intent.putExtras(bundle);
				mContext.startActivity(intent);
				// The whole popup is hidden once the result screen has been requested.
				mOverlayView.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		// Any tap on the map first hides the open popup. The flag is cleared just above, so
		// super.onTap is the path taken, and for a hit item it calls onTap(int).
		mHasClickCellView = false;
		mOverlayView.setVisibility(View.GONE);

		initTapClick();

		if (!mHasClickCellView) {
			return super.onTap(p, mapView);
		} else {
			return true;
		}
	}

	@Override
	protected boolean onTap(final int index) {
		// An index outside the lists skips all popup setup and goes straight to super.onTap.
		int length = size();
		if (length > index) {
			// Downloads the thumbnail off the UI thread and posts the result back through the
			// activity's runOnUiThread. The image is cached under groupId + ".png", and shown only
			// while the popup is still this pin's. If the download fails, the placeholder stays.
			Thread getImageThread = new Thread() {
				@Override
				public void run() {
					try {
						byte[] imageData = NetworkUtils
								.downLoadImage(mComList
										.get(index).thumbnail);
						final Bitmap originBitmap = BitmapFactory
								.decodeByteArray(imageData, 0, imageData.length);
						((android.app.Activity) mContext).runOnUiThread(new Runnable() {
									public void run() {
										if (mClickOnIndex == index) {
											ImageView imageView = (ImageView) mOverlayView.findViewById(R.id.overlay_pic);
											imageView.setImageBitmap(originBitmap);
										}

										try {
											ImageManager.saveGroupBitmap(originBitmap, mComList.get(index).groupId + ".png");
										} catch (Exception e) {
										}
									}
								});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};

			// The exception branch repeats the cache-miss branch, so a failed cache read still
			// shows the placeholder and starts the download.
			try {
				if (null != ImageManager.getGroupBitmap(mComList
						.get(index).groupId
						+ ".png")) {
					Bitmap bitmap = ImageManager
							.getGroupBitmap(mComList
									.get(index).groupId
									+ ".png");
					ImageView imageView = (ImageView) mOverlayView.findViewById(R.id.overlay_pic);
					imageView.setImageBitmap(bitmap);
				} else {
					Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.community_default_list);
					ImageView overlay_pic = (ImageView) mOverlayView.findViewById(R.id.overlay_pic);
					overlay_pic.setImageBitmap(bitmap);
					getImageThread.start();
				}
			} catch (Exception e) {
				Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.community_default_list);
				ImageView overlay_pic = (ImageView) mOverlayView.findViewById(R.id.overlay_pic);
				overlay_pic.setImageBitmap(bitmap);
				getImageThread.start();
			}
			// Set after the download starts but before the popup is filled, so a later tap on
			// another pin changes it and the earlier download's image is discarded.
			mClickOnIndex = index;
			TextView textView = (TextView) mOverlayView.findViewById(R.id.overlay_title);
			textView.setText(mComList.get(index).name);
			if (2 != mFlag) {
				TextView overlay_price = (TextView) mOverlayView.findViewById(R.id.overlay_price);
				// A price of 0 shows the unavailable phrase instead of a formatted average.
				if (mComList.get(index).housePrice == 0) {
					StringBuffer sb = new StringBuffer();
					sb.append("<font color=\"#65de53\">");
					sb.append(mContext.getString(R.string.rent_average_phrase));
					sb.append(mContext.getString(R.string.unavailable));
					sb.append("</font>");
					overlay_price.setText(Html.fromHtml(sb.toString()));
				} else {
					StringBuffer sb = new StringBuffer();
					sb.append("<font color=\"#65de53\">");
					sb.append(String.format(mContext
							.getString(R.string.rent_average_price),
							mComList.get(index).housePrice));
					sb.append("</font>");
					overlay_price.setText(Html.fromHtml(sb.toString()));
				}
			}
			if (2 != mFlag) {
				TextView overlay_fit = (TextView) mOverlayView.findViewById(R.id.overlay_fit);
				// The format string receives the opening font tag, the source count and the
				// closing tag as three separate arguments.
				overlay_fit.setText(Html.fromHtml(String.format(mContext
						.getString(R.string.have_some_cells_for_condition),
						"<font color=\"#f27a04\">",
						mComList.get(index).sourceCount, "</font>")));
			} else {
				TextView overlay_fit = (TextView) mOverlayView.findViewById(R.id.overlay_fit);
				overlay_fit.setText(mComList.get(index).address);
			}

			if (0 != mFlag) {
				((ImageView) mOverlayView.findViewById(R.id.arrow))
						.setVisibility(View.GONE);
			} else {
				((ImageView) mOverlayView.findViewById(R.id.arrow))
						.setVisibility(View.VISIBLE);
			}

			// mOffsetY有可能会被修改
			int y = (int) (-1 * UIUtils.dip2Px(mContext, 21));

			// The popup is anchored at the item's geo point with a base offset of x=0 and
			// y=-21dip. The edge offsets computed below are added at the end.
			MapView.LayoutParams geoLP = (MapView.LayoutParams) mOverlayView
					.getLayoutParams();
			geoLP.x = 0;
			geoLP.y = y;
			geoLP.point = new GeoPoint(mItemList.get(index).getPoint()
					.getLatitudeE6(), mItemList.get(index).getPoint()
					.getLongitudeE6());

			Projection projection = mMapView.getProjection();
			Point point = new Point();

			// The pin's current screen position is used to keep the popup inside the map.
			projection.toPixels(new GeoPoint(mItemList.get(index).getPoint()
					.getLatitudeE6(), mItemList.get(index).getPoint()
					.getLongitudeE6()), point);

			// popup的宽度
			int width;
			// The popup width is 250dip, or 180dip for flag 2. The height used for the top-edge
			// test is 100dip.
			if (2 != mFlag) {
				width = (int) (UIUtils.dip2Px(mContext, 250));
			} else {
				width = (int) (UIUtils.dip2Px(mContext, 180));
			}
			// popup的高度
			int height = (int) (UIUtils.dip2Px(mContext, 100));
			OverlayView overlayview = (OverlayView) mOverlayView
					.findViewById(R.id.overlay_view);
			// With a map 480px wide and a popup 250px wide, a pin at x=50 gives an offset of 75
			// (popup spans 0–250). A pin at x=400 gives 480-400-125 = -45 (popup spans 230–480). A
			// pin off-screen at x=-20 gives 145, and one at x=500 gives -145, so both land flush
			// with the edge.
			if (point.x < 0) {
				mOffsetX = width / 2 - point.x;
			} else if (point.x > mMapView.getWidth()) {
				mOffsetX = -width / 2 - (point.x - mMapView.getWidth());
			} else if (point.x - width / 2 < 0) {
				mOffsetX = width / 2 - point.x;
			} else if (point.x + width / 2 > mMapView.getWidth()) {
				mOffsetX = mMapView.getWidth() - point.x - width / 2;
			} else {
				mOffsetX = 0;
			}

			// If the pin is within half the popup height of the top, the popup is pushed down
			// 72dip. Example: a height of 200px and point.y=80 gives 80-100 < 0.
			if (point.y - height / 2 < 0) {
				mOffsetY = UIUtils.dip2Px(mContext, 72);
			} else {
				mOffsetY = 0;
			}

			// is_down is true when no downward push was applied.
			boolean is_down = 0 == mOffsetY;
			View view = mOverlayView.findViewById(R.id.content_view);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
			RelativeLayout.LayoutParams overlay_params = (RelativeLayout.LayoutParams) overlayview.getLayoutParams();
			if (is_down) {
				// New params are built from the old width and height, so only one alignment rule
				// is set. Reusing the old params would keep the opposite rule left by a previous
				// tap.
				RelativeLayout.LayoutParams nparams = new RelativeLayout.LayoutParams(
						params.width, params.height);
				nparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				view.setLayoutParams(nparams);
				view.setPadding((int) UIUtils.dip2Px(mContext, 3), (int) UIUtils
						.dip2Px(mContext, 3), 0, (int) UIUtils.dip2Px(mContext,
						9));

				RelativeLayout.LayoutParams nover_params = new RelativeLayout.LayoutParams(
						overlay_params.width, overlay_params.height);
				nover_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				overlayview.setLayoutParams(nover_params);
			} else {
				RelativeLayout.LayoutParams nparams = new RelativeLayout.LayoutParams(
						params.width, params.height);
				nparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				view.setLayoutParams(nparams);
				view.setPadding((int) UIUtils.dip2Px(mContext, 3), 0, 0,
						(int) UIUtils.dip2Px(mContext, 10));

				RelativeLayout.LayoutParams nover_params = new RelativeLayout.LayoutParams(
						overlay_params.width, overlay_params.height);
				nover_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				overlayview.setLayoutParams(nover_params);
			}
			
			geoLP.x += mOffsetX;
			geoLP.y += mOffsetY;

			// refreshView receives the popup's left and right screen edges after the shift, the
			// pin's x, the alignment choice, and the content view's current size.
			overlayview.refreshView(point.x - width / 2 + mOffsetX, point.x
					+ width / 2 + mOffsetX, point.x, is_down,
					view.getWidth(), view.getHeight());
			// Applies the anchor point and the combined offsets before the popup and its inner
			// view are made visible.
			mMapView.updateViewLayout(mOverlayView, geoLP);
			overlayview.setVisibility(View.VISIBLE);
			mOverlayView.setVisibility(View.VISIBLE);
		}
		// super.onTap runs for every index, including out-of-range ones.
		return super.onTap(index);
	}

	/**
	 * Appends the item and its community at the same index. populate must follow so the overlay
	 * rereads size() and createItem.
	 */
	public void addItem(OverlayItem item, Community cell, boolean canClick,
			int flag) {
		mItemList.add(item);
		mComList.add(cell);
		mCanClick = canClick;
		mFlag = flag;
		populate();
	}
}
