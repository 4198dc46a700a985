/*
 * Stand-in for the app-recommendation ad SDK (com.exchange.*), an ad service that is not rebuilt
 * here: only the members the app calls. It has no recommendations to give, so every request
 * answers 0 (no data).
 */
package com.exchange.Controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ExchangeDataService {

    public static void requestDataAsyn(Context context, final ExchangeDataRequestListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.dataReceived(0);
            }
        });
    }
}
