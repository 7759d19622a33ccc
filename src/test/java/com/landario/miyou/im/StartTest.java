/*
 * Robolectric tests of the Init start screen. They check where it sends the user, with or without
 * an account in sp, and how it reacts when the server reports another version or gives no answer.
 * They also check which latitude and longitude it stores in sp from GPS, a cell tower or Wi-Fi.
 * Each test sets up the server or the system-service shadows, starts Init, then reads the next
 * activity, the dialog, the toast or sp. startWithNewerVersion raises server.versionNo, and the
 * @After method sets it back after every test.
 */
package com.landario.miyou.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void newInstallGoesToSubmit() {
        // With nothing signed up, Init is expected to open Submit and to leave the system config,
        // with its welcome text, in sp.
        Init init = start(Init.class, new Intent()).get();
        assertEquals(Submit.class.getName(), nextStarted(init).getComponent().getClassName());
        assertTrue(sp.getString("SYSTEM_CONFIG", "").contains("welcome"));
    }

    @Test
    public void storedAccountGoesToMainWithServiceAndFriends() {
        // After signUp the account is cached. Init is then expected to open Main, start the
        // service by its action, set RUNNING and store an empty friend list.
        signUp(newPhone(), "secret1");
        Init init = start(Init.class, new Intent()).get();
        assertEquals(Main.class.getName(), nextStarted(init).getComponent().getClassName());
        assertEquals("com.landario.MainService", shadowOf(init).getNextStartedService().getAction());
        assertTrue(sp.getBoolean("RUNNING", false));
        assertEquals("[]", sp.getString("USER_FRIEND_LIST", ""));
    }

    @After
    public void sameVersionAgain() {
        server.versionNo = "2.0";
    }

    /** Starts the app while the server offers a newer version, until the update dialog shows. */
    private Init startWithNewerVersion() {
        // 2.1 differs from the 2.0 that sameVersionAgain restores, which is what makes the update
        // dialog appear.
        server.versionNo = "2.1";
        Init init = start(Init.class, new Intent()).get();
        // ShadowDialog.getLatestDialog stays null until a dialog has been shown, so this polls for
        // the first one.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return init;
    }

    @Test
    public void newerVersionAsksAndLaterGoesOn() {
        Init init = startWithNewerVersion();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The positive button carries the update-now label. Pressing the negative one is expected
        // to carry on to Submit as though no update had been offered.
        assertEquals("立即更新", ((Button) dialog.findViewById(R.id.custom_dialog_positiveButton)).getText().toString());
        ((Button) dialog.findViewById(R.id.custom_dialog_negativeButton)).performClick();
        assertEquals(Submit.class.getName(), nextStarted(init).getComponent().getClassName());
    }

    @Test
    public void updateNowOpensTheUpdateUrl() {
        Init init = startWithNewerVersion();
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positiveButton)).performClick();
        // The update-now button should start an ACTION_VIEW whose URL ends with the apk path that
        // the server's checkVersion answers with.
        Intent view = shadowOf(init).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().toString().endsWith("/miyou/upload/miyou.apk"));
    }

    @Test
    public void noAnswerToastsAndCloses() {
        // With port 1 in CACHE_SERVER_PORT, Init is expected to show the network-failure toast and
        // finish. The test waits on isFinishing before reading the toast.
        sp.edit().putInt("CACHE_SERVER_PORT", 1).commit();
        Init init = start(Init.class, new Intent()).get();
        waitFor(init::isFinishing);
        assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Starts Init and calls nextStarted on it. The location tests read GPS_LAT and GPS_LNG only
     * after this returns.
     */
    private void startAndWait() {
        Init init = start(Init.class, new Intent()).get();
        nextStarted(init);
    }

    /**
     * The application context under test, whose system services are the ones shadowed below.
     */
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void lastGpsFixIsTheLocation() {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled with a known last fix. Its 22.5 and 114.1 are expected in GPS_LAT and
        // GPS_LNG as strings.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.5);
        fix.setLongitude(114.1);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        startAndWait();
        assertEquals("22.5", sp.getString("GPS_LAT", ""));
        assertEquals("114.1", sp.getString("GPS_LNG", ""));
    }

    @Test
    public void networkLocationAsksTheCellThenWifi() {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // GPS is off and network location is on, with both a connected mobile network and a
        // connected Wi-Fi network. That way both the cell tower and the BSSID set below are there
        // to locate by.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        GsmCellLocation cell = new GsmCellLocation();
        // First run: this LAC and cell id, with operator 46000, are expected to give latitude
        // 39.9087.
        cell.setLacAndCid(9520, 4021);
        shadowOf(tm).setCellLocation(cell);
        shadowOf(tm).setNetworkOperator("46000");
        WifiManager wm = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setConnectionInfo(ShadowWifiInfo.newInstance());
        ShadowWifiInfo wifi = shadowOf(wm.getConnectionInfo());
        wifi.setBSSID("00:11:22:33:44:55");
        startAndWait();
        assertEquals("39.9087", sp.getString("GPS_LAT", ""));

        // Second run: same LAC, another cell id, and the expected latitude becomes 31.2304.
        // GPS_LAT is removed first so a value left from the run before cannot pass the check.
        cell.setLacAndCid(9520, 9999);
        shadowOf(tm).setCellLocation(cell);
        sp.edit().remove("GPS_LAT").commit();
        startAndWait();
        assertEquals("31.2304", sp.getString("GPS_LAT", ""));

        // Third run: the mobile network info is taken away, leaving only Wi-Fi to locate by, and
        // the same 31.2304 is still expected.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        sp.edit().remove("GPS_LAT").commit();
        startAndWait();
        assertEquals("31.2304", sp.getString("GPS_LAT", ""));
    }
}
