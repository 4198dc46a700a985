/*
 * Runs locating jobs under Robolectric shadows of the location and telephony services, against a
 * ReplacementServer started before each test and stopped after it. Each test triggers a job, then
 * waits with Await for a callback or a stored preference instead of a fixed sleep, because the
 * jobs answer from other threads. The located city name is cleared first so each wait on it starts
 * from null. MyLocationManager's locating is stopped afterwards so no listener or timer carries
 * into the next test.
 */
package com.draratia.android.common.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.draratia.android.common.location.address.AddressToLocationHandler;
import com.draratia.android.common.location.address.AddressToLocationThread;
import com.draratia.android.common.thread.TimerThread;
import com.draratia.android.house.Await;
import com.draratia.android.house.House;
import com.draratia.android.house.PreferenceUtils;
import com.draratia.android.house.host.ShadowNeighbourCells;
import com.draratia.android.server.ReplacementServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Locating: a device fix through the Mars conversion and the reverse geocoder, forward geocoding,
 * and the cell-location service.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        ReplacementServer.start();
        PreferenceUtils.setLocatedCityName(null);
    }

    @After
    public void stop() {
        MyLocationManager.getInstance(mContext).stopLocation();
        ReplacementServer.stop();
    }

    private Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void aDeviceFixEndsInTheLocatedCity() {
        PreferenceUtils.startLocating(mContext);
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // WGS-84 near Wangjing; the Mars point lies about 600 m away, nearest to a Beijing place.
        shadowOf(lm).simulateLocation(fix(39.9932, 116.4648));
        Await.until(() -> PreferenceUtils.getLocatedCityName() != null);
        assertEquals("北京", PreferenceUtils.getLocatedCityName());
        // The stored latitude is the device's own reading, not the converted point the city was
        // found from.
        assertEquals(39.9932, PreferenceUtils.getMyLocationLat(), 1e-9);
    }

    @Test
    public void withTheServerDownNoCityIsLocated() throws Exception {
        ReplacementServer.stop();
        PreferenceUtils.startLocating(mContext);
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix(31.2397, 121.4998));
        Thread.sleep(500);
        // Waits on hasLocated rather than the name, since with no server the name never becomes
        // non-null.
        Await.until(() -> PreferenceUtils.hasLocated());
        assertNull(PreferenceUtils.getLocatedCityName());
    }

    @Test
    public void forwardGeocodingFindsTheCitysPlace() {
        List<double[]> got = new ArrayList<double[]>();
        new AddressToLocationThread(House.APPCONTEXT, new AddressToLocationHandler(
                (lat, lon, success) -> got.add(new double[] {lat, lon, success ? 1 : 0})), "上海陆家嘴").start();
        new AddressToLocationThread(House.APPCONTEXT, new AddressToLocationHandler(
                (lat, lon, success) -> got.add(new double[] {lat, lon, success ? 1 : 0})), "上海长城").start();
        Await.until(() -> got.size() == 2);
        // The two threads may answer in either order, so the results are told apart by their
        // success flag, not by their index.
        double[] found = got.get(0)[2] == 1 ? got.get(0) : got.get(1);
        double[] missing = got.get(0)[2] == 1 ? got.get(1) : got.get(0);
        assertEquals(31.238, found[0], 1e-6);
        assertEquals(121.502, found[1], 1e-6);
        // The second address gets a failed answer, and only its flag is checked.
        assertEquals(0, missing[2], 0);
        // an address with an & in it is looked up whole, not cut short at the &
        new AddressToLocationThread(House.APPCONTEXT, new AddressToLocationHandler(
                (lat, lon, success) -> got.add(new double[] {lat, lon, success ? 1 : 0})), "上海陆家嘴&外滩").start();
        // The third answer lands at index 2, after the first two.
        Await.until(() -> got.size() == 3);
        assertEquals(0, got.get(2)[2], 0);
    }

    /** The device's part: a GSM phone in the given cell, located; the list gets each position told. */
    private List<double[]> locateInCell(int cellId) {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperator("46000");
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(4301, cellId);
        shadowOf(tm).setCellLocation(cell);
        // The registered listener fills this list from another thread, so callers must await its
        // size rather than read it at once.
        List<double[]> got = new ArrayList<double[]>();
        MyLocationManager.getInstance(mContext).registerListener(
                (lat, lon, success) -> got.add(new double[] {lat, lon}));
        return got;
    }

    @Test
    @Config(shadows = ShadowNeighbourCells.class)
    public void aGsmCellIsLocatedByTheService() {
        // The replacement server knows this cell and answers with the position asserted below.
        List<double[]> got = locateInCell(10231);
        Await.until(() -> got.size() == 1);
        assertEquals(39.9933, got.get(0)[0], 1e-9);
        assertEquals(116.4735, got.get(0)[1], 1e-9);
    }

    @Test
    @Config(shadows = ShadowNeighbourCells.class)
    public void withACellTheServiceDoesNotKnowAndNoFixTheTimeoutGivesTheLastPosition() throws Exception {
        // A cell id the replacement server has no position for.
        List<double[]> got = locateInCell(99999);
        MyLocationManager manager = MyLocationManager.getInstance(mContext);
        Await.settle(1000); // the service answers that it does not know the cell
        // An unknown cell on its own tells the listener nothing; only the timeout does.
        assertTrue(got.isEmpty());

        // two minutes on, the timer's message arrives
        Field handler = TimerThread.class.getDeclaredField("mHandler");
        // mHandler is private to TimerThread, so reflection reaches the handler of manager.mTimer.
        // Sending it message 0 fires the timeout at once instead of waiting for it.
        handler.setAccessible(true);
        ((Handler) handler.get(manager.mTimer)).sendEmptyMessage(0);
        Await.until(() -> got.size() == 1);
        // With neither a cell position nor a fix, the latitude told is LocationConstant.INIT_LAT.
        assertEquals(LocationConstant.INIT_LAT, got.get(0)[0], 0);
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // After the timeout, no location update listener is left on the location manager.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }
}
