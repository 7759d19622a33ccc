package com.landario.miyou.im;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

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

    /** An embedded activity's parent is the activity group that started it, as on a device. */
    @Implements(Activity.class)
    public static class ParentActivity extends ShadowActivity {
        @RealObject
        private Activity realActivity;

        @Implementation
        protected Activity getParent() {
            return ReflectionHelpers.getField(realActivity, "mParent");
        }
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ParentActivity {
    }

    /** The device's TabActivity: its own tab host, whose tabs start their child activities. */
    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
