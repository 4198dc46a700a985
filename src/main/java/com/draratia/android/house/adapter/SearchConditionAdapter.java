/*
 * Shows the saved search histories as list rows and counts the listings each saved search has
 * gained since it last ran, badging each row with that count. Rows are reloaded from the
 * search-history database on construction and on every notifyDataSetChanged. The first
 * notifyDataSetChanged after construction or after setIsUpdate starts one SearchThread per row.
 * Each result goes to an InnerHandler, is parsed on a JsonThread and reaches JsonHandler, which
 * stores the count at the row's index in mUpdateNumber and calls notifyDataSetChanged again. The
 * mIsUpdate flag stops those repeated refreshes from starting new threads.
 */
package com.draratia.android.house.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draratia.android.house.House;
import com.draratia.android.house.R;
import com.draratia.android.house.data.HouseFilter;
import com.draratia.android.house.data.SearchHistory;
import com.draratia.android.house.db.SearchHistoryDBManager;
import com.draratia.android.house.thread.SearchThread;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SearchConditionAdapter extends BaseAdapter{
    /**
     * Lets JsonHandler refresh this adapter once a count arrives.
     */
    final private BaseAdapter mAdapter = this;
	private static final int NONE_LIMIT = 0;
	
	public final static String JSON_TOTAL_NUMBER_KEY = "total_number";

    /**
     * Becomes true once the counting threads have been started; setIsUpdate clears it so the next
     * notifyDataSetChanged counts again.
     */
    private boolean mIsUpdate = false;

    public void setIsUpdate() {
        mIsUpdate = false;
    }

    /**
     * Passed as the offset, with NONE_LIMIT as the limit, so both query arguments are 0.
     */
    private final int mCurOffset = NONE_LIMIT;
	
	private final Context mContext;
		
	private List<SearchHistory> mSearchConditionList;
	
	/**
	 * New-listing counts by row position, filled in asynchronously; it can be shorter than
	 * mSearchConditionList until every thread reports, and getView and hasNew read only the
	 * indexes it already has.
	 */
	private final ArrayList<Integer> mUpdateNumber = new ArrayList<Integer>();
	
	/**
	 * Bundle keys shared by JsonThread, which writes the count and row index, and JsonHandler,
	 * which reads them.
	 */
	private final String TEXTVIEW_NUMBER = "number";
	private final String TEXTVIEW_INDEX = "index";
	
	/**
	 * 构造方法
	 * @param context 上下文
	 */
	public SearchConditionAdapter(Context context) {
		mContext = context;
		// Loads the rows at once so getCount works before the first refresh.
		genSearchConditionList();
	}
	
	/**
	 * 生成数据源
	 */
	private void genSearchConditionList() {
		SearchHistoryDBManager shdbm = new SearchHistoryDBManager(mContext);

		mSearchConditionList = shdbm.querySearchHistoryData(NONE_LIMIT, mCurOffset);

		// The manager is created for each load and closed as soon as the rows are read.
		shdbm.closeDatabase();
	}

	public int getCount() {
		return mSearchConditionList.size();
	}
	
	public Object getItem(int i) {
		// An out-of-range position falls back to the first row, and only an empty list gives null.
		return i < mSearchConditionList.size() ? mSearchConditionList.get(i) : 
			mSearchConditionList.size() > 0 ? mSearchConditionList.get(0) : null;
	}
	
	public long getItemId(int i) {
		return i;
	}
	
	public View getView(int i, View view, ViewGroup viewgroup) {
		// A position past the list returns the passed view untouched.
		if(i < mSearchConditionList.size()) {
			//采用复用View的方式，以便加快程序运行速度
			if(view == null) {
	    		view = LayoutInflater.from(mContext).inflate(R.layout.history_view_item, null);
			}
			
	    	final SearchHistory shd = mSearchConditionList.get(i);
	    	
	    	final TextView titleTV = (TextView) view.findViewById(R.id.title);
	    	titleTV.setVisibility(View.VISIBLE);
	    	// The title prefers the keyword; with no keyword it shows the address name, and with
	    	// neither the title is hidden.
	    	if(!"".equals(shd.getmQ())){
	    		titleTV.setText(shd.getmQ());
	    	}else if("".equals(shd.getmAddressName())){
	    		titleTV.setVisibility(View.GONE);
	    	}else{
	    		titleTV.setText(shd.getmAddressName());
	    	}
	    	
	    	//设置搜索条件
	    	HouseFilter filter = getFilter(i);
	        final TextView inforTextView = (TextView) view.findViewById(R.id.house_infomation);
	    	inforTextView.setText(Html.fromHtml(filter.toDisplayedString(mContext)));
	    	//设置更新时间
	    	final TextView updataTV = (TextView) view.findViewById(R.id.update_time);
	    	// Appending three digits scales the stored time by 1000 for Date, which takes
	    	// milliseconds, e.g. 1400000000 becomes 1400000000000, then formatted with the
	    	// month-day pattern.
	    	String updataStr = shd.getmLastTime() + "000";
	    	Date d = new Date(Long.valueOf(updataStr));
	    	SimpleDateFormat sf = new SimpleDateFormat(mContext.getString(R.string.month_day));
	    	updataStr = sf.format(d);
	    	if(updataStr != null) {
                String updataTimeStr = mContext.getResources().getString(R.string.search_history_update_tiem);
                updataTimeStr = String.format(updataTimeStr, updataStr);
                updataTV.setText(updataTimeStr);
	    	} else{
	    		updataTV.setText("");
	    	}
	    	
	    	final TextView number = (TextView) view.findViewById(R.id.updata_numbers);
	    	// Rows whose count has not arrived yet are left as they are.
	    	if(i < mUpdateNumber.size()){
	    		// Counts above 100 show as "100+", zero hides the badge but keeps its space, and
	    		// e.g. 37 shows "37".
	    		if(mUpdateNumber.get(i) > 100){
	    			number.setVisibility(View.VISIBLE);
	    			number.setText("100+");
	    		}else if(mUpdateNumber.get(i) == 0){
	    			number.setVisibility(View.INVISIBLE);
	    		}else{
	    			number.setVisibility(View.VISIBLE);
		    		number.setText(mUpdateNumber.get(i) + "");
	    		}
	    	}
		}
		
		return view;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Reloads the rows first so the counting threads and getView see the current history.
		genSearchConditionList();

        updateTheUpdateNumber();

		super.notifyDataSetChanged();
	}

    private void updateTheUpdateNumber() {
        // Without this guard every JsonHandler result, which calls notifyDataSetChanged, would
        // start a new round of counting threads.
        if(!mIsUpdate) {
            int length = mSearchConditionList.size();
            for(int i = 0; i < length; i++) {
                SearchHistory shd = mSearchConditionList.get(i);
                String strQ = null;
                // An empty keyword is passed on as null.
                if(!"".equals(shd.getmQ())){
                    strQ = shd.getmQ();
                }
                // Each thread counts the row's listings published since it was last seen, as the
                // subscription service does, and reports to an InnerHandler bound to its row
                // index. That handler is created on the calling thread, which needs a Looper.
                SearchThread thread = new SearchThread(new InnerHandler(i),shd.getmLatitudeUpper(),
                        shd.getmLongitudeUpper(),shd.getmLatitudeLower(),shd.getmLongitudeLower(),
                        shd.getmCity(),0,getFilter(i),Long.valueOf(shd.getmLastTime()),null, strQ);
                thread.start();
            }
            mIsUpdate = true;
        }
    }

    public int getId(int i) {
        // Gives the row's local database id, or -1 when the list is missing or i is past its end.
        return mSearchConditionList != null && mSearchConditionList.size() > i ? mSearchConditionList.get(i).getmLocalId() : -1;
    }
	
	/**
	 * Created inside InnerHandler.handleMessage, so it runs on that handler's thread, and
	 * mUpdateNumber is changed only there.
	 */
	class JsonHandler extends Handler {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final Bundle b = msg.getData();
            
            // Grows the list up to the reported index, padding with this message's count, then
            // stores the count at that index; e.g. an empty list with index 2 and count 5 becomes
            // [5, 5, 5].
            for(int i = mUpdateNumber.size(); i < b.getInt(TEXTVIEW_INDEX) + 1; i++) {
            	mUpdateNumber.add(b.getInt(TEXTVIEW_NUMBER));
            }
            
            mUpdateNumber.set(b.getInt(TEXTVIEW_INDEX), b.getInt(TEXTVIEW_NUMBER));
            
            if(mAdapter != null) {
            	mAdapter.notifyDataSetChanged();
            }
        }
    }
	
	/**
	 * Parses one search response away from the handler thread and sends its total_number back
	 * together with the row index.
	 */
	class JsonThread extends Thread {
        private final JsonHandler mHandler;
        private final String mContent;
        private final int mIndex;
        private int mNum;

        public JsonThread(JsonHandler handler, String content, int index) {
            mContent = content;
            mHandler = handler;
            mIndex = index;
        }

        public void run() {
        	Looper.prepare();
            // On any parsing failure mNum keeps its default 0, and the finally block still reports
            // it, so a failed row reads as no new listings.
            try {
                final JSONObject jsonDict = new JSONObject(mContent);
                
                mNum = jsonDict.getInt(JSON_TOTAL_NUMBER_KEY);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
            	final Bundle b = new Bundle();
                b.putInt(TEXTVIEW_NUMBER, mNum);
                b.putInt(TEXTVIEW_INDEX, mIndex);
                
                final Message msg = new Message();
                msg.setData(b);
                mHandler.sendMessage(msg);
                Looper.myLooper().quit();
            }
        }
    }
	
	/**
	 * Receives one SearchThread result for the row given at construction; a message without a
	 * "data" string is dropped.
	 */
	class InnerHandler extends Handler {
        private final int mIndex;

        public InnerHandler(int index){
        	mIndex = index;
        }
        
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String content = msg.getData().getString("data");
            if(content != null) {
                JsonThread jsonThread = new JsonThread(new JsonHandler(), content, mIndex);
                jsonThread.start();            
            }
        }
    }

    /**
     * 判断表中是否有更新
     */
    public boolean hasNew() {
        // Rows whose counts have not been reported yet count as none.
        for(int i = 0; i < mUpdateNumber.size(); i++) {
            if(mUpdateNumber.get(i) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops a deleted row's count, so that the rows below keep their own until they are recounted.
     */
    public void removeUpdateNumber(int i) {
        if (i < mUpdateNumber.size()) {
            mUpdateNumber.remove(i);
        }
    }

    /**
     * The argument indexes mUpdateNumber by row position; negative or out-of-range values are
     * ignored.
     */
    public void setUpdateNumberTo0(int id) {
        if( id < mUpdateNumber.size()){
            if(id >= 0){
                mUpdateNumber.set(id,0);
            }
        }
    }
    
    /**
     * Agency only sets only mIsAgency, personal only sets only mIsPersonal, and any other agency
     * type clears both.
     */
    private HouseFilter getFilter(int i) {
    	SearchHistory shd = mSearchConditionList.get(i);
    	// A fresh filter is built from the saved row on each call, copying its price, area,
    	// distance, room, floor, time and image settings.
    	HouseFilter filter = new HouseFilter();
    	filter.mPriceHight = shd.getmPriceUpper();
    	filter.mPriceLow = shd.getmPriceLower();
    	filter.mAreaHight = shd.getmAreaUpper();
    	filter.mAreaLow = shd.getmAreaLower();
    	filter.mDistanceLength = shd.getmDistance();
    	
    	if(House.ATTRIBUTE_AGENCY == shd.getmAgencyType()){
    		filter.mIsAgency = true;
    		filter.mIsPersonal = false;
    	}else if(House.ATTRIBUTE_PERSONAL == shd.getmAgencyType()){
    		filter.mIsAgency = false;
    		filter.mIsPersonal = true;
    	}else{
    		filter.mIsAgency = false;
    		filter.mIsPersonal = false;
    	}
    	
    	filter.mRoomNumber = shd.getmRoomNumber();
    	
    	filter.mFloor = shd.mFloor;
    	filter.mTime = shd.mTime;
    	filter.mImage = shd.mImage;
    	return filter;
    }
}
