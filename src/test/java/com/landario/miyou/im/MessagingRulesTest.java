/*
 * Calls the messaging classes directly, with no XMPP connection, to check three rules. MsgIntent
 * turns a packet into a broadcast intent and a stored row, Notifier keeps per-sender counts and
 * stays quiet at night, and MessagePacketListener routes packets by sender address. The message
 * helper builds every packet with the same properties, so only the sender and the JSON body differ
 * between cases. The Notifier test chooses the local hour by changing the default time zone, and
 * restores the zone in finally so later tests see the real clock.
 */
package com.landario.miyou.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.landario.miyou.im.sqlite.Msg;
import com.landario.miyou.im.sqlite.MsgService;
import com.landario.miyou.im.xmpp.MessagePacketListener;
import com.landario.miyou.im.xmpp.MsgIntent;
import com.landario.miyou.im.xmpp.Notifier;

import java.util.List;
import java.util.TimeZone;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules that messaging rests on: storing incoming messages, notification counts, routing. */
@RunWith(RobolectricTestRunner.class)
public class MessagingRulesTest extends AppTestBase {

    /**
     * Every packet is a text message with content "hi" from name 小红 and id 138. Only the address
     * and the JSON body vary, and the body's CHAT_ID and CHAT_STATE decide whether a row is added
     * or updated.
     */
    private static Message message(String from, String body) {
        Message m = new Message("me@im.example", Message.Type.chat);
        m.setFrom(from);
        m.setProperty("CHAT_TYPE", "isText");
        m.setProperty("CHAT_MESSAGE", "hi");
        m.setProperty("CHAT_FORM_NAME", "小红");
        m.setProperty("CHAT_FORM_ID", "138");
        m.setBody(body);
        return m;
    }

    @Test
    public void msgIntentStoresNewUpdatesKnownAndNullIsAlwaysNew() {
        Context app = RuntimeEnvironment.getApplication();
        MsgIntent msgIntent = new MsgIntent(app);
        MsgService msgs = new MsgService(app);
        // Both packets use CHAT_ID "NULL" and both must be stored, giving two rows, so "NULL"
        // never matches an existing row.
        Intent in = msgIntent.setMsgIntent(message("138@im.example", "{\"CHAT_ID\":\"NULL\",\"CHAT_TIME\":\"t1\"}"), new Intent());
        msgIntent.setMsgIntent(message("138@im.example", "{\"CHAT_ID\":\"NULL\",\"CHAT_TIME\":\"t2\"}"), new Intent());
        // The intent carries the sender id 138 and the CHAT_MESSAGE property as its body, not the
        // JSON text.
        assertEquals("138", in.getStringExtra("MESSAGE_FORM_ID"));
        assertEquals("hi", in.getStringExtra("MESSAGE_BODY"));
        List<Msg> rows = msgs.getScrollData("138", 0, 10);
        assertEquals(2, rows.size());
        // A newly stored incoming row is expected to hold state "6".
        assertEquals("6", rows.get(0).getState());

        Msg mine = new Msg();
        mine.setId("20260101000000000");
        mine.setWithUser("139");
        mine.setIsMe("1");
        mine.setType("isText");
        mine.setState("1");
        msgs.save(mine);
        in = msgIntent.setMsgIntent(message("server@im.example", "{\"CHAT_ID\":\"20260101000000000\",\"CHAT_TIME\":\"t3\",\"CHAT_STATE\":\"3\"}"), new Intent());
        assertEquals("3", msgs.find("20260101000000000").getState());
        // The sender id comes from the stored row, 139, not from the server@ address the packet
        // came from.
        assertEquals("139", in.getStringExtra("MESSAGE_FORM_ID"));

        in = msgIntent.setMsgIntent(message("138@im.example", "not json"), new Intent());
        // A body that is not JSON still yields an intent with the content, but no row is added:
        // 138 stays at 2 rows.
        assertEquals(2, msgs.getCount("138"));
        assertEquals("hi", in.getStringExtra("MESSAGE_BODY"));
    }

