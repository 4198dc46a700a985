/*
 * Builds the feedback screen's view, sends a question, and fills the list of earlier questions
 * from the feedback server. Each network call runs on its own thread and posts its result back
 * through a Handler made with the helper. initContentView must run first: it binds the question,
 * contact and list views that the other methods read, and starts the first list load. The screen
 * and the static getFeedBackPrompt share fetchList, the answered count and the installation id in
 * default shared preferences, so the background check compares the server's count with what the
 * screen last showed.
 */
package com.draratia.android.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draratia.android.common.thread.ThreadConstants;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.common.util.UIUtils;
import com.draratia.android.more.R;

import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The feedback screen's content: the question and contact fields, the user's earlier questions
 * with their answers, and the hotline. Questions go to the feedback server under an id of this
 * installation.
 */
public class FeedbackHelper {

    /**
     * Set to true by getFeedBackPrompt when the server holds more answered questions than the
     * screen last showed; this class sets it but never clears it.
     */
    static final String KEY_NOTIFY = "feedback_notify";
    /**
     * Number of answered questions at the last showList; getFeedBackPrompt compares the server's
     * count with it, reading 0 when it was never stored.
     */
    static final String KEY_ANSWERS_SEEN = "feedback_answers_seen";
    /**
     * Holds the random id that uuid creates once and sends with every request, so the server can
     * group this installation's questions.
     */
    static final String KEY_UUID = "feedback_uuid";
    /**
     * Format arguments in order are app name, version, installation id, contact and question;
     * initThread URL-encodes the last two before formatting.
     */
    private static final String SEND_URL = "http://api.listing.example/core/1/feedback?channel=house&app_name=%s&version=%s&uuid=%s&contact=%s&question=%s";
    private static final String LIST_URL = "http://api.listing.example/core/1/feedback_list?channel=house&app_name=%s&uuid=%s";

    private final FeedbackContext mContext;
    /**
     * Bound to the thread that constructs the helper, so posts from worker threads run their view
     * updates there; construct it on the UI thread.
     */
    private final Handler mHandler = new Handler();
    private View mContentView;
    private EditText mQuestion;
    private EditText mContact;
    private LinearLayout mList;
    /**
     * Set only by showFeedbackDialog and null if that was never called, which the result handler
     * checks before dismissing.
     */
    private ProgressDialog mDialog;

    public FeedbackHelper(FeedbackContext context) {
        mContext = context;
    }

