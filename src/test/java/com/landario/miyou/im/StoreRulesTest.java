/*
 * Robolectric tests of the local stores, run with no server. They cover CacheDaoImpl's profile
 * check and cached lists over the SHARE_PREFERENCES file, the MsgService and MultMsgService
 * message tables, and FileUtil.download against a small local HTTP server. Each test writes its
 * data straight into sp or the stores, then asserts on the returned values or on the raw sp
 * strings. The message test also saves on a second thread while reading, so both threads use the
 * same database at once.
 */
package com.landario.miyou.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.landario.miyou.im.bean.EasyUser;
import com.landario.miyou.im.dao.impl.CacheDaoImpl;
import com.landario.miyou.im.sqlite.Msg;
import com.landario.miyou.im.sqlite.MsgService;
import com.landario.miyou.im.sqlite.MultMsg;
import com.landario.miyou.im.sqlite.MultMsgService;
import com.landario.miyou.im.util.FileUtil;
import com.landario.miyou.im.util.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the app rests on: the cached profile check and lists, and the message stores. */
@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {
    /**
     * Tests put keys such as USER_REALNAME, GPS_LNG or MY_PHOTOS into this directly and read them
     * back to check what CacheDaoImpl did.
     */
    private SharedPreferences sp;
    private CacheDaoImpl cache;

    @Before
    public void setUp() {
        sp = RuntimeEnvironment.getApplication().getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE);
        // The cache works on the same sp instance, so values put in through sp.edit() are what its
        // next call sees.
        cache = new CacheDaoImpl(sp);
    }

    @Test
    public void checkMySelfNamesWhatIsMissing() {
        // Default name and default icon with no location saved: the alert is expected to ask for
        // the name, the GPS and the icon all at once.
        sp.edit().putString("USER_REALNAME", "昵称未设").putString("USER_ICON", "icon/male.png").commit();
        String alert = cache.checkMySelf();
        assertTrue(alert.contains("设置您昵称") && alert.contains("打开GPS") && alert.contains("设置您头像"));
        // Once a location and a real name are saved, every complaint goes away and checkMySelf
        // gives the empty string.
        cache.saveLocation(116.4, 39.9);
        sp.edit().putString("USER_REALNAME", "小明").commit();
        assertEquals("", cache.checkMySelf());
        // A GPS_LNG of "0" counts as no location again, while any icon other than icon/male.png
        // counts as set.
        sp.edit().putString("GPS_LNG", "0").putString("USER_ICON", "icon/1380.jpg").commit();
        alert = cache.checkMySelf();
        assertTrue(alert.contains("打开GPS"));
        assertFalse(alert.contains("设置您头像"));
    }

    @Test
    public void cachedListsArePerPageAndRecentContactsKeepOnePerPhone() throws Exception {
        // Recommendations are kept per page under USER_RECOMENDS plus the page number, so a list
        // stored as page 2 is not seen as page 1.
        sp.edit().putString("USER_RECOMENDS2", "[" + user("1", "甲") + "]").commit();
        assertEquals(0, cache.getRecommendUserList(1).size());
        assertEquals("甲", cache.getRecommendUserList(2).get(0).getUserName());
        // Three saves over two phones, with phone 1 saved twice. The recent list keeps one entry
        // per phone, and the latest save for phone 1 comes first.
        cache.saveRecentUser(new com.landario.miyou.im.bean.User(user("1", "甲")));
        cache.saveRecentUser(new com.landario.miyou.im.bean.User(user("2", "乙")));
        cache.saveRecentUser(new com.landario.miyou.im.bean.User(user("1", "甲2")));
        assertEquals(2, cache.getRecentUserList().size());
        assertEquals("甲2", cache.getRecentUserList().get(0).getUserName());
    }

    @Test
    public void easyUserListsAndPhotos() {
        // Added while USER_FRIEND_LIST does not exist yet, the user is still expected in the
        // friend map.
        cache.addEasyUser(new EasyUser("9", "", false));
        assertTrue(cache.getEasyUserMap(false).containsKey("9"));
        // Both lists are reset to "[]", which drops user 9. From here on, the EasyUser's flag and
        // the map argument pick the same list: false one, true the other.
        sp.edit().putString("USER_FRIEND_LIST", "[]").putString("USER_BLACK_LIST", "[]").commit();
        cache.addEasyUser(new EasyUser("1", "", false));
        cache.addEasyUser(new EasyUser("2", "", true));
        assertTrue(cache.getEasyUserMap(false).containsKey("1"));
        assertTrue(cache.getEasyUserMap(true).containsKey("2"));
        // updateEasyUser replaces the stored backup text of user 1. removeEasyUser with true then
        // empties the second list again.
        cache.updateEasyUser(new EasyUser("1", "老同学", false), false);
        assertEquals("老同学", cache.getEasyUserMap(false).get("1").getBackup());
        cache.removeEasyUser("2", true);
        assertTrue(cache.getEasyUserMap(true).isEmpty());

        // MY_PHOTOS is one comma-separated string. cacheMyPhotos appends with a comma, and
        // noCacheMyPhotos drops the named file along with its comma.
        sp.edit().putString("MY_PHOTOS", "a.jpg,b.jpg").commit();
        cache.cacheMyPhotos("c.jpg");
        assertEquals("a.jpg,b.jpg,c.jpg", sp.getString("MY_PHOTOS", ""));
        cache.noCacheMyPhotos("a.jpg");
        assertEquals("b.jpg,c.jpg", sp.getString("MY_PHOTOS", ""));
    }

    @Test
    public void messagesPageInTimeOrderAndDelete() throws Exception {
        MsgService msgs = new MsgService(RuntimeEnvironment.getApplication());
        List<String> ids = new ArrayList<>();
        // 35 messages with the peer: the first is a voice record whose content is r.amr, and the
        // rest are text m1 to m34.
        for (int i = 0; i < 35; i++) {
            Msg m = new Msg();
            m.setId(TimeUtil.getOnlyKeyStr());
            m.setWithUser("peer");
            m.setIsMe("1");
            m.setType(i == 0 ? "isRecord" : "isText");
            m.setMsgContent(i == 0 ? "r.amr" : "m" + i);
            m.setState("6");
            msgs.save(m);
            ids.add(m.getId());
        }
        // With arguments 5 and 35 the call gives 30 messages, oldest first from m5 to m34. The
        // record and m1 to m4 are not among them.
        List<Msg> newest = msgs.getScrollData("peer", 5, 35);
        assertEquals(30, newest.size());
        assertEquals("m5", newest.get(0).getMsgContent());
        assertEquals("m34", newest.get(29).getMsgContent());
        // delete returns the number of rows it removed, so two ids give 2.
        assertEquals(2, msgs.delete(new String[] { ids.get(1), ids.get(2) }));
        // An empty r.amr is made under the record folder before clear. clear is expected to return
        // 33 (35 less the two deleted) and to remove that file as well.
        File record = new File("/sdcard/miyou/record/r.amr");
        record.getParentFile().mkdirs();
        record.createNewFile();
        assertEquals(33, msgs.clear("peer"));
        assertFalse(record.exists());

        // The room table works the same way, keyed by group id. Of r0, r1 and r2, asking with 2
        // and 3 starts at r2, and clear removes all three.
        MultMsgService room = new MultMsgService(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 3; i++) {
            room.save(roomMsg("r" + i));
        }
        assertEquals("r2", room.getScrollData("room_p1", 2, 3).get(0).getMsgContent());
        assertEquals(3, room.clear("room_p1"));
        // Saving on one thread while another reads: each call closes the database they share.
        java.util.concurrent.Future<?> writer = java.util.concurrent.Executors.newSingleThreadExecutor().submit(() -> {
            for (int i = 0; i < 100; i++) room.save(roomMsg("w" + i));
        });
        for (int i = 0; i < 100; i++) room.getScrollData("room_p1", 0, 30);
        // get() waits for the writer and rethrows anything it threw, wrapped in
        // ExecutionException, so a failing save fails the test.
        writer.get();
    }

    /**
     * The text is appended to the time key, so ids stay apart whenever the texts differ, even if
     * two keys come out equal.
     */
    private static MultMsg roomMsg(String text) {
        MultMsg m = new MultMsg();
        m.setId(TimeUtil.getOnlyKeyStr() + text);
        m.setGroupId("room_p1");
        m.setType("isText");
        m.setMsgContent(text);
        return m;
    }

    @Test
    public void aBrokenDownloadIsFetchedAgain() throws Exception {
        com.sun.net.httpserver.HttpServer http = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // A one-element array, so the handler lambda can count its calls.
        int[] calls = { 0 };
        http.createContext("/r.amr", ex -> {
            // A length of 0 makes the response chunked. The first call sends 10 bytes and throws
            // before close, leaving the body unfinished. The second call sends 100 bytes and ends
            // normally.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(new byte[++calls[0] == 1 ? 10 : 100]);
            ex.getResponseBody().flush();
            if (calls[0] == 1) throw new java.io.IOException("connection lost");
            ex.close();
        });
        http.start();
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/r.amr";
        File dir = java.nio.file.Files.createTempDirectory("dl").toFile();
        // The broken first download reports false and the second true. The file ends up exactly
        // 100 bytes, so the 10 partial bytes were not kept in front of the new data.
        assertFalse(FileUtil.download(url, dir + "/", "r.amr"));
        assertTrue(FileUtil.download(url, dir + "/", "r.amr"));
        http.stop(0);
        assertEquals(100, new File(dir, "r.amr").length());
    }

    /**
     * A user as JSON where only the phone and name vary; the list test builds User objects from
     * it.
     */
    private static JSONObject user(String phone, String name) throws Exception {
        return new JSONObject().put("userId", 1).put("userPhone", phone).put("userName", name).put("userIcon", "")
                .put("userSex", "男").put("findTag", "").put("sinoProbe", "").put("perMarker", "").put("distance", "0")
                .put("workYears", "20").put("company", "").put("professionParentName", "").put("professionSonName", "")
                .put("lastLoginTime", "").put("online", false);
    }
}
