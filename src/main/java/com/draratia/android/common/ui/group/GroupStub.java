package com.draratia.android.common.ui.group;

/**
 * One tab of a {@link GroupTabHost}: its label, its icon when active and when not, and the
 * screen it shows.
 */
public class GroupStub {
    public final String mLabel;
    public final int mIconOn;
    public final int mIconOff;
    public final Class<?> mActivityClass;

    public GroupStub(String label, int iconOn, int iconOff, Class<?> activityClass) {
        mLabel = label;
        mIconOn = iconOn;
        mIconOff = iconOff;
        mActivityClass = activityClass;
    }
}
