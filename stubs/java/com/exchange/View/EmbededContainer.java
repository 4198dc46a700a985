/*
 * Stand-in for the app-recommendation ad SDK (com.exchange.*), an ad service that is not rebuilt
 * here: only the members the app calls. It has no recommendations to give, so every request
 * answers 0 (no data).
 */
package com.exchange.View;

import android.app.Activity;
import android.widget.ListView;
import android.widget.RelativeLayout;

public class EmbededContainer {

    public EmbededContainer(Activity activity, RelativeLayout parent, ListView listView, int count) {
    }
}
