/*
 * Displays one listing, identified by an id passed in the launching intent. It first looks for a
 * stored copy through DetailDBManager; otherwise it downloads one on an ItemDetailThread, whose
 * handler reports back to statusChanged on this activity. Both paths end in fillData, which writes
 * the text fields, wires the phone, share, map, report and favourite controls, registers with
 * DetailImageProvider for gallery images and starts a SimilarThread whose result arrives in
 * update. Image arrivals come back through imageUpdated, which refreshes the gallery adapter.
 * onDestroy closes the database and drops the image listener.
 */
package com.draratia.android.house.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.common.util.MapUtils;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.common.util.UIUtils;
import com.draratia.android.house.DetailImageProvider;
import com.draratia.android.house.House;
import com.draratia.android.house.PreferenceUtils;
import com.draratia.android.house.R;
import com.draratia.android.house.data.ItemDetail;
import com.draratia.android.house.data.SimilarHouse;
import com.draratia.android.house.db.DetailDBManager;
import com.draratia.android.house.db.ReportManager;
import com.draratia.android.house.thread.ItemDetailHandler;
import com.draratia.android.house.thread.ItemDetailListener;
import com.draratia.android.house.thread.ItemDetailThread;
import com.draratia.android.house.thread.SimilarHandler;
import com.draratia.android.house.thread.SimilarListener;
import com.draratia.android.house.thread.SimilarThread;
import com.draratia.android.house.view.DetailDotImageView;
import com.draratia.android.house.view.SimilarHouseView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives three callbacks: statusChanged for the detail download, imageUpdated for gallery images
 * and update for similar listings. The detail and similar handlers are built with this activity as
 * their listener.
 */
