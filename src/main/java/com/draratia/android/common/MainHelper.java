/*
 * Shows the main screen's startup dialogs, from which the user can open the feedback screen or
 * install a launcher shortcut. The use count and the shortcut flag live behind MainContext;
 * feedbackTip reads and updates both on every call, so each call counts as one use.
 * promptLookFeedback touches neither and only offers to open the given screen class.
 */
package com.draratia.android.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.draratia.android.more.R;

/**
 * The main screen's startup prompts: a new answer to the user's feedback, a request for feedback
 * after some uses, and a home-screen shortcut on the first use.
 */
public class MainHelper {

    /** The use on which the user is asked for feedback. */
    static final int FEEDBACK_TIP_USE = 5;
    /**
     * Launcher broadcast action for adding a home-screen shortcut; a launcher that receives it
     * creates the icon.
     */
    static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

    private final MainContext mContext;

    public MainHelper(MainContext context) {
        mContext = context;
    }

    /**
     * Starts the given activity class from the main screen's activity.
     */
    private void open(Class<?> activity) {
        mContext.getActivity().startActivity(new Intent(mContext.getActivity(), activity));
    }

    public void promptLookFeedback(final Class<?> feedbackActivity) {
        new AlertDialog.Builder(mContext.getActivity())
                .setTitle(R.string.ssl_tip)
                .setMessage(R.string.ssl_label_has_new_reply)
                .setPositiveButton(R.string.ssl_feedback_prompt_see, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        open(feedbackActivity);
                    }
                })
                .setNegativeButton(R.string.ssl_feedback_prompt_cancle, null)
                .show();
    }

    /**
     * Counts this use; offers a shortcut on the first and asks for feedback on the fifth.
     */
    public void feedbackTip(final Class<?> feedbackActivity) {
        // The new count is stored before any dialog shows, so it counts even when the user
        // dismisses the dialogs.
        int times = mContext.getUsedTimes() + 1;
        mContext.setUsedTimes(times);
        // Flag 0 means the shortcut was never offered; it is set to 1 at once, so the offer shows
        // only once whichever button is pressed. On a call that offers the shortcut, the feedback
        // request is not shown.
        if (mContext.getShortcutSign() == 0) {
            mContext.setShortcutSign(1);
            new AlertDialog.Builder(mContext.getActivity())
                    .setTitle(R.string.ssl_tip)
                    .setMessage(R.string.ssl_info_confirm_add_shortcut)
                    .setPositiveButton(R.string.ssl_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            addShortcut();
                        }
                    })
                    .setNegativeButton(R.string.ssl_cancel, null)
                    .show();
        } else if (times == FEEDBACK_TIP_USE) {
            new AlertDialog.Builder(mContext.getActivity())
                    .setTitle(R.string.ssl_feedback_prompt)
                    .setMessage(R.string.ssl_feedback_prompt_content)
                    .setPositiveButton(R.string.ssl_feed_back_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            open(feedbackActivity);
                        }
                    })
                    .setNegativeButton(R.string.ssl_feed_back_no, null)
                    .show();
        }
    }

    private void addShortcut() {
        // Launch intent of the package named by getPackage, which the shortcut starts as the
        // launcher would.
        Intent launch = mContext.getActivity().getPackageManager()
                .getLaunchIntentForPackage(mContext.getPackage());
        Intent shortcut = new Intent(ACTION_INSTALL_SHORTCUT);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, mContext.getStringAppName());
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
        // Asks the launcher not to add a second icon when one with this name already exists.
        shortcut.putExtra("duplicate", false);
        mContext.getActivity().sendBroadcast(shortcut);
    }
}
