/*
 * Shows the houses listed for one community as a paged list, with a community summary row on top
 * and a loading footer at the bottom. onCreate reads the community from the intent extras, builds
 * the header, footer and list, and loads the first page through loadHouseList when searchformat is
 * 0. Each page runs on a SearchThread given the current SearchHandler, and the result comes back
 * through postSearch. postSearch counts the new items, marks the end of the list, places the
 * category title rows with sortCategory and refreshes the adapter. Scrolling to the last row asks
 * for the next page, while choosing a sort order swaps in a new handler and starts again from the
 * first page.
 */
package com.draratia.android.house.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.common.util.ThumbnailAsyncImageLoader;
import com.draratia.android.house.House;
import com.draratia.android.house.ImageManager;
import com.draratia.android.house.PreferenceUtils;
import com.draratia.android.house.R;
import com.draratia.android.house.adapter.ResultAdapter;
import com.draratia.android.house.data.HouseFilter;
import com.draratia.android.house.data.Item;
import com.draratia.android.house.thread.SearchHandler;
import com.draratia.android.house.thread.SearchListener;
import com.draratia.android.house.thread.SearchThread;

import java.util.ArrayList;
import java.util.Arrays;

public class ResultActivity extends AbsActivity implements SearchListener {
	// end flag
	private boolean mIsEnd = false;
	// loading flag
	private boolean mIsLoading = false;
	// offset
	private int mOffset = 0;
	// load count
	private int mCount = 15;
	/**
	 * Size of mHouseList at the previous callback; postSearch subtracts it from the new size to
	 * count the items a page added.
	 */
	private int mLastSumItem = 0;

	private ListView mListView;
	private ResultAdapter mResultAdapter;
	private ResultFooter mFooter;
	private ResultHeader mHeader;
	private ImageView mGotoBackView;
	private Button mSortButton;

	private SearchHandler mSearchHandler;
	private ArrayList<Item> mHouseList = new ArrayList<Item>();

	private ThumbnailAsyncImageLoader mAsyncImageLoader;
	private String mCellName;
	private String mCity;
	private int mPrice;
	private int mSourceCount;
	private double mLatitude;
	private double mLongitude;
	private String mImage;
	private String mAddress;
	private long mGroupId;

	private int mSort = 0;
	String[] mSortArray;

