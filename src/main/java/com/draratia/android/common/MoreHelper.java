/*
 * Builds the "more" screen as a vertical layout that holds the option list and, optionally, a
 * recommended-apps row below it. setupBuiltinList sets the "new" marks on the feedback and update
 * entries from MoreContext's state and then tells the main screen. updateCheck2 runs the
 * UpdateHelper check on a worker thread, then on the UI thread refreshes the marks through
 * setupBuiltinList and shows the result.
 */
package com.draratia.android.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draratia.android.common.ui.layout.ShowListLinearLayout;
import com.draratia.android.common.util.UIUtils;
import com.draratia.android.more.R;
import com.draratia.android.more.update.UpdateHelper;

/**
 * Builds the "more" screen: the option list with its "new" marks, the recommended apps entry,
 * and the update check.
 */
public class MoreHelper {

    private final MoreContext mContext;
    private final ShowListLinearLayout mListLayout;
    private final LinearLayout mContentView;

    public MoreHelper(MoreContext context, boolean showRecommend) {
        mContext = context;
        // Backgrounds for the first, middle and last rows and for the arrow, all taken from the
        // context.
        mListLayout = new ShowListLinearLayout(context.getActivity(), context.getListHeadBackground(),
                context.getListCenterBackground(), context.getListEndBackground(),
                context.getListArrowBackground());
        mContentView = new LinearLayout(context.getActivity());
        mContentView.setOrientation(LinearLayout.VERTICAL);
        // Padding and the margins below are raw pixel values.
        mContentView.setPadding(12, 12, 12, 12);
        mContentView.addView(mListLayout);
        // The recommended row sits 24 px below the list and uses the list's head background.
        if (showRecommend) {
            TextView recommend = new TextView(context.getActivity());
            recommend.setText(R.string.ssl_more_recommend_app);
            recommend.setTextSize(17);
            recommend.setTextColor(Color.BLACK);
            recommend.setPadding(20, 24, 20, 24);
            recommend.setBackgroundResource(context.getListHeadBackground());
            recommend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens whichever class getmRecommendListActivityClass returns.
                    mContext.getActivity().startActivity(new Intent(mContext.getActivity(),
                            mContext.getmRecommendListActivityClass()));
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = 24;
            mContentView.addView(recommend, lp);
        }
    }

    public ShowListLinearLayout getListLayout() {
        return mListLayout;
    }

    public String[] getStandardOptionSource() {
        return mContext.getListEntries();
    }

    public View getContentView() {
        return mContentView;
    }

    /**
     * Marks the feedback entry when an answer waits and the update entry when a newer version is
     * out, and lets the main screen mark its tab.
     */
    public void setupBuiltinList() {
        // An empty string clears a mark, so calling this again after the state changes removes
        // stale marks.
        mListLayout.setMessage(mContext.getFeedbackEntryIndex(), mContext.hasFeedbackNotify() ? "new" : "");
        mListLayout.setMessage(mContext.getUpdateEntryIndex(),
                mContext.getNeedUpdated(mContext.getContext()) ? "new" : "");
        // The main screen is told only after both marks are set.
        mContext.notifyMainActivity();
    }

    /**
     * Checks for a newer version and offers it, says there is none, or that the check failed.
     */
    public void updateCheck2() {
        // Shown before the thread starts and dismissed by the posted runnable in either outcome.
        final ProgressDialog progress = ProgressDialog.show(mContext.getActivity(), null,
                mContext.getActivity().getString(R.string.ssl_checking_update));
        // Created on the calling thread so the result runs there; updateCheck2 must be called on
        // the UI thread.
        final Handler handler = new Handler();
        new Thread() {
            @Override
            public void run() {
                // True means the check got an answer, not that a newer version exists;
                // showUpdateAnswer reads that from isCurrentVersionOut.
                final boolean answered = UpdateHelper.getInstance().checkUpdate();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        if (answered) {
                            showUpdateAnswer();
                        } else {
                            UIUtils.displayToast(mContext.getActivity(), R.string.ssl_network_error);
                        }
                    }
                });
            }
        }.start();
    }

    private void showUpdateAnswer() {
        final UpdateHelper helper = UpdateHelper.getInstance();
        // Recomputes the update entry's mark after the check, before either message shows.
        setupBuiltinList();
        // Without a newer version the user only sees a toast.
        if (!helper.isCurrentVersionOut()) {
            UIUtils.displayToast(mContext.getActivity(), R.string.ssl_no_update_version);
            return;
        }
        // The title puts the latest version into the format string, and Update opens the helper's
        // URL in a viewer.
        new AlertDialog.Builder(mContext.getActivity())
                .setTitle(String.format(mContext.getActivity().getString(R.string.ssl_update_avail_fmt),
                        helper.getLatestVersion()))
                .setMessage(helper.getWhatsNew())
                .setPositiveButton(R.string.ssl_update_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mContext.getActivity().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(helper.getUrl())));
                    }
                })
                .setNegativeButton(R.string.ssl_cancel, null)
                .show();
    }
}
