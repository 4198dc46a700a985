/*
 * Robolectric tests that drive the app from launch through its shell: the splash and walkthrough,
 * MainActivity's five tabs and menu, and the screens those tabs open. Before each test a
 * ReplacementServer is started and the Subscription service is registered so that MainActivity's
 * bind succeeds. After each test, any MainActivity.StartupThread is joined before the server
 * stops. Tests set up state through preferences and the database managers, build activities, then
 * wait with Await for delayed work, conditions, or the next started activity. Small helpers read a
 * tab's badge, a text view, and the map's zoom buttons, and simulate a long press.
 */
package com.draratia.android.house.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.draratia.android.common.ui.group.GroupTabHost;
import com.draratia.android.house.Await;
import com.draratia.android.house.House;
import com.draratia.android.house.PreferenceUtils;
import com.draratia.android.house.R;
import com.draratia.android.house.data.ItemDetail;
import com.draratia.android.house.data.ItemizeCondition;
import com.draratia.android.house.db.DetailDBManager;
import com.draratia.android.house.db.SearchHistoryDBManager;
import com.draratia.android.house.service.Subscription;
import com.draratia.android.server.ReplacementServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start and the shell: splash, walkthrough, the five tabs and the screens they open.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * Shared by every test: preferences and databases written through it are what the activities
     * built later in the same test read back.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Set anew for each test; tests script replies through answer and latestVersion and read what
     * was sent from its feedback list.
     */
    private ReplacementServer mServer;

    @Before
    public void startServer() throws Exception {
        // Started before any activity is built, so requests made during setup have a server to
        // reach.
        mServer = ReplacementServer.start();
        Await.freshStatics();
        // The host's part: a device creates the service that MainActivity binds.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.draratia.android.house.service.Subscription").setClass(mApp, Subscription.class),
                new ComponentName(mApp, Subscription.class),
                Robolectric.buildService(Subscription.class).create().get().onBind(null));
    }

    @After
    public void stopServer() throws InterruptedException {
        // MainActivity's startup prompts arrive 3 s after it starts: they land in this test, whose
        // end clears them, and not in the next test's start.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only MainActivity's startup threads are waited on; other live threads are left
            // alone.
            if (thread instanceof MainActivity.StartupThread) {
                // Blocks until that thread ends, which can take up to its 3 s delay, so its dialog
                // lands in this test and not the next.
                thread.join();
            }
        }
        // Stopped only after the joins, so a startup thread that is still running finds the server
        // up.
        ReplacementServer.stop();
    }

    /**
     * Returns the badge text over a tab, or "" when the badge is GONE or INVISIBLE, so a hidden
     * badge never reads as "new" even if its text is set. Each tab child is a FrameLayout whose
     * second child is the badge; tests pass 4 for the More tab and 2 for History.
     */
    private static String badge(MainActivity main, int tab) {
        GroupTabHost host = (GroupTabHost) main.findViewById(R.id.tab_host);
        TextView badge = (TextView) ((FrameLayout) host.getChildAt(tab)).getChildAt(1);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    private static MainActivity main() {
        // setup() runs the whole create-start-resume sequence. Each call is a fresh launch that
        // shares the preferences and databases left by earlier calls.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * First launch goes splash → walkthrough (three pages) → MainActivity, the last page moves on
     * by itself only while visible, and a second launch skips the walkthrough.
     */
    @Test
    public void firstLaunchWalksThroughTheHelpAndLaterLaunchesGoStraightOn() {
        Intent launcher = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // Waits 2.2 s so the splash's timed move has run before its started activity is read.
        Await.settle(2200);
        HelpShowImageActivity help = Await.follow(splash);
        assertEquals(3, ((android.widget.Gallery) help.findViewById(R.id.gallery)).getAdapter().getCount());
        assertEquals(mApp.getResources().getStringArray(R.array.help_tips_first_launch)[0], text(help, R.id.help_title));
        // A nonzero width shows that layout made room for the page dots.
        assertTrue(help.findViewById(R.id.dot_imageview).getWidth() > 0); // room for its dots
        // Back on the walkthrough moves on to MainActivity instead of returning to the splash.
        help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MainActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());

        // the last page goes on by itself after 5 s, but not while the user has left for home
        ActivityController<HelpShowImageActivity> last = Robolectric.buildActivity(HelpShowImageActivity.class,
                new Intent(mApp, HelpShowImageActivity.class).putExtra(HelpShowImageActivity.HELP_VIEW_KEY,
                        HelpShowImageActivity.HELP_EXHIBITION_VIEW)).setup();
        ((android.widget.Gallery) last.get().findViewById(R.id.gallery)).setSelection(2);
        // Lets the selection of the last page take effect before the user leaves.
        Await.settle(200);
        // Pausing and stopping stands in for the user pressing home.
        last.pause().stop();
        // 5.5 s is past the 5 s auto-advance, so a null next activity on the following line shows
        // the timer did not fire while stopped.
        Await.settle(5500);
        assertNull(shadowOf(last.get()).getNextStartedActivity());
        // After coming back to the front, another 5.5 s is enough for the move to MainActivity.
        last.restart().start().resume();
        Await.settle(5500);
        assertEquals(MainActivity.class.getName(), shadowOf(last.get()).getNextStartedActivity().getComponent().getClassName());

        // Built with the same launcher intent as the first launch; the walkthrough has been seen,
        // so the splash starts MainActivity directly.
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        Await.settle(2200);
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theTabsSwitchBackAsksToExitAndTheMenuOpensItsScreens() {
        MainActivity main = main();
        ViewGroup container = (ViewGroup) main.findViewById(R.id.container);
        Class<?>[] screens = {ItemizeActivity.class, SearchActivity.class, HistoryActivity.class,
                InventoryActivity.class, MoreActivity.class};
        GroupTabHost host = (GroupTabHost) main.findViewById(R.id.tab_host);
        // Each tab's activity is kept in the LocalActivityManager under "tab" plus its index.
        // After a click, that activity's decor view must be the container's first child and the
        // tab must be selected.
        for (int tab = 4; tab >= 0; tab--) {
            host.getChildAt(tab).performClick();
            assertTrue(screens[tab].isInstance(main.getLocalActivityManager().getActivity("tab" + tab)));
            assertEquals(main.getLocalActivityManager().getActivity("tab" + tab).getWindow().getDecorView(),
                    container.getChildAt(0));
            assertTrue(host.getChildAt(tab).isSelected());
        }
        // Back at the shell asks for confirmation through a dialog instead of finishing.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.info_confirm_to_exit),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The options menu items and the screen each one must start, matched by index.
        int[] items = {R.id.setting, R.id.feed_back, R.id.about_99fang};
        Class<?>[] opened = {SettingActivity.class, FeedbackActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            main.onOptionsItemSelected(new RoboMenuItem(items[i]));
            assertEquals(opened[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void startupMarksANewVersionShowsAStoredAlertOnceAndPromptsANewAnswer() throws Exception {
        // Stored alert with a title, a message and an empty url; it should be shown once on
        // startup.
        PreferenceUtils.addAppAlert(mApp, "{\"title\":\"上海新房源上线\",\"message\":\"看看\",\"url\":\"\"}");
        MainActivity main = main();
        // 3.6 s is past the 3 s startup delay, so the version mark and the stored alert have been
        // handled.
        Await.settle(3600);
        assertEquals("new", badge(main, 4));
        assertEquals("上海新房源上线", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Showing the alert removes it from preferences, so a later launch will not show it again.
        assertNull(PreferenceUtils.getAppAlertAsEntries(mApp));

        // The user asked a question earlier, and it has been answered since.
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.feedbackarea)).setText("能按地铁站找房吗？");
        feedback.findViewById(R.id.feedback_submit).performClick();
        LinearLayout asked = (LinearLayout) feedback.findViewById(R.id.feedbackList);
        Await.until(() -> asked.getChildCount() == 1); // listed, not answered yet
        // The server answers the question sent above; the first argument is a piece of that
        // question's text.
        mServer.answer("地铁站", "可以，在搜索页选地铁标签。");
        // This launch only records that there is a new reply; the prompt comes on the following
        // launch.
        main();
        Await.settle(3600); // the prompt check sets the flag
        MainActivity next = main();
        Await.settle(3600);
        assertEquals(next.getString(R.string.ssl_label_has_new_reply),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * A saved search last checked three days ago has new listings, and the History tab gets the
     * "new" badge.
     */
    @Test
    public void newListingsForASavedSearchMarkTheHistoryTab() {
        ItemizeCondition condition = new ItemizeCondition();
        condition.mCity = "北京";
        condition.mTitle = "望京";
        condition.mQ = "望京";
        House.addItemizeHistory(mApp, condition);
        SearchHistoryDBManager db = new SearchHistoryDBManager(mApp);
        // Reads the local id of the first saved row so its last-check time can be changed.
        int id = db.querySearchHistoryData(0, 0).get(0).getmLocalId();
        // Times are in seconds: now minus 3 × 24 × 3600 = 259200 s, three days ago.
        db.updateLastTime(String.valueOf(System.currentTimeMillis() / 1000 - 3 * 24 * 3600), id);
        // Closed before MainActivity opens the same database.
        db.closeDatabase();
        MainActivity main = main();
        Await.settle(11000); // the check runs 10 s after the service connects
        assertEquals("new", badge(main, 2));
    }

    /**
     * Saved searches show their new-listing counts, open their results grouped under a "new"
     * category, and can be deleted by long press.
     */
    @Test
    public void historyListsSavedSearchesWithNewCountsOpensAndDeletesThem() {
        for (String q : new String[] {"望京", "中关村", "国贸"}) {
            ItemizeCondition condition = new ItemizeCondition();
            condition.mCity = "北京";
            condition.mTitle = q;
            condition.mQ = q;
            House.addItemizeHistory(mApp, condition);
        }
        SearchHistoryDBManager db = new SearchHistoryDBManager(mApp);
        // Only the first two rows are aged; the third stays current and so gets no count.
        for (int row = 0; row < 2; row++) {
            int id = db.querySearchHistoryData(0, 0).get(row).getmLocalId();
            db.updateLastTime(String.valueOf(System.currentTimeMillis() / 1000 - 3 * 24 * 3600), id);
        }
        db.closeDatabase();

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView list = (ListView) history.findViewById(R.id.search_list_view);
        // Counts arrive from the server after the list is shown, so the test waits until row 0's
        // count text is filled.
        Await.until(() -> {
            View row = list.getAdapter().getView(0, null, list);
            return ((TextView) row.findViewById(R.id.updata_numbers)).getText().length() > 0;
        });
        TextView count = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.updata_numbers);
        assertTrue(Integer.parseInt(count.getText().toString()) > 0);

        // A plain tap on a saved search opens its results in HistoryItemizeActivity.
        list.performItemClick(null, 0, 0);
        HistoryItemizeActivity found = Await.follow(history);
        ListView rows = (ListView) found.findViewById(R.id.listsearch_list);
        // More than two rows means category headers plus at least one listing have loaded.
        Await.until(() -> rows.getAdapter().getCount() > 2);
        rows.performItemClick(null, 1, 1); // the first row under the "new" category
        assertEquals(ItemDetailActivity.class.getName(),
                shadowOf(found).getNextStartedActivity().getComponent().getClassName());

        ReplacementServer.stop(); // no recount: the row that moves up keeps its own count, none
        // Long-presses the second row, which opens a delete confirmation instead of the search.
        longPress(list, 1);
        assertNull(shadowOf(history).getNextStartedActivity()); // the press opens no search
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the confirm, two rows remain and the old third row has moved up to position 1.
        Await.until(() -> list.getAdapter().getCount() == 2);
        View left = list.getAdapter().getView(1, null, list);
        // replaceAll cuts any title containing 国贸 down to that word, so text the row adds around
        // the query does not matter.
        assertEquals("国贸", ((TextView) left.findViewById(R.id.title)).getText().toString().replaceAll(".*国贸.*", "国贸"));
        // With the server stopped, the moved row keeps its own empty count and stays hidden.
        assertEquals(View.INVISIBLE, left.findViewById(R.id.updata_numbers).getVisibility());
    }

    /** A finger held on a row past the long-press time, then lifted. */
    private static void longPress(ListView list, int position) {
        // Child views are indexed from the first visible row, so the adapter position is shifted
        // to a child index.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // Touches the row's centre so the list maps the touch to that row.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holds the finger down 200 ms past the platform long-press timeout, so the long-press
        // callback runs before the lift.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        // Runs what the lift posted, such as showing the dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Favourites and called listings each show in their own list, a tap opens the listing by
     * origin id, and a long press offers removal from only that list.
     */
    @Test
    public void inventoryListsFavouritesAndCalledOpensAndRemovesThem() {
        DetailDBManager db = new DetailDBManager(mApp);
        ItemDetail favourite = new ItemDetail();
        favourite.mOriginId = 510018;
        favourite.mTitle = "收藏的房源";
        favourite.mRoom = "3室2厅";
        db.saveFavouriteDetail(favourite);
        ItemDetail called = new ItemDetail();
        called.mOriginId = 510006;
        called.mTitle = "打过电话的房源";
        called.mRoom = "2室1厅";
        db.saveCalledDetail(called);
        db.closeDatabase();

        InventoryActivity inventory = Robolectric.buildActivity(InventoryActivity.class).setup().get();
        ListView favourites = (ListView) inventory.findViewById(R.id.house_favourite_view);
        ListView calls = (ListView) inventory.findViewById(R.id.call_history_view);
        assertEquals(1, favourites.getAdapter().getCount());
        assertEquals(1, calls.getAdapter().getCount());
        favourites.performItemClick(null, 0, 0);
        // The detail screen gets the listing's mOriginId in the "detail_origin_id" extra.
        assertEquals(510018, shadowOf(inventory).getNextStartedActivity().getLongExtra("detail_origin_id", 0));

        longPress(favourites, 0);
        assertNull(shadowOf(inventory).getNextStartedActivity()); // the press opens no listing
        // Dismissing the dialog keeps the favourite; a later line checks it is still listed.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        longPress(calls, 0);
        assertNull(shadowOf(inventory).getNextStartedActivity());
        // Confirming removes only the called listing; the favourites list still has its one row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, calls.getAdapter().getCount());
        assertEquals(1, favourites.getAdapter().getCount());
    }

    @Test
    public void moreOpensItsScreensAndChecksForAnUpdate() {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        // The first child of the first child of the screen's layout holds the five menu rows.
        LinearLayout list = (LinearLayout) ((ViewGroup) ((ViewGroup) more.findViewById(R.id.more_activity_layout))
                .getChildAt(0)).getChildAt(0);
        assertEquals(5, list.getChildCount());
        // Index 3 is the update check, which shows a dialog instead of starting a screen, so the
        // loop skips it and the lines after test it.
        Class<?>[] opened = {SelectCityActivity.class, HelpActivity.class, FeedbackActivity.class, null, AboutActivity.class};
        for (int i = 0; i < 5; i++) {
            if (opened[i] != null) {
                list.getChildAt(i).performClick();
                assertEquals(opened[i].getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
            }
        }
        list.getChildAt(3).performClick();
        // The progress dialog shows first; the wait lasts until a non-progress dialog, the update
        // offer, is the latest.
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The server offers version 2.1, and the title names it.
        assertTrue(shadowOf(offer).getTitle().toString().contains("2.1"));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting starts a view intent whose data ends with the 2.1 apk's file name.
        assertTrue(shadowOf(more).getNextStartedActivity().getDataString().endsWith("house-2.1.apk"));

        // 2.0 is the installed version, as the About screen shows, so the check reports no update.
        mServer.latestVersion = "2.0";
        list.getChildAt(3).performClick();
        Await.until(() -> more.getString(R.string.ssl_no_update_version).equals(ShadowToast.getTextOfLatestToast()));
        // With the server down, the same click ends in a network-error toast.
        ReplacementServer.stop();
        list.getChildAt(3).performClick();
        Await.until(() -> more.getString(R.string.ssl_network_error).equals(ShadowToast.getTextOfLatestToast()));

        // The second child of the outer container, next to the menu rows, opens the recommended
        // apps.
        View recommend = ((ViewGroup) ((ViewGroup) more.findViewById(R.id.more_activity_layout)).getChildAt(0)).getChildAt(1);
        recommend.performClick();
        RecommendListActivity apps = Await.follow(more); // the recommended apps, as the ad SDK gives them
        Await.settle(100);
        assertEquals(View.VISIBLE, apps.findViewById(R.id.recommend_list_list).getVisibility());
        apps.findViewById(R.id.back_imageview).performClick();
        assertTrue(apps.isFinishing());
    }

    @Test
    public void helpShowsThePicturePagesAndTheFaq() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        android.widget.Gallery gallery = (android.widget.Gallery) help.findViewById(R.id.gallery);
        // Four picture pages, one more than the three of the first-launch walkthrough.
        assertEquals(4, gallery.getAdapter().getCount());
        gallery.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // The tip text follows the selected page once the main looper has run.
        assertEquals(help.getResources().getStringArray(R.array.help_tips)[2], text(help, R.id.tip));
        WebView faq = (WebView) help.findViewById(R.id.text_help);
        // The FAQ is a raw HTML resource loaded into the WebView.
        assertEquals("file:///android_res/raw/help_faq.html", shadowOf(faq).getLastLoadedUrl());
    }

    @Test
    public void feedbackIsRefusedEmptySentWithTheContactAndListedWithItsAnswer() throws Exception {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        View submit = feedback.findViewById(R.id.feedback_submit);
        // Submit is disabled while the question is empty; the next lines show that spaces alone
        // keep it disabled too.
        assertTrue(!submit.isEnabled());
        ((EditText) feedback.findViewById(R.id.feedbackarea)).setText("   ");
        assertTrue(!submit.isEnabled());
        ((EditText) feedback.findViewById(R.id.feedbackarea)).setText("有没有 天津的房源？");
        ((EditText) feedback.findViewById(R.id.contact)).setText("QQ 20481234");
        assertTrue(submit.isEnabled());
        submit.performClick();
        Await.until(() -> mServer.feedback.size() == 1);
        assertEquals("有没有 天津的房源？", mServer.feedback.get(0).getString("question"));
        assertEquals("QQ 20481234", mServer.feedback.get(0).getString("contact"));
        // The contact is also saved in preferences, so it can be filled in next time.
        assertEquals("QQ 20481234", PreferenceUtils.getContactInfo(mApp));
        mServer.answer("天津", "天津的房源正在准备中。");

        // A new feedback screen lists the earlier question along with the answer the server now
        // returns.
        FeedbackActivity again = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        LinearLayout list = (LinearLayout) again.findViewById(R.id.feedbackList);
        Await.until(() -> list.getChildCount() == 1);
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.feedback_answer_textview)).getText()
                .toString().contains("正在准备中"));
        again.findViewById(R.id.feedback_call_linearlayout).performClick();
        // %2C is the URL-encoded comma in the dialled number, followed by 2.
        assertEquals("tel:4000000000%2C2", shadowOf(again).getNextStartedActivity().getDataString());
    }

    @Test
    public void aboutShowsTheVersionTheWebsiteAndShares() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("版本：2.0", text(about, R.id.about_version_text));
        about.findViewById(R.id.share_to_friends_button).performClick();
        assertEquals(Intent.ACTION_SEND, shadowOf(about).getNextStartedActivity().getAction());
        about.findViewById(R.id.visit_website_button).performClick();
        WebViewActivity web = Await.follow(about);
        WebView view = (WebView) web.findViewById(R.id.web_view);
        Await.until(() -> shadowOf(view).getLastLoadedUrl() != null);
        String home = shadowOf(view).getLastLoadedUrl();
        // Calling the WebViewClient directly stands in for tapping a link inside the page.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://www.listing.example/news/shanghai");
        Await.until(() -> "http://www.listing.example/news/shanghai".equals(shadowOf(view).getLastLoadedUrl()));
        web.findViewById(R.id.return_home).performClick();
        // The home button reloads the first URL the page loaded.
        Await.until(() -> home.equals(shadowOf(view).getLastLoadedUrl()));
        web.findViewById(R.id.webview_back).performClick();
        assertTrue(web.isFinishing());
    }

    /**
     * Looks in the first nested search activity, "search0", and reports whether the map view has a
     * ZoomControls among its direct children.
     */
    private static boolean zoomButtons(ActivityController<SearchActivity> tab) {
        ViewGroup map = (ViewGroup) tab.get().getLocalActivityManager().getActivity("search0")
                .findViewById(R.id.map_view_activity);
        for (int i = 0; i < map.getChildCount(); i++) {
            if (map.getChildAt(i) instanceof ZoomControls) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void settingsSwitchTheMapZoomButtonsAndPickTheCity() {
        ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class).setup();
        assertTrue(zoomButtons(search));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView rows = settings.getListView();
        // The first row of the settings list is the zoom switch; clicking it flips the stored
        // setting.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0); // the zoom switch's row
        // The setting is read again on resume, so the map screen has to go through pause and
        // resume to pick it up.
        search.pause().resume();
        assertFalse(zoomButtons(search));
        // The click listener of the city preference is called directly, which must start the city
        // picker.
        settings.findPreference("setting_select_city").getOnPreferenceClickListener()
                .onPreferenceClick(settings.findPreference("setting_select_city"));
        assertEquals(SelectCityActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
