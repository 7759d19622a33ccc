/*
 * Acts as the app's client for a remote "mobile.do" action endpoint: each method reads the current
 * user's phone (XMPP_USERNAME), stored GPS coordinates or filter settings from the shared
 * preferences, builds an action query string, and hands it with the domain from MiYouServer to
 * JsonDao, or to FormUtil and FileUtil for uploads and downloads. Read methods either return
 * parsed User or Topic objects, or return only a success flag and write the raw JSON back into the
 * same preferences under fixed keys. In every method except uploadRecord and downloadRecord,
 * request and parse exceptions are caught and logged, so failure shows up as false, -1, null, a
 * partial or empty list, or an empty map. getMySelf can rewrite XMPP_USERNAME, which every later
 * request reads as the caller's identity.
 */
package com.landario.miyou.im.dao.impl;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.landario.miyou.im.bean.Topic;
import com.landario.miyou.im.bean.User;
import com.landario.miyou.im.constant.MiYouServer;
import com.landario.miyou.im.dao.WebDao;
import com.landario.miyou.im.util.FileUtil;
import com.landario.miyou.im.util.FormUtil;
import com.landario.miyou.im.util.ImageUtil;
import com.landario.miyou.im.util.JsonDao;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebDaoImpl implements WebDao {
    /**
     * Supplies the domain that is prefixed to every action URL; obtained once, from the same
     * preferences, when this object is built.
     */
    private MiYouServer miYouServer;
    /**
     * Read for request parameters and written with fetched JSON, so the boolean-returning fetch
     * methods deliver their data through these keys rather than through their return values.
     */
    private SharedPreferences sharedPreferences;

    public WebDaoImpl(SharedPreferences sp) {
        this.sharedPreferences = sp;
        this.miYouServer = MiYouServer.getInstance(sp);
    }

    @Override
    public Map<String, String> checkVersion() {
        String actionUrl = "mobile.do?action=checkVersion";
        Map<String, String> resultMap = new HashMap<String, String>();
        try {
            JSONObject jsonObject = JsonDao.getSingleContent(this.miYouServer.getServerDomain(), actionUrl);
            String versionNo = jsonObject.getString("versionNo");
            String updateUrl = jsonObject.getString("updateUrl");
            // The version string is the key, not the value: a response with versionNo "2.1" yields
            // the map {"2.1" -> updateUrl}.
            resultMap.put(versionNo, updateUrl);
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "checkVersion error: " + e.getMessage());
        }
        return resultMap;
    }

    @Override
    public boolean getNearbyUsers(int page) {
        // Coordinates are stored as strings; the default "0" gives 0.0 when no fix is saved. A
        // non-numeric stored value throws NumberFormatException here, outside the try block, so it
        // reaches the caller instead of being logged.
        double lat = Double.parseDouble(this.sharedPreferences.getString("GPS_LAT", "0"));
        double lng = Double.parseDouble(this.sharedPreferences.getString("GPS_LNG", "0"));
        String phone = this.sharedPreferences.getString("XMPP_USERNAME", "");
        // The age range defaults to "0,100" and is sent as-is as the age parameter; online
        // defaults to "2".
        String scope = this.sharedPreferences.getString("NEARBY_SELECT_AGE", "0,100");
        String sex = this.sharedPreferences.getString("NEARBY_SELECT_SEX", "");
        String online = this.sharedPreferences.getString("NEARBY_SELECT_ONLINE", "2");
        // Doubles are concatenated in Java's form, so with no saved fix and page 3 the tail reads
        // "&lat=0.0&lng=0.0&...&page=3&ver=2.0&online=2".
        String actionUrl = "mobile.do?action=getRecommendUsers&phone=" + phone + "&lat=" + lat + "&lng=" + lng + "&sex=" + sex + "&age=" + scope + "&page=" + page + "&ver=2.0&online=" + online;
        boolean result = true;
        try {
            JSONArray jArray = JsonDao.getArrayContent(this.miYouServer.getServerDomain(), actionUrl);
            // Each page is cached under its own key, e.g. page 2 goes to "USER_RECOMENDS2"; commit
            // writes synchronously before true is returned.
            this.sharedPreferences.edit().putString("USER_RECOMENDS" + page, jArray.toString()).commit();
        } catch (Exception e) {
            result = false;
            Log.e(this.getClass().getName(), "get recommend users error: " + e.getMessage());
        }
        return result;
    }

    @Override
    public boolean getSysCon() {
        String actionUrl = "mobile.do?action=getSysCon";
        boolean result = true;
        try {
            JSONArray jArray = JsonDao.getArrayContent(this.miYouServer.getServerDomain(), actionUrl);
            // An empty response leaves the previous SYSTEM_CONFIG untouched, yet the method still
            // reports true.
            if (jArray.length() > 0) {
                this.sharedPreferences.edit().putString("SYSTEM_CONFIG", jArray.toString()).commit();
            }
        } catch (Exception e) {
            result = false;
            Log.e(this.getClass().getName(), "get sysCon error: " + e.getMessage());
        }
        return result;
    }

    @Override
    public boolean refreshEasyUserList() {
        String phone = this.sharedPreferences.getString("XMPP_USERNAME", "");
        String actionUrl = "mobile.do?action=getFriendList&userPhone=" + phone;
        boolean result = true;
        try {
            JSONArray jArray = JsonDao.getArrayContent(this.miYouServer.getServerDomain(), actionUrl);
            JSONArray friendJArray = new JSONArray();
            JSONArray blackJArray = new JSONArray();
            // The two flags are tested independently, so an entry with both isBan and isValid true
            // lands in both lists. A missing flag throws JSONException mid-loop, and then neither
            // list is saved.
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject object = jArray.getJSONObject(i);
                if (object.getBoolean("isBan")) {
                    blackJArray.put(object);
                }
                if (object.getBoolean("isValid")) {
                    friendJArray.put(object);
                }
            }
            // Both lists are replaced wholesale in two separate commits rather than merged with
            // earlier contents.
            this.sharedPreferences.edit().putString("USER_FRIEND_LIST", friendJArray.toString()).commit();
            this.sharedPreferences.edit().putString("USER_BLACK_LIST", blackJArray.toString()).commit();
        } catch (Exception e) {
            result = false;
            Log.e(this.getClass().getName(), "get easyFriend error: " + e.getMessage());
        }
        return result;
    }

    @Override
    public boolean getTopicList(String parentId, int page) {
        String phone = this.sharedPreferences.getString("XMPP_USERNAME", "");
        double lat = Double.parseDouble(this.sharedPreferences.getString("GPS_LAT", "0"));
        double lng = Double.parseDouble(this.sharedPreferences.getString("GPS_LNG", "0"));
        String actionUrl = "mobile.do?action=getTopicList&parentId=" + parentId + "&userPhone=" + phone + "&lat=" + lat + "&lng=" + lng + "&page=" + page;
        boolean result = true;
        try {
            JSONArray jArray = JsonDao.getArrayContent(this.miYouServer.getServerDomain(), actionUrl);
            JSONArray proJArray = new JSONArray();
            // Copies every element unchanged; the copy is stored per parent, e.g. parentId "5"
            // goes to "USER_TOPIC_LIST_5", and because page is not in the key, each page
            // overwrites the previous one.
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject object = jArray.getJSONObject(i);
                proJArray.put(object);
            }
            this.sharedPreferences.edit().putString("USER_TOPIC_LIST_" + parentId, proJArray.toString()).commit();
        } catch (Exception e) {
            result = false;
            Log.e(this.getClass().getName(), "get topic error: " + e.getMessage());
        }
        return result;
    }

    @Override
    public List<User> getTopicJoinerList(String topicId, int page) {
        String phone = this.sharedPreferences.getString("XMPP_USERNAME", "");
        double lat = Double.parseDouble(this.sharedPreferences.getString("GPS_LAT", "0"));
        double lng = Double.parseDouble(this.sharedPreferences.getString("GPS_LNG", "0"));
        // Users are added one by one, so if element 3 fails to parse, the ones built before it are
        // still returned.
        List<User> userList = new ArrayList<User>();
        try {
            String actionUrl = "mobile.do?action=getTopicJoinerList&userPhone=" + phone + "&topicId=" + topicId + "&lat=" + lat + "&lng=" + lng + "&page=" + page;
            JSONArray jArray = JsonDao.getArrayContent(this.miYouServer.getServerDomain(), actionUrl);
            for (int i = 0; i < jArray.length(); i++) {
                userList.add(new User(jArray.getJSONObject(i)));
            }
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "get topic joiner list error: " + e.getMessage());
        }
        return userList;
    }

    @Override
    public List<Topic> getUserTopicList(String friendUserPhone, int page) {
        String phone = this.sharedPreferences.getString("XMPP_USERNAME", "");
        double lat = Double.parseDouble(this.sharedPreferences.getString("GPS_LAT", "0"));
        double lng = Double.parseDouble(this.sharedPreferences.getString("GPS_LNG", "0"));
        String actionUrl = "mobile.do?action=getUserTopicList&friendUserPhone=" + friendUserPhone + "&userPhone=" + phone + "&lat=" + lat + "&lng=" + lng + "&page=" + page;
        // As with the joiner list, a parse failure partway through returns the topics already
        // built.
        List<Topic> topicList = new ArrayList<Topic>();
        try {
            JSONArray jArray = JsonDao.getArrayContent(this.miYouServer.getServerDomain(), actionUrl);
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject object = jArray.getJSONObject(i);
                topicList.add(new Topic(object));
            }
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "get topic error: " + e.getMessage());
        }
        return topicList;
    }

    @Override
    public int submit() {
        String phone = this.sharedPreferences.getString("XMPP_USERNAME", "");
        String password = this.sharedPreferences.getString("XMPP_PASSWORD", "");
        // The boxed Boolean concatenates as "true" or "false" in the online parameter.
        Boolean online = this.sharedPreferences.getBoolean("ONLINE", true);
        double lat = Double.parseDouble(this.sharedPreferences.getString("GPS_LAT", "0"));
        double lng = Double.parseDouble(this.sharedPreferences.getString("GPS_LNG", "0"));
        // -1 means either that no request was made or that it failed; otherwise this holds the
        // server's integer "result".
        int result = -1;
        // No request is sent unless both stored credentials are non-empty.
        if (phone.length() > 0 && password.length() > 0) {
            String actionUrl = "mobile.do?action=submit&phone=" + phone + "&online=" + online + "&lat=" + lat + "&lng=" + lng;
            try {
                // The password travels URL-encoded as UTF-8 in the POST body, not in the query
                // string that carries the other fields.
                JSONObject jsonObject = JsonDao.postSingleContent(this.miYouServer.getServerDomain(), actionUrl, "password=" + URLEncoder.encode(password, "utf-8"));
                result = jsonObject.getInt("result");
            } catch (Exception e) {
                Log.e(this.getClass().getName(), "login error: " + e.getMessage());
            }
        }
        return result;
    }

    @Override
    public boolean joinTopic(String topicId, int isJoin) {
        String phone = this.sharedPreferences.getString("XMPP_USERNAME", "");
        boolean result = false;
        // Without a stored phone the method returns false and sends nothing.
        if (phone.length() > 0) {
            try {
                String actionUrl = "mobile.do?action=joinTopic&phone=" + phone + "&topicId=" + topicId + "&isJoin=" + isJoin;
                JSONObject jsonObject = JsonDao.getSingleContent(this.miYouServer.getServerDomain(), actionUrl);
                result = jsonObject.getBoolean("result");
            } catch (Exception e) {
                Log.e(this.getClass().getName(), "join topic error: " + e.getMessage());
            }
        }
        return result;
    }

    @Override
    public boolean isJoinTopic(String topicId) {
        String phone = this.sharedPreferences.getString("XMPP_USERNAME", "");
        // A false result means either "not joined" or a failed request; callers cannot tell the
        // two apart.
        boolean result = false;
        if (phone.length() > 0) {
            try {
                String actionUrl = "mobile.do?action=isJoinTopic&phone=" + phone + "&topicId=" + topicId;
                JSONObject jsonObject = JsonDao.getSingleContent(this.miYouServer.getServerDomain(), actionUrl);
                result = jsonObject.getBoolean("result");
            } catch (Exception e) {
                Log.e(this.getClass().getName(), "join topic error: " + e.getMessage());
            }
        }
        return result;
    }

    @Override
    public boolean contactUs(String content) {
        String phone = this.sharedPreferences.getString("XMPP_USERNAME", "");
        boolean result = false;
        // Both the phone and the content must be non-empty; only the content is URL-encoded.
        if (phone.length() > 0 && content.length() > 0) {
            try {
                String actionUrl = "mobile.do?action=saveAdvise&phone=" + phone + "&content=" + URLEncoder.encode(content, "utf-8");
                JSONObject jsonObject = JsonDao.getSingleContent(this.miYouServer.getServerDomain(), actionUrl);
                result = jsonObject.getBoolean("result");
            } catch (Exception e) {
                Log.e(this.getClass().getName(), "contact us error: " + e.getMessage());
            }
        }
        return result;
    }

    @Override
    public boolean submitInviteCount(List<String> phones) {
        String phone = this.sharedPreferences.getString("XMPP_USERNAME", "");
        String password = this.sharedPreferences.getString("XMPP_PASSWORD", "");
        boolean result = false;
        if (phones != null && phones.size() > 0) {
            // Each phone is prefixed with a comma and substring(1) drops the first one: ["a","b"]
            // gives ",a,b" and then "a,b". The size check ensures there is a leading comma to
            // drop.
            StringBuffer phoneSB = new StringBuffer();
            for (String p : phones) {
                phoneSB.append("," + p);
            }
            try {
                String actionUrl = "mobile.do?action=pointDeal&pointCode=point_invite_friend&phone=" + phone + "&phoneStr=" + phoneSB.substring(1);
                // Authenticated like submit, with the password in the POST body, though here empty
                // credentials are not checked before sending.
                JSONObject jsonObject = JsonDao.postSingleContent(this.miYouServer.getServerDomain(), actionUrl, "password=" + URLEncoder.encode(password, "utf-8"));
                result = jsonObject.getBoolean("result");
            } catch (Exception e) {
                Log.e(this.getClass().getName(), "invite friends error: " + e.getMessage());
            }
        }
        return result;
    }

    @Override
    public boolean uploadRecord(Map<String, String> param, Map<String, File> files) {
        // The full URL is built here because FormUtil takes a single URL, while the JsonDao calls
        // take domain and action separately; no exception handling is added around it.
        String actionUrl = this.miYouServer.getServerDomain() + "mobile.do?action=saveRecord";
        return FormUtil.postForm(actionUrl, param, files);
    }

    @Override
    public boolean uploadIcon(Bitmap bitmap) {
        try {
            Map<String, String> param = new HashMap<String, String>();
            String phone = this.sharedPreferences.getString("XMPP_USERNAME", "");
            param.put("phone", phone);

            Map<String, File> files = new HashMap<String, File>();
            // The image is scaled to 200x200 and then rounded with 0.5F; reassigning the parameter
            // means the same processed bitmap is written in both places below.
            bitmap = ImageUtil.getRoundedCornerBitmap(ImageUtil.imageScale(bitmap, 200, 200), 0.5F);
            // The icon is first written at JPEG quality 80 to a fixed staging file, which is what
            // gets uploaded under the form field "headIcon".
            File iconFile = new File("/sdcard/miyou/icon/icon.jpg");
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(iconFile));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            bos.flush();
            bos.close();
            files.put("headIcon", iconFile);
            String actionUrl = this.miYouServer.getServerDomain() + "mobile.do?action=updateHeadImage";
            // Only after the server accepts the upload is a second copy saved under the user's
            // phone, so that local copy exists only for an accepted icon.
            if (FormUtil.postForm(actionUrl, param, files)) {
                iconFile = new File("/sdcard/miyou/icon/" + phone + ".jpg");
                bos = new BufferedOutputStream(new FileOutputStream(iconFile));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                bos.flush();
                bos.close();
                return true;
            }
        } catch (Exception e) {
            // Any I/O or upload exception ends here and the method returns false.
            Log.e(this.getClass().getName(), e.getMessage(), e.getCause());
        }
        return false;
    }

    @Override
    public boolean uploadPhoto(Bitmap bitmap, String photoName) {
        try {
            Map<String, String> param = new HashMap<String, String>();
            String phone = this.sharedPreferences.getString("XMPP_USERNAME", "");
            param.put("phone", phone);
            param.put("photo", photoName);

            Map<String, File> files = new HashMap<String, File>();
            // Photos are written at full JPEG quality 100 to a shared staging file that each
            // upload overwrites.
            File photo = new File("/sdcard/miyou/photos/cache.jpg");
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(photo));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
            // The upload is skipped and logged if the staging file did not come into being.
            if (photo.exists()) {
                files.put("photoImage", photo);
                String actionUrl = this.miYouServer.getServerDomain() + "mobile.do?action=updatePhoto";
                if (FormUtil.postForm(actionUrl, param, files)) {
                    // On success the bitmap is saved again under the caller's photoName, which is
                    // also the "photo" form value sent to the server.
                    photo = new File("/sdcard/miyou/photos/" + photoName);
                    bos = new BufferedOutputStream(new FileOutputStream(photo));
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    bos.flush();
                    bos.close();
                    return true;
                }
            } else {
                Log.e(this.getClass().getName(), "not find image");
            }
        } catch (Exception e) {
            Log.e(this.getClass().getName(), e.getMessage(), e.getCause());
        }
        return false;
    }

    @Override
    public boolean downloadRecord(String recordName) {
        // The record is fetched from the server's "upload/" path and saved under the same name in
        // the local record directory; the result is FileUtil's own flag.
        String actionUrl = this.miYouServer.getServerDomain() + "upload/" + recordName;
        return FileUtil.download(actionUrl, "/sdcard/miyou/record/", recordName);
    }

    @Override
    public User getUser(String phone) {
        double lat = Double.parseDouble(this.sharedPreferences.getString("GPS_LAT", "0"));
        double lng = Double.parseDouble(this.sharedPreferences.getString("GPS_LNG", "0"));
        // Returns null on any failure, unlike the list methods, which return an empty list.
        User user = null;
        String actionUrl = "mobile.do?action=getUser&phone=" + phone + "&lat=" + lat + "&lng=" + lng;
        try {
            JSONObject jsonObject = JsonDao.getSingleContent(this.miYouServer.getServerDomain(), actionUrl);
            user = new User(jsonObject);
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "get user error: " + e.getMessage());
        }
        return user;
    }

    @Override
    public boolean editMySelf(int index, String value) {
        // A null value returns false without a request; the value is URL-encoded, while the index
        // is sent as a plain integer.
        if (value != null) {
            String userPhone = this.sharedPreferences.getString("XMPP_USERNAME", "");
            try {
                String actionUrl = "mobile.do?action=editMySelf&userPhone=" + userPhone + "&index=" + index + "&value=" + URLEncoder.encode(value, "utf-8");
                JSONObject jsonObject = JsonDao.getSingleContent(this.miYouServer.getServerDomain(), actionUrl);
                Boolean result = jsonObject.getBoolean("result");
                if (result) {
                    return true;
                }
            } catch (Exception e) {
                Log.e(this.getClass().getName(), "update me error: " + e.getMessage());
            }
        }
        return false;
    }

    @Override
    public Map<Integer, List<String>> getMySelf(boolean get) {
        // LinkedHashMap keeps the server's order; each value list is [value, name, type] in that
        // order.
        Map<Integer, List<String>> mySelfList = new LinkedHashMap<Integer, List<String>>();
        String json = this.sharedPreferences.getString("USER_MY_SELF", "");
        String userPhone = this.sharedPreferences.getString("XMPP_USERNAME", "");
        JSONArray jDatas = null;
        try {
            // The network is used only when get is true or nothing is cached; otherwise the cached
            // string is parsed directly.
            if (get || json.length() == 0) {
                String actionUrl = "mobile.do?action=getMySelf&userPhone=" + userPhone;
                jDatas = JsonDao.getArrayContent(this.miYouServer.getServerDomain(), actionUrl);
                // An empty response does not overwrite the existing cache.
                if (jDatas.length() > 0) {
                    this.sharedPreferences.edit().putString("USER_MY_SELF", jDatas.toString()).commit();
                }
            }
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "get myself error: " + e.getMessage());
        }
        try {
            // Falls back to the cached string whenever the fetch was skipped, failed or came back
            // empty; if that string is not a JSON array, parsing throws and an empty map is
            // returned.
            if (jDatas == null || jDatas.length() == 0) {
                jDatas = new JSONArray(json);
            }
            for (int i = 0; i < jDatas.length(); i++) {
                JSONObject data = jDatas.getJSONObject(i);
                List<String> item = new ArrayList<String>();
                String value = data.getString("value");
                item.add(value);
                item.add(data.getString("name"));
                item.add(data.getString("type"));
                int index = data.getInt("index");
                // A repeated index replaces the earlier list but keeps its original position in
                // the map.
                mySelfList.put(index, item);
                // Selected entries are mirrored into preferences: 0 into USER_ICON, 1 into
                // USER_REALNAME, and 4 into XMPP_USERNAME, which every other method sends as the
                // caller's phone.
                switch (index) {
                    case 0:
                        this.sharedPreferences.edit().putString("USER_ICON", value).commit();
                        break;
                    case 1:
                        this.sharedPreferences.edit().putString("USER_REALNAME", value).commit();
                        break;
                    case 4:
                        this.sharedPreferences.edit().putString("XMPP_USERNAME", value).commit();
                        break;
                    case 6:
                        // MY_PHOTOS is written only when get is true, even if the data came from
                        // the cache after a failed fetch.
                        if (get) {
                            this.sharedPreferences.edit().putString("MY_PHOTOS", value).commit();
                        }
                        break;
                }
            }
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "init myself error: " + e.getMessage());
        }
        return mySelfList;
    }

    @Override
    public boolean joinFriend(String friendUser) {
        String phone = this.sharedPreferences.getString("XMPP_USERNAME", "");
        // saveFriend with isValid=1; setBan, removeBan, deleteFriend and backupFriend call the
        // same action with other flags, and isBan and isValid are the names refreshEasyUserList
        // reads.
        String actionUrl = "mobile.do?action=saveFriend&userPhone=" + phone + "&friendUserPhone=" + friendUser + "&isValid=1";
        try {
            JSONObject jsonObject = JsonDao.getSingleContent(this.miYouServer.getServerDomain(), actionUrl);
            Boolean result = jsonObject.getBoolean("result");
            // Both a false server result and any exception yield false.
            if (result) {
                return true;
            }
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "join friend: " + e.getMessage());
        }
        return false;
    }

    @Override
    public boolean saveTopic(String title, String parentId, String actId, String proContent) {
        String phone = this.sharedPreferences.getString("XMPP_USERNAME", "");
        double lat = Double.parseDouble(this.sharedPreferences.getString("GPS_LAT", "0"));
        double lng = Double.parseDouble(this.sharedPreferences.getString("GPS_LNG", "0"));
        try {
            // The title and content are URL-encoded, while parentId and actId are appended as
            // given.
            String content = URLEncoder.encode(proContent, "utf-8");
            String actionUrl = "mobile.do?action=saveTopic&phone=" + phone + "&parentId=" + parentId + "&lat=" + lat + "&lng=" + lng + "&actId=" + actId + "&title=" + URLEncoder.encode(title, "utf-8") + "&content=" + content;
            JSONObject jsonObject = JsonDao.getSingleContent(this.miYouServer.getServerDomain(), actionUrl);
            Boolean result = jsonObject.getBoolean("result");
            if (result) {
                return true;
            }
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "join friend: " + e.getMessage());
        }
        return false;
    }

    @Override
    public boolean backupFriend(String userPhone, String myName) {
        String phone = this.sharedPreferences.getString("XMPP_USERNAME", "");
        try {
            // Sends the name URL-encoded as the backup parameter of the same saveFriend action,
            // without an isValid or isBan flag.
            String actionUrl = "mobile.do?action=saveFriend&userPhone=" + phone + "&friendUserPhone=" + userPhone + "&backup=" + URLEncoder.encode(myName, "utf-8");
            JSONObject jsonObject = JsonDao.getSingleContent(this.miYouServer.getServerDomain(), actionUrl);
            Boolean result = jsonObject.getBoolean("result");
            if (result) {
                return true;
            }
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "backup friend: " + e.getMessage());
        }
        return false;
    }

    @Override
    public boolean reportSomeOne(String otherUserPhone, String report) {
        String phone = this.sharedPreferences.getString("XMPP_USERNAME", "");
        try {
            String actionUrl = "mobile.do?action=reportSomeOne&userPhone=" + phone + "&someOne=" + otherUserPhone + "&report=" + URLEncoder.encode(report, "utf-8");
            JSONObject jsonObject = JsonDao.getSingleContent(this.miYouServer.getServerDomain(), actionUrl);
            Boolean result = jsonObject.getBoolean("result");
            if (result) {
                return true;
            }
        } catch (Exception e) {
            // Unlike the other methods, this log call passes the exception itself, so the full
            // stack trace is recorded.
            Log.e(this.getClass().getName(), "reportSomeOne: " + e.getMessage(), e);
        }
        return false;
    }

    @Override
    public boolean setBan(String friendUser) {
        String phone = this.sharedPreferences.getString("XMPP_USERNAME", "");
        // isBan=1 marks the user as banned; removeBan sends isBan=0 to clear it.
        String actionUrl = "mobile.do?action=saveFriend&userPhone=" + phone + "&friendUserPhone=" + friendUser + "&isBan=1";
        try {
            JSONObject jsonObject = JsonDao.getSingleContent(this.miYouServer.getServerDomain(), actionUrl);
            Boolean result = jsonObject.getBoolean("result");
            if (result) {
                return true;
            }
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "join friend: " + e.getMessage());
        }
        return false;
    }

    @Override
    public boolean removeBan(String friendUser) {
        String phone = this.sharedPreferences.getString("XMPP_USERNAME", "");
        String actionUrl = "mobile.do?action=saveFriend&userPhone=" + phone + "&friendUserPhone=" + friendUser + "&isBan=0";
        try {
            JSONObject jsonObject = JsonDao.getSingleContent(this.miYouServer.getServerDomain(), actionUrl);
            Boolean result = jsonObject.getBoolean("result");
            if (result) {
                return true;
            }
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "join friend: " + e.getMessage());
        }
        return false;
    }

    @Override
    public boolean deleteFriend(String friendUser) {
        String phone = this.sharedPreferences.getString("XMPP_USERNAME", "");
        // isValid=0 is the inverse of joinFriend's isValid=1.
        String actionUrl = "mobile.do?action=saveFriend&userPhone=" + phone + "&friendUserPhone=" + friendUser + "&isValid=0";
        try {
            JSONObject jsonObject = JsonDao.getSingleContent(this.miYouServer.getServerDomain(), actionUrl);
            Boolean result = jsonObject.getBoolean("result");
            if (result) {
                return true;
            }
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "join friend: " + e.getMessage());
        }
        return false;
    }

    @Override
    public boolean deletePhoto(String photoName) {
        String phone = this.sharedPreferences.getString("XMPP_USERNAME", "");
        // Only the server-side photo is removed; no local file is touched here.
        String actionUrl = "mobile.do?action=deletePhoto&userPhone=" + phone + "&photo=" + photoName;
        try {
            JSONObject jsonObject = JsonDao.getSingleContent(this.miYouServer.getServerDomain(), actionUrl);
            Boolean result = jsonObject.getBoolean("result");
            if (result) {
                return true;
            }
        } catch (Exception e) {
            Log.e(this.getClass().getName(), e.getMessage(), e.getCause());
        }
        return false;
    }

    @Override
    public List<User> searchUser(String nickName, String sex, String no,
                                 String age) {
        double lat = Double.parseDouble(this.sharedPreferences.getString("GPS_LAT", "0"));
        double lng = Double.parseDouble(this.sharedPreferences.getString("GPS_LNG", "0"));
        String phone = this.sharedPreferences.getString("XMPP_USERNAME", "");
        List<User> userList = new ArrayList<User>();
        try {
            // All four search fields are URL-encoded; a null field throws inside the try block, so
            // an empty list is returned.
            String name = URLEncoder.encode(nickName, "utf-8");
            String s = URLEncoder.encode(sex, "utf-8");
            String actionUrl = "mobile.do?action=searchUser&name=" + name + "&sex=" + s + "&no=" + URLEncoder.encode(no, "utf-8") + "&age=" + URLEncoder.encode(age, "utf-8") + "&userPhone=" + phone + "&lat=" + lat + "&lng=" + lng;
            JSONArray jArray = JsonDao.getArrayContent(this.miYouServer.getServerDomain(), actionUrl);
            for (int i = 0; i < jArray.length(); i++) {
                userList.add(new User(jArray.getJSONObject(i)));
            }
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "search user error: " + e.getMessage());
        }
        return userList;
    }

    @Override
    public List<User> getBlackList(int page) {
        double lat = Double.parseDouble(this.sharedPreferences.getString("GPS_LAT", "0"));
        double lng = Double.parseDouble(this.sharedPreferences.getString("GPS_LNG", "0"));
        String phone = this.sharedPreferences.getString("XMPP_USERNAME", "");
        List<User> userList = new ArrayList<User>();
        try {
            // Paged and parsed into users directly, separate from the USER_BLACK_LIST cache that
            // refreshEasyUserList fills.
            String actionUrl = "mobile.do?action=getBlackList&userPhone=" + phone + "&lat=" + lat + "&lng=" + lng + "&page=" + page;
            JSONArray jArray = JsonDao.getArrayContent(this.miYouServer.getServerDomain(), actionUrl);
            for (int i = 0; i < jArray.length(); i++) {
                userList.add(new User(jArray.getJSONObject(i)));
            }
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "get black list error: " + e.getMessage());
        }
        return userList;
    }

    @Override
    public boolean getMyLoveUsers(int page) {
        double lat = Double.parseDouble(this.sharedPreferences.getString("GPS_LAT", "0"));
        double lng = Double.parseDouble(this.sharedPreferences.getString("GPS_LNG", "0"));
        String phone = this.sharedPreferences.getString("XMPP_USERNAME", "");
        // lm=n here and lm=y in getLoveMeUsers select the two directions of the same getMyFriends
        // action.
        String actionUrl = "mobile.do?action=getMyFriends&lm=n&phone=" + phone + "&lat=" + lat + "&lng=" + lng + "&page=" + page;
        boolean result = true;
        try {
            JSONArray jArray = JsonDao.getArrayContent(this.miYouServer.getServerDomain(), actionUrl);
            // Cached per page, e.g. page 1 goes to "USER_MY_LOVE_USERS1".
            this.sharedPreferences.edit().putString("USER_MY_LOVE_USERS" + page, jArray.toString()).commit();
        } catch (Exception e) {
            result = false;
            Log.e(this.getClass().getName(), "get my love error: " + e.getMessage());
        }
        return result;
    }

    @Override
    public boolean getLoveMeUsers(int page) {
        double lat = Double.parseDouble(this.sharedPreferences.getString("GPS_LAT", "0"));
        double lng = Double.parseDouble(this.sharedPreferences.getString("GPS_LNG", "0"));
        String phone = this.sharedPreferences.getString("XMPP_USERNAME", "");
        String actionUrl = "mobile.do?action=getMyFriends&lm=y&phone=" + phone + "&lat=" + lat + "&lng=" + lng + "&page=" + page;
        boolean result = true;
        try {
            JSONArray jArray = JsonDao.getArrayContent(this.miYouServer.getServerDomain(), actionUrl);
            // Cached per page under a separate prefix, e.g. "USER_LOVE_ME_USERS1", so the two
            // directions never overwrite each other.
            this.sharedPreferences.edit().putString("USER_LOVE_ME_USERS" + page, jArray.toString()).commit();
        } catch (Exception e) {
            result = false;
            Log.e(this.getClass().getName(), "get my love error: " + e.getMessage());
        }
        return result;
    }

}