    public void initContentView() {
        // Inflated without a parent; the screen attaches it through getContentView.
        mContentView = LayoutInflater.from(mContext.getActivity()).inflate(R.layout.ssl_feedback_base, null);
        mQuestion = (EditText) mContentView.findViewById(R.id.feedbackarea);
        mContact = (EditText) mContentView.findViewById(R.id.contact);
        mList = (LinearLayout) mContentView.findViewById(R.id.feedbackList);
        // Refills the contact field only when a contact was saved by writeContactPreferenecs.
        if (mContext.getHasContactInfo()) {
            mContact.setText(mContext.getContactInfo());
        }
        mQuestion.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Submit is enabled only for a non-blank question; for example "   " trims to
                // length 0 and leaves it disabled.
                mContext.setSubmitEnabled(s.toString().trim().length() > 0);
            }
        });
        ((TextView) mContentView.findViewById(R.id.feedback_call_text)).setText(mContext.getCallingString());
        mContentView.findViewById(R.id.feedback_call_linearlayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number and extension are joined by a comma, and the whole is URI-encoded so
                // the comma survives inside the tel: URI.
                mContext.getActivity().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
                        + Uri.encode(mContext.getCallingNumber() + "," + mContext.getCallingExtention()))));
            }
        });
        // Runs after the views are bound, so showList can fill mList when the reply arrives.
        loadList();
    }

    public View getContentView() {
        return mContentView;
    }

    /**
     * Stores the trimmed contact and whether it is non-empty; initContentView reads both to refill
     * the field next time.
     */
    public void writeContactPreferenecs() {
        String contact = mContact.getText().toString().trim();
        mContext.setContactInfo(contact);
        mContext.setHasContactInfo(contact.length() > 0);
    }

    public void showFeedbackDialog() {
        mDialog = ProgressDialog.show(mContext.getActivity(), null,
                mContext.getActivity().getString(R.string.ssl_submitting));
    }

    /**
     * Sends the question; on success the field is cleared and the list shows it.
     */
    public void initThread() {
        // Read here on the calling thread, before the worker starts, because views must only be
        // read on the UI thread.
        final String question = mQuestion.getText().toString().trim();
        final String contact = mContact.getText().toString().trim();
        new Thread() {
            @Override
            public void run() {
                boolean sent;
                try {
                    AppContext app = mContext.getAppContext();
                    // URLEncoder writes spaces as "+", so each "+" becomes "%20"; a typed plus is
                    // already "%2B" and is not touched. For example "a b" gives "a+b", then
                    // "a%20b". Any network, encoding or JSON failure ends in sent = false.
                    sent = success(new JSONObject(new String(NetworkUtils.get(String.format(SEND_URL,
                            app.getAppName(), app.getVersion(), uuid(mContext.getActivity()),
                            URLEncoder.encode(contact, "UTF-8").replace("+", "%20"),
                            URLEncoder.encode(question, "UTF-8").replace("+", "%20"))), "UTF-8")));
                } catch (Exception e) {
                    sent = false;
                }
                final boolean done = sent;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mDialog != null) {
                            mDialog.dismiss();
                        }
                        if (done) {
                            UIUtils.displayToast(mContext.getActivity(), R.string.ssl_info_feedback_success);
                            // Clearing the field fires afterTextChanged, which disables submit
                            // again.
                            mQuestion.setText("");
                            // Reloads the list so the question just sent appears in it.
                            loadList();
                        } else {
                            UIUtils.displayToast(mContext.getActivity(), R.string.ssl_network_error);
                        }
                    }
                });
            }
        }.start();
    }

    private void loadList() {
        final Context context = mContext.getActivity();
        final AppContext app = mContext.getAppContext();
        new Thread() {
            @Override
            public void run() {
                // fetchList returns null on any failure or unsuccessful reply; then nothing is
                // posted and the shown rows stay as they are.
                final JSONArray list = fetchList(app, context);
                if (list == null) {
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showList(list);
                    }
                });
            }
        }.start();
    }

    private void showList(JSONArray list) {
        // Rows are rebuilt from scratch on each load, so reloading does not duplicate them.
        mList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(mContext.getActivity());
        // Walks from the last entry to the first, so the server array's last entry is shown at the
        // top.
        for (int i = list.length() - 1; i >= 0; i--) {
            JSONObject item = list.optJSONObject(i);
            View row = inflater.inflate(R.layout.ssl_feedback_row, mList, false);
            ((TextView) row.findViewById(R.id.feedback_question_textview)).setText(
                    mContext.getActivity().getString(R.string.ssl_question) + item.optString("question"));
            // isNull is true both for a missing "answer" and for a JSON null, and either shows the
            // no-answer text.
            String answer = item.isNull("answer") ? mContext.getActivity().getString(R.string.ssl_no_answer)
                    : item.optString("answer");
            ((TextView) row.findViewById(R.id.feedback_answer_textview)).setText(
                    mContext.getActivity().getString(R.string.ssl_answer) + answer);
            mList.addView(row);
        }
        // Records the count just shown; if 2 answers were shown and the server later has 3,
        // getFeedBackPrompt sees 3 > 2 and sets the notify flag.
        PreferenceManager.getDefaultSharedPreferences(mContext.getActivity()).edit()
                .putInt(KEY_ANSWERS_SEEN, answered(list)).commit();
    }

    /**
     * Asks the server for the answers to this installation's questions and sets the
     * feedback_notify preference when one is new.
     */
    public static void getFeedBackPrompt(final AppContext app, final Context context) {
        new Thread() {
            @Override
            public void run() {
                JSONArray list = fetchList(app, context);
                // With the default of 0, any answered question raises the flag before the screen
                // has ever shown the list.
                if (list != null && answered(list) > PreferenceManager.getDefaultSharedPreferences(context)
                        .getInt(KEY_ANSWERS_SEEN, 0)) {
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putBoolean(KEY_NOTIFY, true).commit();
                }
            }
        }.start();
    }

    private static JSONArray fetchList(AppContext app, Context context) {
        try {
            JSONObject reply = new JSONObject(new String(NetworkUtils.get(
                    String.format(LIST_URL, app.getAppName(), uuid(context))), "UTF-8"));
            // The data array is read only when the reply's message equals SUCCESS; a missing array
            // throws and also ends in null.
            return success(reply) ? reply.getJSONArray(ThreadConstants.DATA) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean success(JSONObject reply) {
        // optString gives "" when the message key is missing, so such a reply counts as failed.
        return ThreadConstants.SUCCESS.equals(reply.optString(ThreadConstants.MESSAGE));
    }

    private static int answered(JSONArray list) {
        int count = 0;
        for (int i = 0; i < list.length(); i++) {
            // Counts only entries whose "answer" is present and not JSON null, the same test
            // showList uses.
            if (!list.optJSONObject(i).isNull("answer")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Synchronized so the send and list threads, which can run at once on first use, cannot each
     * create a different id; commit writes the id before the lock is released.
     */
    private static synchronized String uuid(Context context) {
        String id = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_UUID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_UUID, id).commit();
        }
        return id;
    }
}
