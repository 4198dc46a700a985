/*
 * Checks PCDZAddressManager's queries against the database bundled with the app, with each test
 * using a manager opened in setup and closed in teardown. Province, city, district and zone
 * lookups are chained through the ids that earlier queries return, subway lines lead to their
 * stations, and groupByPinyin runs over every city of every province to check its sort order and
 * letter labels.
 */
package com.draratia.android.house.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draratia.android.house.data.PCDZAddress;
import com.draratia.android.house.data.SubwayLine;
import com.draratia.android.house.data.SubwayStation;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PCDZAddressManagerTest {

    private PCDZAddressManager mManager;

    @Before
    public void open() {
        // Each test gets a fresh manager, and openDatabase must run before any query;
        // closeDatabase in the @After method pairs with it.
        mManager = new PCDZAddressManager(RuntimeEnvironment.getApplication());
        mManager.openDatabase();
    }

    @After
    public void close() {
        mManager.closeDatabase();
    }

    /**
     * Maps the addresses to their mName in list order, so assertions can compare whole ordered
     * lists of names.
     */
    private static List<String> names(List<PCDZAddress> list) {
        List<String> names = new ArrayList<String>();
        for (PCDZAddress a : list) {
            names.add(a.mName);
        }
        return names;
    }

    @Test
    public void provincesCitiesDistrictsAndZonesComeFromTheBundledDatabase() {
        List<PCDZAddress> provinces = mManager.getProvince();
        assertEquals("广东", provinces.get(0).mName); // id desc
        assertTrue(names(provinces).contains("北京"));

        // With provinces in descending id order, the second entry is taken to be Hebei, whose
        // cities come back as 保定 then 石家庄.
        int hebei = provinces.get(1).mId;
        assertEquals(List.of("保定", "石家庄"), names(mManager.getCityByProvince(hebei)));

        int beijing = mManager.getCityIdByCityName("北京");
        List<PCDZAddress> districts = mManager.getDistrictByCity(beijing);
        assertEquals(List.of("朝阳区", "海淀区", "东城区", "西城区"), names(districts));
        // districts.get(0) is 朝阳区, and its zones are expected in exactly this order.
        assertEquals(List.of("望京", "国贸", "三里屯"),
                names(mManager.getZoneByDistrict(districts.get(0).mId)));
        // The fourth district, 西城区, has no zones, so its count is 0.
        assertEquals(0, mManager.getZoneNumberByDistrictId(districts.get(3).mId));
        // A city name that is not in the database gives 0, which the caller must treat as "not
        // found".
        assertEquals(0, mManager.getCityIdByCityName("纽约"));
        // The price steps come back as one comma-separated string, not a list.
        assertEquals("1000000,2000000,3000000,5000000,8000000", mManager.getPriceByCity(beijing));
    }

    @Test
    public void subwayLinesKeepRideOrderAndSkipBusLines() {
        List<SubwayLine> lines = mManager.getSubwayLineList("北京");
        assertEquals(2, lines.size());
        // The display name carries a parenthesised number after the line name.
        assertEquals("2号线 (5)", lines.get(1).mDisplayName);

        List<SubwayStation> stations = mManager.getSubwayStationList(lines.get(1));
        assertEquals("东直门", stations.get(0).mName);
        assertEquals("建国门", stations.get(3).mName);
        assertEquals(39.9087, stations.get(3).mLat, 1e-6);
        assertEquals(116.4355, stations.get(3).mLon, 1e-6);
        // An unknown line id gives null rather than throwing.
        assertNull(mManager.getSubwayLineById(99));
    }

    @Test
    public void groupByPinyinLabelsTheFirstOfEachLetter() {
        ArrayList<PCDZAddress> cities = new ArrayList<PCDZAddress>();
        for (PCDZAddress province : mManager.getProvince()) {
            cities.addAll(mManager.getCityByProvince(province.mId));
        }
        mManager.groupByPinyin(cities);
        // Cities end up sorted by pinyin. Only the first city under each initial letter gets
        // mLabel; the rest stay null, as 北京 does after 保定.
        assertEquals(List.of("保定", "北京", "广州", "上海", "深圳", "石家庄", "天津"), names(cities));
        assertEquals("B", cities.get(0).mLabel);
        assertNull(cities.get(1).mLabel);
        assertEquals("G", cities.get(2).mLabel);
        assertEquals("S", cities.get(3).mLabel);
    }
}
