/*
 * Accepts XMPP clients on a loopback port and serves each socket on its own thread, where
 * Session.next cuts the incoming character stream into top-level elements by counting opening and
 * closing tags. Each element is parsed with DOM: iq elements go to iq, which answers
 * jabber:iq:auth against the accounts in server.users and marks the session online. Message
 * elements are handled only after that login has set the session's phone; otherwise they are
 * dropped. route then sends each message to a room's members, hands out kept messages, or delivers
 * or keeps a direct message. The online, kept and rooms maps are shared by all sessions, and route
 * and noticeKept are synchronized on the server while they use them.
 */
package miyoustub;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the app's XMPP server (domain im.example, rooms at chat.example, the service
 * account server@im.example). Accounts are those the HTTP API made; login is jabber:iq:auth with the
 * stored password hash. Chat messages are relayed with CHAT_TIME added to their JSON body, and the
 * sender is told the message's CHAT_STATE: 6 when delivered, 3 when kept for a user who is away.
 * Kept messages are handed over when that user sends readCacheMessages to server@im.example; at
 * login, that user gets one com.landario.SayClient notice for each sender whose messages are kept. A
 * room message goes to the other members that entered (ComingIn) and have not left (GoOut), from the
 * room's address, and the room tells the sender its state (6). pushNotice sends a notice as a
 * headline message with NOTIFICATION_* properties.
 */
public class XmppServer {
    static final String DOMAIN = "im.example";
    static final String ROOMS = "chat.example";

    final Server server;
    public final int port;
    private final ServerSocket serverSocket;
    private final Map<String, Session> online = new ConcurrentHashMap<>();
    /** For each user who is away, the messages kept: {sender, stanza}. */
    private final Map<String, List<String[]>> kept = new HashMap<>();
    private final Map<String, Set<String>> rooms = new HashMap<>();
    private int ids;

