package com.draratia.android.house.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.TextView;

import com.draratia.android.house.Await;
import com.draratia.android.house.DetailImageProvider;
import com.draratia.android.house.House;
import com.draratia.android.house.ImageManager;
import com.draratia.android.house.R;
import com.draratia.android.house.data.ItemDetail;
import com.draratia.android.house.db.DetailDBManager;
import com.draratia.android.house.db.ReportManager;
import com.draratia.android.house.view.SimilarHouseView;
import com.draratia.android.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * A listing's detail, opened as the lists open it (extra detail_origin_id).
 */
@RunWith(RobolectricTestRunner.class)
public class ItemDetailActivityTest {

    /** An agency listing with three photos, a mobile number and a long abstract. */
    static final long AGENCY = 510018;
    /** A personal listing whose number is only a picture. */
    static final long PICTURE_NUMBER = 510035;

    private final Context mContext = RuntimeEnvironment.getApplication();
    private ReplacementServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = ReplacementServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopServer() {
        ReplacementServer.stop();
    }

    static ItemDetailActivity open(long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemDetailActivity.class)
                .putExtra("detail_origin_id", id);
        ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class, intent).setup().get();
        Await.until(() -> detail.findViewById(R.id.content_scrollview).getVisibility() == View.VISIBLE);
        return detail;
    }

    private static String text(ItemDetailActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void positive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheListingFromTheServerWithItsAbstractCollapsed() {
        ItemDetailActivity detail = open(AGENCY);
        assertTrue(text(detail, R.id.source_detail_article_title).startsWith("望京西园三区"));
        assertTrue(text(detail, R.id.price).matches("总价：\\d+万"));
        assertTrue(text(detail, R.id.average_price).startsWith("单价："));
        assertTrue(text(detail, R.id.address).contains("望京西路48号"));
        assertEquals("李红", text(detail, R.id.contact));
        assertEquals("链家地产", text(detail, R.id.agency_company));
        assertEquals("13922223333", text(detail, R.id.phone_textview));

        String abstractText = text(detail, R.id.item_abstract);
        assertTrue(abstractText.endsWith("..."));
        detail.findViewById(R.id.item_detail_control_layout).performClick();
        assertTrue(text(detail, R.id.item_abstract).length() > abstractText.length());
        detail.findViewById(R.id.item_detail_control_layout).performClick();
        assertEquals(abstractText, text(detail, R.id.item_abstract));
    }

    @Test
    public void aStoredListingIsReadFromTheDatabaseAndABadIdCloses() {
        ItemDetail stored = new ItemDetail();
        stored.mOriginId = 42; // unknown to the server
        stored.mTitle = "收藏的房源";
        stored.mPrice = 3000000;
        DetailDBManager db = new DetailDBManager(mContext);
        db.saveFavouriteDetail(stored);
        db.closeDatabase();
        assertEquals("收藏的房源", text(open(42), R.id.source_detail_article_title));

        Intent bad = new Intent(mContext, ItemDetailActivity.class).putExtra("detail_origin_id", 0L);
        ItemDetailActivity closed = Robolectric.buildActivity(ItemDetailActivity.class, bad).setup().get();
        assertTrue(closed.isFinishing());
        assertEquals(mContext.getString(R.string.detail_open_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photosDownloadIntoTheStripAndOpenTheGallery() throws Exception {
        ItemDetailActivity detail = open(AGENCY);
        Await.until(() -> {
            try {
                return ImageManager.getDetailBitmapNames(String.valueOf(AGENCY)).size() == 3;
            } catch (Exception e) {
                return false;
            }
        });
        Gallery gallery = (Gallery) detail.findViewById(R.id.gallery);
        assertEquals(3, gallery.getAdapter().getCount());
        android.widget.ImageView strip = (android.widget.ImageView) gallery.getAdapter().getView(2, null, gallery);
        assertTrue(strip.getDrawable().getIntrinsicWidth() > 200); // the photo, not the 120 px placeholder
        assertTrue(detail.findViewById(R.id.dot_imageview).getWidth() > 0); // room for its dots
        gallery.performItemClick(null, 1, 1);
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("index", -1));
        ItemDetailGalleryActivity photos = Await.start(intent);
        Await.until(() -> "2/3".equals(((TextView) photos.findViewById(R.id.indicator)).getText().toString()));
    }

    @Test
    public void photosThatCouldNotBeFetchedArriveLaterInTheGalleryAtItsSelectedPhoto() throws Exception {
        ImageManager.clearCache(java.util.List.of()); // no photo of the listing is kept yet
        ReplacementServer.stop();
        String[] photos = new String[3];
        for (int i = 0; i < 3; i++) {
            photos[i] = "http://img.listing.example/item/" + AGENCY + "/" + i + ".png";
        }
        Intent intent = new Intent(mContext, ItemDetailGalleryActivity.class).putExtra("dir", "" + AGENCY)
                .putExtra("detail_images", photos).putExtra("category", House.CATEGORY_ITEM).putExtra("index", 1);
        ItemDetailGalleryActivity gallery = Await.start(intent);
        Await.settle(500); // the downloads fail

        mServer = ReplacementServer.start();
        open(AGENCY); // the detail screen fetches them again, for the gallery too
        Await.until(() -> DetailImageProvider.getBitMap("" + AGENCY, "1", 480, 800) != null);
        Await.settle(300);
        Bitmap second = DetailImageProvider.getBitMap("" + AGENCY, "1", 480, 800);
        android.widget.ImageSwitcher switcher = (android.widget.ImageSwitcher) gallery.findViewById(R.id.switcher);
        // the host's switcher always fills its second child
        Bitmap shown = ((BitmapDrawable) ((android.widget.ImageView) switcher.getChildAt(1)).getDrawable()).getBitmap();
        assertEquals(second.getPixel(5, 5), shown.getPixel(5, 5));
    }

    @Test
    public void favouriteToggles() {
        ItemDetailActivity detail = open(AGENCY);
        detail.findViewById(R.id.favourite_status).performClick();
        assertEquals(mContext.getString(R.string.favourite_success), ShadowToast.getTextOfLatestToast());
        DetailDBManager db = new DetailDBManager(mContext);
        assertEquals(1, db.getFavouritedDetailData().size());
        detail.findViewById(R.id.favourite_status).performClick();
        assertEquals(mContext.getString(R.string.favourite_cancel), ShadowToast.getTextOfLatestToast());
        assertTrue(db.getFavouritedDetailData().isEmpty());
        db.closeDatabase();
    }

    @Test
    public void aTextNumberIsCalledOrTextedAndJoinsTheCalledHistory() {
        ItemDetailActivity detail = open(AGENCY);
        detail.findViewById(R.id.source_detail_contact_phone_number).performClick();
        assertEquals("拨打电话 确定拨打此电话吗？", dialog());
        positive();
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13922223333", call.getDataString());
        DetailDBManager db = new DetailDBManager(mContext);
        assertEquals(AGENCY, db.getCalledDetailData().get(0).mOriginId);
        db.closeDatabase();

        detail.findViewById(R.id.sendmsg).performClick();
        Intent sms = shadowOf(detail).getNextStartedActivity();
        assertEquals("sms:13922223333", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("望京西园三区"));

        open(AGENCY).findViewById(R.id.source_detail_contact_phone_number).performClick();
        assertEquals("拨打电话 您已拨打过此电话，是否再次拨打？", dialog());
    }

    private static String dialog() {
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        return dialog.getTitle() + " " + dialog.getMessage();
    }

    /** Taps the keypad's keys by what they show; "<" is the delete key, the one without a digit. */
    private static void keys(DialActivity dial, String keys) {
        GridView pad = (GridView) dial.findViewById(R.id.dial_gv);
        for (char c : keys.toCharArray()) {
            for (int i = 0; i < pad.getAdapter().getCount(); i++) {
                View cell = pad.getAdapter().getView(i, null, pad);
                TextView digit = (TextView) cell.findViewById(R.id.dial_number_button);
                if (c == '<' && digit.getVisibility() == View.GONE) {
                    cell.findViewById(R.id.dial_number_imagebutton).performClick();
                } else if (digit.getText().toString().equals(String.valueOf(c))) {
                    digit.performClick();
                }
            }
        }
    }

    @Test
    public void aPictureNumberIsKeyedInOnTheDialScreen() {
        ItemDetailActivity detail = open(PICTURE_NUMBER);
        View call = detail.findViewById(R.id.source_detail_contact_phone_number);
        Await.until(() -> call.getVisibility() == View.VISIBLE);
        call.performClick(); // not called before: straight to the dial screen
        Intent dialIntent = shadowOf(detail).getNextStartedActivityForResult().intent;
        DialActivity dial = Await.start(dialIntent);
        keys(dial, "055");
        dial.findViewById(R.id.finish_ll).performClick();
        assertEquals(dial.getString(R.string.dial_error_number), ShadowToast.getTextOfLatestToast());
        keys(dial, "<<<13800130036<5"); // < is the delete key
        dial.findViewById(R.id.finish_ll).performClick();
        assertEquals("tel:13800130035", shadowOf(dial).getNextStartedActivity().getDataString());
        assertEquals(1, shadowOf(dial).getResultCode());
        shadowOf(detail).receiveResult(dialIntent, shadowOf(dial).getResultCode(), shadowOf(dial).getResultIntent());
        DetailDBManager db = new DetailDBManager(mContext);
        assertEquals(PICTURE_NUMBER, db.getCalledDetailData().get(0).mOriginId);
        db.closeDatabase();
    }

    private static String share(ItemDetailActivity detail) {
        detail.findViewById(R.id.share_house).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsTheTitleAndTheUrlAlsoOfAStoredListing() {
        ItemDetailActivity detail = open(AGENCY);
        String text = share(detail);
        assertTrue(text.contains("望京西园三区"));
        assertTrue(text.contains("http://www.listing.example/item/" + AGENCY + ".html"));
        detail.findViewById(R.id.favourite_status).performClick();
        assertEquals(text, share(open(AGENCY))); // read from the favourites
    }

    @Test
    public void aReportIsSentOnceAndRemembered() {
        ItemDetailActivity detail = open(AGENCY);
        // without a network the report is not sent, and the user is told
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        detail.findViewById(R.id.report_house).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Await.until(() -> mContext.getString(R.string.network_unavailable).equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(cm).setActiveNetworkInfo(online);

        detail.findViewById(R.id.report_house).performClick();
        AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(reasons).clickOnItem(reasons.getListView().getCount() - 1); // every reason offered has a type
        Await.until(() -> new ReportManager(mContext).getReportStatus(AGENCY) == 5);
        assertEquals("5", mServer.reports.get(0).get("report_type"));
        assertEquals(String.valueOf(AGENCY), mServer.reports.get(0).get("item_id"));

        detail.findViewById(R.id.report_house).performClick();
        assertEquals(mContext.getString(R.string.detail_report_already_report),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, mServer.reports.size());
    }

    @Test
    public void theSameAgentsOtherListingsExpandOrHide() {
        ItemDetailActivity detail = open(AGENCY);
        SimilarHouseView similar = (SimilarHouseView) detail.findViewById(R.id.similar_view);
        Await.until(() -> similar.getChildCount() > 0);
        assertEquals(View.GONE, similar.getVisibility());
        detail.findViewById(R.id.similar_detail_control_layout).performClick();
        assertEquals(View.VISIBLE, similar.getVisibility());
        assertTrue(((TextView) similar.getChildAt(0).findViewById(R.id.center_text)).getText().toString()
                .contains("李红"));

        ItemDetailActivity personal = open(510016);
        Await.until(() -> personal.findViewById(R.id.similar_layout).getVisibility() == View.GONE);
    }

    @Test
    public void mapShowsTheListingsPoint() {
        ItemDetailActivity detail = open(AGENCY);
        detail.findViewById(R.id.map_navigate).performClick();
        Intent map = shadowOf(detail).getNextStartedActivity();
        assertEquals(ShowOnMyMap.class.getName(), map.getComponent().getClassName());
        assertEquals(39.99452, map.getDoubleExtra("latitude", 0), 1e-6);
        assertEquals(116.46903, map.getDoubleExtra("longitude", 0), 1e-6);
        assertNull(map.getStringExtra("flag"));
        assertFalse(map.getIntExtra("flag", 0) == 1);
    }
}
