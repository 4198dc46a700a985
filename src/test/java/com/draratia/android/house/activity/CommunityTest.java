package com.draratia.android.house.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draratia.android.house.Await;
import com.draratia.android.house.ImageManager;
import com.draratia.android.house.R;
import com.draratia.android.house.view.HouseMapView;
import com.draratia.android.house.view.MyMapOverlayItem;
import com.draratia.android.server.ReplacementServer;
import com.google.android.maps.Overlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * A community's detail, its picture galleries and the single-point map.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {

    @Before
    public void startServer() throws Exception {
        ReplacementServer.start();
        Await.freshStatics();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopServer() {
        ReplacementServer.stop();
    }

    /** As ResultActivity's header opens it. */
    private static CommunityDetailActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommunityDetailActivity.class)
                .putExtra("city", "北京").putExtra("name", "望京西园三区").putExtra("sourcecoount", 14)
                .putExtra("latitude", 39.99452).putExtra("longitude", 116.46903).putExtra("price", 42000)
                .putExtra("group_id", 1001L).putExtra("image", "http://img.listing.example/community_pic/1001/0.png");
        CommunityDetailActivity detail = Robolectric.buildActivity(CommunityDetailActivity.class, intent).setup().get();
        Await.until(() -> detail.findViewById(R.id.content_scrollview).getVisibility() == View.VISIBLE);
        return detail;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsInformationSurroundingsAndTraffic() {
        CommunityDetailActivity detail = open();
        assertEquals("望京西园三区", text(detail, R.id.name));
        assertEquals("在售房源14套", text(detail, R.id.source));
        assertEquals("建成年代：2002", text(detail, R.id.build_time));
        assertEquals("北京望京物业管理有限公司", text(detail, R.id.property_company).replace("物业公司：", ""));
        assertEquals("工商银行", text(detail, R.id.community_detail_bank_text));
        assertTrue(text(detail, R.id.community_detail_subway_text).contains("地铁"));
        assertTrue(text(detail, R.id.community_introduce).startsWith("望京西园三区位于朝阳区望京"));
    }

    @Test
    public void landscapePicturesOpenInTheGallery() {
        CommunityDetailActivity detail = open();
        detail.findViewById(R.id.community_pic).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(3, intent.getStringArrayExtra("detail_images").length);
        CommunityDetailGalleryActivity gallery = Await.start(intent);
        Gallery strip = (Gallery) gallery.findViewById(R.id.gallery);
        assertEquals(3, strip.getAdapter().getCount());
        bigShowsTheSelectedPicture(strip, (ImageView) gallery.findViewById(R.id.big_imageview), intent.getStringExtra("dir"));
    }

    /** The big view shows the selected picture, also when a neighbour's arrives after it. */
    private static void bigShowsTheSelectedPicture(Gallery strip, ImageView big, String dir) {
        int selected = strip.getSelectedItemPosition();
        Await.until(() -> centre(big) == stored(dir, selected));
        strip.getAdapter().getView(selected + 1, null, strip); // the strip builds a neighbour
        Await.settle(500);
        assertEquals(stored(dir, selected), centre(big));
        strip.setSelection(selected + 1);
        Await.until(() -> centre(big) == stored(dir, selected + 1));
    }

    /** Colours of pictures once read whole: a second load of the same picture may write it again. */
    private static final java.util.Map<String, Integer> WHOLE = new java.util.HashMap<>();

    /** The centre colour of the picture kept for a position, or 1 before it is wholly kept. */
    private static int stored(String dir, int position) {
        if (WHOLE.containsKey(dir + "/" + position)) {
            return WHOLE.get(dir + "/" + position);
        }
        try {
            Bitmap bitmap = ImageManager.getDetailBitmap(dir, "" + position, 1000, 1000);
            if (bitmap == null) {
                return 1;
            }
            WHOLE.put(dir + "/" + position, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
            return WHOLE.get(dir + "/" + position);
        } catch (RuntimeException stillBeingWritten) {
            return 1;
        }
    }

    /** The colour at the centre of the picture shown, or of the one a turned big picture was made from. */
    private static int centre(ImageView view) {
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        if (shadowOf(bitmap).getCreatedFromBitmap() != null) {
            bitmap = shadowOf(bitmap).getCreatedFromBitmap();
        }
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void flatTypesFillTheSixTabsAndTheThumbnailPickerReturnsAnIndex() {
        CommunityDetailActivity detail = open();
        detail.findViewById(R.id.flat_landscape_preview).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        CommunityDetailClassifiedGalleryActivity flats = Await.start(intent);
        LinearLayout collection = (LinearLayout) flats.findViewById(R.id.collection);
        LinearLayout rows = (LinearLayout) collection.getChildAt(0);
        assertEquals(2, rows.getChildCount()); // six tabs, three a row
        TextView twoRooms = (TextView) ((LinearLayout) rows.getChildAt(0)).getChildAt(1);
        assertTrue(twoRooms.getText().toString().startsWith("二居("));
        twoRooms.performClick();
        assertTrue(twoRooms.isSelected());
        bigShowsTheSelectedPicture((Gallery) flats.findViewById(R.id.gallery), (ImageView) flats.findViewById(R.id.big_imageview),
                intent.getStringArrayExtra(CommunityDetailClassifiedGalleryActivity.BUNDLE_GALLERY_DIR)[1]);

        flats.findViewById(R.id.go_thumbnail).performClick();
        Intent thumbIntent = shadowOf(flats).getNextStartedActivityForResult().intent;
        CommunityDetailThumbnailGalleryActivity thumbs = Await.start(thumbIntent);
        GridView grid = (GridView) thumbs.findViewById(R.id.grid);
        grid.performItemClick(null, 1, 1);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(thumbs).getResultCode());
        assertEquals(1, shadowOf(thumbs).getResultIntent().getIntExtra("index", -1));
    }

    private static void tapPin(HouseMapView map) {
        android.graphics.Point pin = map.getProjection().toPixels(map.getMapCenter(), null);
        long t = android.os.SystemClock.uptimeMillis();
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, pin.x + 5, pin.y + 5, 0));
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, pin.x + 5, pin.y + 5, 0));
    }

    @Test
    public void theCommunityAndAListingAreShownOnTheMap() {
        CommunityDetailActivity detail = open();
        detail.findViewById(R.id.map_navigate).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("flag", 0));
        ShowOnMyMap community = Await.start(intent);
        HouseMapView map = (HouseMapView) community.findViewById(R.id.show_on_map);
        MyMapOverlayItem pin = null;
        for (Overlay overlay : map.getOverlays()) {
            pin = overlay instanceof MyMapOverlayItem ? (MyMapOverlayItem) overlay : pin;
        }
        assertEquals(1, pin.size());
        assertEquals(39994520, map.getMapCenter().getLatitudeE6());
        tapPin(map);
        assertEquals("望京西园三区", text(community, R.id.overlay_title));
        assertTrue(text(community, R.id.overlay_fit).contains("14"));
        // the popup's picture arrives and is kept for the next time
        Await.until(() -> com.draratia.android.house.ImageManager.getGroupBitmap("1001.png") != null);

        Intent listing = new Intent(RuntimeEnvironment.getApplication(), ShowOnMyMap.class)
                .putExtra("name", "望京西园三区").putExtra("latitude", 39.99452).putExtra("longitude", 116.46903)
                .putExtra("address", "朝阳区望京西路48号").putExtra("group_id", 1001L)
                .putExtra("image", "http://img.listing.example/community_pic/1001/0.png");
        ShowOnMyMap house = Await.start(listing);
        tapPin((HouseMapView) house.findViewById(R.id.show_on_map));
        assertEquals("朝阳区望京西路48号", text(house, R.id.overlay_fit));
        house.findViewById(R.id.route_nav).performClick();
        Intent route = shadowOf(house).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        assertTrue(route.getDataString().contains("daddr=39.99452,116.46903"));
    }
}