    XmppServer(Server server, int port) throws IOException {
        this.server = server;
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.port = serverSocket.getLocalPort();
        Thread accept = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Session s = new Session(serverSocket.accept());
                    new Thread(s::run, "xmpp-session").start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "xmpp-accept");
        accept.setDaemon(true);
        accept.start();
    }

    boolean isOnline(String phone) {
        return online.containsKey(phone);
    }

    void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Pushes a notice to the user, if online; false when the user is away. */
    public boolean pushNotice(String phone, String id, String apiKey, String title, String message, String uri) {
        Session s = online.get(phone);
        if (s == null) {
            return false;
        }
        s.send("<message type=\"headline\" from=\"server@" + DOMAIN + "\" to=\"" + phone + "@" + DOMAIN + "/Smack\">"
                + properties(new String[][] { { "NOTIFICATION_ID", id }, { "NOTIFICATION_API_KEY", apiKey },
                        { "NOTIFICATION_TITLE", title }, { "NOTIFICATION_MESSAGE", message }, { "NOTIFICATION_URI", uri } })
                + "</message>");
        return true;
    }

    static String properties(String[][] props) {
        StringBuilder sb = new StringBuilder("<properties xmlns=\"http://www.jivesoftware.com/xmlns/xmpp/properties\">");
        for (String[] p : props) {
            sb.append("<property><name>").append(p[0]).append("</name><value type=\"string\">").append(escape(p[1]))
                    .append("</value></property>");
        }
        return sb.append("</properties>").toString();
    }

    static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private synchronized void route(Session from, Element stanza) throws Exception {
        String to = stanza.getAttribute("to");
        String subject = text(stanza, "subject");
        String bare = to.contains("/") ? to.substring(0, to.indexOf('/')) : to;
        String node = bare.contains("@") ? bare.substring(0, bare.indexOf('@')) : bare;
        stanza.setAttribute("from", from.phone + "@" + DOMAIN + "/Smack");
        if (bare.endsWith("@" + ROOMS)) {
            Set<String> members = rooms.computeIfAbsent(node, k -> new LinkedHashSet<>());
            if ("ComingIn".equals(subject)) {
                members.add(from.phone);
            } else if ("GoOut".equals(subject)) {
                members.remove(from.phone);
            } else {
                stanza.setAttribute("from", node + "@" + ROOMS + "/" + from.phone);
                JSONObject body = stampTime(stanza);
                for (String member : members) {
                    Session s = online.get(member);
                    if (!member.equals(from.phone) && s != null) {
                        stanza.setAttribute("to", member + "@" + DOMAIN + "/Smack");
                        s.send(xml(stanza));
                    }
                }
                tellState(from, node + "@" + ROOMS, body, "6");
            }
        } else if (node.equals("server")) {
            if ("readCacheMessages".equals(subject)) {
                List<String[]> waiting = kept.remove(from.phone);
                if (waiting != null) {
                    waiting.forEach(m -> from.send(m[1]));
                }
            }
        } else if (server.users.containsKey(node)) {
            JSONObject body = stampTime(stanza);
            Session s = online.get(node);
            if (s != null) {
                s.send(xml(stanza));
            } else {
                kept.computeIfAbsent(node, k -> new ArrayList<>()).add(new String[] { from.phone, xml(stanza) });
            }
            tellState(from, "server@" + DOMAIN, body, s != null ? "6" : "3");
        }
    }

    /** Tells the sender, from the given address, the state of a message whose JSON body has a CHAT_ID. */
    private static void tellState(Session sender, String address, JSONObject body, String state) throws Exception {
        if (body != null && body.has("CHAT_ID")) {
            JSONObject json = new JSONObject().put("CHAT_ID", body.getString("CHAT_ID"))
                    .put("CHAT_TIME", body.getString("CHAT_TIME")).put("CHAT_STATE", state);
            sender.send("<message type=\"chat\" from=\"" + address + "\" to=\"" + sender.phone + "@" + DOMAIN
                    + "/Smack\"><body>" + escape(json.toString()) + "</body></message>");
        }
    }

    /** At login: one com.landario.SayClient notice for each sender whose messages are kept, with their count. */
    private synchronized void noticeKept(String phone) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String[] m : kept.getOrDefault(phone, List.of())) {
            counts.merge(m[0], 1, Integer::sum);
        }
        counts.forEach((sender, n) -> pushNotice(phone, sender, "", "{\"CacheCounts\":" + n + "}", sender,
                "com.landario.SayClient"));
    }

    /** Adds CHAT_TIME to the JSON body; the body, or null when it is not JSON. */
    private static JSONObject stampTime(Element stanza) {
        Element body = child(stanza, "body");
        try {
            JSONObject json = new JSONObject(body.getTextContent());
            json.put("CHAT_TIME", new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
            body.setTextContent(json.toString());
            return json;
        } catch (Exception e) {
            return null;
        }
    }

    static Element child(Element e, String name) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    static String text(Element e, String name) {
        Element c = child(e, name);
        return c == null ? null : c.getTextContent();
    }

    static String xml(Element e) throws Exception {
        StringWriter out = new StringWriter();
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.transform(new DOMSource(e), new StreamResult(out));
        return out.toString();
    }

    private class Session {
        final Socket socket;
        Writer out;
        String phone;

        Session(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(String xml) {
            try {
                out.write(xml);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            if (phone != null) {
                online.remove(phone, this);
            }
            try {
                socket.close();
            } catch (IOException e) {
                // closed
            }
        }

        void run() {
            try {
                out = new java.io.OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
                String stanza;
                while ((stanza = next(in)) != null) {
                    if (stanza.startsWith("<stream:stream")) {
                        send("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns='jabber:client' "
                                + "xmlns:stream='http://etherx.jabber.org/streams' id='s" + (++ids) + "' from='" + DOMAIN
                                + "' version='1.0'><stream:features></stream:features>");
                        continue;
                    }
                    Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .parse(new ByteArrayInputStream(stanza.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
                    if (e.getTagName().equals("iq")) {
                        iq(e);
                    } else if (e.getTagName().equals("message") && phone != null) {
                        route(this, e);
                    }
                }
            } catch (Exception e) {
                // the client went away
            } finally {
                close();
            }
        }

        private void iq(Element e) {
            String id = e.getAttribute("id");
            Element query = child(e, "query");
            if (query != null && "jabber:iq:auth".equals(query.getAttribute("xmlns"))) {
                String user = text(query, "username");
                if (e.getAttribute("type").equals("get")) {
                    send("<iq type='result' id='" + id + "'><query xmlns='jabber:iq:auth'><username>" + escape(user)
                            + "</username><password/><resource/></query></iq>");
                    return;
                }
                JSONObject account = server.users.get(user);
                if (account != null && account.optString("password").equals(text(query, "password"))) {
                    phone = user;
                    online.put(phone, this);
                    send("<iq type='result' id='" + id + "'/>");
                    noticeKept(phone);
                } else {
                    send("<iq type='error' id='" + id + "'><error code='401' type='auth'><not-authorized "
                            + "xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
                }
            } else if (e.getAttribute("type").equals("get") || e.getAttribute("type").equals("set")) {
                send("<iq type='result' id='" + id + "'>"
                        + (query != null ? "<query xmlns='" + query.getAttribute("xmlns") + "'/>" : "") + "</iq>");
            }
        }

        /** The next top-level element as text, the stream header, or null at the stream's end. */
        private String next(Reader in) throws IOException {
            StringBuilder sb = new StringBuilder();
            int depth = 0;
            int c;
            while ((c = in.read()) != -1) {
                sb.append((char) c);
                if (c != '>') {
                    continue;
                }
                int open = sb.lastIndexOf("<");
                String tag = sb.substring(open);
                if (tag.startsWith("<?") || tag.startsWith("<!")) {
                    sb.setLength(open);
                } else if (tag.startsWith("<stream:stream")) {
                    return tag;
                } else if (tag.startsWith("</stream:stream")) {
                    return null;
                } else if (tag.startsWith("</")) {
                    depth--;
                } else if (!tag.endsWith("/>")) {
                    depth++;
                }
                if (depth == 0 && sb.toString().trim().length() > 0) {
                    return sb.toString().trim();
                }
            }
            return null;
        }
    }
}
