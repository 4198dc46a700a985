/*
 * Decides for each gesture whether a touch belongs to the list or to the pull.
 * onInterceptTouchEvent records where a press starts, but only when the list is at its top and no
 * refresh is running. It takes over the gesture once the finger moves down far enough, and from
 * then on onTouchEvent drives the header's arrow, progress and text. Both methods share
 * mRefreshing and mDownY, and onRefreshComplete must be called before pulls can start again.
 */
package com.draratia.android.house.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratia.android.common.util.UIUtils;
import com.draratia.android.house.R;

/**
 * A ListView under a header that appears when the list, scrolled to its top, is pulled down:
 * released far enough, it calls pullToRefresh and shows the header until onRefreshComplete; a tap
 * on the header calls goFirstList. The header is not a row of the list, so positions stay as the
 * adapter gives them.
 */
public class PullToRefreshListView extends LinearLayout {

    private static final int PULL_DIP = 60;

    private final ListView mListView;
    private final View mHeader;
    private final ImageView mArrow;
    private final ProgressBar mProgress;
    private final TextView mText;
    private PullListListener mListener;
    private int mRequestCode;
    /**
     * -1 means the current gesture may not start a pull; any other value is the y of its press.
     */
    private float mDownY = -1;
    private boolean mRefreshing;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mHeader = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
        mArrow = (ImageView) mHeader.findViewById(R.id.pull_to_refresh_image);
        mProgress = (ProgressBar) mHeader.findViewById(R.id.pull_to_refresh_progress);
        mText = (TextView) mHeader.findViewById(R.id.pull_to_refresh_text);
        // Hidden until a pull moves, so the header takes clicks only while it is shown.
        mHeader.setVisibility(GONE);
        mHeader.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.goFirstList(mRequestCode);
                }
            }
        });
        addView(mHeader);
        mListView = new ListView(context);
        addView(mListView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    }

    public void setPullRefresh(PullListListener listener, int requestCode) {
        mListener = listener;
        mRequestCode = requestCode;
    }

    public ListView getAdapterView() {
        return mListView;
    }

    public void onRefreshComplete() {
        mRefreshing = false;
        mHeader.setVisibility(GONE);
    }

    private boolean atTop() {
        // An empty list counts as at its top. Otherwise the first row must be position 0, with its
        // top not scrolled above the list's edge.
        return mListView.getChildCount() == 0
                || (mListView.getFirstVisiblePosition() == 0 && mListView.getChildAt(0).getTop() >= 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownY = atTop() && !mRefreshing ? event.getY() : -1;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Downward moves of up to 10 dip stay with the list, so taps and small jitters still
            // reach rows. Beyond that, the gesture is taken from the list.
            return mDownY >= 0 && event.getY() - mDownY > UIUtils.dip2Px(getContext(), 10);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDownY < 0) {
            return false;
        }
        // The distance is measured from the press, so only the final distance counts on release:
        // pulling past PULL_DIP and back up again does not refresh.
        boolean farEnough = event.getY() - mDownY > UIUtils.dip2Px(getContext(), PULL_DIP);
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                mHeader.setVisibility(VISIBLE);
                mArrow.setVisibility(VISIBLE);
                mProgress.setVisibility(GONE);
                mText.setText(farEnough ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_label);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDownY = -1;
                // Cancel never refreshes, and without a listener there is nothing to call, so both
                // just hide the header.
                if (farEnough && event.getAction() == MotionEvent.ACTION_UP && mListener != null) {
                    mRefreshing = true;
                    mArrow.setVisibility(GONE);
                    mProgress.setVisibility(VISIBLE);
                    mText.setText(R.string.pull_to_refresh_refreshing_label);
                    mListener.pullToRefresh(mRequestCode);
                } else {
                    mHeader.setVisibility(GONE);
                }
                return true;
            default:
                return true;
        }
    }
}
