package com.landario.miyou.im;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;

import com.landario.miyou.im.constant.MiYouServer;
import com.landario.miyou.im.util.Md5Encode;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import miyoustub.Server;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the server stand-in once for the test JVM and points the app's preferences at it.
 */
public abstract class AppTestBase {
    static Server server;
    static int phones = 0;
    protected SharedPreferences sp;

    @Before
    public void pointAtStandIn() throws Exception {
        synchronized (AppTestBase.class) {
            if (server == null) {
                server = new Server(0, 0, 80);
            }
        }
        hostSetup();
        sp = RuntimeEnvironment.getApplication().getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE);
        sp.edit().putString("CACHE_SERVER_IP", "127.0.0.1").putInt("CACHE_SERVER_PORT", server.httpPort)
                .putInt("XMPP_PORT", server.xmpp.port).commit();
    }

    protected static void hostSetup() throws Exception {
        // MiYouServer keeps the first preferences it is given; each test has a new application.
        Field instance = MiYouServer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The host's part for ActivityGroup children: Robolectric's ActivityThread has no system
        // context, which launching an activity inside a LocalActivityManager reads on SDK 35.
        // That context's package manager is asked for the SDK sandbox's package name, which
        // Robolectric's package manager does not answer.
        Context system = RuntimeEnvironment.getApplication().createConfigurationContext(new Configuration());
        Object pm = system.getPackageManager();
        Object real = ReflectionHelpers.getField(pm, "mPM");
        ReflectionHelpers.setField(pm, "mPM", Proxy.newProxyInstance(real.getClass().getClassLoader(),
                real.getClass().getInterfaces(), (proxy, method, args) -> method.getName().equals("getSdkSandboxPackageName")
                        ? "com.android.sdksandbox" : method.invoke(real, args)));
        ReflectionHelpers.setField(ActivityThread.currentActivityThread(), "mSystemContext", system);
    }

    /** A phone number no other test uses. */
    static synchronized String newPhone() {
        return String.valueOf(13900000000L + (++phones) + System.nanoTime() % 1000 * 1000);
    }

    /** Signs up the phone on the stand-in and stores it as this app's account. */
    protected String signUp(String phone, String password) {
        sp.edit().putString("XMPP_USERNAME", phone).putString("XMPP_PASSWORD", new Md5Encode().getMD5ofStr(password))
                .putString("GPS_LAT", "39.9").putString("GPS_LNG", "116.4").commit();
        new com.landario.miyou.im.dao.impl.WebDaoImpl(sp).submit();
        return phone;
    }

    /** Another phone signs up on the stand-in at the place given; my account stays stored. */
    protected static String otherUser(double lat, double lng, String age, String sex) throws Exception {
        String phone = newPhone();
        String domain = "http://127.0.0.1:" + server.httpPort + "/miyou/";
        com.landario.miyou.im.util.JsonDao.postSingleContent(domain, "mobile.do?action=submit&phone=" + phone
                + "&online=true&lat=" + lat + "&lng=" + lng, "password=" + new Md5Encode().getMD5ofStr("secret2"));
        com.landario.miyou.im.util.JsonDao.getSingleContent(domain, "mobile.do?action=editMySelf&userPhone=" + phone
                + "&index=13&value=" + age);
        com.landario.miyou.im.util.JsonDao.getSingleContent(domain, "mobile.do?action=editMySelf&userPhone=" + phone
                + "&index=3&value=" + java.net.URLEncoder.encode(sex, "utf-8"));
        return phone;
    }

    /** Another phone, made by otherUser, signed in over XMPP. */
    protected static XMPPConnection signInOverXmpp(String phone) throws Exception {
        XMPPConnection c = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", server.xmpp.port, "im.example"));
        c.connect();
        c.login(phone, new Md5Encode().getMD5ofStr("secret2"), "Smack");
        return c;
    }

    /** Idles the main looper until the condition holds, while the app's threads work. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** The next screen the activity opens, waiting for it. */
    protected static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertNotNull(next[0]);
        return next[0];
    }

    protected static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup();
    }
}
