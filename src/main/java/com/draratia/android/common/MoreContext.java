package com.draratia.android.common;

import android.app.Activity;
import android.content.Context;

/**
 * What the "more" screen offers {@link MoreHelper}.
 */
public interface MoreContext {

    Activity getActivity();

    AppContext getAppContext();

    Context getContext();

    boolean hasFeedbackNotify();

    /**
     * Lets the main screen refresh its "new" marks.
     */
    void notifyMainActivity();

    Class<?> getmRecommendListActivityClass();

    boolean getNeedUpdated(Context context);

    String getPackage();

    int getListHeadBackground();

    int getListCenterBackground();

    int getListEndBackground();

    int getListArrowBackground();

    String[] getListEntries();

    int getFeedbackEntryIndex();

    int getUpdateEntryIndex();
}
