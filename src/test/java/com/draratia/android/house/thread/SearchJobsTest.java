/*
 * Drives SearchThread, SimilarThread and ItemDetailThread against a ReplacementServer started
 * around each test, and reads results from their handlers once a callback fires. Search results
 * reach the test through mListener, which stores the success flag and the handler; run() starts a
 * thread and waits for that flag. The tests cover keyword paging with filters, box searches that
 * group listings into communities or only count them, a reply alert stored once, an agent's other
 * listings and a listing's detail, and failure reports when the server is down or the id is
 * unknown.
 */
package com.draratia.android.house.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.draratia.android.house.Await;
import com.draratia.android.house.PreferenceUtils;
import com.draratia.android.house.data.Community;
import com.draratia.android.house.data.HouseFilter;
import com.draratia.android.house.data.Item;
import com.draratia.android.house.data.SimilarHouse;
import com.draratia.android.server.ReplacementServer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The listing API through the app's own threads and handlers.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Null means no reply yet. run() clears it before each thread so that a result from an earlier
     * call cannot end the wait.
     */
    private Boolean mSuccess;
    private SearchHandler mResult;

    private final SearchListener mListener = new SearchListener() {
        @Override
        public void postSearch(boolean success, SearchHandler handler) {
            mSuccess = success;
            mResult = handler;
        }
    };

    @Before
    public void startServer() throws Exception {
        ReplacementServer.start();
    }

    @After
    public void stopServer() {
        ReplacementServer.stop();
    }

    /**
     * Blocks until postSearch has fired and returns the handler it was given, which is null for
     * the search made while the server is down.
     */
    private SearchHandler run(Thread thread) {
        mSuccess = null;
        thread.start();
        Await.until(() -> mSuccess != null);
        return mResult;
    }

    @Test
    public void keywordSearchPagesThroughOnlyMatchingListings() {
        HouseFilter filter = new HouseFilter();
        filter.mIsAgency = true;
        filter.mPriceLow = 2000000;
        SearchHandler handler = new SearchHandler(mListener);
        Set<Long> ids = new HashSet<Long>();
        int pages = 0;
        do {
            // Each page starts at handler.getOffset(), so the same handler carries the paging
            // position from one request to the next; the last argument is the keyword.
            run(new SearchThread(handler, 0, 0, 0, 0, "北京", handler.getOffset(), filter, -1, mContext, "朝阳区"));
            assertTrue(mSuccess);
            for (Item item : handler.getHouseList()) {
                assertTrue(item.price >= 2000000);
                assertEquals("1", item.agencyStatus);
                assertTrue(item.address.startsWith("朝阳区"));
                ids.add(item.id);
            }
            pages++;
        } while (handler.hasMore());
        // Comparing the number of distinct ids with the reported total shows that the pages
        // together hold every match, each only once.
        assertEquals(handler.getTotalNumber(), ids.size());
        assertTrue(ids.size() > 0);
        assertEquals(1, pages);

        HouseFilter none = new HouseFilter();
        SearchHandler all = new SearchHandler(mListener);
        run(new SearchThread(all, 0, 0, 0, 0, "北京", 0, none, -1, mContext, ""));
        // Without a filter or keyword, the first page holds 40 listings and more remain. The
        // second request, made from the offset, reaches the end, so the offset then equals the
        // total.
        assertEquals(40, all.getHouseList().size());
        assertTrue(all.hasMore());
        run(new SearchThread(all, 0, 0, 0, 0, "北京", all.getOffset(), none, -1, mContext, ""));
        assertFalse(all.hasMore());
        assertEquals(all.getTotalNumber(), all.getOffset());

        // a keyword with a % in it is searched as typed, in the list and on the map
        SearchHandler typed = new SearchHandler(mListener);
        run(new SearchThread(typed, 0, 0, 0, 0, "上海", 0, none, -1, mContext, "得房率90%"));
        assertEquals(1, typed.getHouseList().size());
        // The overload that takes a box and a boolean searches the map; false here asks for
        // communities, as in the box test below.
        run(new SearchThread(typed, 31.20, 121.45, 31.26, 121.55, "上海", 0, none, -1, mContext, false, "得房率90%"));
        assertEquals(1, typed.getCommunityList().size());
        assertEquals("东方滨江大厦", typed.getCommunityList().get(0).name);
    }

    @Test
    public void boxSearchGroupsListingsIntoCommunities() {
        SearchHandler handler = new SearchHandler(mListener);
        HouseFilter filter = new HouseFilter();
        // With false, the box search returns listings grouped into communities, each with a
        // position and a price.
        run(new SearchThread(handler, 39.98, 116.46, 40.00, 116.48, "北京", 0, filter, -1, mContext, false, ""));
        List<Community> communities = handler.getCommunityList();
        assertEquals(2, communities.size());
        Community first = communities.get(0);
        assertEquals("望京西园三区", first.name);
        assertEquals(39.99452, first.lat, 1e-6);
        assertTrue(first.housePrice > 30000 && first.housePrice < 50000);

        SearchHandler count = new SearchHandler(mListener);
        filter.mRoomNumber = 3;
        // With true, a three-room filter and a wider box, only a count comes back and the
        // community list stays empty.
        run(new SearchThread(count, 39.80, 116.20, 40.10, 116.60, "北京", 0, filter, -1, mContext, true, ""));
        assertTrue(count.getTotalNumber() > 0 && count.getTotalNumber() < 8);
        assertTrue(count.getCommunityList().isEmpty());
    }

    @Test
    public void searchReplyAlertLandsInThePreferencesOnce() {
        SearchHandler handler = new SearchHandler(mListener);
        run(new SearchThread(handler, 0, 0, 0, 0, "上海", 0, new HouseFilter(), -1, mContext, ""));
        String[] alerts = PreferenceUtils.getAppAlertAsEntries(mContext);
        // The Shanghai reply carries one alert, which is stored as preference entries.
        assertEquals(1, alerts.length);
        assertTrue(alerts[0].contains("上海新房源上线"));
        PreferenceUtils.saveAppAlert(mContext, alerts, 1); // shown and dropped at launch
        run(new SearchThread(handler, 0, 0, 0, 0, "上海", 0, new HouseFilter(), -1, mContext, ""));
        // Once the alert has been saved as shown, the same reply does not store it again, so no
        // entries remain.
        assertNull(PreferenceUtils.getAppAlertAsEntries(mContext));
    }

    @Test
    public void detailAndTheSameAgentsOtherListings() {
        // A placeholder true sits at index 0, so the similar callback lands at index 1 and the
        // detail callback at index 2; both handlers report through told::add.
        List<Boolean> told = new ArrayList<Boolean>();
        told.add(true);
        SimilarHandler similar = new SimilarHandler(told::add);
        // Both the similar request and the detail request use an agency listing's id, found
        // through a plain search.
        long id = firstAgencyListing();
        new SimilarThread(similar, id).start();
        Await.until(() -> told.size() == 2);
        assertTrue(told.get(1));
        List<SimilarHouse> others = similar.getSimilarDataList();
        assertFalse(others.isEmpty());
        assertNotNull(others.get(0).mPhone);

        ItemDetailHandler known = new ItemDetailHandler(told::add);
        new ItemDetailThread(known, id).start();
        Await.until(() -> told.size() == 3);
        assertTrue(told.get(2));
        assertTrue(known.getDetailDataList().get(0).mTitle.startsWith("望京西园三区"));
        assertEquals("朝阳区望京西路48号", known.getDetailDataList().get(0).mAddress);
    }

    private long firstAgencyListing() {
        SearchHandler handler = new SearchHandler(mListener);
        // Uses the shorter SearchThread constructor with the default sort; the loop returns the
        // first listing whose agencyStatus is "1".
        run(new SearchThread(handler, 1001, 0, 20, new HouseFilter(), "北京", SearchThread.SORT_DEFAULT));
        for (Item item : handler.getHouseList()) {
            if ("1".equals(item.agencyStatus)) {
                return item.id;
            }
        }
        throw new AssertionError("no agency listing");
    }

    @Test
    public void everyRequestReportsFailureWithTheServerDownOrTheIdUnknown() {
        List<Boolean> told = new ArrayList<Boolean>();
        ItemDetailHandler unknown = new ItemDetailHandler(told::add);
        // The server does not know id 42, so the detail handler reports false.
        new ItemDetailThread(unknown, 42).start();
        Await.until(() -> told.size() == 1);
        assertFalse(told.get(0));

        ReplacementServer.stop();
        SearchHandler handler = new SearchHandler(mListener);
        // With the server stopped, the search reports failure and hands back a null handler.
        assertNull(run(new SearchThread(handler, 0, 0, 0, 0, "北京", 0, new HouseFilter(), -1, mContext, "")));
        assertFalse(mSuccess);
        SimilarHandler similar = new SimilarHandler(told::add);
        // The similar request fails the same way, reporting false as the second entry.
        new SimilarThread(similar, 510001).start();
        Await.until(() -> told.size() == 2);
        assertFalse(told.get(1));
    }
}
