package com.landario.miyou.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.landario.miyou.im.sqlite.Msg;
import com.landario.miyou.im.sqlite.MsgService;
import com.landario.miyou.im.util.Md5Encode;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.ConnectionConfiguration;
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

/** Messaging service and chat, with the peer on another phone (a plain XMPP client). */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest extends AppTestBase {
    private ServiceController<MainService> service;
    private XMPPConnection peer;
    private final LinkedBlockingQueue<Message> peerInbox = new LinkedBlockingQueue<>();

    @After
    public void close() {
        if (service != null) service.destroy();
        if (peer != null) peer.disconnect();
    }

    private MainService startService() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        service = Robolectric.buildService(MainService.class, MainService.getIntent()).create().startCommand(0, 0);
        MainService main = service.get();
        waitFor(() -> main.getXmppManager().isAuthenticated());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MainService.class), main.onBind(null));
        return main;
    }

    private void connectPeer(String phone) throws Exception {
        peer = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", server.xmpp.port, "im.example"));
        peer.connect();
        peer.addPacketListener(p -> peerInbox.add((Message) p), new MessageTypeFilter(Message.Type.chat));
        peer.login(phone, new Md5Encode().getMD5ofStr("secret2"), "Smack");
    }

    private void peerSays(String to, String text) throws Exception {
        Message m = new Message(to + "@im.example/Smack", Message.Type.chat);
        m.setProperty("CHAT_TYPE", "isText");
        m.setProperty("CHAT_MESSAGE", text);
        m.setProperty("CHAT_FORM_NAME", "小红");
        m.setProperty("CHAT_FORM_ID", peer.getUser().split("@")[0]);
        m.setBody("{\"CHAT_ID\":\"NULL\"}");
        peer.sendPacket(m);
    }

    @Test
    public void serviceLogsInAndChatSendsAndReceivesLive() throws Exception {
        String me = signUp(newPhone(), "secret1");
        String other = newPhone();
        String myAccount = sp.getString("XMPP_USERNAME", "");
        signUp(other, "secret2");
        sp.edit().putString("XMPP_USERNAME", myAccount).putString("XMPP_PASSWORD", new Md5Encode().getMD5ofStr("secret1")).commit();
        startService();
        connectPeer(other);

        Intent chat = new Intent().putExtra("CHAT_FORM_ID", other).putExtra("CHAT_FORM_NAME", "小红");
        Pu_SayClient say = start(Pu_SayClient.class, chat).get();
        ((EditText) say.findViewById(R.id.say_view_dosay_writing)).setText("你好/smile");
        ((Button) say.findViewById(R.id.say_view_dosay_send)).performClick();

        Message got = peerInbox.poll(20, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("你好/smile", got.getProperty("CHAT_MESSAGE"));
        assertEquals(me, got.getProperty("CHAT_FORM_ID"));
        assertTrue(got.getBody().contains("CHAT_TIME"));
        MsgService msgs = new MsgService(say);
        waitFor(() -> "6".equals(msgs.getScrollData(other, 0, 10).get(0).getState()));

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
        String other = peer.getUser().split("@")[0];
        startService();
        peerSays(me, "在吗");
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
        String me = meAndPeer();
        String other = peer.getUser().split("@")[0];
        peerSays(me, "你不在");
        startService();
        Pu_SayClient say = start(Pu_SayClient.class, new Intent().putExtra("CHAT_FORM_ID", other).putExtra("CHAT_FORM_NAME", "小红")).get();
        ListView list = (ListView) say.findViewById(R.id.say_view_content);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("你不在", new MsgService(say).getScrollData(other, 0, 10).get(0).getMsgContent());
    }

    @Test
    public void pushedNoticeOpensWebPageOrHtml() throws Exception {
        String me = signUp(newPhone(), "secret1");
        startService();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(server.xmpp.pushNotice(me, "1", "key", "活动", "周末聚会", "http://127.0.0.1/notice"));
        waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        Pu_LookupNotice web = start(Pu_LookupNotice.class, open).get();
        assertEquals("http://127.0.0.1/notice", shadowOf((WebView) web.findViewById(R.id.notice_web_content)).getLastLoadedUrl());
        server.xmpp.pushNotice(me, "2", "key", "公告", "新功能", "<b>新功能上线</b>");
        waitFor(() -> shadowOf(nm).getAllNotifications().size() == 2);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            open = shadowOf(n.contentIntent).getSavedIntent();
            if (open.getStringExtra("NOTIFICATION_ID").equals("2")) {
                Pu_LookupNotice html = start(Pu_LookupNotice.class, open).get();
                assertEquals("新功能上线", ((TextView) html.findViewById(R.id.notice_html_content)).getText().toString());
            }
        }
    }
}
