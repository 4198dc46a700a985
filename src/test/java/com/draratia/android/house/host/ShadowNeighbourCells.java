package com.draratia.android.house.host;

import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Host shadow playing a GSM phone: it reports its neighbour cells (none here), where the host's
 * telephony service answers null.
 */
@Implements(TelephonyManager.class)
public class ShadowNeighbourCells extends ShadowTelephonyManager {

    @Implementation
    protected List<NeighboringCellInfo> getNeighboringCellInfo() {
        return new ArrayList<NeighboringCellInfo>();
    }
}
