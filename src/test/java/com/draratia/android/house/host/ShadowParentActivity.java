package com.draratia.android.house.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host shadow: an activity started by a LocalActivityManager has its ActivityGroup as parent, as
 * on a device (Robolectric's own shadow keeps a separate field that stays null).
 */
@Implements(Activity.class)
public class ShadowParentActivity extends ShadowActivity {

    @RealObject
    private Activity realActivity;

    @Implementation
    @Override
    protected Activity getParent() {
        return ReflectionHelpers.getField(realActivity, "mParent");
    }
}
