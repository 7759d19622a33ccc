package com.landario.miyou.im;

import android.location.GpsStatus;
import android.location.LocationManager;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The phone's part where Robolectric on SDK 35 answers otherwise than a device does for an app
 * that targets SDK 19 (registered in robolectric.properties).
 */
public class HostShadows {

    /** A device blocks the GpsStatus APIs only for apps targeting SDK 31 or later. */
    @Implements(LocationManager.class)
    public static class TargetSdkLocationManager extends ShadowLocationManager {
        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            return true;
        }

        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        }
    }

    /** A phone with no neighbouring cells answers an empty list. */
    @Implements(TelephonyManager.class)
    public static class NeighbourCells extends ShadowTelephonyManager {
        @Implementation
        protected List<NeighboringCellInfo> getNeighboringCellInfo() {
            return new ArrayList<NeighboringCellInfo>();
        }
    }
}