public class ItemDetailActivity extends AbsActivity implements
        ItemDetailListener, DetailImageProvider.DetailImageListener, SimilarListener {
    private static final String TAG = "ItemDetailActivity";
    public static final String BUNDLE_ORIGIN_ID = "detail_origin_id";
    public static final String BUNDLE_COMMUNITY_LATITUDE = "community_latitude";
    public static final String BUNDLE_COMMUNITY_LONGITUDE = "community_longitude";
    /**
     * Read in onCreate with -1 as the default when absent, then copied into a downloaded detail in
     * statusChanged.
     */
    public static final String BUNDLE_COMMUNITY_AVERAGE_PRICE = "community_average_price";
    /**
     * Abstracts longer than this start collapsed to their first 99 characters plus an ellipsis.
     * One of exactly 100 characters is shown whole and cannot be expanded.
     */
    public static final int ABSTRACT_MIN_LENGTH = 100;
    /**
     * Placeholder decoded from a drawable in fillData. The gallery adapter falls back to it while
     * the provider has no bitmap for a position.
     */
    Bitmap bmpSample;
    /**
     * Holds one placeholder entry per image URL. Only its size matters: getView fetches real
     * bitmaps by position, and imageUpdated compares indexes against this size.
     */
    List<Bitmap> mBmpList;
    /**
     * Opened in onCreate and closed in onDestroy. A stored row for the id serves as the detail in
     * genData and also carries the favourite state read by the favourite methods.
     */
    DetailDBManager mDetailManager;
    private DetailDotImageView mDotImageView;
    private SimilarHouseView mSimilarView;
    private TextView mTitleTextView;
    private TextView mPublishTimeTextView;
    private TextView mFromSiteTextView;
    private TextView mPriceTextView;
    private TextView mAreaTextView;
    private TextView mRoomTextView;
    private TextView mTowardTextView;
    private TextView mFloorTextView;
    private TextView mAddressTextView;
    private TextView mPhoneTextView;
    private TextView mAbstractTextView;
    private ImageView mAbstractAdd;
    private ImageView mAbstractReduce;
    private Gallery mGallery;
    private ImageView mFavouriteView;
    /**
     * Starts as a shell carrying only the id. It is replaced by the stored row in genData or the
     * downloaded one in statusChanged, and click handlers read its title, url, address and images
     * at click time.
     */
    private ItemDetail mItemDetail;
    private ImageView mPhoneNumImageView;
    private ImageView mCalledImageView;
    /**
     * Created only when a download starts. statusChanged reads the downloaded list from it, so
     * that callback relies on genData having created it.
     */
    ItemDetailHandler mItemDetailHandler;
    private ProgressBar mProgressBar;
    private ScrollView mScrollView;
    private TextView mContactPeopleTextView;
    private TextView mAgencyCompanyTextView;
    private TextView mAveragePrice;
    private LinearLayout mMapNavigator;
    private LinearLayout mShareLayout;
    private LinearLayout mReportLayout;
    private LinearLayout mDotLayout;
    private LinearLayout mAbstractLayoutControl;
    private LinearLayout mSimilarLayout;
    private LinearLayout mSimilarLayoutControl;

    private ImageView mSimilarAdd;
    private ImageView mSimilarReduce;
    private ImageView mSendMsgImageView;
    /**
     * Full text, swapped with mShortAbstract into the text view as the abstract expands and
     * collapses.
     */
    private String mAbstract;
    private String mShortAbstract;
    /**
     * Cleared in fillAbstract when the text fits, after which setAbstractLayoutVisible does
     * nothing.
     */
    private boolean abstractExpandable = true;
    private boolean mCurrentAbstractLayoutOpen = false;
    /**
     * Set once fillSimilarData receives a non-empty list. Until then setSimilarLayoutVisible
     * ignores its calls.
     */
    private boolean similarVisible = false;
    private boolean mCurrentSimilarLayoutOpen = false;
    /**
     * Passed to closeOtherLayout to say which section was opened, so that the other one is
     * collapsed.
     */
    private static int CONTROL_ABSTRACT = 1;
    private static int CONTROL_SIMILAR = 2;
    private ImageView mBackImageView;
    private String mCommunityName;
    private String mCommunityPic;
    private long mGroupId;
    private String mCommunityAddress;
    private int mCommunityAveragePrice;
    /**
     * Fallback bounds for decoded gallery images, replaced in onCreate by three quarters of the
     * display size.
     */
    int maxImageWidth = 320;
    int maxImageHeight = 480;
    SimilarHandler mSimilarHandler;
    /**
     * Kept for the text message body and stays null when the detail has no title.
     */
    private String myTitle = null;
    ImageAdapter mImageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.enableMobClick(true);
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView; Android rejects feature requests
        // once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.item_detail_activity);

        // get max image width and max image height
        try {
            Display display = getWindowManager().getDefaultDisplay();
            // A 480 by 800 display gives 360 by 600. Integer arithmetic truncates, so a width of
            // 481 also gives 360.
            maxImageWidth = display.getWidth() * 3 / 4;
            maxImageHeight = display.getHeight() * 3 / 4;
        } catch (Exception e) {
            // keep the default sizes
        }

        mItemDetail = new ItemDetail();
        long originId = getIntent().getLongExtra(BUNDLE_ORIGIN_ID, -1);
        // -1 marks an absent average price and is passed on to the downloaded detail unchanged.
        mCommunityAveragePrice = getIntent().getIntExtra(BUNDLE_COMMUNITY_AVERAGE_PRICE, -1);
        mCommunityName = getIntent().getStringExtra("name");
        mCommunityPic = getIntent().getStringExtra("image");
        // Community name, picture, group id and address come from the caller. They are forwarded
        // to the map screen, or used as fallbacks; the group id defaults to 0.
        mGroupId = getIntent().getLongExtra("group_id", 0);
        mCommunityAddress = getIntent().getStringExtra("address");

        // A missing or non-positive id closes the screen without loading anything.
        if (originId <= 0) {
            Toast.makeText(this, R.string.detail_open_error, Toast.LENGTH_LONG).show();
            this.finish();
            return;
        } else {
            mItemDetail.mOriginId = originId;
        }
        // The manager must exist before initView, because genData reads the stored detail through
        // it.
        mDetailManager = new DetailDBManager(this);
        initView();
    }

    /**
     * The id as a decimal string, sent as the item_id value with dial analytics events.
     */
    protected String getItemId() {
        return "" + mItemDetail.mOriginId;
    }

    /**
     * Binds the views once and shows the progress bar with the content hidden until fillData swaps
     * them, then starts loading through genData.
     */
    private void initView() {
        mAbstractLayoutControl = (LinearLayout) this.findViewById(R.id.item_detail_control_layout);
        mSimilarLayoutControl = (LinearLayout) this
                .findViewById(R.id.similar_detail_control_layout);
        mDotLayout = (LinearLayout) this.findViewById(R.id.dot_linearlayout);
        mSimilarLayout = (LinearLayout) this.findViewById(R.id.similar_layout);
        mSimilarAdd = (ImageView) this.findViewById(R.id.similar_add_icon);
        mSimilarReduce = (ImageView) this.findViewById(R.id.similar_reduce_icon);
        mSimilarView = (SimilarHouseView) this.findViewById(R.id.similar_view);
        mDotImageView = (DetailDotImageView) this.findViewById(R.id.dot_imageview);
        mBackImageView = (ImageView) this.findViewById(R.id.detail_goto_back_imageview);
        mFavouriteView = (ImageView) this.findViewById(R.id.favourite_status);
        mTitleTextView = (TextView) this.findViewById(R.id.source_detail_article_title);
        mPublishTimeTextView = (TextView) this.findViewById(R.id.publish_time);
        mFromSiteTextView = (TextView) this.findViewById(R.id.from_site);
        mPriceTextView = (TextView) this.findViewById(R.id.price);
        mAreaTextView = (TextView) this.findViewById(R.id.area);
        mRoomTextView = (TextView) this.findViewById(R.id.room_number);
        mTowardTextView = (TextView) this.findViewById(R.id.toward);
        mFloorTextView = (TextView) this.findViewById(R.id.floor);
        mAddressTextView = (TextView) this.findViewById(R.id.address);
        mPhoneTextView = (TextView) this.findViewById(R.id.phone_textview);
        mPhoneNumImageView = (ImageView) this.findViewById(R.id.source_phone_num_imageview);
        mAbstractTextView = (TextView) this.findViewById(R.id.item_abstract);
        mAbstractAdd = (ImageView) this.findViewById(R.id.open_abstract);
        mAbstractReduce = (ImageView) this.findViewById(R.id.close_abstract);
        mGallery = (Gallery) this.findViewById(R.id.gallery);
        mSendMsgImageView = (ImageView) this.findViewById(R.id.sendmsg);
        mCalledImageView = (ImageView) this.findViewById(R.id.source_detail_contact_phone_number);
        mProgressBar = (ProgressBar) this.findViewById(R.id.content_pb);
        mProgressBar.setVisibility(View.VISIBLE);
        mScrollView = (ScrollView) this.findViewById(R.id.content_scrollview);
        mScrollView.setVisibility(View.GONE);
        mContactPeopleTextView = (TextView) this.findViewById(R.id.contact);
        mAgencyCompanyTextView = (TextView) this.findViewById(R.id.agency_company);
        mAveragePrice = (TextView) this.findViewById(R.id.average_price);
        mShareLayout = (LinearLayout) this.findViewById(R.id.share_house);
        mMapNavigator = (LinearLayout) this.findViewById(R.id.map_navigate);
        mReportLayout = (LinearLayout) this.findViewById(R.id.report_house);

        // Created before genData so that fillData can append placeholders to it.
        mBmpList = new ArrayList<Bitmap>();

        mBackImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                ItemDetailActivity.this.finish();
            }
        });
        genData();
    }

    /**
     * Prefers the stored row, which fills the screen at once. Without one, it needs a network and
     * starts a download whose result arrives in statusChanged. With no stored row and no network,
     * only a toast appears and the progress bar stays.
     */
    private void genData() {
        ItemDetail origin = mDetailManager.getDetailData(mItemDetail.mOriginId);

        if (origin != null) {
            // A stored row is used as it is. The average price and address fallbacks that
            // statusChanged applies are not applied on this path.
            mItemDetail = origin;
            fillData(mItemDetail);
        } else {
            if (!NetworkUtils.isNetworkAvailable(this)) {
                UIUtils.displayToast(ItemDetailActivity.this, R.string.network_unavailable);
            } else {
                mItemDetailHandler = new ItemDetailHandler(this);
                ItemDetailThread thread = new ItemDetailThread(mItemDetailHandler,
                        mItemDetail.mOriginId);
                thread.start();
            }
        }
    }

    /**
     * Runs on either load path. Each field is written only when present, so the layout's defaults
     * remain otherwise. After the text, it wires the action controls, sets up the gallery and
     * finally starts the similar-listing query.
     */
    private void fillData(final ItemDetail origin) {
        // The community name from the intent replaces whatever the detail carried.
        origin.mCommunityName = this.mCommunityName;
        if (origin.mTitle != null) {
            myTitle = origin.mTitle;
            mTitleTextView.setText(origin.mTitle);
        }
        if (origin.mPublishTime != null) {
            // The time is read as seconds and turned into milliseconds by appending three zeros,
            // so 1300000000 becomes 1300000000000. A non-numeric value throws
            // NumberFormatException here.
            Date d = new Date(Long.valueOf(origin.mPublishTime + "000").longValue());
            // Formats month/day and 24-hour time in the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");
            String time = sdf.format(d);
            String publicTimeStr = getString(R.string.detail_publish_titme) + time;
            mPublishTimeTextView.setText(publicTimeStr);
        }
        if (origin.mFromSite != null) {
            String fromSiteStr = getString(R.string.from_site) + origin.mFromSite;
            mFromSiteTextView.setText(fromSiteStr);
        }
        // Price is shown in units of ten thousand with integer division, so 1,259,999 shows as
        // 125. The HTML makes it bold and green.
        if (origin.mPrice > 0) {
            String priceStr = this.getResources().getString(R.string.detail_price)
                    +
                    "<font color=\"#469405\"><b>" + (origin.mPrice / 10000)
                    + getString(R.string.ten_thousand) + "</b></font>";
            mPriceTextView.setText(Html.fromHtml(priceStr));
        }
        if (origin.mArea > 0 && origin.mPrice > 0) {
            // Both values are checked above, so the divisor is never zero. Integer division gives,
            // for example, 15000 for 1,200,000 over 80.
            int average = origin.mPrice / origin.mArea;
            final String averageStr = getString(R.string.detail_average_price2)
                    + "<font color=\"#842c01\">" + average
                    + "</font>/m<sup><small>2</small></sup>";
            mAveragePrice.setText(Html.fromHtml(averageStr));
        } else {
            String averageStr = getString(R.string.detail_average_price2)
                    + getString(R.string.unavailable);
            mAveragePrice.setText(averageStr);
        }
        if (origin.mArea > 0) {
            String str = getString(R.string.detail_area) + origin.mArea
                    + "m<sup><small>2</small></sup>";
            mAreaTextView.setText(Html.fromHtml(str));
        } else {
            String str = getString(R.string.detail_area) + getString(R.string.unavailable);
            mAreaTextView.setText(str);
        }
        // Null, empty or whitespace-only values leave the layout's text in place; the same rule
        // holds for toward, floor and address.
        if (origin.mRoom != null && origin.mRoom.trim().length() > 0) {
            String str = getString(R.string.detail_room_number) + origin.mRoom;
            mRoomTextView.setText(str);
        }
        if (origin.mToward != null && origin.mToward.trim().length() > 0) {
            String str = getString(R.string.detail_toward) + origin.mToward;
            mTowardTextView.setText(str);
        }
        if (origin.mFloor != null && origin.mFloor.trim().length() > 0) {
            String str = getString(R.string.detail_floor) + origin.mFloor;
            Log.e("mFloor", origin.mFloor);
            mFloorTextView.setText(str);
        }
        if (origin.mAddress != null && origin.mAddress.trim().length() > 0) {
            String str = getString(R.string.detail_address) + origin.mAddress;
            mAddressTextView.setText(str);
        }
        if (origin.mContactPerson != null) {
            mContactPeopleTextView.setText(origin.mContactPerson);
        }
        // The agency name is skipped when it repeats the contact name. equals against a null
        // contact is false, so the agency shows in that case.
        if (origin.mAgencyName != null && !origin.mAgencyName.equals(origin.mContactPerson)) {
            mAgencyCompanyTextView.setText(origin.mAgencyName);
        }

        // setFavouritePic queries the database again rather than using the detail's own flag.
        fillPhoneNum(origin);
        fillAbstract(origin.mAbstract);
        setUpShareHouse();
        setUpMapNavigation(origin.mLongitude, origin.mLatitude);
        setFavouritePic(origin);
        setFavouriteListener(origin);
        setUpReportHouse();

        bmpSample = ((BitmapDrawable) getResources().getDrawable(R.drawable.community_default_loading))
                .getBitmap();
        // A null array, an empty one, or a single empty string all count as no images, which hides
        // the gallery and its dots.
        if (origin.mImages == null
                || (origin.mImages.length == 1 && origin.mImages[0].length() == 0)
                || origin.mImages.length == 0) {
            hideGallery();
        } else {
            // One placeholder per URL: three URLs give a three-item gallery that shows the loading
            // picture until each image arrives.
            for (int i = 0; i < origin.mImages.length; i++) {
                mBmpList.add(bmpSample);
            }
            fillGallery(mBmpList);

            DetailImageProvider detailImageProvider = DetailImageProvider.getProvider();
            try {
                // The listener key must match the one removed in onDestroy. The provider later
                // reports each image by a name that imageUpdated parses as an index.
                detailImageProvider.registerListener(this, "ItemDetailActivity",
                        House.CATEGORY_ITEM, "" + origin.mOriginId,
                        origin.mImages);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }

        // Content becomes visible only here, so a load that never reaches fillData leaves the
        // progress bar on screen.
        mProgressBar.setVisibility(View.GONE);
        mScrollView.setVisibility(View.VISIBLE);
        // The similar query starts only after the detail is shown, whichever path loaded it.
        initSimilarHouse(origin.mOriginId);
    }

    private void setUpMapNavigation(final double longitude, final double latitude) {
        // set up map navigator
        if (longitude == -1 || latitude == -1) {
            // don't setup map navigation
        } else {
            // With no map available the control is disabled, while its listener is still attached.
            if (!MapUtils.isAvailableMap()) {
                mMapNavigator.setEnabled(false);
            }
            mMapNavigator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (longitude == 0 || latitude == 0) {
                        Toast.makeText(ItemDetailActivity.this, R.string.unable_use_navigate,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        MobClickCombiner.onEvent(ItemDetailActivity.this, "main_other", "viewmap");
                        // The bundle carries the community name, picture and group id from the
                        // intent, plus the coordinates and this detail's address. A fixed
                        // unknown-address text is used when the address is null.
                        Bundle bundle = new Bundle();
                        bundle.putString("name", mCommunityName);
                        bundle.putDouble("latitude", latitude);
                        bundle.putDouble("longitude", longitude);
                        bundle.putString("image", mCommunityPic);
                        // build a address
                        if (mItemDetail != null) {
                            String tmp = mItemDetail.mAddress;
                            if (tmp == null) {
                                tmp = getString(R.string.address_unknown);
                            }
                            bundle.putString("address", tmp);
                        }
                        bundle.putLong("group_id", mGroupId);

                        Intent intent = new Intent(ItemDetailActivity.this, ShowOnMyMap.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Shares the title and url through the system chooser. Both are read from mItemDetail at click
     * time, so the detail current at that moment is what gets shared.
     */
    private void setUpShareHouse() {
        // share the house detail
        mShareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobClickCombiner.onEvent(ItemDetailActivity.this, "main_share");
                Intent it = new Intent(Intent.ACTION_SEND);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                String message = String.format(getString(R.string.detail_share_phrase),
                        mItemDetail.mTitle, mItemDetail.mUrl);
                it.putExtra(Intent.EXTRA_TEXT, message);
                it.setType("text/plain");
                Intent i = Intent.createChooser(it, getResources().getString(R.string.share));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });
    }

    /**
     * Builds the reason list once. On a click it first checks the local report store: an item
     * already reported only shows a notice, otherwise the chosen reason is sent on a ReportThread.
     */
    private void setUpReportHouse() {
        // report the wrong house detail
        String[] reportArray = this.getResources().getStringArray(R.array.report_detail);
        final int length = reportArray.length;
        final CharSequence[] reportValue = new CharSequence[length];
        for (int i = 0; i < length; i++) {
            String temp = reportArray[i];
            // Copies each String as a CharSequence for the dialog's item array.
            reportValue[i] = temp.subSequence(0, temp.length());
        }
        mReportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportManager rm = new ReportManager(ItemDetailActivity.this);
                int dbStatus = rm.getReportStatus(mItemDetail.mOriginId);
                rm.closeDatabase();
                // A status of 0 or more means a report was recorded for this id; a negative status
                // means none.
                if (dbStatus >= 0) {
                    new AlertDialog.Builder(ItemDetailActivity.this)
                            .setTitle(R.string.tip)
                            .setNegativeButton(R.string.cancel, null)
                            .setMessage(R.string.detail_report_already_report).show();
                } else {
                    AlertDialog.Builder reportList = new AlertDialog.Builder(
                            ItemDetailActivity.this);
                    reportList.setTitle(R.string.detail_report_title);
                    reportList.setNegativeButton(getString(R.string.cancel), null);
                    reportList.setItems(reportValue,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    // Positions 0, 1 and 2 send types 1, 4 and 5. Any further
                                    // entry in the array would send 0.
                                    int whichId = 0;
                                    // map the list position to the report type
                                    switch (which) {
                                        case 0:
                                            whichId = 1;
                                            break;
                                        case 1:
                                            whichId = 4;
                                            break;
                                        case 2:
                                            whichId = 5;
                                            break;
                                    }
                                    MobClickCombiner.onEvent(
                                            ItemDetailActivity.this, "main_report", reportValue[which].toString());
                                    // The report is recorded locally inside ReportThread, and only
                                    // after its request completes.
                                    new ReportThread(ItemDetailActivity.this,
                                            mItemDetail.mOriginId, whichId).start();
                                }
                            });
                    reportList.show();
                }
            }
        });
    }

    /**
     * Takes the favourite state from the database, not from origin. No stored row, or a row with
     * the flag off, shows the empty icon. Returns whether the item is a favourite.
     */
    private boolean setFavouritePic(final ItemDetail origin) {
        boolean isFavourite = false;
        ItemDetail dd = mDetailManager.getDetailData(origin.mOriginId);
        if (dd == null) {
            // not favourite, load unfavourite image
            mFavouriteView.setImageResource(R.drawable.unfavorite_icon);
        } else {
            try {
                if (dd.mFavourite) {
                    // favourite, load favourite image
                    mFavouriteView.setImageResource(R.drawable.favorite_icon);
                    isFavourite = true;
                } else {
                    mFavouriteView.setImageResource(R.drawable.unfavorite_icon);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
        return isFavourite;
    }

    private void setFavouriteListener(final ItemDetail origin) {
        mFavouriteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    MobClickCombiner.onEvent(ItemDetailActivity.this, "addinventory");
                    // Any exception from the toggle is caught and logged, so a database error
                    // leaves the icon unchanged.
                    changeFavouriteStatus(origin);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        });
    }

    /**
     * Toggles against the stored row. No row saves origin as a favourite, a favourite row is
     * removed, and a stored non-favourite row is saved as a favourite.
     */
    private void changeFavouriteStatus(final ItemDetail origin) {
        long originId = origin.mOriginId;
        ItemDetail dd = mDetailManager.getDetailData(originId);
        if (dd == null) {
            // current is not favourite, load favourite image
            MobClickCombiner.onEvent(ItemDetailActivity.this, "main_other", "addfav");
            mDetailManager.saveFavouriteDetail(origin);
            // Re-reading the database makes the icon show what was actually stored.
            setFavouritePic(origin);
            Toast.makeText(ItemDetailActivity.this, R.string.favourite_success, Toast.LENGTH_SHORT)
                    .show();
        } else {
            boolean curFavourite = dd.mFavourite;
            if (curFavourite) {
                // current is favourite, load unfavourite image
                mDetailManager.removeFavouriteDetail(originId);
                Toast.makeText(ItemDetailActivity.this, R.string.favourite_cancel,
                        Toast.LENGTH_SHORT)
                        .show();
            } else {
                MobClickCombiner.onEvent(ItemDetailActivity.this, "main_other", "addfav");
                Toast.makeText(ItemDetailActivity.this, R.string.favourite_success,
                        Toast.LENGTH_SHORT)
                        .show();
                mDetailManager.saveFavouriteDetail(origin);
            }
            setFavouritePic(origin);
        }
    }

    /**
     * The adapter's count comes from the placeholder list. A click opens the full-screen gallery
     * at the tapped position, and selection moves the dot indicator.
     */
    private void fillGallery(List<Bitmap> bmpList) {

        mImageAdapter = new ImageAdapter(ItemDetailActivity.this, bmpList);
        mGallery.setAdapter(mImageAdapter);
        // Captured once at setup, so with 4 images the indicator is always refreshed with a total
        // of 4.
        final int bmpItemNum = bmpList.size();

        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                    View view,
                    int position, long id) {
                MobClickCombiner.onEvent(ItemDetailActivity.this, "main_other", "viewroomimages");
                Intent i = new Intent(ItemDetailActivity.this,
                        ItemDetailGalleryActivity.class);
                // The gallery screen receives the id under House.INTENT_DIR, plus the image URLs,
                // the category and the starting index.
                i.putExtra(House.INTENT_DIR, "" + mItemDetail.mOriginId);
                i.putExtra(House.INTENT_IMAGES, mItemDetail.mImages);
                i.putExtra(House.INTENT_CATEGORY, House.CATEGORY_ITEM);
                i.putExtra(House.INTENT_INDEX, position);
                startActivity(i);
            }
        });

        mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                mDotImageView.refresh(bmpItemNum, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Chooses between a text number and a number image. With both a master number and an
     * extension, it shows master-ext and dials master,ext#; otherwise it uses the plain phone.
     * When neither gives a number, it downloads the contact image and dials through DialActivity.
     */
    private void fillPhoneNum(final ItemDetail detailData) {
        String phoneStr = null;
        String phoneToCallStr = null;
        boolean isMasterNumber = false;
        if (detailData.mMasterNumber != null && detailData.mMasterNumber.length() > 0
                && detailData.mExtNumber != null && detailData.mExtNumber.length() > 0) {
            phoneStr = detailData.mMasterNumber + "-" + detailData.mExtNumber;
            // With master 5551234 and extension 12, the screen shows 5551234-12 and the dialer
            // gets 5551234,12#. In a dial string the comma pauses before the extension digits.
            phoneToCallStr = detailData.mMasterNumber + "," + detailData.mExtNumber + "#";
            isMasterNumber = true;
        } else {
            phoneStr = detailData.mPhone;
            phoneToCallStr = phoneStr;
        }
        // Encoding is needed because a raw # in a tel or sms URI would start a fragment; the comma
        // is encoded as well.
        final String fPhoneToCallStr = Uri.encode(phoneToCallStr);

        if (phoneStr != null && phoneStr.length() > 0) {
            mPhoneTextView.setText(phoneStr);

            // send sms
            if (!isMasterNumber && phoneStr.startsWith("1") && phoneStr.length() == 11) {
                mSendMsgImageView.setVisibility(View.VISIBLE);
                mSendMsgImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MobClickCombiner.onEvent(ItemDetailActivity.this, "main_sms");
                        String smsbody = String.format(
                                getString(R.string.send_message_content),
                                myTitle);
                        Uri smsToUri = Uri.parse("sms:" + fPhoneToCallStr);
                        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
                        smsIntent.putExtra("sms_body", smsbody);
                        startActivity(smsIntent);
                    }
                });
            }

            // call now
            mCalledImageView.setVisibility(View.VISIBLE);
            mCalledImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The detail's called flag picks the dialog text. A repeat call asks for
                    // confirmation, and only the first-call path logs the dial event.
                    if (detailData.mCalled) {
                        new AlertDialog.Builder(ItemDetailActivity.this)
                                .setTitle(R.string.detail_dial_again)
                                .setMessage(R.string.detail_dialed)
                                .setPositiveButton(R.string.confirm,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                    int which) {
                                                // ACTION_CALL starts the call directly. The called
                                                // status is saved right after startActivity, without
                                                // waiting for the call to happen.
                                                Intent callIntent = new Intent(Intent.ACTION_CALL,
                                                        Uri.parse("tel:" + fPhoneToCallStr));
                                                startActivity(callIntent);
                                                saveDetailCalledStatus();
                                            }
                                        })
                                .setNegativeButton(R.string.cancel, null).show();
                    } else {
                        new AlertDialog.Builder(ItemDetailActivity.this)
                                .setTitle(R.string.detail_dial_again)
                                .setMessage(R.string.detail_dial_warning)
                                .setPositiveButton(R.string.confirm,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                    int which) {
                                                Map<String, String> items = new HashMap<String, String>();
                                                items.put("item_id", getItemId());
                                                MobClickCombiner.onEvent(ItemDetailActivity.this, "main_dialnumber", "number", items);
                                                Intent callIntent = new Intent(Intent.ACTION_CALL,
                                                        Uri.parse("tel:" + fPhoneToCallStr));
                                                startActivity(callIntent);
                                                saveDetailCalledStatus();
                                            }
                                        })
                                .setNegativeButton(R.string.cancel, null).show();
                    }
                }
            });
        } else {
            // This branch runs only when no text number exists. The download runs off the UI
            // thread, and any exception is only logged, leaving the screen unchanged.
            final String thumbnailUrl = detailData.mContactPath;
            if (thumbnailUrl != null && thumbnailUrl.length() > 0) {
                // The id is captured before the thread starts and later passed to DialActivity.
                final long originId = mItemDetail.mOriginId;
                new Thread() {

                    @Override
                    public void run() {
                        try {
                            final byte[] phoneNumByteArray = NetworkUtils
                                    .downLoadImage(thumbnailUrl);
                            final BitmapDrawable bmp = new BitmapDrawable(BitmapFactory
                                    .decodeByteArray(phoneNumByteArray, 0,
                                            phoneNumByteArray.length));
                            // Views may only be touched on the UI thread, so the image and the
                            // call button are set up inside runOnUiThread.
                            ItemDetailActivity.this.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mPhoneTextView.setVisibility(View.GONE);
                                    mPhoneNumImageView.setVisibility(View.VISIBLE);
                                    mPhoneNumImageView.setImageDrawable(bmp);
                                    mCalledImageView.setVisibility(View.VISIBLE);
                                    mCalledImageView
                                            .setOnClickListener(new View.OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                    if (detailData.mCalled) {
                                                        new AlertDialog.Builder(ItemDetailActivity.this)
                                                                .setTitle(R.string.detail_dial_again)
                                                                .setMessage(R.string.detail_dialed)
                                                                .setPositiveButton(
                                                                        R.string.confirm,
                                                                        new DialogInterface.OnClickListener() {

                                                                            @Override
                                                                            public void onClick(
                                                                                    DialogInterface dialog,
                                                                                    int which) {
                                                                                Map<String, String> items = new HashMap<String, String>();
                                                                                items.put("item_id", getItemId());
                                                                                MobClickCombiner.onEvent(ItemDetailActivity.this, "main_dialnumber", "picture", items);

                                                                                // DialActivity receives the raw image bytes and the
                                                                                // id. Request code 2 is what onActivityResult
                                                                                // matches to save the called status.
                                                                                Intent startDial = new Intent(
                                                                                        ItemDetailActivity.this,
                                                                                        DialActivity.class);
                                                                                startDial.putExtra(
                                                                                        "contact_path",
                                                                                        phoneNumByteArray);
                                                                                startDial
                                                                                        .putExtra(
                                                                                                "id",
                                                                                                originId);
                                                                                startActivityForResult(
                                                                                        startDial,
                                                                                        2);
                                                                            }
                                                                        })
                                                                .setNegativeButton(
                                                                        R.string.cancel,
                                                                        null).show();
                                                    } else {
                                                        // A first call skips the confirmation dialog and
                                                        // opens the dial screen straight away.
                                                        Map<String, String> items = new HashMap<String, String>();
                                                        items.put("item_id", getItemId());
                                                        MobClickCombiner.onEvent(ItemDetailActivity.this, "main_dialnumber", "picture", items);
                                                        Intent startDial = new Intent(
                                                                ItemDetailActivity.this,
                                                                DialActivity.class);
                                                        startDial.putExtra("contact_path",
                                                                phoneNumByteArray);
                                                        startDial.putExtra("id", originId);
                                                        startActivityForResult(
                                                                startDial,
                                                                2);
                                                    }
                                                }
                                            });
                                }
                            });
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Persists mItemDetail as called through the database manager. It runs after a direct call
     * starts, or when the dial screen reports a call.
     */
    private void saveDetailCalledStatus() {
        mDetailManager.saveCalledDetail(mItemDetail);
    }

    /**
     * Hides both the expand and collapse icons until a non-empty result reaches fillSimilarData;
     * the thread reports back through update.
     */
    private void initSimilarHouse(long originId) {
        mSimilarAdd.setVisibility(View.GONE);
        mSimilarReduce.setVisibility(View.GONE);
        mSimilarHandler = new SimilarHandler(this);
        final SimilarThread st = new SimilarThread(mSimilarHandler, originId);
        st.start();
    }

    private void fillAbstract(String detailStr) {
        // Null or blank text becomes the unavailable string, which is then measured like any
        // other.
        if (detailStr == null || detailStr.trim().length() == 0) {
            detailStr = getString(R.string.unavailable);
        }
        mAbstract = detailStr;
        if (detailStr.length() > ABSTRACT_MIN_LENGTH) {
            // substring(0, 99) keeps 99 characters, so a 150-character text shows its first 99
            // followed by three dots.
            mShortAbstract = detailStr.substring(0, ABSTRACT_MIN_LENGTH - 1) + "...";
            mAbstractTextView.setText(mShortAbstract);
            // Tapping toggles the abstract; opening it also collapses the similar list through
            // closeOtherLayout.
            mAbstractLayoutControl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mCurrentAbstractLayoutOpen) {
                        setAbstractLayoutVisible(true);
                        closeOtherLayout(CONTROL_ABSTRACT);
                    } else {
                        setAbstractLayoutVisible(false);
                    }
                }
            });

        } else {
            abstractExpandable = false;
            mAbstractTextView.setText(detailStr);
            mAbstractAdd.setVisibility(View.GONE);
            mAbstractReduce.setVisibility(View.GONE);
        }
    }

    /**
     * An empty list hides the section. A non-empty one shows the section with its expand icon,
     * fills the view and wires the toggle.
     */
    private void fillSimilarData(List<SimilarHouse> similarHouses) {
        if (similarHouses.size() > 0) {
            similarVisible = true;
            mSimilarAdd.setVisibility(View.VISIBLE);
            mSimilarLayout.setVisibility(View.VISIBLE);

            mSimilarView.fillData(similarHouses);
            mSimilarLayoutControl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mCurrentSimilarLayoutOpen) {
                        MobClickCombiner.onEvent(ItemDetailActivity.this, "main_similar", "expand");
                        setSimilarLayoutVisible(true);
                        closeOtherLayout(CONTROL_SIMILAR);
                    } else {
                        setSimilarLayoutVisible(false);
                    }
                }
            });
        } else {
            mSimilarLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when the abstract fits unexpanded, so the icons hidden by fillAbstract stay
     * hidden.
     */
    private void setAbstractLayoutVisible(boolean visible) {
        if (abstractExpandable) {
            if (visible) {
                mCurrentAbstractLayoutOpen = true;
                mAbstractTextView.setText(mAbstract);
                mAbstractAdd.setVisibility(View.GONE);
                mAbstractReduce.setVisibility(View.VISIBLE);
            } else {
                mCurrentAbstractLayoutOpen = false;
                mAbstractTextView.setText(mShortAbstract);
                mAbstractAdd.setVisibility(View.VISIBLE);
                mAbstractReduce.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing until fillSimilarData has seen at least one similar listing.
     */
    private void setSimilarLayoutVisible(boolean visible) {
        if (similarVisible) {
            if (visible) {
                mCurrentSimilarLayoutOpen = true;
                mSimilarView.setVisibility(View.VISIBLE);
                mSimilarAdd.setVisibility(View.GONE);
                mSimilarReduce.setVisibility(View.VISIBLE);
            } else {
                mCurrentSimilarLayoutOpen = false;
                mSimilarView.setVisibility(View.GONE);
                mSimilarReduce.setVisibility(View.GONE);
                mSimilarAdd.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Keeps at most one section open: opening the abstract collapses the similar list, and the
     * reverse. Each setter ignores the call when its section cannot expand.
     */
    private void closeOtherLayout(int controlId) {
        if (controlId == CONTROL_ABSTRACT)
        {
            setAbstractLayoutVisible(true);
            setSimilarLayoutVisible(false);
        } else if (controlId == CONTROL_SIMILAR)
        {
            setAbstractLayoutVisible(false);
            setSimilarLayoutVisible(true);
        }
    }

    @Override
    protected void onDestroy() {
        mDetailManager.closeDatabase();
        // The key matches the one registered in fillData.
        DetailImageProvider.removeListener("ItemDetailActivity");
        super.onDestroy();
    }

    /**
     * Takes the first entry of the handler's list as the detail, copies in the community average
     * price and uses the intent's address when the detail's is blank. An empty list throws inside
     * the try and is only logged, leaving the progress bar shown.
     */
    @Override
    public void statusChanged(boolean success) {
        if (success) {
            try {
                mItemDetail = mItemDetailHandler.getDetailDataList().get(0);
                mItemDetail.mAveragePrice = mCommunityAveragePrice;
                if (mItemDetail.mAddress == null || mItemDetail.mAddress.trim().length() == 0) {
                    mItemDetail.mAddress = mCommunityAddress;
                }
                fillData(mItemDetail);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        } else {
            UIUtils.displayToast(ItemDetailActivity.this, R.string.download_error);
        }
    }

    private void hideGallery() {
        mGallery.setVisibility(View.GONE);
        mDotLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 2 from the dial screen, with result code 1, counts. Such a result must
        // carry an intent, since its extra is read directly.
        if (requestCode == 2
                && resultCode == 1) {
            boolean isCalled = data.getBooleanExtra("is_called", false);
            if (isCalled) {
                saveDetailCalledStatus();
            }
        }
    }

    @Override
    public void imageUpdated(String category, String bmpName) {
        // bmpName is parsed as the image index. An index inside the gallery triggers a redraw, and
        // getView then fetches the new bitmap from the provider. With 3 images, names 0 to 2
        // refresh and 3 or more are ignored.
        int bmpOrder = Integer.valueOf(bmpName);
        if (bmpOrder < mBmpList.size()) {
            mImageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void update(boolean success) {
        // A failed query hides the similar section. A successful one passes the list to
        // fillSimilarData, whose exceptions are only logged.
        if (success) {
            try {
                fillSimilarData(mSimilarHandler.getSimilarDataList());
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        } else {
            mSimilarLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Adapter over the placeholder list. The list gives the count and getItem, while getView reads
     * each position's bitmap from DetailImageProvider.
     */
    class ImageAdapter extends BaseAdapter {

        private final Context mContext;
        private final List<Bitmap> mImageList;

        public ImageAdapter(Context context, List<Bitmap> imagesByteList) {
            mContext = context;
            mImageList = imagesByteList;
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

        public View getView(int position, View convertView, final ViewGroup parent) {
            // A new ImageView is built on every call.
            ImageView iv = new ImageView(mContext);

            // Scaled within the bounds computed in onCreate. The result is null until the image
            // has arrived, so the placeholder shows.
            Bitmap bitmap = DetailImageProvider.getBitMap(
                    "" + mItemDetail.mOriginId, "" + position,
                    maxImageWidth, maxImageHeight);
            if (bitmap == null) {
                bitmap = bmpSample;
            }
            iv.setImageBitmap(bitmap);
            // Height follows the gallery's current height less 5 pixels, with the width wrapping
            // the content. A 200-pixel gallery gives 195-pixel images.
            int height = parent.getHeight();
            iv.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height - 5));
            iv.setAdjustViewBounds(true);
            iv.setMaxHeight(height - 5);
            iv.setMinimumHeight(height - 5);
            iv.setPadding(10, 10, 10, 10);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);

            iv.setBackgroundColor(Color.TRANSPARENT);
            return iv;
        }
    }

    /**
     * Runs on the UI thread when constructed, fixing the city, report type and device id then. run
     * sends the request and records the report locally only when sending completes without an
     * exception.
     */
    class ReportThread extends Thread {
        /**
         * The four values fill the placeholders in order: item id, city (percent-encoded), report
         * type, device id. For example, item 42, report type 4 and city "x" yield
         * item_id=42&city=x&report_type=4.
         */
        private final String voteURL = "http://api.house-report.example/core/1/data_report?channel=house&item_id=%d&city=%s&report_type=%s&uuid=%s";
        private final String mCity;
        private final long mItemId;
        private final int mReportType;
        private final String mUuid;
        private final String mUrl;

        public ReportThread(Context context, long itemId, int reportType) {
            // Read in the constructor, so the city is the one current when the reason was chosen.
            mCity = PreferenceUtils.getCurrentCityName(ItemDetailActivity.this);
            mItemId = itemId;
            mReportType = reportType;
            // getDeviceId returns null when no identifier is available, and String.format then
            // writes the text null into the URL.
            mUuid = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
            // The city is percent-encoded before insertion; the other values are inserted as they
            // are.
            mUrl = String.format(voteURL, mItemId, Uri.encode(mCity), mReportType, mUuid);
        }

        @Override
        public void run() {
            // The network is checked again on the worker thread. Without one, only a toast is
            // shown and nothing is recorded.
            if (NetworkUtils.isNetworkAvailable(ItemDetailActivity.this)) {
                try {
                    sendURL(mUrl);
                    // The toast is posted to the UI thread, while the report status is written on
                    // this worker thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UIUtils.displayLongTimeToast(ItemDetailActivity.this, R.string.detail_report_msg);
                        }
                    });
                    // Recording only after sendURL returns means a failed request leaves the item
                    // unreported, so it can be reported again.
                    ReportManager rm = new ReportManager(ItemDetailActivity.this);
                    rm.saveReportStatus(mItemId, mReportType);
                    rm.closeDatabase();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.displayLongTimeToast(ItemDetailActivity.this, R.string.network_unavailable);
                    }
                });
            }
            super.run();
        }

        /**
         * Sends a GET request and reads the response to its end, discarding the body; only success
         * or an exception matters to run. An error status makes getInputStream throw, and run
         * catches it.
         */
        private void sendURL(String path) throws Exception {
            URL url = new URL(NetworkUtils.encode(path));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Only connecting is limited, to 5 seconds.
            conn.setConnectTimeout(5000);
            InputStream inStream = conn.getInputStream();
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            // Reads in chunks of up to 100 KB until read returns -1 at the end of the stream.
            byte[] buffer = new byte[100 * 1024];
            int len = 0;
            while ((len = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
            outStream.close();
            inStream.close();
        }
    }
}
