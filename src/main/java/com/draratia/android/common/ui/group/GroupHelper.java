package com.draratia.android.common.ui.group;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Joins an ActivityGroup's tab row to its container: a tab change starts or brings back the
 * tab's screen through the group's LocalActivityManager, shows it in the container and tells the
 * listener.
 */
public class GroupHelper {

    public interface TabListener {
        void setCurrentTabId(int id);
    }

    private static String tag(int id) {
        return "tab" + id;
    }

    public static void init(final ActivityGroup group, final LinearLayout container,
            GroupTabHost tabHost, final GroupStub[] stubs, final TabListener listener) {
        tabHost.setTabs(stubs, new GroupTabHost.OnTabChangedListener() {
            @Override
            public void onTabChanged(int index) {
                Intent intent = new Intent(group, stubs[index].mActivityClass)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                View view = group.getLocalActivityManager().startActivity(tag(index), intent).getDecorView();
                container.removeAllViews();
                container.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.FILL_PARENT));
                listener.setCurrentTabId(index);
            }
        });
    }

    /**
     * The tab's screen, or null before the tab was first shown.
     */
    public static Activity getActivityById(ActivityGroup group, int id) {
        return group.getLocalActivityManager().getActivity(tag(id));
    }
}
