/*
 * Runs the real MainService against the local server's XMPP and HTTP endpoints, with a second
 * account signed in through a plain Smack connection as the peer. Tests sign up accounts through
 * AppTestBase, start the service and wait for it to authenticate, then drive the chat, room and
 * notice screens. They check what the peer receives, what the message tables hold and which
 * notifications appear. The service controller and peer connection are fields so that close can
 * release both after each test, and peerInbox gathers the peer's chat packets from Smack's thread
 * for timed polls.
 */
package com.landario.miyou.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.app.ProgressDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.webkit.WebView;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.landario.miyou.im.sqlite.Msg;
import com.landario.miyou.im.sqlite.MsgService;
import com.landario.miyou.im.sqlite.MultMsgService;
import com.landario.miyou.im.util.Md5Encode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Messaging service and chat, with the peer on another phone (a plain XMPP client). */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest extends AppTestBase {
    /**
     * Set by createService. A test that destroys the service itself nulls this so close does not
     * destroy it twice.
     */
    private ServiceController<MainService> service;
    private XMPPConnection peer;
    /**
     * A blocking queue, because the Smack listener adds from its own thread while the test polls
     * with a timeout.
     */
    private final LinkedBlockingQueue<Message> peerInbox = new LinkedBlockingQueue<>();

    @After
    public void close() {
        if (service != null) service.destroy();
        if (peer != null) peer.disconnect();
    }

    private MainService createService() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The service is created and then started with its own intent. Login runs in the
        // background, so callers that need a session wait for isAuthenticated.
        service = Robolectric.buildService(MainService.class, MainService.getIntent()).create().startCommand(0, 0);
        return service.get();
    }

    private MainService startService() {
        MainService main = createService();
        // Screens bind to MainService. Registering this instance's binder makes Robolectric's
        // bindService hand them this same service.
        waitFor(() -> main.getXmppManager().isAuthenticated());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MainService.class), main.onBind(null));
        return main;
    }

    private void connectPeer(String phone) throws Exception {
        peer = signInOverXmpp(phone);
        // Only chat-type packets are queued, so the cast to Message holds.
        peer.addPacketListener(p -> peerInbox.add((Message) p), new MessageTypeFilter(Message.Type.chat));
    }

    private String peerPhone() {
        // The peer's user is phone@domain/resource, and the phone is the part before @.
        return peer.getUser().split("@")[0];
    }

    /**
     * Builds a packet the way the app expects one, with type, content, sender name and phone as
     * properties. The body's CHAT_ID "NULL" marks it as a new message to be stored.
     */
    private Message peerMessage(String to, String type, String content) {
        Message m = new Message(to, Message.Type.chat);
        m.setProperty("CHAT_TYPE", type);
        m.setProperty("CHAT_MESSAGE", content);
        m.setProperty("CHAT_FORM_NAME", "小红");
        m.setProperty("CHAT_FORM_ID", peerPhone());
        m.setBody("{\"CHAT_ID\":\"NULL\"}");
        return m;
    }

    private void peerSays(String to, String text) {
        // Sends text to the given phone's account on im.example.
        peer.sendPacket(peerMessage(to + "@im.example/Smack", "isText", text));
    }

    @Test
    public void serviceLogsInAndChatSendsAndReceivesLive() throws Exception {
        String me = signUp(newPhone(), "secret1");
        String other = newPhone();
        String myAccount = sp.getString("XMPP_USERNAME", "");
        // Signing up the second account overwrites the stored credentials, so my name and password
        // hash are written back for the service to log in as me.
        signUp(other, "secret2");
        sp.edit().putString("XMPP_USERNAME", myAccount).putString("XMPP_PASSWORD", new Md5Encode().getMD5ofStr("secret1")).commit();
        startService();
        connectPeer(other);

        Intent chat = new Intent().putExtra("CHAT_FORM_ID", other).putExtra("CHAT_FORM_NAME", "小红");
        Pu_SayClient say = start(Pu_SayClient.class, chat).get();
        ((EditText) say.findViewById(R.id.say_view_dosay_writing)).setText("你好/smile");
        ((Button) say.findViewById(R.id.say_view_dosay_send)).performClick();

        // The peer must receive my text with my phone as CHAT_FORM_ID and a CHAT_TIME in the JSON
        // body.
        Message got = peerInbox.poll(20, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("你好/smile", got.getProperty("CHAT_MESSAGE"));
        assertEquals(me, got.getProperty("CHAT_FORM_ID"));
        assertTrue(got.getBody().contains("CHAT_TIME"));
        MsgService msgs = new MsgService(say);
        // The newest row for the chat is my sent message, and it should reach state "6" once
        // sending completes.
        waitFor(() -> "6".equals(msgs.getScrollData(other, 0, 10).get(0).getState()));

        // A reply that arrives while the chat is open must show as the second list item, be stored
        // as the second row, and put the peer at the top of the recent-contacts cache.
        peerSays(me, "你也好");
        ListView list = (ListView) say.findViewById(R.id.say_view_content);
        waitFor(() -> list.getAdapter().getCount() == 2);
        List<Msg> history = msgs.getScrollData(other, 0, 10);
        assertEquals("你也好", history.get(1).getMsgContent());
        assertEquals(other, new com.landario.miyou.im.dao.impl.CacheDaoImpl(sp).getRecentUserList().get(0).getUserPhone());
    }

    private String meAndPeer() throws Exception {
        String other = signUp(newPhone(), "secret2");
        String me = signUp(newPhone(), "secret1");
        connectPeer(other);
        return me;
    }

    @Test
    public void incomingMessageOutsideItsChatIsStoredAndNotifiedPerSender() throws Exception {
        String me = meAndPeer();
        String other = peerPhone();
        startService();
        peerSays(me, "在吗");
        // The count is awaited at 1 before the second message, so the counter is seen to rise per
        // message, to 2. Both messages share one notification that opens Pu_SayClient with the
        // sender.
        waitFor(() -> sp.getInt("NOTIFI_COUNT" + other, 0) == 1);
        peerSays(me, "在吗?");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> sp.getInt("NOTIFI_COUNT" + other, 0) == 2);
        assertEquals(2, new MsgService(RuntimeEnvironment.getApplication()).getCount(other));
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Pu_SayClient.class.getName(), open.getComponent().getClassName());
        assertEquals(other, open.getStringExtra("CHAT_FORM_ID"));
    }

    @Test
    public void messagesSentWhileAwayArriveWhenTheChatOpens() throws Exception {
        // The peer sends before my service has logged in, so the message reaches me only after
        // login. Opening the notification's intent must then list it in the chat.
        String me = meAndPeer();
        String other = peerPhone();
        peerSays(me, "你不在");
        startService();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> sp.getInt("NOTIFI_COUNT" + other, 0) == 1);
        Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        Pu_SayClient say = start(Pu_SayClient.class, open).get();
        ListView list = (ListView) say.findViewById(R.id.say_view_content);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("你不在", new MsgService(say).getScrollData(other, 0, 10).get(0).getMsgContent());
    }

    @Test
    public void pushedNoticeOpensWebPageOrHtml() throws Exception {
        String me = signUp(newPhone(), "secret1");
        startService();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // pushNotice returns whether delivery succeeded. Notice 1 carries a URL, which
        // Pu_LookupNotice loads in its web view; a NOTIFICATION_URI extra replaces that URL.
        assertTrue(server.xmpp.pushNotice(me, "1", "key", "活动", "周末聚会", "http://127.0.0.1/notice"));
        waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        Pu_LookupNotice web = start(Pu_LookupNotice.class, open).get();
        assertEquals("http://127.0.0.1/notice", shadowOf((WebView) web.findViewById(R.id.notice_web_content)).getLastLoadedUrl());
        web = start(Pu_LookupNotice.class, new Intent(open).putExtra("NOTIFICATION_URI", "https://127.0.0.1/notice")).get();
        assertEquals("https://127.0.0.1/notice", shadowOf((WebView) web.findViewById(R.id.notice_web_content)).getLastLoadedUrl());
        // Notice 2 carries HTML, which must show as plain text in the TextView.
        server.xmpp.pushNotice(me, "2", "key", "公告", "新功能", "<b>新功能上线</b>");
        waitFor(() -> shadowOf(nm).getAllNotifications().size() == 2);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            open = shadowOf(n.contentIntent).getSavedIntent();
            // The notice is found by NOTIFICATION_ID, so the test does not depend on notification
            // order.
            if (open.getStringExtra("NOTIFICATION_ID").equals("2")) {
                Pu_LookupNotice html = start(Pu_LookupNotice.class, open).get();
                assertEquals("新功能上线", ((TextView) html.findViewById(R.id.notice_html_content)).getText().toString());
            }
        }
    }

    private Pu_SayClient openChat(String other) {
        return start(Pu_SayClient.class, new Intent().putExtra("CHAT_FORM_ID", other).putExtra("CHAT_FORM_NAME", "小红")).get();
    }

    private static void clickRow(ListView list, int position) {
        // performItemClick needs a row view, so one is built through the adapter for that
        // position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void bootAndMyProfilesGoMainStartTheService() {
        signUp(newPhone(), "secret1");
        // The boot receiver must start the service by its action and store the notify icon in
        // preferences.
        new BootUpReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("com.landario.MainService", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertEquals(R.drawable.notify_icon, sp.getInt("NOTIFICATION_ICON", 0));
        sp.edit().putBoolean("NO_FINISH_USER", true).commit();
        // The gomain button must also start the service, open Main and clear NO_FINISH_USER.
        M_Mo_MySelf mySelf = start(M_Mo_MySelf.class, new Intent().putExtra("NEED_LOADING_MYSELF", true)).get();
        ((Button) mySelf.findViewById(R.id.lookup_me_gomain)).performClick();
        assertEquals("com.landario.MainService", shadowOf(mySelf).getNextStartedService().getAction());
        assertEquals(Main.class.getName(), shadowOf(mySelf).getNextStartedActivity().getComponent().getClassName());
        assertFalse(sp.getBoolean("NO_FINISH_USER", true));
    }

    @Test
    public void serviceReconnectsWhenTheNetworkComesBack() {
        signUp(newPhone(), "secret1");
        MainService main = startService();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network plus the connectivity broadcast should make the service drop its
        // session. Reporting Wi-Fi as connected should make it log in again.
        shadowOf(cm).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> !main.getXmppManager().isAuthenticated());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> main.getXmppManager().isAuthenticated());

        // After a manual disconnect, a data-connected event on the telephony listener the service
        // registered must also reconnect.
        main.disconnect();
        waitFor(() -> !main.getXmppManager().isAuthenticated());
        android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).getListener().onDataConnectionStateChanged(android.telephony.TelephonyManager.DATA_CONNECTED);
        waitFor(() -> main.getXmppManager().isAuthenticated());
    }

    @Test
    public void aServiceDestroyedAtOnceStaysDisconnected() {
        signUp(newPhone(), "secret1");
        MainService main = createService();
        // The service is destroyed right after creation, likely before its login finishes. Once
        // its executor has terminated, it must not have authenticated.
        service.destroy();
        service = null;
        waitFor(() -> main.getExecutorService().isTerminated());
        assertFalse(main.getXmppManager().isAuthenticated());
    }

    @Test
    public void aRefusedLoginLeavesNoConnectionOpenBehindTheNext() {
        signUp(newPhone(), "secret1");
        // With the wrong password the connection opens but login fails. A second connect must
        // replace that connection and close the first.
        sp.edit().putString("XMPP_PASSWORD", "wrong").commit();
        MainService main = createService();
        waitFor(() -> main.getXmppManager().getConnection() != null && main.getXmppManager().getConnection().isConnected());
        XMPPConnection first = main.getXmppManager().getConnection();
        main.connect();
        waitFor(() -> main.getXmppManager().getConnection() != first);
        assertFalse(first.isConnected());
    }

    @Test
    public void failedMessageIsResentAfterTheReconnectBar() throws Exception {
        String me = meAndPeer();
        String other = peerPhone();
        MainService main = startService();
        Pu_SayClient say = openChat(other);
        // With XMPP down, a send is stored with state "2" and shows the reconnect bar. Tapping the
        // bar reconnects and hides it, and tapping the row resends the message until its state
        // reaches "6" and the peer receives it.
        main.getXmppManager().disconnect();
        ((EditText) say.findViewById(R.id.say_view_dosay_writing)).setText("断线了");
        ((Button) say.findViewById(R.id.say_view_dosay_send)).performClick();
        MsgService msgs = new MsgService(say);
        assertEquals("2", msgs.getScrollData(other, 0, 10).get(0).getState());
        View bar = say.findViewById(R.id.say_view_toast);
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.performClick();
        waitFor(() -> bar.getVisibility() == View.GONE);
        ListView list = (ListView) say.findViewById(R.id.say_view_content);
        waitFor(() -> list.getAdapter().getCount() == 1);
        clickRow(list, 0);
        // The adapter's items are maps, and each row's state is kept under "state".
        waitFor(() -> "6".equals(((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("state")));
        assertEquals("断线了", peerInbox.poll(20, java.util.concurrent.TimeUnit.SECONDS).getProperty("CHAT_MESSAGE"));

        // Telling each bound connection that the service is gone, and then sending net_connect,
        // must put the connect-failure text in the bar.
        for (android.content.ServiceConnection c : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
            c.onServiceDisconnected(null);
        }
        // setPackage limits the broadcast to the app's own receivers.
        say.sendBroadcast(new Intent("com.landario.net_connect").setPackage(say.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("网络连接失败 ，点击连接", ((TextView) say.findViewById(R.id.say_view_toast_content)).getText().toString());
    }

    @Test
    public void voiceMessagesAreRecordedUploadedSentAndPlayed() throws Exception {
        String me = meAndPeer();
        String other = peerPhone();
        startService();
        Pu_SayClient say = openChat(other);
        // The switch shows the voice panel. Pressing record sets recordFile, and the test fills it
        // with 2500 bytes before release.
        say.findViewById(R.id.say_view_dosay_switch).performClick();
        View record = say.findViewById(R.id.say_view_dosay_record);
        assertEquals(View.VISIBLE, say.findViewById(R.id.say_view_dosay_voice).getVisibility());
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        File recorded = ReflectionHelpers.getField(say, "recordFile");
        Files.write(recorded.toPath(), new byte[2500]);
        // Holds the press for just over a second before release.
        Thread.sleep(1100);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Message got = peerInbox.poll(20, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("isRecord", got.getProperty("CHAT_TYPE"));
        assertEquals(recorded.getName(), got.getProperty("CHAT_MESSAGE"));
        // The released recording is uploaded to the server's upload directory and sent as isRecord
        // with the file name and a size of "2k" for 2500 bytes.
        assertEquals("2k", got.getProperty("CHAT_RECORD_SIZE"));
        assertTrue(new File(server.uploadDir, recorded.getName()).isFile());
        waitFor(() -> "6".equals(new MsgService(say).getScrollData(other, 0, 10).get(0).getState()));

        // The peer's voice file is placed in the upload directory so the app can fetch it when its
        // row is clicked.
        Files.write(new File(server.uploadDir, "peer_voice.amr").toPath(), new byte[1000]);
        Message voice = peerMessage(me + "@im.example/Smack", "isRecord", "peer_voice.amr");
        voice.setProperty("CHAT_RECORD_SIZE", "1k");
        voice.setProperty("CHAT_RECORD_LONG", "2’");
        peer.sendPacket(voice);
        ListView list = (ListView) say.findViewById(R.id.say_view_content);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // ShadowMediaPlayer needs media info for a data source before it plays it. This gives the
        // download path a 2000 ms duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/miyou/record/peer_voice.amr"), new ShadowMediaPlayer.MediaInfo(2000, 0));
        clickRow(list, 1);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && "正在播放.....".equals(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
        // Playing must have downloaded the file to the record directory and shown the progress
        // dialog.
        assertTrue(new File("/sdcard/miyou/record/peer_voice.amr").isFile());
    }

    @Test
    public void historyProfileAndClear() throws Exception {
        String me = meAndPeer();
        String other = peerPhone();
        startService();
        Pu_SayClient say = openChat(other);
        peerSays(me, "第一句");
        ListView list = (ListView) say.findViewById(R.id.say_view_content);
        waitFor(() -> list.getAdapter().getCount() == 1);
        MsgService msgs = new MsgService(say);
        Msg kept = msgs.getScrollData(other, 0, 1).get(0);
        // i from 10 to 69 saves 60 copies under distinct ids, so with the first message the chat
        // holds 61 rows.
        for (int i = 10; i < 70; i++) {
            kept.setId("h" + i);
            msgs.save(kept);
        }

        say.onOptionsItemSelected(new RoboMenuItem(2));
        Intent logs = shadowOf(say).getNextStartedActivity();
        Pu_SC_Logs history = start(Pu_SC_Logs.class, logs).get();
        ListView logList = (ListView) history.findViewById(R.id.topic_list_list);
        // The log list shows 30 rows plus one footer item. Two next clicks load 60 and then the
        // last 1, giving 61 plus the footer.
        assertEquals(30 + 1, logList.getAdapter().getCount());
        history.findViewById(R.id.list_foot_next_btn).performClick();
        history.findViewById(R.id.list_foot_next_btn).performClick();
        assertEquals(61 + 1, logList.getAdapter().getCount());

        // The profile menu item needs the peer's details loaded in the user field, so the test
        // waits for them.
        waitFor(() -> ReflectionHelpers.getField(say, "user") != null);
        say.onOptionsItemSelected(new RoboMenuItem(0));
        Intent profile = shadowOf(say).getNextStartedActivity();
        assertEquals(Pu_LookupUser.class.getName(), profile.getComponent().getClassName());
        assertEquals(other, profile.getStringExtra("userPhone"));

        // Clearing from a new chat screen must empty both the table and the list.
        Pu_SayClient again = openChat(other);
        again.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals(0, new MsgService(again).getCount(other));
        assertEquals(0, ((ListView) again.findViewById(R.id.say_view_content)).getAdapter().getCount());
    }

    @Test
    public void topicRoomMembersSeeEachOtherLiveUntilTheyLeave() throws Exception {
        String me = meAndPeer();
        Message in = new Message("room_p7@chat.example/Smack", Message.Type.chat);
        in.setSubject("ComingIn");
        // A ComingIn subject sent to room_p7 joins the peer to the room before my service starts.
        peer.sendPacket(in);
        startService();
        org.robolectric.android.controller.ActivityController<M_T_RoomClient> room =
                Robolectric.buildActivity(M_T_RoomClient.class, new Intent().putExtra("CHAT_FORM_ID", "room_p7").putExtra("CHAT_FORM_NAME", "运动")).setup();
        // The room screen's chat is set up in the background, so sending waits for it. My message
        // must reach the peer from the room address and reach state "6".
        waitFor(() -> ReflectionHelpers.getField(room.get(), "chat") != null);
        ((EditText) room.get().findViewById(R.id.say_view_dosay_writing)).setText("周末打球");
        ((Button) room.get().findViewById(R.id.say_view_dosay_send)).performClick();
        Message got = peerInbox.poll(20, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("周末打球", got.getProperty("CHAT_MESSAGE"));
        assertTrue(got.getFrom().startsWith("room_p7@chat.example"));
        waitFor(() -> "6".equals(new MultMsgService(room.get()).getScrollData("room_p7", 0, 1).get(0).getState()));

        // The peer's room message must appear as the second list item and be stored as the second
        // row.
        peer.sendPacket(peerMessage("room_p7@chat.example/Smack", "isText", "算我一个"));
        ListView list = (ListView) room.get().findViewById(R.id.say_view_content);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("算我一个", new MultMsgService(room.get()).getScrollData("room_p7", 1, 2).get(0).getMsgContent());

        // Once the room screen is stopped, a SendMsg packet must not be stored, so the count stays
        // 2. The sleeps give the packet time to arrive, since the absence of a row cannot be
        // awaited.
        room.pause().stop();
        Thread.sleep(300);
        Message after = new Message("room_p7@chat.example/Smack", Message.Type.chat);
        after.setSubject("SendMsg");
        after.setBody("{\"CHAT_ID\":\"NULL\"}");
        peer.sendPacket(after);
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, new MultMsgService(room.get()).getCount("room_p7"));
    }
}
