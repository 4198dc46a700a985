/*
 * Checks MobClickCombiner's statistics queue against a ReplacementServer that collects the events.
 * An event sent while the server is down stays in the "calleventqueue" preferences and goes out
 * once the server is back and another event is sent, with each event arriving exactly once. The
 * server is started before each test and stopped after it.
 */
package com.draratia.android.house.service;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.house.Await;
import com.draratia.android.server.ReplacementServer;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What runs beside the screens: the statistics queue.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private ReplacementServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = ReplacementServer.start();
    }

    @After
    public void stopServer() {
        ReplacementServer.stop();
    }

    /**
     * Counts the events still waiting, as entries in the shared preferences file that holds the
     * queue.
     */
    private int queued() {
        return mContext.getSharedPreferences("calleventqueue", 0).getAll().size();
    }

    @Test
    public void queuedEventStaysWhileTheCollectorIsDownAndGoesWithTheNext() throws Exception {
        ReplacementServer.stop();
        // Taken before the send, so the wait below can tell when a new second has begun.
        long second = System.currentTimeMillis() / 1000;
        MobClickCombiner.onEvent(mContext, "detail", "sms", Map.of("item_id", "510002", "title", "望京西园三区 2室1厅"));
        // An event is keyed by its second: the next one waits for a new second, as the failed
        // send ends meanwhile.
        Await.until(() -> System.currentTimeMillis() / 1000 > second);
        // The failed send leaves the event queued.
        assertEquals(1, queued());

        mServer = ReplacementServer.start();
        MobClickCombiner.onEvent(mContext, "detail", "call", Map.of("item_id", "510001"));
        MobClickCombiner.setAppName("house", "2.0", mContext); // a start, while that send runs
        // Waits until both events reach the server and the queue is empty, then settles so that a
        // late duplicate send would show up.
        Await.until(() -> mServer.events.size() >= 2 && queued() == 0);
        Await.settle(500);
        assertEquals(2, mServer.events.size()); // each once
        Map<String, String> sent = new HashMap<String, String>();
        for (Map<String, String> event : mServer.events) {
            // Keys each received event by item_id and joins label and title, so one assertion
            // checks both events whatever their arrival order.
            sent.put(event.get("item_id"), event.get("label") + event.getOrDefault("title", ""));
        }
        assertEquals(Map.of("510002", "sms望京西园三区 2室1厅", "510001", "call"), sent);
    }
}
