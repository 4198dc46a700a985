package com.draratia.android.house.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.house.Await;
import com.draratia.android.house.House;
import com.draratia.android.house.data.ItemizeCondition;
import com.draratia.android.house.db.SearchHistoryDBManager;
import com.draratia.android.more.update.UpdateHelper;
import com.draratia.android.server.ReplacementServer;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What runs beside the screens: the saved-search check, the update check and the statistics
 * queue.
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

    @Test
    public void subscriptionCountsListingsNewSinceTheSearchWasLastSeen() {
        ItemizeCondition condition = new ItemizeCondition();
        condition.mCity = "北京";
        condition.mTitle = "望京";
        condition.mQ = "望京";
        House.addItemizeHistory(mContext, condition);
        Subscription service = Robolectric.buildService(Subscription.class).create().get();

        service.check();
        sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.hasNew()); // nothing was published after it was saved

        SearchHistoryDBManager db = new SearchHistoryDBManager(mContext);
        int id = db.querySearchHistoryData(0, 0).get(0).getmLocalId();
        db.updateLastTime(String.valueOf(System.currentTimeMillis() / 1000 - 3 * 24 * 3600), id);
        db.closeDatabase();
        service.check();
        Await.until(service::hasNew);
    }

    @Test
    public void updateCheckComparesTheNewestVersion() {
        UpdateHelper helper = UpdateHelper.getInstance();
        helper.checkUpdate();
        assertTrue(helper.isCurrentVersionOut()); // 2.1 on the server, 2.0 here
        mServer.latestVersion = "2.0";
        helper.checkUpdate();
        assertFalse(helper.isCurrentVersionOut());
        mServer.latestVersion = "2.10";
        ReplacementServer.stop();
        helper.checkUpdate();
        assertFalse(helper.isCurrentVersionOut()); // a failed check keeps the last answer
    }

    @Test
    public void queuedEventReachesTheCollectorAndTheQueueDrains() {
        MobClickCombiner.onEvent(mContext, "detail", "call", Map.of("item_id", "510001"));
        Await.until(() -> mServer.events.size() == 1
                && mContext.getSharedPreferences("calleventqueue", 0).getAll().isEmpty());
        Map<String, String> event = mServer.events.get(0);
        assertEquals("call", event.get("label"));
        assertEquals("510001", event.get("item_id"));
    }

    @Test
    public void queuedEventStaysWhileTheCollectorIsDown() {
        ReplacementServer.stop();
        MobClickCombiner.onEvent(mContext, "detail", "sms", Map.of("item_id", "510002"));
        sleep(1500);
        assertEquals(1, mContext.getSharedPreferences("calleventqueue", 0).getAll().size());
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
