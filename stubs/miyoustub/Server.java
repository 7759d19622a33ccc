package miyoustub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's server, which can't be had: the HTTP API under /miyou/ (mobile.do, the
 * multipart uploads and the files under upload/), the server directory that answers serverIp and
 * serverPort, the cell and Wi-Fi geolocation service, and (in XmppServer) the XMPP server. It keeps
 * users, friendships, bans, topics, joins, photos and voice files in memory and computes every
 * answer from them; the system texts, topic categories, their first topics and those topics' starters,
 * and the known towers come from data/server.json.
 *
 * Usage: Server [httpPort [xmppPort [directoryPort]]] — the directory and the geolocation service
 * also answer on directoryPort (80 for the app's fixed host names).
 */
public class Server {
    static final int PAGE_SIZE = 10;

    public final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** "me>friend" to {userPhone, backup, isBan, isValid}. */
    public final Map<String, JSONObject> friends = new LinkedHashMap<>();
    public final List<JSONObject> topics = new ArrayList<>();
    /** "phone>topicId" for each join. */
    public final List<String> joins = new ArrayList<>();
    public final List<String> reports = new ArrayList<>();
    public final List<String> advices = new ArrayList<>();
    public final List<String> invites = new ArrayList<>();
    /** The request line of each mobile.do call, as a server's access log keeps it. */
    public final List<String> accessLog = new ArrayList<>();
    public JSONObject data;
    public File uploadDir;
    public String versionNo;
    public final XmppServer xmpp;
    private final List<HttpServer> httpServers = new ArrayList<>();
    public int httpPort;

    public Server(int httpPort, int xmppPort, int directoryPort) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/server.json").toPath()),
                StandardCharsets.UTF_8));
        versionNo = data.getJSONObject("version").getString("versionNo");
        JSONArray categories = data.getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            JSONObject c = categories.getJSONObject(i);
            topics.add(topic(c.getString("topicId"), "0", c.getString("topicName"), c.getString("topicDesc"), "", ""));
        }
        JSONArray starters = data.getJSONArray("users");
        for (int i = 0; i < starters.length(); i++) {
            JSONObject s = starters.getJSONObject(i);
            submit(Map.of("phone", s.getString("userPhone"), "password", s.getString("password"), "lat", s.getString("lat"),
                    "lng", s.getString("lng"), "online", "false"));
            user(s.getString("userPhone")).put("userName", s.getString("userName")).put("userSex", s.getString("userSex"))
                    .put("workYears", s.getString("workYears"));
        }
        JSONArray started = data.getJSONArray("topics");
        for (int i = 0; i < started.length(); i++) {
            JSONObject t = started.getJSONObject(i);
            JSONObject u = user(t.getString("createUserPhone"));
            topics.add(topic(String.valueOf(topics.size() + 1), t.getString("parentId"), t.getString("topicName"),
                    t.getString("topicDesc"), u.getString("userName"), u.getString("userPhone")));
        }
        uploadDir = Files.createTempDirectory("miyou-upload").toFile();
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        this.httpPort = api.getAddress().getPort();
        api.createContext("/miyou/mobile.do", this::mobile);
        api.createContext("/miyou/upload/", this::upload);
        httpServers.add(api);
        HttpServer directory = HttpServer.create(new InetSocketAddress("127.0.0.1", directoryPort), 0);
        for (HttpServer s : new HttpServer[] { api, directory }) {
            s.createContext("/miyouIPServer/imServer.do",
                    ex -> send(ex, "{\"serverIp\":\"127.0.0.1\",\"serverPort\":\"" + this.httpPort + "\"}"));
            s.createContext("/loc/json", this::geoLocation);
        }
        httpServers.add(directory);
        xmpp = new XmppServer(this, xmppPort);
        for (HttpServer s : httpServers) {
            s.start();
        }
    }

    public void stop() {
        for (HttpServer s : httpServers) {
            s.stop(0);
        }
        xmpp.stop();
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(args.length > 0 ? Integer.parseInt(args[0]) : 8088,
                args.length > 1 ? Integer.parseInt(args[1]) : 5222, args.length > 2 ? Integer.parseInt(args[2]) : 80);
        System.out.println("MiYou stand-in: HTTP on 127.0.0.1:" + server.httpPort + "/miyou/, XMPP on 127.0.0.1:"
                + server.xmpp.port + ", directory and geolocation on port " + (args.length > 2 ? args[2] : "80"));
    }

    // ---------------------------------------------------------------- HTTP plumbing

    interface Action {
        Object run(Map<String, String> p) throws Exception;
    }

    private final Map<String, Action> actions = new HashMap<>();
    {
        actions.put("checkVersion", p -> new JSONObject().put("versionNo", versionNo)
                .put("updateUrl", "http://127.0.0.1:" + httpPort + "/miyou/" + data.getJSONObject("version").getString("updateUrl")));
        actions.put("getSysCon", p -> {
            JSONArray a = new JSONArray();
            JSONObject con = data.getJSONObject("sysCon");
            for (java.util.Iterator<String> k = con.keys(); k.hasNext();) {
                String name = k.next();
                a.put(new JSONObject().put("sysName", name).put("sysValue", con.getString(name)));
            }
            return a;
        });
        actions.put("submit", this::submit);
        actions.put("getRecommendUsers", p -> {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject u : others(p.get("phone"), p)) {
                if (!"1".equals(p.get("online")) || online(u)) list.add(u);
            }
            return users(list, p, true);
        });
        actions.put("getUser", p -> users.containsKey(p.get("phone")) ? userJson(users.get(p.get("phone")), p) : null);
        actions.put("getMySelf", p -> mySelf(user(p.get("userPhone"))));
        actions.put("editMySelf", p -> result(edit(user(p.get("userPhone")), Integer.parseInt(p.get("index")), p.get("value"))));
        actions.put("saveFriend", p -> {
            user(p.get("userPhone"));
            user(p.get("friendUserPhone"));
            JSONObject f = friend(p.get("userPhone"), p.get("friendUserPhone"));
            if (p.containsKey("isValid")) f.put("isValid", "1".equals(p.get("isValid")));
            if (p.containsKey("isBan")) f.put("isBan", "1".equals(p.get("isBan")));
            if (p.containsKey("backup")) f.put("backup", p.get("backup"));
            return result(true);
        });
        actions.put("getFriendList", p -> {
            JSONArray a = new JSONArray();
            for (Map.Entry<String, JSONObject> e : friends.entrySet()) {
                if (e.getKey().startsWith(p.get("userPhone") + ">")) a.put(e.getValue());
            }
            return a;
        });
        actions.put("getMyFriends", p -> {
            boolean loveMe = "y".equals(p.get("lm"));
            List<JSONObject> list = new ArrayList<>();
            for (Map.Entry<String, JSONObject> e : friends.entrySet()) {
                String[] pair = e.getKey().split(">");
                if (e.getValue().getBoolean("isValid") && pair[loveMe ? 1 : 0].equals(p.get("phone"))) {
                    list.add(users.get(pair[loveMe ? 0 : 1]));
                }
            }
            return users(list, p, false);
        });
        actions.put("getBlackList", p -> {
            List<JSONObject> list = new ArrayList<>();
            for (Map.Entry<String, JSONObject> e : friends.entrySet()) {
                if (e.getKey().startsWith(p.get("userPhone") + ">") && e.getValue().getBoolean("isBan")) {
                    list.add(users.get(e.getKey().split(">")[1]));
                }
            }
            return users(list, p, false);
        });
        actions.put("searchUser", p -> {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject u : others(p.get("userPhone"), p)) {
                if (!empty(p.get("name")) && !u.getString("userName").contains(p.get("name"))) continue;
                if (empty(p.get("no")) || String.valueOf(u.getInt("userId")).equals(p.get("no"))) list.add(u);
            }
            return users(list, p, true);
        });
        actions.put("reportSomeOne", p -> result(!empty(p.get("report")) && users.containsKey(p.get("someOne"))
                && reports.add(p.get("userPhone") + ">" + p.get("someOne") + ":" + p.get("report"))));
        actions.put("saveAdvise", p -> result(!empty(p.get("content")) && advices.add(p.get("phone") + ":" + p.get("content"))));
        actions.put("pointDeal", p -> {
            JSONObject u = user(p.get("phone"));
            boolean ok = u.getString("password").equals(p.get("password")) && !empty(p.get("phoneStr"));
            if (ok) {
                for (String phone : p.get("phoneStr").split(",")) invites.add(p.get("phone") + ">" + phone);
            }
            return result(ok);
        });
        actions.put("getTopicList", p -> {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject t : topics) {
                if (t.getString("parentId").equals(p.get("parentId"))) list.add(t);
            }
            return topicPage(list, p);
        });
        actions.put("saveTopic", p -> {
            JSONObject u = user(p.get("phone"));
            topics.add(topic(String.valueOf(topics.size() + 1), p.get("parentId"), p.get("title"), p.get("content"),
                    u.getString("userName"), p.get("phone")));
            return result(true);
        });
        actions.put("joinTopic", p -> {
            String key = user(p.get("phone")).getString("userPhone") + ">" + p.get("topicId");
            joins.remove(key);
            if ("1".equals(p.get("isJoin"))) joins.add(key);
            return result(true);
        });
        actions.put("isJoinTopic", p -> result(joins.contains(p.get("phone") + ">" + p.get("topicId"))));
        actions.put("getTopicJoinerList", p -> {
            List<JSONObject> list = new ArrayList<>();
            for (String j : joins) {
                if (j.endsWith(">" + p.get("topicId"))) list.add(users.get(j.split(">")[0]));
            }
            return users(list, p, false);
        });
        actions.put("getUserTopicList", p -> {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject t : topics) {
                if (joins.contains(p.get("friendUserPhone") + ">" + t.getString("topicId"))) list.add(t);
            }
            return topicPage(list, p);
        });
        actions.put("deletePhoto", p -> {
            JSONObject u = user(p.get("userPhone"));
            List<String> photos = new ArrayList<>(List.of(u.getString("findTag").split(",")));
            boolean removed = photos.remove(p.get("photo"));
            u.put("findTag", String.join(",", photos));
            return result(removed);
        });
        actions.put("saveRecord", p -> result(p.containsKey("file:record")));
        actions.put("updateHeadImage", p -> {
            JSONObject u = user(p.get("phone"));
            File icon = new File(uploadDir, "icon/" + u.getString("userPhone") + ".jpg");
            icon.getParentFile().mkdirs();
            new File(p.get("file:headIcon")).renameTo(icon);
            u.put("userIcon", "upload/icon/" + icon.getName());
            return result(true);
        });
        actions.put("updatePhoto", p -> {
            JSONObject u = user(p.get("phone"));
            File photo = new File(uploadDir, "photo/com/" + new File(p.get("photo")).getName());
            photo.getParentFile().mkdirs();
            new File(p.get("file:photoImage")).renameTo(photo);
            String photos = u.getString("findTag");
            u.put("findTag", photos.isEmpty() ? photo.getName() : photos + "," + photo.getName());
            return result(true);
        });
    }

    private synchronized void mobile(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = query(ex.getRequestURI().getRawQuery());
            accessLog.add(ex.getRequestURI().toString());
            if ("POST".equals(ex.getRequestMethod())) {
                p.putAll(ex.getRequestHeaders().getFirst("Content-Type").startsWith("multipart/") ? multipart(ex)
                        : query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            Action action = actions.get(p.get("action"));
            Object answer = action == null ? null : action.run(p);
            if (answer == null) {
                send(ex, 404, "unknown");
            } else {
                send(ex, answer.toString());
            }
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e.getMessage()));
        }
    }

    private void upload(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/miyou/upload/".length());
        File file = new File(uploadDir, path);
        if (path.contains("..") || !file.isFile()) {
            send(ex, 404, "not found");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private void geoLocation(HttpExchange ex) throws IOException {
        try {
            JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONArray cells = req.optJSONArray("cell_towers");
            JSONArray wifis = req.optJSONArray("wifi_towers");
            JSONArray known = data.getJSONArray(cells != null ? "cellTowers" : "wifiTowers");
            JSONArray asked = cells != null ? cells : wifis;
            for (int i = 0; i < asked.length(); i++) {
                JSONObject a = asked.getJSONObject(i);
                for (int k = 0; k < known.length(); k++) {
                    JSONObject t = known.getJSONObject(k);
                    boolean same = cells != null
                            ? t.getInt("cid") == a.getInt("cell_id") && t.getInt("lac") == a.getInt("location_area_code")
                                    && t.getInt("mcc") == a.getInt("mobile_country_code") && t.getInt("mnc") == a.getInt("mobile_network_code")
                            : t.getString("mac").equalsIgnoreCase(a.optString("mac_address"));
                    if (same) {
                        send(ex, new JSONObject().put("location", new JSONObject().put("latitude", t.getDouble("latitude"))
                                .put("longitude", t.getDouble("longitude"))).toString());
                        return;
                    }
                }
            }
            send(ex, "{}");
        } catch (Exception e) {
            send(ex, 400, String.valueOf(e.getMessage()));
        }
    }

    static void send(HttpExchange ex, String body) throws IOException {
        send(ex, 200, body);
    }

    static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> p = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) p.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "utf-8"));
            }
        }
        return p;
    }

    /** Text fields by name; each file saved to a temporary file, its path under "file:" + name. */
    private Map<String, String> multipart(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, boundary, 0);
        while (pos >= 0) {
            int headStart = pos + boundary.length + 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            int next = indexOf(body, boundary, headStart);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            String name = head.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            byte[] value = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
            if (head.contains("filename=\"")) {
                String fileName = new File(head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1")).getName();
                File f = "record".equals(name) ? new File(uploadDir, fileName) : File.createTempFile("part", fileName, uploadDir);
                Files.write(f.toPath(), value);
                p.put("file:" + name, f.getPath());
            } else {
                p.put(name, new String(value, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        return p;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int k = 0; k < pattern.length; k++) {
                if (data[i + k] != pattern[k]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- the API's rules

    private JSONObject submit(Map<String, String> p) throws JSONException {
        JSONObject u = users.get(p.get("phone"));
        int result = 2;
        if (u == null) {
            u = new JSONObject().put("userId", 10000 + users.size() + 1).put("userPhone", p.get("phone"))
                    .put("password", p.get("password")).put("userName", "昵称未设").put("userIcon", "upload/icon/male.png")
                    .put("userSex", "男").put("findTag", "").put("sinoProbe", "").put("perMarker", "").put("workYears", "20")
                    .put("company", "").put("professionParentName", "").put("professionSonName", "");
            users.put(p.get("phone"), u);
            result = 1;
        } else if (!u.getString("password").equals(p.get("password"))) {
            return new JSONObject().put("result", 0);
        }
        u.put("lat", Double.parseDouble(p.get("lat"))).put("lng", Double.parseDouble(p.get("lng")))
                .put("online", !"false".equals(p.get("online")))
                .put("lastLoginTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        return new JSONObject().put("result", result);
    }

    private static final String[][] FIELDS = { { "0", "头像", "userIcon" }, { "1", "昵称", "userName" },
            { "2", "最后登录", "lastLoginTime" }, { "3", "性别", "userSex" }, { "4", "手机", "userPhone" },
            { "5", "个人标记", "perMarker" }, { "6", "相册", "findTag" }, { "9", "密码", "password" },
            { "13", "年龄", "workYears" }, { "16", "系统号", "userId" }, { "18", "公司或学校", "company" } };

    private JSONArray mySelf(JSONObject u) throws JSONException {
        JSONArray a = new JSONArray();
        for (String[] f : FIELDS) {
            String value = u.get(f[2]).toString();
            if (f[0].equals("0")) value = value.substring("upload/".length());
            a.put(new JSONObject().put("index", Integer.parseInt(f[0])).put("name", f[1]).put("value", value).put("type", "0"));
        }
        return a;
    }

    private boolean edit(JSONObject u, int index, String value) throws JSONException {
        for (String[] f : FIELDS) {
            if (f[0].equals(String.valueOf(index)) && !f[2].equals("userId") && !f[2].equals("lastLoginTime")) {
                if (f[2].equals("userPhone")) {
                    return false;
                }
                u.put(f[2], index == 0 ? "upload/" + value : value);
                return true;
            }
        }
        return false;
    }

    JSONObject user(String phone) {
        JSONObject u = users.get(phone);
        if (u == null) throw new IllegalArgumentException("no user " + phone);
        return u;
    }

    private JSONObject friend(String me, String other) throws JSONException {
        String key = me + ">" + other;
        if (!friends.containsKey(key)) {
            friends.put(key, new JSONObject().put("userPhone", other).put("backup", "").put("isBan", false).put("isValid", false));
        }
        return friends.get(key);
    }

    private static JSONObject result(boolean ok) throws JSONException {
        return new JSONObject().put("result", ok);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    /** The users other than me of the asked sex ("" for any) and age range ("from,to"). */
    private List<JSONObject> others(String me, Map<String, String> p) throws JSONException {
        String[] range = p.get("age") == null || !p.get("age").contains(",") ? null : p.get("age").split(",");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject u : users.values()) {
            int age = Integer.parseInt(u.getString("workYears"));
            if (!u.getString("userPhone").equals(me)
                    && (empty(p.get("sex")) || u.getString("userSex").equals(p.get("sex")))
                    && (range == null || age >= Integer.parseInt(range[0]) && age <= Integer.parseInt(range[1]))) {
                list.add(u);
            }
        }
        return list;
    }

    private JSONObject userJson(JSONObject u, Map<String, String> p) throws JSONException {
        JSONObject o = new JSONObject(u.toString());
        o.remove("password");
        o.remove("lat");
        o.remove("lng");
        o.put("distance", String.format("%.1f", distance(u, p)));
        o.put("online", online(u));
        return o;
    }

    /** Online: signed in as online and connected over XMPP. */
    private boolean online(JSONObject u) throws JSONException {
        return u.optBoolean("online") && xmpp.isOnline(u.getString("userPhone"));
    }

    /** Meters between the user's last place and the asker's lat/lng. */
    private static double distance(JSONObject u, Map<String, String> p) {
        double lat1 = Math.toRadians(u.optDouble("lat", 0)), lng1 = Math.toRadians(u.optDouble("lng", 0));
        double lat2 = Math.toRadians(Double.parseDouble(p.getOrDefault("lat", "0")));
        double lng2 = Math.toRadians(Double.parseDouble(p.getOrDefault("lng", "0")));
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lng2 - lng1) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private JSONArray users(List<JSONObject> list, Map<String, String> p, boolean byDistance) throws JSONException {
        List<JSONObject> sorted = new ArrayList<>(list);
        if (byDistance) sorted.sort(Comparator.comparingDouble(u -> distance(u, p)));
        JSONArray a = new JSONArray();
        for (JSONObject u : page(sorted, p)) a.put(userJson(u, p));
        return a;
    }

    private JSONArray topicPage(List<JSONObject> list, Map<String, String> p) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject t : page(list, p)) {
            int count = 0;
            for (String j : joins) {
                if (j.endsWith(">" + t.getString("topicId"))) count++;
            }
            a.put(new JSONObject(t.toString()).put("joinUserCount", String.valueOf(count)));
        }
        return a;
    }

    private static <T> List<T> page(List<T> list, Map<String, String> p) {
        int page = Math.max(1, Integer.parseInt(p.getOrDefault("page", "1")));
        int from = Math.min(list.size(), (page - 1) * PAGE_SIZE);
        return list.subList(from, Math.min(list.size(), from + PAGE_SIZE));
    }

    private static JSONObject topic(String id, String parentId, String name, String desc, String creatorName,
            String creatorPhone) throws JSONException {
        return new JSONObject().put("topicId", id).put("parentId", parentId).put("topicName", name).put("topicDesc", desc)
                .put("createUserName", creatorName).put("createUserPhone", creatorPhone).put("joinUserCount", "0")
                .put("readUserCount", "0").put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
    }
}
