package com.draratia.android.common;

import android.app.Activity;

/**
 * What the feedback screen offers {@link FeedbackHelper}.
 */
public interface FeedbackContext {

    Activity getActivity();

    void setSubmitEnabled(boolean isEnable);

    AppContext getAppContext();

    String getContactInfo();

    boolean getHasContactInfo();

    void setContactInfo(String contact);

    void setHasContactInfo(boolean isContact);

    /**
     * The hotline, its extension and the text that shows it.
     */
    String getCallingNumber();

    String getCallingExtention();

    String getCallingString();
}
