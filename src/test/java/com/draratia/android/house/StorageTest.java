package com.draratia.android.house;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.draratia.android.house.data.HouseFilter;
import com.draratia.android.house.data.ItemDetail;
import com.draratia.android.house.data.ItemizeCondition;
import com.draratia.android.house.data.SearchHistory;
import com.draratia.android.house.db.DetailDBManager;
import com.draratia.android.house.db.ReportManager;
import com.draratia.android.house.db.SearchHistoryDBManager;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's own storage: saved searches, favourites and called history, reports, preferences and
 * the picture cache.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void savedSearchKeepsItsFilterAndCanBeUpdatedAndDeleted() {
        HouseFilter filter = PreferenceUtils.getCurrentHouseFilter(mContext);
        filter.mPriceLow = 1000000;
        filter.mIsAgency = true;
        PreferenceUtils.saveHouseFilter(mContext, filter);
        ItemizeCondition condition = new ItemizeCondition();
        condition.mCity = "北京";
        condition.mTitle = "望京";
        condition.mQ = "望京";

        House.addItemizeHistory(mContext, condition);

        SearchHistoryDBManager db = new SearchHistoryDBManager(mContext);
        List<SearchHistory> saved = db.querySearchHistoryData(0, 0);
        assertEquals(1, saved.size());
        SearchHistory search = saved.get(0);
        assertEquals("望京", search.getmQ());
        assertEquals(1000000, search.getmPriceLower());
        assertEquals(1, search.getmAgencyType());

        db.updateLastTime("1700000000", search.getmLocalId());
        assertEquals("1700000000", db.querySearchHistoryData(0, 0).get(0).getmLastTime());
        assertTrue(db.deleteSearchHistoryDataById(search.getmLocalId()));
        assertTrue(db.querySearchHistoryData(0, 0).isEmpty());
        db.closeDatabase();
    }

    @Test
    public void favouriteAndCalledFlagsShareOneRow() {
        DetailDBManager db = new DetailDBManager(mContext);
        ItemDetail detail = new ItemDetail();
        detail.mOriginId = 7;
        detail.mTitle = "望京西园三区 两居";
        detail.mPrice = 3200000;
        db.saveFavouriteDetail(detail);
        db.saveCalledDetail(detail);
        assertEquals("望京西园三区 两居", db.getFavouritedDetailData().get(0).mTitle);
        assertEquals(1, db.getCalledDetailData().size());

        db.removeFavouriteDetail(7);
        assertTrue(db.getFavouritedDetailData().isEmpty());
        assertTrue(db.getDetailData(7).mCalled);
        db.removeCalledDetail(7);
        assertNull(db.getDetailData(7));
        db.closeDatabase();
    }

    @Test
    public void reportIsRemembered() {
        ReportManager reports = new ReportManager(mContext);
        assertEquals(-1, reports.getReportStatus(9));
        reports.saveReportStatus(9, 4);
        assertEquals(4, reports.getReportStatus(9));
        reports.saveReportStatus(9, 5);
        assertEquals(5, reports.getReportStatus(9));
        reports.closeDatabase();
    }

    @Test
    public void keywordHistoryKeepsTheNewestTen() {
        for (int i = 0; i < 12; i++) {
            PreferenceUtils.saveHistoryRecord(mContext, "kw" + i, "北京");
        }
        PreferenceUtils.saveHistoryRecord(mContext, "kw5", "北京");
        String[] history = PreferenceUtils.getHistoryRecord(mContext);
        assertEquals(9, history.length); // the older copy of kw5 is dropped
        assertEquals("北京#city#kw5", history[0]);
        assertEquals("北京#city#kw11", history[1]);
    }

    @Test
    public void preferencesKeepFilterLocationAndAlerts() {
        assertEquals("北京", PreferenceUtils.getLocationInfo(mContext).city);
        HouseFilter filter = PreferenceUtils.getCurrentHouseFilter(mContext);
        filter.mRoomNumber = 2;
        filter.mFloor = 3;
        PreferenceUtils.saveHouseFilter(mContext, filter);
        HouseFilter read = PreferenceUtils.getCurrentHouseFilter(mContext);
        assertEquals(2, read.mRoomNumber);
        assertTrue(read.toDisplayedString(mContext).contains("2居"));
        assertTrue(read.toDisplayedString(mContext).contains("中层"));

        PreferenceUtils.addAppAlert(mContext, "{\"title\":\"a\"}");
        PreferenceUtils.addAppAlert(mContext, "{\"title\":\"b\"}");
        String[] alerts = PreferenceUtils.getAppAlertAsEntries(mContext);
        PreferenceUtils.saveAppAlert(mContext, alerts, 1);
        assertArrayEquals(new String[] {"{\"title\":\"b\"}"}, PreferenceUtils.getAppAlertAsEntries(mContext));
    }

    @Test
    public void pictureCacheKeepsOnlyListedItems() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        assertTrue(ImageManager.saveDetailBitmap(picture, "11", "0"));
        assertTrue(ImageManager.saveDetailThumbnail(picture, "11", "thumb.png"));
        assertTrue(ImageManager.saveDetailBitmap(picture, "12", "0"));
        assertNotNull(ImageManager.getDetailBitmap("11", "0", 40, 30));
        assertNull(ImageManager.getDetailBitmap("11", "1", 40, 30));
        assertEquals(List.of("0"), ImageManager.getDetailBitmapNames("11"));

        ImageManager.clearCache(List.of(11L));
        assertTrue(new File(ImageManager.PATH_DETAIL_IMAGE + "11").exists());
        assertFalse(new File(ImageManager.PATH_DETAIL_IMAGE + "12").exists());
    }
}
