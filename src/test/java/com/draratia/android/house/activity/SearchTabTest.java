/*
 * Robolectric tests for the search tab, SearchActivity, whose two child screens are the map
 * ("search0") and the list ("search1"), and for ResultActivity, a community's listings. Each test
 * sets the last-viewed child, builds the tab, and feeds the device a location fix through the
 * shadow LocationManager. It then waits until pins or rows from the ReplacementServer appear.
 * Choices from the selection screens reach the tab through the statics SelectActivity.mCity,
 * mKeyword, mLine, mStation and House.refresh_status, which resume() makes the tab act on. Several
 * tests fire a second request while the first is still pending, and check that only the later
 * answer is shown.
 */
package com.draratia.android.house.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draratia.android.common.location.data.LocationInfo;
import com.draratia.android.house.Await;
import com.draratia.android.house.House;
import com.draratia.android.house.ImageManager;
import com.draratia.android.house.PreferenceUtils;
import com.draratia.android.house.R;
import com.draratia.android.house.adapter.ResultAdapter;
import com.draratia.android.house.data.Item;
import com.draratia.android.house.view.HouseMapView;
import com.draratia.android.house.view.MyMapOverlayItem;
import com.draratia.android.server.ReplacementServer;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The search tab: communities on the map and in the list, and a community's listings.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTabTest {

    /**
     * The Robolectric application context, used for preferences, strings and system services.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        ReplacementServer.start();
        Await.freshStatics();
    }

    @After
    public void stopServer() {
        ReplacementServer.stop();
    }

    /** The device's part: a WGS-84 fix. */
    private void fix(double lat, double lon) {
        // The fix is delivered through the shadow LocationManager to whichever listeners the
        // screens have registered.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /**
     * Set by tab(). resume() needs it, so a test must call tab() first.
     */
    private ActivityController<SearchActivity> mTab;

    private SearchActivity tab(int child) {
        // Sets which child the tab opens on: 0 is the map and 1 is the list.
        PreferenceUtils.setLastView(mContext, child);
        mTab = Robolectric.buildActivity(SearchActivity.class).setup();
        return mTab.get();
    }

    /** Comes back to the tab, as after a selection screen closed. */
    private void resume() {
        mTab.pause().resume();
    }

    private static SearchOnMapActivity map(SearchActivity tab) {
        // The tab hosts its children in a LocalActivityManager under ids "search0" and "search1".
        return (SearchOnMapActivity) tab.getLocalActivityManager().getActivity("search0");
    }

    /**
     * Returns the first overlay that is a MyMapOverlayItem. It is null until a search has placed
     * pins, so waiting for a non-null value waits for the first answer.
     */
    private static MyMapOverlayItem pins(SearchOnMapActivity map) {
        for (Overlay overlay : ((HouseMapView) map.findViewById(R.id.map_view_activity)).getOverlays()) {
            if (overlay instanceof MyMapOverlayItem) {
                return (MyMapOverlayItem) overlay;
            }
        }
        return null;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        // The three events share the down time t and come 0, 50 and 100 ms after it. The move
        // carries the finger from the start point to the end point.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void locatingPinsTheCommunitiesAroundAndNoneShowsTheHint() {
        SearchOnMapActivity map = map(tab(0));
        fix(39.9932, 116.4648); // WGS-84; its Mars point lies beside 望京西园三区
        Await.until(() -> pins(map) != null);
        // Around this fix exactly one community is pinned, and the bar's count says the same.
        assertEquals(1, pins(map).size());
        assertTrue(text(map, R.id.recent_view_topnotifybar).contains("1个小区"));
        assertEquals(View.GONE, map.findViewById(R.id.hint_no_result).getVisibility());

        // The locate button starts a new fix. A fix with no listings near it brings up the
        // no-result hint.
        map.findViewById(R.id.locate_my).performClick();
        fix(39.0851, 117.1994); // Tianjin: no listings here
        Await.until(() -> map.findViewById(R.id.hint_no_result).getVisibility() == View.VISIBLE);
    }

    @Test
    public void panningAndZoomingSearchTheNewBox() {
        SearchOnMapActivity map = map(tab(0));
        fix(39.9932, 116.4648);
        Await.until(() -> pins(map) != null);
        // Copied before the pan, so that the new box can be compared with it.
        LocationInfo before = PreferenceUtils.getLocationInfo(mContext);
        HouseMapView view = (HouseMapView) map.findViewById(R.id.map_view_activity);
        drag(view, 100, 300, 300, 300);
        // Dragging 200 px to the right brings land further west into view, so the box's upper-left
        // longitude falls by more than 0.001.
        Await.until(() -> PreferenceUtils.getLocationInfo(mContext).ulLon < before.ulLon - 0.001);

        LocationInfo panned = PreferenceUtils.getLocationInfo(mContext);
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800,
                android.graphics.Bitmap.Config.ARGB_8888));
        view.draw(canvas); // the map has been shown at its zoom
        // Each zoom level halves the scale, so zooming out two levels makes the box about 4 times
        // as wide. The check asks for more than 3 times, which leaves room for rounding.
        view.getController().setZoom(view.getZoomLevel() - 2);
        view.draw(canvas);
        Await.until(() -> {
            LocationInfo zoomed = PreferenceUtils.getLocationInfo(mContext);
            return zoomed.drLon - zoomed.ulLon > 3 * (panned.drLon - panned.ulLon);
        });
        // The wider box holds more than one community.
        Await.until(() -> pins(map) != null && pins(map).size() > 1);
    }

    @Test
    public void aPinsPopupOpensTheCommunitysListings() {
        SearchOnMapActivity map = map(tab(0));
        fix(39.9932, 116.4648);
        Await.until(() -> pins(map) != null);
        HouseMapView view = (HouseMapView) map.findViewById(R.id.map_view_activity);
        // GeoPoint takes microdegrees, so 39994520, 116469030 is 39.99452, 116.46903, the point
        // that results() also gives for 望京西园三区. The projection turns it into a screen point.
        Point pin = view.getProjection().toPixels(new GeoPoint(39994520, 116469030), null);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same spot, 5 px right of and below the pin point, with no move,
        // so it counts as a tap and not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pin.x + 5, pin.y + 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, pin.x + 5, pin.y + 5, 0));
        assertEquals(View.VISIBLE, map.findViewById(R.id.overlay_view).getVisibility());
        assertEquals("望京西园三区", text(map, R.id.overlay_title));
        assertTrue(text(map, R.id.overlay_price).matches("均价：\\d+元"));
        // The popup's fit line holds the community's listing count, 14.
        assertTrue(text(map, R.id.overlay_fit).contains("14"));
        map.findViewById(R.id.overlay_view).performClick();
        Intent result = shadowOf(map).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        // The popup carries the community's group id, 1001, on to its listings screen.
        assertEquals(1001, result.getLongExtra("group_id", 0));
    }

    @Test
    public void aPinTappedBeforeTheLastPinsPictureArrivesKeepsItsOwn() {
        // External storage is reported as mounted, so downloaded pictures can be kept on disk.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SearchOnMapActivity map = map(tab(0));
        fix(39.9932, 116.4648);
        Await.until(() -> pins(map) != null);
        HouseMapView view = (HouseMapView) map.findViewById(R.id.map_view_activity);
        view.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        view.getController().setZoom(13);
        // The map is drawn once at its first zoom, then zoomed to 13 and drawn again, so that it
        // searches the wider box.
        view.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        Await.until(() -> pins(map) != null && pins(map).size() > 1);
        ImageView picture = (ImageView) map.findViewById(R.id.overlay_pic);
        File kept = new File(ImageManager.PATH_GROUP_IMAGE);
        // Empties the picture folder, so that the number of files counts only the pictures fetched
        // in this test.
        for (File earlier : kept.exists() ? kept.listFiles() : new File[0]) {
            earlier.delete(); // no picture is kept yet
        }
        pins(map).showPopup(1);
        // Waits for the first kept picture, then reads the centre colour of the popup image for
        // later comparison.
        Await.until(() -> kept.list() != null && kept.list().length == 1);
        int second = centre(picture);

        pins(map).showPopup(0); // its picture is on its way
        // Pin 1's popup is opened again before pin 0's picture has arrived. When that picture
        // arrives, it must not replace the picture of the popup now showing.
        pins(map).showPopup(1);
        Await.until(() -> kept.list().length == 2);
        // The second file is pin 0's picture. The unchanged centre colour shows that the popup
        // still shows pin 1's picture.
        assertEquals(second, centre(picture));
    }

    /**
     * Samples the pixel at the middle of the image as a fingerprint, so two pictures can be told
     * apart. The drawable must be a BitmapDrawable, or the cast fails.
     */
    private static int centre(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void aKeywordAStationOrANewCityIsSearchedOnTheMap() {
        SearchActivity tab = tab(0);
        SearchOnMapActivity map = map(tab);
        fix(39.9932, 116.4648);
        Await.until(() -> pins(map) != null);
        SelectActivity.mCity = "北京";
        SelectActivity.mKeyword = "建外SOHO";
        // Status 3 with a keyword and a city asks the map to search the keyword on the next
        // resume, which opens the popup on the match.
        House.refresh_status = 3;
        resume();
        Await.until(() -> map.findViewById(R.id.overlay_view).getVisibility() == View.VISIBLE
                && "建外SOHO".equals(text(map, R.id.overlay_title)));

        station(2, 8); // 东直门, picked while the network is down; a tap on the bar retries
        resumeOfflineAndTapToRetry(map);
        // The map's saved centre moves to 东直门 once the retry succeeds, within 0.001 degrees on
        // each axis.
        Await.until(() -> {
            LocationInfo info = PreferenceUtils.getLocationInfo(mContext);
            return Math.abs(info.lat - 39.941) < 0.001 && Math.abs(info.lon - 116.4345) < 0.001;
        });

        // Sets the city as the city picker does, so the next resume moves the map to 上海.
        SelectActivity.setCity("上海", mContext); // from the city picker
        resume();
        Await.until(() -> "上海".equals(PreferenceUtils.getLocationInfo(mContext).city)
                && Math.abs(PreferenceUtils.getLocationInfo(mContext).lat - 31.2304) < 0.01);
    }

    /** A station as the selection screen leaves it: the keyword cleared, the search tab to search it. */
    private void station(int lineId, int stationId) {
        // Opens the local address database, reads the line and the station by id, then closes it.
        com.draratia.android.house.db.PCDZAddressManager pcdz = new com.draratia.android.house.db.PCDZAddressManager(mContext);
        pcdz.openDatabase();
        SelectActivity.mLine = pcdz.getSubwayLineById(lineId);
        SelectActivity.mStation = pcdz.getSubwayStationById(stationId);
        pcdz.closeDatabase();
        SelectActivity.mKeyword = "";
        // Status 6 is the value this helper uses to make the search tab search the station on its
        // next resume.
        House.refresh_status = 6;
    }

    /**
     * Comes back to the tab with the device's network down: the bar says so, and once the network
     * is back a tap on it retries.
     */
    private void resumeOfflineAndTapToRetry(android.app.Activity screen) {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network info is saved, so that it can be put back after the outage.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network info, the resume finds no network and shows the retry message
        // without sending the search.
        shadowOf(cm).setActiveNetworkInfo(null);
        resume();
        TextView bar = (TextView) screen.findViewById(R.id.recent_view_topnotifybar);
        assertEquals(mContext.getString(R.string.network_unavailable_and_click_to_retry), bar.getText().toString());
        // Restores the saved network info before the tap, so that the retry can reach the server.
        shadowOf(cm).setActiveNetworkInfo(online);
        bar.performClick();
    }

    @Test
    public void aStationIsSearchedFromTheListInItsOwnCity() {
        SearchActivity tab = tab(1);
        SearchInListActivity list = (SearchInListActivity) tab.getLocalActivityManager().getActivity("search1");
        // A fix in 上海, whose nearby communities include 仁恒滨江园.
        fix(31.2375, 121.4985); // Lujiazui, Shanghai
        ListView rows = (ListView) list.findViewById(R.id.listsearch_list);
        Await.until(() -> titles(rows).contains("仁恒滨江园"));
        SelectActivity.mCity = "北京";
        station(1, 7); // 国贸, picked while the network is down; a tap on the bar retries
        resumeOfflineAndTapToRetry(list);
        Await.until(() -> titles(rows).contains("建外SOHO"));
        // A second station picked while the first one's answer is still on its way replaces it.
        station(1, 6); // 建国门
        // The resume starts the 建国门 search, and the next resume follows before its answer has
        // arrived.
        resume();
        station(2, 8); // 东直门
        resume();
        Await.until(() -> titles(rows).contains("东直门外小街"));
        // Only the answer for the last station is shown. The rows from the earlier 国贸 search are
        // gone.
        assertFalse(titles(rows).contains("建外SOHO"));
    }

    @Test
    public void theListShowsNearbyCommunitiesAndSwitchesWithTheMap() {
        SearchActivity tab = tab(1);
        SearchInListActivity list = (SearchInListActivity) tab.getLocalActivityManager().getActivity("search1");
        fix(39.9932, 116.4648);
        ListView rows = (ListView) list.findViewById(R.id.listsearch_list);
        // The list shows at least the two communities near this fix.
        Await.until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() >= 2);
        // 3 km around Wangjing: its two communities, nearest first in the server's order
        rows.performItemClick(null, 0, 0);
        Intent result = shadowOf(list).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());

        list.findViewById(R.id.goto_other_imageview).performClick();
        // Switching children also saves the map as the last view.
        assertEquals(0, PreferenceUtils.getLastView(mContext));
        SearchOnMapActivity map = map(tab);
        Await.until(() -> pins(map) != null);

        HouseMapView view = (HouseMapView) map.findViewById(R.id.map_view_activity);
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800,
                android.graphics.Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // The map is zoomed to 13 and drawn, so that it searches a wider box holding more than one
        // pin.
        view.getController().setZoom(13);
        view.draw(canvas);
        Await.until(() -> pins(map) != null && pins(map).size() > 1);

        // A keyword on the wide map, then the list: the keyword's community alone.
        SelectActivity.mCity = "北京";
        SelectActivity.mKeyword = "花家地北里";
        // Status 3 with this keyword asks for a keyword search on the next resume.
        House.refresh_status = 3;
        resume();
        Await.until(() -> "花家地北里".equals(text(map, R.id.overlay_title)));
        map.findViewById(R.id.goto_other_imageview).performClick();
        // titles() joins the visible titles, so equality means the keyword's community is the only
        // row.
        Await.until(() -> "花家地北里".equals(titles(rows)));
        // Back on the map, zoomed: the keyword is dropped, and the list follows.
        list.findViewById(R.id.goto_other_imageview).performClick();
        // Zooming the map makes it search the box again without the keyword. The list then shows
        // the box's communities, both of them.
        view.getController().setZoom(12);
        view.draw(canvas);
        Await.until(() -> pins(map) != null && pins(map).size() > 1);
        map.findViewById(R.id.goto_other_imageview).performClick();
        Await.until(() -> titles(rows).contains("望京西园三区") && titles(rows).contains("花家地北里"));
    }

    /**
     * Concatenates the titles of the rows whose list_layout is visible, building each row fresh
     * from the adapter. It returns an empty string while the list has no adapter. Callers mostly
     * check it with contains or equals.
     */
    private static String titles(ListView rows) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            if (row.findViewById(R.id.list_layout).getVisibility() == View.VISIBLE) {
                sb.append(((TextView) row.findViewById(R.id.cell_title)).getText());
            }
        }
        return sb.toString();
    }

    @Test
    public void theListGoesOnWithTheMapsSearch() {
        SearchActivity tab = tab(0);
        SearchOnMapActivity map = map(tab);
        fix(39.9932, 116.4648);
        Await.until(() -> pins(map) != null);
        // The map's button switches to the list, which shows the map's search result without a new
        // fix.
        map.findViewById(R.id.goto_other_imageview).performClick();
        SearchInListActivity list = (SearchInListActivity) tab.getLocalActivityManager().getActivity("search1");
        ListView rows = (ListView) list.findViewById(R.id.listsearch_list);
        Await.until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("望京西园三区", ((TextView) row.findViewById(R.id.cell_title)).getText().toString());
    }

    @Test
    public void withTheServerDownTheListKeepsTheFixAndATapRetries() throws Exception {
        // The server is stopped before the tab starts, so the first search after the fix fails.
        // The retry tap works from the fix already received.
        ReplacementServer.stop();
        SearchInListActivity list = (SearchInListActivity) tab(1).getLocalActivityManager().getActivity("search1");
        fix(39.9932, 116.4648);
        TextView bar = (TextView) list.findViewById(R.id.recent_view_topnotifybar);
        Await.until(() -> mContext.getString(R.string.service_unavailable).contentEquals(bar.getText()));
        ReplacementServer.start();
        bar.performClick();
        ListView rows = (ListView) list.findViewById(R.id.listsearch_list);
        Await.until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() >= 2);
    }

    private static ResultActivity results(long groupId) {
        // Builds the listings screen for 望京西园三区 from extras: group id, price 42000, count 14 and
        // coordinates.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .putExtra("searchformat", 0).putExtra("keyword", "望京西园三区").putExtra("group_id", groupId)
                .putExtra("city", "北京").putExtra("price", 42000).putExtra("sourcecoount", 14)
                .putExtra("latitude", 39.99452).putExtra("longitude", 116.46903).putExtra("image", "")
                .putExtra("address", "朝阳区望京西路48号");
        return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
    }

    private static ResultAdapter adapter(ResultActivity result) {
        ListView list = (ListView) result.findViewById(R.id.result_view_list);
        // The list has a header, so its adapter is a HeaderViewListAdapter, and the ResultAdapter
        // has to be unwrapped from it.
        return (ResultAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    @Test
    public void aCommunitysListingsSortAndOpen() {
        // Sets the starting sort order before the screen is built.
        House.mSorting = 0;
        ResultActivity result = results(1001);
        assertEquals("均价：42000元/m2", text(result, R.id.price));
        Await.until(() -> adapter(result).getSumCount() == 14);
        result.findViewById(R.id.result_sort).performClick();
        // Item 2 of the sort dialog sorts by price going up. The loop checks that the 14 prices
        // never decrease.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // price up
        Await.until(() -> adapter(result).getSumCount() == 14);
        for (int i = 1; i < 14; i++) {
            assertTrue(((Item) adapter(result).getItem(i - 1)).price <= ((Item) adapter(result).getItem(i)).price);
        }
        result.findViewById(R.id.result_sort).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // time, in age groups
        Await.until(() -> adapter(result).getSumCount() == 14);
        // Sorting by time adds category rows between the listings, so getCount exceeds
        // getSumCount, which counts only the 14 listings.
        assertTrue(adapter(result).getCount() > 14);

        ListView list = (ListView) result.findViewById(R.id.result_view_list);
        list.performItemClick(null, 2, 2); // header, category row, first listing
        Intent detail = shadowOf(result).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Adapter item 0 is the first listing, and its id must reach the detail screen.
        assertEquals(((Item) adapter(result).getItem(0)).id, detail.getLongExtra("detail_origin_id", 0));

        // Position 0 is the header, which opens the community's detail screen.
        list.performItemClick(null, 0, 0);
        Intent community = shadowOf(result).getNextStartedActivity();
        assertEquals(CommunityDetailActivity.class.getName(), community.getComponent().getClassName());

        // another order picked while the page of the one before is still on its way
        result.findViewById(R.id.result_sort).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // price up
        // A second order is picked before the first order's page has arrived. The check that
        // follows shows that the later choice, price going down, wins.
        result.findViewById(R.id.result_sort).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // price down
        Await.until(() -> adapter(result).getSumCount() == 14);
        for (int i = 1; i < 14; i++) {
            assertTrue(((Item) adapter(result).getItem(i - 1)).price >= ((Item) adapter(result).getItem(i)).price);
        }
    }
}
