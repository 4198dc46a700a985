/*
 * Robolectric tests that drive the Itemize tab and the selection screens it opens (keyword,
 * district, zone, subway line and station, city, filter) against a ReplacementServer. The server
 * is started before each test and stopped after it, and a test may stop and restart it to show how
 * the tab copes with an outage. The screens hand choices to each other through static fields:
 * SelectActivity.mKeyword, mCity and INVOKER, ItemizeActivity.RESUME_ACTION and
 * House.refresh_status. The tests set or check these fields, and then call resume() so that the
 * tab acts on them.
 */
package com.draratia.android.house.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.draratia.android.house.Await;
import com.draratia.android.house.PreferenceUtils;
import com.draratia.android.house.R;
import com.draratia.android.house.adapter.ResultAdapter;
import com.draratia.android.house.data.Item;
import com.draratia.android.house.db.SearchHistoryDBManager;
import com.draratia.android.house.view.PullToRefreshListView;
import com.draratia.android.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The Itemize tab: a city's listings and the selection screens it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemizeActivityTest {

    /**
     * The Robolectric application context, used to read and write preferences and to look up
     * strings.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Set only by launchIn. resume() pauses and resumes this same activity, so a test must call
     * launchIn before resume(), or resume() throws a NullPointerException.
     */
    private ActivityController<ItemizeActivity> mController;

    @Before
    public void startServer() throws Exception {
        ReplacementServer.start();
        Await.freshStatics();
    }

    @After
    public void stopServer() {
        ReplacementServer.stop();
    }

    /** The tab as first launched in a located city. */
    private ItemizeActivity launchIn(String locatedCity) {
        // Written before setup so that the first launch reads it. "北京" loads that city's listings,
        // and "纽约" leads to the city picker.
        PreferenceUtils.setLocatedCityName(locatedCity);
        // setup() takes the activity through create, start and resume, so the first load begins at
        // once.
        mController = Robolectric.buildActivity(ItemizeActivity.class).setup();
        return mController.get();
    }

    private static ResultAdapter rows(ItemizeActivity itemize) {
        // The listings sit in the ListView inside the PullToRefreshListView. That list has a
        // header, so its adapter is a HeaderViewListAdapter, and the ResultAdapter has to be
        // unwrapped from it.
        ListView list = ((PullToRefreshListView) itemize.findViewById(R.id.listsearch_list)).getAdapterView();
        return (ResultAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static String title(ItemizeActivity itemize) {
        return ((TextView) itemize.findViewById(R.id.title)).getText().toString();
    }

    /** Comes back to the tab, as after a selection screen closed. */
    private void resume() {
        // The pause and resume make the tab run onResume again, where it acts on whatever
        // RESUME_ACTION a selection screen has left.
        mController.pause().resume();
    }

    private static void pull(PullToRefreshListView pull) {
        // All three events share the down time t. The move and the up come 50 and 100 ms after it.
        long t = SystemClock.uptimeMillis();
        // Together these events are a 190 px downward drag, from y=10 to y=200, near the top of
        // the list, which the view treats as a pull to refresh.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 200, 0));
    }

    @Test
    public void aCitysListingsPageRefreshAndOpen() throws Exception {
        ItemizeActivity itemize = launchIn("北京");
        // The first page holds 40 listings.
        Await.until(() -> rows(itemize).getSumCount() == 40);
        assertEquals("北京房源", title(itemize));
        ListView list = ((PullToRefreshListView) itemize.findViewById(R.id.listsearch_list)).getAdapterView();
        // Reports the first visible row as 35, with 6 rows showing out of 41, so the last row on
        // screen is number 40, the end of the list. This loads the next page, which brings the
        // total from 40 to 51.
        shadowOf(list).getOnScrollListener().onScroll(list, 35, 6, 41);
        Await.until(() -> rows(itemize).getSumCount() == 51);

        PullToRefreshListView pull = (PullToRefreshListView) itemize.findViewById(R.id.listsearch_list);
        pull(pull);
        // A refresh reloads only the first page, so the count drops back from 51 to 40.
        Await.until(() -> rows(itemize).getSumCount() == 40);

        // a pull while the server can't be reached ends, and the list can be pulled again
        ReplacementServer.stop();
        pull(pull);
        TextView bar = (TextView) itemize.findViewById(R.id.recent_view_topnotifybar);
        // contentEquals compares the string with the bar's CharSequence, whatever its span type.
        Await.until(() -> itemize.getString(R.string.service_unavailable).contentEquals(bar.getText()));
        ReplacementServer.start();
        pull(pull);
        // Once the bar shows the "共找到" result line, the retry pull has gone through. The count of
        // 40 shows that the list was reloaded and not appended to.
        Await.until(() -> bar.getText().toString().startsWith("共找到"));
        assertEquals(40, rows(itemize).getSumCount());

        Item first = (Item) rows(itemize).getItem(0);
        // The row's Item is read before the click, so that its id can be checked against the extra
        // on the detail screen. getLongExtra returns 0 if the extra is missing.
        list.performItemClick(null, 0, 0);
        Intent detail = shadowOf(itemize).getNextStartedActivity();
        assertEquals(first.id, detail.getLongExtra("detail_origin_id", 0));
    }

    @Test
    public void firstLaunchWithoutAKnownCityOpensTheCityPicker() {
        ItemizeActivity itemize = launchIn("纽约");
        // An unknown city gives no row count to wait for, so the test waits a fixed time instead.
        Await.settle(700);
        assertEquals(SelectCityActivity.class.getName(),
                shadowOf(itemize).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSuggestedKeywordIsSearchedAndKeptInTheHistory() {
        ItemizeActivity itemize = launchIn("北京");
        Await.until(() -> rows(itemize).getSumCount() > 0);
        itemize.findViewById(R.id.search_view).performClick();
        // Await.follow returns the screen that the search button started, here a SelectActivity.
        SelectActivity select = Await.follow(itemize);
        AutoCompleteTextView edit = (AutoCompleteTextView) select.findViewById(R.id.search_edittext);
        edit.setText("望京");
        // The suggestions come from the server, so the test waits until the field's adapter holds
        // at least one row.
        Await.until(() -> edit.getAdapter() != null && edit.getAdapter().getCount() > 0);
        String suggestion = edit.getAdapter().getItem(0).toString(); // "望京(22)"
        assertTrue(suggestion.matches("望京.*\\(\\d+\\)"));
        // The regex keeps only the digits in the parentheses, so "望京(22)" gives 22. This number is
        // the row count that the keyword search must return.
        int count = Integer.parseInt(suggestion.replaceAll(".*\\((\\d+)\\)", "$1"));
        // Picking a suggestion closes the screen and leaves RESUME_ACTION set for the tab.
        edit.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertTrue(select.isFinishing());
        assertEquals(ItemizeActivity.ACTION_SEARCH_BY_KEYWORD, ItemizeActivity.RESUME_ACTION);

        resume();
        // The title has to start with the keyword as well as match the count, which shows that the
        // 40 city rows were replaced.
        Await.until(() -> rows(itemize).getSumCount() == count && title(itemize).startsWith("望京"));

        // OK with an empty field searches the whole city; its history row does so again, for
        // this tab alone.
        itemize.findViewById(R.id.search_view).performClick();
        SelectActivity empty = Await.follow(itemize);
        empty.findViewById(R.id.ok_button).performClick();
        resume();
        // The empty search gives back the 40 city rows and the city title.
        Await.until(() -> rows(itemize).getSumCount() == 40 && title(itemize).equals("北京房源"));
        itemize.findViewById(R.id.search_view).performClick();
        // Row 0 of the history is the whole-city search ("北京") just saved.
        LinearLayout cityRow = (LinearLayout) Await.follow(itemize).findViewById(R.id.history_record_ll);
        assertEquals("北京", ((TextView) cityRow.getChildAt(0).findViewById(R.id.txt_id)).getText());
        // A value of 2 that is still there after the click shows that, from this tab, the history
        // row leaves House.refresh_status alone.
        com.draratia.android.house.House.refresh_status = 2;
        cityRow.getChildAt(0).performClick();
        assertEquals(2, com.draratia.android.house.House.refresh_status);
        resume();
        Await.until(() -> rows(itemize).getSumCount() == 40);

        // The history row on a visit from the search tab searches it there.
        SelectActivity.INVOKER = SelectActivity.INVOKER_SEARCH;
        // INVOKER is read when the screen is built, so it is set before the build.
        SelectActivity again = Robolectric.buildActivity(SelectActivity.class).setup().get();
        LinearLayout history = (LinearLayout) again.findViewById(R.id.history_record_ll);
        // Row 1 is the keyword typed earlier, under the newer city row.
        assertEquals(edit.getText().toString(), ((TextView) history.getChildAt(1).findViewById(R.id.txt_id)).getText());
        history.getChildAt(1).performClick();
        // From the search tab the row sets 3, the status that SearchTabTest also uses to ask for a
        // keyword search.
        assertEquals(3, com.draratia.android.house.House.refresh_status);
    }

    @Test
    public void aDistrictIsSearchedThroughItsZoneOrByItself() {
        ItemizeActivity itemize = launchIn("北京");
        SelectActivity.INVOKER = SelectActivity.INVOKER_ITEMIZE;
        SelectActivity.mKeyword = "望京";
        // Both statics are read when SelectActivity is built, so they are set before it.
        SelectActivity select = Robolectric.buildActivity(SelectActivity.class).setup().get();
        select.findViewById(R.id.district_layout).performClick();
        // The same intent is used to start the district screen twice.
        Intent districtIntent = shadowOf(select).getNextStartedActivityForResult().intent;
        SelectDistrictActivity districts = Await.start(districtIntent);
        districts.handleItemClick(position(districts, "朝阳区")); // has zones
        // 朝阳区 has zones, so picking it opens SelectZoneActivity. The zone picked there becomes the
        // keyword.
        SelectZoneActivity zones = Await.follow(districts);
        zones.handleItemClick(position(zones, "国贸"));
        assertEquals("国贸", SelectActivity.mKeyword);

        SelectDistrictActivity again = Await.start(districtIntent);
        again.handleItemClick(position(again, "西城区")); // no zones
        // 西城区 has no zones, so its own name becomes the keyword and no zone screen opens.
        assertEquals("西城区", SelectActivity.mKeyword);
        // Hands SelectActivity the result that the district screen would return. This is what sets
        // RESUME_ACTION.
        shadowOf(select).receiveResult(districtIntent, android.app.Activity.RESULT_OK, null);
        assertEquals(ItemizeActivity.ACTION_SEARCH_BY_KEYWORD, ItemizeActivity.RESUME_ACTION);
        resume();
        // The server has 3 listings in 西城区.
        Await.until(() -> title(itemize).equals("西城区房源") && rows(itemize).getSumCount() == 3);
    }

    @Test
    public void aSubwayStationsSurroundingsAreSearched() {
        ItemizeActivity itemize = launchIn("北京");
        Await.until(() -> rows(itemize).getSumCount() > 0);
        SelectActivity.INVOKER = SelectActivity.INVOKER_ITEMIZE;
        SelectActivity select = Robolectric.buildActivity(SelectActivity.class).setup().get();
        select.findViewById(R.id.subway_line_layout).performClick();
        SelectSubwayLineActivity lines = Await.follow(select);
        ListView lineList = (ListView) lines.findViewById(R.id.pcdz_list);
        // The test data has two lines in 北京. Position 1 is 2号线.
        assertEquals(2, lineList.getAdapter().getCount());
        lineList.performItemClick(null, 1, 1); // 2号线
        select.findViewById(R.id.subway_station_layout).performClick();
        Intent stationIntent = shadowOf(select).getNextStartedActivityForResult().intent;
        SelectSubwayStationActivity stations = Await.start(stationIntent);
        ListView stationList = (ListView) stations.findViewById(R.id.pcdz_list);
        // The row is built straight from the adapter, so the station's name can be read without
        // laying out the list.
        View row = stationList.getAdapter().getView(0, null, stationList);
        assertEquals("东直门", ((TextView) row.findViewById(R.id.name)).getText().toString());
        stationList.performItemClick(null, 0, 0);
        // The station result makes SelectActivity ask for a subway search.
        shadowOf(select).receiveResult(stationIntent, android.app.Activity.RESULT_OK, null);
        assertEquals(ItemizeActivity.ACTION_SEARCH_BY_SUBWAY, ItemizeActivity.RESUME_ACTION);

        resume();
        Await.until(() -> title(itemize).equals("东直门房源") && rows(itemize).getSumCount() > 0);
        for (int i = 0; i < rows(itemize).getSumCount(); i++) {
            String address = ((Item) rows(itemize).getItem(i)).address;
            // The address doubles as the failure message, so a failure shows which listing was out
            // of the area.
            assertTrue(address, address.startsWith("东城区") || address.startsWith("朝阳区"));
        }

        // a city without a subway has no line: its station screen, opened again by the system, is empty
        SelectActivity.setCity("石家庄", mContext);
        SelectSubwayStationActivity none = Await.start(new Intent(mContext, SelectSubwayStationActivity.class));
        assertEquals(0, ((ListView) none.findViewById(R.id.pcdz_list)).getAdapter().getCount());
    }

    /**
     * Finds the row whose PCDZAddress.mName equals name, by a linear scan of the picker's list.
     */
    private static int position(android.app.Activity picker, String name) {
        ListView list = (ListView) picker.findViewById(R.id.pcdz_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((com.draratia.android.house.data.PCDZAddress) list.getAdapter().getItem(i)).mName)) {
                return i;
            }
        }
        // A name that is not in the list fails the test, and the message shows the name.
        throw new AssertionError(name);
    }

    @Test
    public void aCityIsPickedDirectlyOrThroughItsProvince() {
        PreferenceUtils.setLocatedCityName("北京");
        SelectCityActivity cities = Robolectric.buildActivity(SelectCityActivity.class).setup().get();
        // The replaceAll removes every character except 北 and 京, so extra words on the label don't
        // affect the comparison.
        assertEquals("北京", ((TextView) cities.findViewById(R.id.city_name)).getText().toString().replaceAll("[^北京]", ""));
        ListView list = (ListView) cities.findViewById(R.id.pcdz_list);
        int shanghai = -1;
        int hebei = -1;
        // The scan starts at 1 and skips row 0. A name that isn't found leaves its index at -1.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            String name = ((com.draratia.android.house.data.PCDZAddress) list.getAdapter().getItem(i)).mName;
            shanghai = name.equals("上海") ? i : shanghai;
            hebei = name.equals("河北") ? i : hebei;
        }
        // A province row opens SelectCitySecondActivity for a result. 河北 lists 2 cities there.
        list.performItemClick(null, hebei, hebei);
        Intent second = shadowOf(cities).getNextStartedActivityForResult().intent;
        SelectCitySecondActivity hebeiCities = Await.start(second);
        assertEquals(2, ((ListView) hebeiCities.findViewById(R.id.pcdz_list)).getAdapter().getCount());

        // A city row closes the picker at once and stores the city in SelectActivity.mCity and in
        // the preferences. It also sets RESUME_ACTION to ACTION_CITY_CHANGED.
        list.performItemClick(null, shanghai, shanghai);
        assertTrue(cities.isFinishing());
        assertEquals("上海", SelectActivity.mCity);
        assertEquals("上海", PreferenceUtils.getCurrentCityName(mContext));
        assertEquals(ItemizeActivity.ACTION_CITY_CHANGED, ItemizeActivity.RESUME_ACTION);
    }

    @Test
    public void theFilterIsSavedAndSentOrLeftAsItWas() {
        ItemizeActivity itemize = launchIn("北京");
        Await.until(() -> rows(itemize).getSumCount() == 40);
        itemize.findViewById(R.id.go_filter).performClick();
        FilterActivity filter = Await.follow(itemize);
        ((android.widget.SeekBar) filter.findViewById(R.id.room_number_sb)).setProgress(3);
        filter.findViewById(R.id.back).performClick();
        // Back leaves the saved filter as it was, so the room number stays -1 even though the bar
        // moved to 3.
        assertEquals(-1, PreferenceUtils.getCurrentHouseFilter(mContext).mRoomNumber);

        // The first filter screen has closed, so a new one is built for the save path.
        filter = Robolectric.buildActivity(FilterActivity.class).setup().get();
        ((android.widget.SeekBar) filter.findViewById(R.id.room_number_sb)).setProgress(3);
        filter.findViewById(R.id.filter_agency_ll).performClick();
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        filter.findViewById(R.id.filter_floor_ll).performClick();
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 一层
        // OK saves the room number, the agency choice and the floor choice together.
        filter.findViewById(R.id.ok_button).performClick();
        assertEquals(3, PreferenceUtils.getCurrentHouseFilter(mContext).mRoomNumber);
        assertTrue(PreferenceUtils.getCurrentHouseFilter(mContext).mIsAgency);
        resume();
        // A filtered search returns some listings, but fewer than the 40 of the unfiltered first
        // page.
        Await.until(() -> rows(itemize).getSumCount() > 0 && rows(itemize).getSumCount() < 40);
        // A TreeSet sorts the ids, so toString does not depend on the order the server sent them
        // in.
        java.util.Set<Long> ids = new java.util.TreeSet<Long>();
        for (int i = 0; i < rows(itemize).getSumCount(); i++) {
            ids.add(((Item) rows(itemize).getItem(i)).id);
        }
        assertEquals("[510094, 510155]", ids.toString()); // the 3-room agency listings on a first floor
    }

    @Test
    public void thisSearchIsSavedOnce() {
        ItemizeActivity itemize = launchIn("北京");
        Await.until(() -> rows(itemize).getSumCount() > 0);
        itemize.findViewById(R.id.record_cordition).performClick();
        assertEquals(mContext.getString(R.string.subscript_sussess), ShadowToast.getTextOfLatestToast());
        itemize.findViewById(R.id.record_cordition).performClick();
        // The same search saved twice gives the duplicate toast instead of a second success toast.
        assertEquals(mContext.getString(R.string.duplicate_prompt), ShadowToast.getTextOfLatestToast());
        SearchHistoryDBManager db = new SearchHistoryDBManager(mContext);
        // Reads from the database directly to check that the saved search holds the city.
        assertEquals("北京", db.querySearchHistoryData(0, 0).get(0).getmCity());
        db.closeDatabase();
    }

    @Test
    public void withTheServerDownTheBarSaysSoAndATapRetries() throws Exception {
        // The server is stopped before launch, so the very first load fails.
        ReplacementServer.stop();
        ItemizeActivity itemize = launchIn("北京");
        TextView bar = (TextView) itemize.findViewById(R.id.recent_view_topnotifybar);
        Await.until(() -> mContext.getString(R.string.service_unavailable).contentEquals(bar.getText()));
        ReplacementServer.start();
        // A tap on the bar retries the load, now that the server is back.
        bar.performClick();
        Await.until(() -> rows(itemize).getSumCount() == 40);
    }
}