    @Test
    public void notifierCountsPerSenderAndKeepsQuietHours() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With a sound preference set, daytime notifications are expected to carry a sound.
        sp.edit().putString("NOTIFICATION_SOUND", "android.resource://com.landario.miyou.im/2131034115").commit();
        TimeZone zone = TimeZone.getDefault();
        try {
            Notifier notifier = new Notifier(app);
            TimeZone.setDefault(zoneWithLocalHour(12));
            notifier.notifyChating("hello", "小红", "138");
            // A CacheCounts body counts as 3 messages, so sender 138 totals 1 + 3 = 4, and the
            // ticker text shows 4.
            notifier.notifyChating("{\"CacheCounts\":3}", "小红", "138");
            notifier.notifyChating("hello", "小明", "139");
            assertEquals(4, sp.getInt("NOTIFI_COUNT138", 0));
            // Notifications are kept one per sender: two senders give two notifications, each with
            // its own id stored under NOTIFI_ID plus the phone.
            assertEquals(2, shadowOf(nm).getAllNotifications().size());
            assertNotEquals(sp.getInt("NOTIFI_ID138", 0), sp.getInt("NOTIFI_ID139", 0));
            Notification day = shadowOf(nm).getNotification(sp.getInt("NOTIFI_ID138", 0));
            assertEquals("您有4条新消息", day.tickerText);
            assertNotNull(day.sound);

            // At local hour 2 the notification for 139 comes without a sound. At the same hour,
            // once SETTINGS_NIGHT_ENABLED is false, the sound returns.
            TimeZone.setDefault(zoneWithLocalHour(2));
            notifier.notifyChating("hello", "小明", "139");
            assertNull(shadowOf(nm).getNotification(sp.getInt("NOTIFI_ID139", 0)).sound);
            sp.edit().putBoolean("SETTINGS_NIGHT_ENABLED", false).commit();
            notifier.notifyChating("hello", "小明", "139");
            assertNotNull(shadowOf(nm).getNotification(sp.getInt("NOTIFI_ID139", 0)).sound);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static TimeZone zoneWithLocalHour(int hour) {
        // This is the current UTC hour, taken from epoch milliseconds.
        int utcHour = (int) (System.currentTimeMillis() / 3600000 % 24);
        // The offset brings the local hour to the one asked for and folds it into -11..12. For
        // example, hour 2 at UTC 20 gives (2 - 20) % 24 = -18, then -18 + 35 = 17, 17 % 24 = 17
        // and 17 - 11 = 6, so GMT+06:00, and 20 + 6 reads as 2. Adding 24 keeps Java's remainder
        // from going negative.
        int offset = ((hour - utcHour) % 24 + 24 + 11) % 24 - 11;
        // %+03d always writes a sign and two digits, for example 6 becomes "+06".
        return TimeZone.getTimeZone(String.format("GMT%+03d:00", offset));
    }

    @Test
    public void packetListenerRoutesRoomAndChatMessages() {
        // Creating MainService reads phone state, so the permission is granted first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainService service = Robolectric.buildService(MainService.class).create().get();
        MessagePacketListener listener = new MessagePacketListener(service.getXmppManager());
        // A room_ address must go out on the room action with the room id as the sender. A plain
        // phone address goes on the chat action, limited to the app's package.
        listener.processPacket(message("room_p3@chat.example/138", "{\"CHAT_ID\":\"NULL\",\"CHAT_TIME\":\"t\"}"));
        listener.processPacket(message("138@im.example/Smack", "{\"CHAT_ID\":\"NULL\",\"CHAT_TIME\":\"t\"}"));
        Intent room = null;
        Intent chat = null;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (sent.getAction().equals("com.landario.show_room_message")) room = sent;
            if (sent.getAction().equals("com.landario.show_message")) chat = sent;
        }
        assertEquals("room_p3", room.getStringExtra("MESSAGE_FORM_ID"));
        assertEquals("138", chat.getStringExtra("MESSAGE_FORM_ID"));
        assertEquals("com.landario.miyou.im", chat.getPackage());
        // The class has no @After, so the service built here is destroyed by hand.
        service.onDestroy();
    }
}