	/**
	 * Adapter positions of up to three category title rows, with -1 where a group has no row;
	 * index i matches mCategoryNames[i] and mCategoryCount[i].
	 */
	int[] mCategoryIndice = { -1, -1, -1 };
	String[] mCategoryNames = new String[3];
	/**
	 * Per-group house counts, filled only for the time sort.
	 */
	int[] mCategoryCount = { 0, 0, 0 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		enableMobClick(true);
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView adds the content, so these
		// two lines keep this order.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.result_activity);

		final Bundle extras = getIntent().getExtras();
		final int searchFormat = extras.getInt("searchformat", 0);
		if(searchFormat == 0) { // default
			mCellName = extras.getString("keyword");
			mGroupId = extras.getLong("group_id");
			mCity = extras.getString("city");
			mPrice = extras.getInt("price");
			mSourceCount = extras.getInt("sourcecoount");
			mLatitude = extras.getDouble("latitude");
			mLongitude = extras.getDouble("longitude");
			mImage = extras.getString("image");
			mAddress = extras.getString("address");

			TextView title = (TextView) findViewById(R.id.result_title);
			title.setText(mCellName);
		}

		// Starts from the order held in House.mSorting, which the sort dialog updates together
		// with the saved preference.
		mSort = House.mSorting;
		mSortArray = getResources().getStringArray(R.array.sort);
		mSearchHandler = new SearchHandler(this);

		mAsyncImageLoader = new ThumbnailAsyncImageLoader();

		LayoutInflater inflater = LayoutInflater.from(this);
		View footerView = inflater.inflate(R.layout.result_footer, null, false);
		mFooter = new ResultFooter(footerView.findViewById(R.id.result_footer));

		// ResultHeader reads mPrice, mGroupId, mImage and mAsyncImageLoader in its constructor, so
		// it must be built after the extras and the loader are set above.
		View headerView = inflater.inflate(R.layout.result_row_community, null, false);
		mHeader = new ResultHeader(headerView);

		mListView = (ListView) findViewById(R.id.result_view_list);
		// The header is selectable so its click arrives as position 0; the footer is added as not
		// selectable.
		mListView.addHeaderView(headerView, null, true);
		mListView.addFooterView(footerView, null, false);

		// The footer stays hidden until the scroll listener starts loading a page, and postSearch
		// hides it again.
		mFooter.hide();

		mResultAdapter = new ResultAdapter(ResultActivity.this);
		mListView.setAdapter(mResultAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// header row opens the community detail
				if (position == 0) {
					Bundle bundle = new Bundle();
					bundle.putString("city", mCity);
					bundle.putString("name", mCellName);
					bundle.putInt("sourcecoount", mSourceCount);
					bundle.putDouble("latitude", mLatitude);
					bundle.putDouble("longitude", mLongitude);
					bundle.putInt("price", mPrice);
					bundle.putLong("group_id", mGroupId);
					bundle.putString("image", mImage);
					Intent intent = new Intent(ResultActivity.this, CommunityDetailActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
					return;
				}

				// Drops the header row so the position matches the adapter's own positions, where
				// the category title rows sit.
				position -= 1;
				// do nothing when click items for categories
				for (int i = 0; i < mCategoryIndice.length; i++) {
					if(position == mCategoryIndice[i])
						return;
				}

				// Maps the adapter position, which includes title rows, to an index into
				// mHouseList; the bound check skips rows past the loaded houses.
				int houseIndex = mResultAdapter.getVirtualViewItemIndex(position);
				if (houseIndex < mResultAdapter.getSumCount()) {
					Intent intent = new Intent(ResultActivity.this, ItemDetailActivity.class);
					intent.putExtra("detail_origin_id", mHouseList.get(houseIndex).id);
					intent.putExtra("community_latitude", mLatitude);
					intent.putExtra("community_longitude", mLongitude);
					intent.putExtra("community_average_price", mPrice);
					intent.putExtra("name", mCellName);
					intent.putExtra("image", mImage);
					intent.putExtra("group_id", mGroupId);
					intent.putExtra("address", mAddress);
					startActivity(intent);
				}
			}
		});
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// totalItemCount counts the header and footer rows too; the flags stop another
				// page from starting while one is loading or after the list has ended.
				if (!mIsLoading && !mIsEnd && totalItemCount > 0) {
					if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
						mFooter.show();
						loadHouseList();
					}
				}
			}
		});

		mGotoBackView = (ImageView) findViewById(R.id.result_goto_back_imageview);
		mGotoBackView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mSortButton = (Button)findViewById(R.id.result_sort);
		mSortButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder sortList = new AlertDialog.Builder(ResultActivity.this);
				sortList.setTitle(R.string.sort);  
				sortList.setSingleChoiceItems(
						mSortArray, mSort, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						dialog.dismiss();
						mSort = item;
						House.mSorting = item;
						PreferenceUtils.setSorting(House.getAppContext(), item);
						MobClickCombiner.onEvent(ResultActivity.this,
								"sortbuttonclicked", mSortArray[item]);

						// Empties the old handler's list and offset before it is replaced.
						mSearchHandler.clearAllList();
						mSearchHandler.mOffset = 0;
						// A page of the previous order still on its way lands in the old handler,
						// and postSearch drops it.
						mSearchHandler = new SearchHandler(ResultActivity.this);
						mHouseList = mSearchHandler.getHouseList();
						mLastSumItem = 0;
						mIsEnd = false;
						mListView.setSelection(0);
						mOffset = 0;
						// Clears the title rows so the emptied adapter shows no titles from the
						// previous order.
						Arrays.fill(mCategoryIndice, -1);
						mResultAdapter.setCategoryIndice(mCategoryIndice);
						mResultAdapter.setItemList(mHouseList);
						mHeader.showLoading();
						mResultAdapter.notifyDataSetChanged();
						loadHouseList();
					}
				});
				sortList.show();
			}
		});

		// fetch data to loading
		if(searchFormat == 0) {
			loadHouseList();
		}
	}

	private void loadHouseList() {
		TextView text = (TextView) findViewById(R.id.result_topnotifybar);
		// Shows the loading text on the top bar, which a successful postSearch overwrites and
		// hides.
		text.setText(String.format(getString(R.string.is_loading)));
		mIsLoading = true;

		// load sources from community
		HouseFilter hf = PreferenceUtils.getCurrentHouseFilter(this);
		// The paging offset is taken from the handler, not from mOffset, and each page asks for
		// mCount, 15, houses.
		SearchThread searchThread = new SearchThread(mSearchHandler, mGroupId, mSearchHandler.getOffset(), mCount, hf, mCity, mSort);
		searchThread.start();
	}

	// handle resume
	@Override
	public void onResume() {
		super.onResume();
		mResultAdapter.onResume();
	}

	// handle stop
	@Override
	public void onStop() {
		super.onStop();
		mResultAdapter.onStop();
	}

	// 处理destory 事件
	@Override
	public void onDestroy() {
		// The adapter is shut down before the activity's own teardown runs.
		mResultAdapter.onDestroy();
		super.onDestroy();
	}

	// callback for search
	@Override
	public void postSearch(boolean result, SearchHandler searchHandler) {
		// Only successful results from a handler that has since been replaced are ignored; a
		// failure is still handled below.
		if (result && searchHandler != mSearchHandler) {
			return;
		}
		if (result) {
			mHouseList = mSearchHandler.getHouseList();
			// Example: a first page of 15 gives sumNum 15, mLastSumItem 15 and mOffset 15; a next
			// page adding nothing gives sumNum 0 with mOffset 15, so the list is marked ended
			// without the no-result toast.
			int sumNum = mHouseList.size() - mLastSumItem;
			mLastSumItem = mHouseList.size();
			if (sumNum == 0 && mOffset == 0) {
				Toast.makeText(this, getString(R.string.info_no_result),
						Toast.LENGTH_LONG).show();
				mIsEnd = true;
			} else if (sumNum == 0) {
				mIsEnd = true;
			} else {
				mOffset += sumNum;
			}
			TextView text = (TextView) findViewById(R.id.result_topnotifybar);
			text.setText(String.format( getString(R.string.notify_for_result),
					"", mSearchHandler.getTotalNumber()));
			text.setVisibility(View.GONE);
			// sortCategory refills mCategoryIndice from the new list, so it has to run before the
			// indices are handed to the adapter.
			sortCategory();
			mResultAdapter.setItemList(mHouseList);
			mResultAdapter.setCategoryIndice(mCategoryIndice);
			mResultAdapter.setCategoryNames(mCategoryNames);
			mHeader.showSourceCount(mSearchHandler.getTotalNumber());
			mResultAdapter.notifyDataSetChanged();
		} else {
			mHeader.showSourceCount(0);
			Toast.makeText(this, getString(R.string.info_no_result),
					Toast.LENGTH_LONG).show();
			TextView text = (TextView) findViewById(R.id.result_topnotifybar);
			text.setText(String.format(getString(R.string.info_no_result), "", mSearchHandler.getTotalNumber()));
			mIsEnd = true;
		}

		mIsLoading = false;
		mFooter.hide();
	}

	private void sortCategory() {
		// Sorts other than the four tested below keep every title row at -1.
		Arrays.fill(mCategoryIndice, -1);
		// The default and price sorts get a single title row at the top, named after the sort.
		if(mSort == SearchThread.SORT_DEFAULT || mSort == SearchThread.SORT_PRICE_ASC
				|| mSort == SearchThread.SORT_PRICE_DESC) {
			mCategoryIndice[0] = mResultAdapter.getTopOffset();
			mCategoryNames[0] = mSortArray[mSort];
		} else if(mSort == SearchThread.SORT_TIME) {
			mCategoryNames[0] = getString(R.string.housesource_category_0);
			mCategoryNames[1] = getString(R.string.housesource_category_1);
			mCategoryNames[2] = getString(R.string.housesource_category_2);
			Arrays.fill(mCategoryCount, 0);
			// The time sort groups houses by age: within 3 days, within 7 days, and older or
			// unknown.
			final long currentTime = System.currentTimeMillis();
			for (int i = 0; i < mHouseList.size(); i++) {
				final Item houseSource = mHouseList.get(i);
				// publishTime is taken as seconds since the epoch, as the multiply by 1000L shows;
				// zero or negative values count as unknown and fall in the last group.
				if (houseSource.publishTime <= 0) {
					// 时间不详
					mCategoryCount[2]++;
				} else {
					// Example: a house published 5 days ago has age 432,000,000 ms, above the
					// 3-day limit of 259,200,000 and within the 7-day limit of 604,800,000, so it
					// counts in group 1.
					final long age = currentTime - houseSource.publishTime * 1000L;
					if(age <= 3*24*3600*1000) {
						// within 3 days
						mCategoryCount[0]++;
					} else if(age <= 7*24*3600*1000) {
						// within 7 days
						mCategoryCount[1]++;
					} else {
						mCategoryCount[2]++;
					}
				}
			}
	
			for (int i = 0; i < mCategoryIndice.length; i++) {
				// Each group's title row starts at the adapter's top offset and moves past every
				// earlier non-empty group's houses plus that group's own title row.
				int initialOffset = mResultAdapter.getTopOffset();
				if(mCategoryCount[i] == 0) {
					mCategoryIndice[i] = -1;
				} else {
					for(int j = 0; j < i; j++) {
						if(mCategoryCount[j] > 0) {
							initialOffset = initialOffset + mCategoryCount[j] + 1;
						}
					}
					// Example: counts {2, 0, 5} with top offset T give indices {T, -1, T+3}, since
					// group 0 takes its title row and 2 houses.
					mCategoryIndice[i] = initialOffset;
				}
			}
		}
	}

	/**
	 * Wraps the footer view; hide uses GONE so the row takes no space.
	 */
	class ResultFooter {
		private View mView;
		public ResultFooter(View view) {
			mView = view;
		}

		public void show() {
			mView.setVisibility(View.VISIBLE);
		}

		public void hide() {
			mView.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the community row once from the activity's fields, then only its source count text
	 * changes.
	 */
	class ResultHeader {
		private TextView mSourceNumberTextView;
		public ResultHeader(View view) {
			final TextView price = (TextView)view.findViewById(R.id.price);
			// A price of 0 shows the unavailable text instead of a formatted average.
			if(mPrice == 0) {
				price.setText(R.string.unavailable2);
			} else {
				StringBuffer sb = new StringBuffer();
				sb.append("<font color=\"#842c01\">");
                sb.append(String.format(getString(R.string.rent_average_price),mPrice));
                sb.append("/m");
                sb.append("<sup><small>2</small></sup>");
                sb.append("</font>");
				price.setText(Html.fromHtml(sb.toString()));
			}
			mSourceNumberTextView = (TextView)view.findViewById(R.id.sourcecount);
			mSourceNumberTextView.setText(R.string.on_loading);
			final ImageView image = (ImageView)view.findViewById(R.id.community_pic);
			// The group id string serves both as the thumbnail cache key and as the image view's
			// tag.
			final String tag = ""+mGroupId;
			ThumbnailAsyncImageLoader.ThumbnailContext context = new ThumbnailAsyncImageLoader.ThumbnailContext() {

				@Override
				public Bitmap getThumbnail(final String id) {
					// Cached thumbnails are stored under the id with a .png suffix, the same name
					// saveThumbnail writes.
					return ImageManager.getGroupBitmap(id+".png");
				}

				@Override
				public Bitmap downloadFromUrl(final String imageUrl)
						throws Exception {
					byte[] data = NetworkUtils.downLoadImage(imageUrl);
					return BitmapFactory.decodeByteArray(data, 0, data.length);
				}

				@Override
				public void saveThumbnail(String id, Bitmap bitmap) {
					ImageManager.saveGroupBitmap(bitmap, id+".png");
				}
			};
			// The tag is set before loading starts so the callback can check that the view still
			// shows this group.
			image.setTag(tag);

			if(mImage != null && mImage.length() >0 ) {
				mAsyncImageLoader.loadThumbnail(context, tag, mImage, new ThumbnailAsyncImageLoader.ThumbnailCallback() {
					
					@Override
					public void loaded(Bitmap bitmap) {
		            	Object objTag = image.getTag();
		            	// The bitmap is applied only while the view's tag still equals this
		            	// group's tag; a null bitmap falls back to the default community image.
		            	if(objTag != null && objTag instanceof String) {
		            		String currentTag = (String)objTag;
		            		if(tag.equals(currentTag)) {
		            			if (bitmap == null) {
		            				image.setImageResource(R.drawable.community_default_list);
		            			} else {
		            				image.setImageBitmap(bitmap);
		            			}
		            		}
		            	}
					}
				});
			} else {
				image.setImageResource(R.drawable.community_default_list);
			}
		}

		public void showLoading() {
			mSourceNumberTextView.setText(R.string.on_loading);
		}

		/**
		 * Formats the total house count into the community_detail_sourcecount string; postSearch
		 * passes 0 on failure.
		 */
		public void showSourceCount(int count) {
			final String fmt = getString(R.string.community_detail_sourcecount);
			mSourceNumberTextView.setText(String.format(fmt, count));
		}
	}
}
