/*
 * Implements the local cache over a single SharedPreferences: flags, the account phone and
 * location, and lists of users, topics, friends and blocked users kept as JSON array strings, plus
 * photos kept as one comma-separated string. Most readers parse the stored text and return what
 * they built before any error, or an empty collection or default when the key is missing. Writers
 * rebuild the whole value and commit it. Location lookup checks connectivity, describes cell
 * towers or the Wi-Fi access point, passes them to JsonDao and stores the coordinates through
 * saveLocation, which checkMySelf later reads back.
 */
package com.landario.miyou.im.dao.impl;

import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.landario.miyou.im.R;
import com.landario.miyou.im.bean.CellTower;
import com.landario.miyou.im.bean.EasyUser;
import com.landario.miyou.im.bean.GeoLocation;
import com.landario.miyou.im.bean.Topic;
import com.landario.miyou.im.bean.User;
import com.landario.miyou.im.bean.WifiTower;
import com.landario.miyou.im.dao.CacheDao;
import com.landario.miyou.im.util.JsonDao;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheDaoImpl implements CacheDao {

    /**
     * Sole store for every value in this class; each writer calls commit(), so the change is
     * written before the method returns.
     */
    private SharedPreferences sharedPreferences;

    public CacheDaoImpl(SharedPreferences csharedPreferences) {
        this.sharedPreferences = csharedPreferences;
    }

    /**
     * Deletes the files directly inside the record and icon folders, then wipes every preference
     * key, including login, run, tab and location values.
     */
    @Override
    public void clearAll() {
        try {
            File file = new File("/sdcard/miyou/record");
            if (file.isDirectory()) {
                String[] sss = file.list();
                for (String s : sss) {
                    File s_file = new File("/sdcard/miyou/record/" + s);
                    if (s_file.exists()) {
                        s_file.delete();
                    } else {
                        Log.d(getClass().getName(), "not exist record");
                    }
                }
            } else {
                Log.d(getClass().getName(), "not exist recordDir");
            }

            File f2 = new File("/sdcard/miyou/icon");
            if (f2.isDirectory()) {
                String[] sss = f2.list();
                for (String s : sss) {
                    File s_file = new File("/sdcard/miyou/icon/" + s);
                    if (s_file.exists()) {
                        s_file.delete();
                    } else {
                        Log.d(getClass().getName(), "not exist icon");
                    }
                }
            } else {
                Log.d(getClass().getName(), "not exist recordDir");
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), "clear records error");
        }

        // Kept outside the try so preferences are cleared even when file deletion throws.
        sharedPreferences.edit().clear().commit();
    }

    @Override
    public void setRun(boolean flag) {
        sharedPreferences.edit().putBoolean("RUNNING", flag).commit();
    }

    /**
     * Defaults to false when never set or after clearAll.
     */
    @Override
    public boolean isRun() {
        return sharedPreferences.getBoolean("RUNNING", false);
    }

    // 存储在线状态
    @Override
    public void setLoginState(boolean flag) {
        sharedPreferences.edit().putBoolean("ONLINE", flag).commit();
    }

    // 获取在线状态
    @Override
    public boolean getLoginState() {
        // Defaults to true, so a cleared cache reads as online.
        return sharedPreferences.getBoolean("ONLINE", true);
    }

    // 记录底部选项
    @Override
    public void setMenuTab(int num) {
        sharedPreferences.edit().putInt("VISIT_LAST_TAB", num).commit();
    }

    // 获取底部选项
    @Override
    public int getMenuTab() {
        // Defaults to tab 0 when nothing has been recorded.
        return sharedPreferences.getInt("VISIT_LAST_TAB", 0);
    }

    // 获取当前用户账号
    @Override
    public String getMyPhone() {
        // Returns an empty string when no account is stored; no method in this class writes this
        // key.
        return sharedPreferences.getString("XMPP_USERNAME", "");
    }

    /**
     * Reads the page stored under the key with num appended, e.g. num 2 reads USER_RECOMENDS2, and
     * turns each JSON object into a User.
     */
    @Override
    public List<User> getRecommendUserList(int num) {
        List<User> list = new ArrayList<User>();
        String json = sharedPreferences.getString("USER_RECOMENDS" + num, "");
        try {
            if (json.length() > 0) {
                JSONArray array = new JSONArray(json);

                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    list.add(new User(obj));
                }
            }
        } catch (Exception e) {
            // On a parse error the users built before it are still returned, so the list can be
            // partial.
            Log.e(getClass().getName(),
                    "can not json recommend users: " + e.getMessage());
        }
        return list;
    }

    /**
     * Builds an HTML prompt listing missing profile items; an empty string means nothing is
     * missing.
     */
    @Override
    public String checkMySelf() {
        String userName = sharedPreferences.getString("USER_REALNAME", "");
        String userIcon = sharedPreferences.getString("USER_ICON", "");
        // saveLocation stores coordinates as strings; a missing key parses as 0, which counts as
        // no location, while a non-numeric value would throw uncaught here.
        double lat = Double.parseDouble(sharedPreferences
                .getString("GPS_LAT", "0"));
        double lng = Double.parseDouble(sharedPreferences
                .getString("GPS_LNG", "0"));
        StringBuffer alertContent = new StringBuffer();
        if (userName.length() == 0 || userName.equals("昵称未设")) {
            alertContent.append("<div>&nbsp;&nbsp;·点击昵称，设置您昵称</div>");
        }
        // Either coordinate being exactly 0 triggers the GPS hint, e.g. lat 0 with any lng.
        if (lat == 0 || lng == 0) {
            alertContent
                    .append("<div>&nbsp;&nbsp;·点击GPS设置，打开GPS，上传您的位置信息</div>");
        }
        // The avatar hint is added only when another hint is already present, so a user with name
        // and location set never sees it even without an icon.
        if (alertContent.length() > 0) {
            if (userIcon.length() == 0 || userIcon.contains("male.png")) {
                alertContent
                        .append("<div>&nbsp;&nbsp;为了方便其他觅友用户对您的了解，建议您点击头像，设置您头像</div>");
            }
        }
        return alertContent.toString();
    }

    /**
     * Appends the name to the comma-separated MY_PHOTOS value with no duplicate check, e.g. "a,b"
     * plus "c" becomes "a,b,c".
     */
    @Override
    public void cacheMyPhotos(String photoName) {
        String serverPhotos = sharedPreferences.getString("MY_PHOTOS", "");
        // The empty check stops split from yielding one empty element, which would store ",c" for
        // a first photo.
        String[] photos = serverPhotos.length() == 0 ? new String[0] : serverPhotos.split(",");
        StringBuffer pho = new StringBuffer();
        for (String p : photos) {
            pho.append(p + ",");
        }
        // 把新照片追加到pho中
        pho.append(photoName);
        sharedPreferences.edit().putString("MY_PHOTOS", pho.toString())
                .commit();
    }

    /**
     * Drops every entry equal to the name; each kept entry is written with a leading comma and the
     * first comma is cut, e.g. "a,b,c" minus "b" gives ",a,c" then "a,c".
     */
    @Override
    public void noCacheMyPhotos(String photoName) {
        String serverPhotos = sharedPreferences.getString("MY_PHOTOS", "");
        String[] photos = serverPhotos.split(",");
        StringBuffer pho = new StringBuffer();
        for (String p : photos) {
            if (!p.equals(photoName)) {
                pho.append("," + p);
            }
        }
        // An empty stored value splits to one empty entry, which is kept as "," and becomes ""
        // after the cut.
        if (pho.length() > 0) {
            // 跳过第一个逗号
            sharedPreferences.edit()
                    .putString("MY_PHOTOS", pho.substring(1)).commit();
        } else {
            sharedPreferences.edit().putString("MY_PHOTOS", "")
                    .commit();
        }
    }

    /**
     * Same parsing as getRecommendUserList, on the page key USER_MY_LOVE_USERS followed by num.
     */
    @Override
    public List<User> getMyLoveUserList(int num) {
        List<User> list = new ArrayList<User>();
        String json = sharedPreferences.getString("USER_MY_LOVE_USERS" + num,
                "");
        try {
            if (json.length() > 0) {
                JSONArray array = new JSONArray(json);

                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    list.add(new User(obj));
                }
            }
        } catch (Exception e) {
            Log.e(getClass().getName(),
                    "can not json total users: " + e.getMessage());
        }
        return list;

    }

    /**
     * Same parsing as getRecommendUserList, on the page key USER_LOVE_ME_USERS followed by num.
     */
    @Override
    public List<User> getLoveMeUserList(int num) {
        List<User> list = new ArrayList<User>();
        String json = sharedPreferences.getString("USER_LOVE_ME_USERS" + num,
                "");
        try {
            if (json.length() > 0) {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    list.add(new User(obj));
                }
            }
        } catch (Exception e) {
            Log.e(getClass().getName(),
                    "can not json total users: " + e.getMessage());
        }
        return list;
    }

    /**
     * Reads the single list that saveRecentUser keeps with the latest contact first.
     */
    @Override
    public List<User> getRecentUserList() {
        List<User> list = new ArrayList<User>();
        String json = sharedPreferences.getString("RECENT_CONTACT_USERS", "");
        try {
            if (json.length() > 0) {
                JSONArray array = new JSONArray(json);

                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    list.add(new User(obj));
                }
            }
        } catch (Exception e) {
            Log.e(getClass().getName(),
                    "can not json recent users: " + e.getMessage());
        }
        return list;
    }

    /**
     * Puts the user at the front and drops any older entry with the same phone, e.g. [B,A,C] saved
     * with A becomes [A,B,C]; the list has no size limit.
     */
    @Override
    public boolean saveRecentUser(User user) {
        String json = sharedPreferences.getString("RECENT_CONTACT_USERS", "");
        try {
            JSONArray array = null;
            if (json.length() == 0) {
                array = new JSONArray();
            } else {
                array = new JSONArray(json);
            }
            JSONArray newArray = new JSONArray();
            newArray.put(user.getJsonObj());
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // A stored entry without userPhone makes get throw JSONException, so nothing is
                // written and false is returned.
                if (!obj.get("userPhone").equals(user.getUserPhone())) {
                    newArray.put(obj);
                }
            }
            sharedPreferences.edit()
                    .putString("RECENT_CONTACT_USERS", newArray.toString())
                    .commit();
            return true;
        } catch (Exception e) {
            Log.e(getClass().getName(),
                    "can not save recent users: " + e.getMessage());
        }
        return false;
    }

    /**
     * Turns an array of sysName/sysValue objects into a map; a repeated name keeps the later
     * value, and a parse error returns the pairs read so far.
     */
    @Override
    public Map<String, String> getSysCon() {
        Map<String, String> maps = new HashMap<String, String>();
        String json = sharedPreferences.getString("SYSTEM_CONFIG", "");
        try {
            if (json.length() > 0) {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    maps.put(obj.getString("sysName"), obj.getString("sysValue"));
                }
            }
        } catch (Exception e) {
            Log.e(getClass().getName(),
                    "can not json sys config: " + e.getMessage());
        }
        return maps;
    }

    /**
     * Requires the network location provider to be enabled, then tries a cell lookup when mobile
     * data is connected and falls to Wi-Fi when that lookup fails or mobile is down and Wi-Fi is
     * connected; true means coordinates were saved.
     */
    @Override
    public boolean netLocation(LocationManager gpsManager,
                               TelephonyManager gsmManager, WifiManager wifiManager,
                               ConnectivityManager gprsManager) {
        boolean result = false;
        if (netWorked(gpsManager)) {
            if (gprsWorked(gprsManager)) {
                result = gprsLocation(gsmManager);
            }
            if (!result && wifiWorked(gprsManager)) {
                result = wifiLocation(wifiManager);
            }
        } else {
            Log.d(getClass().getName(), "net not open");
        }
        return result;
    }

    /**
     * Reports only whether the GPS provider is enabled in settings, not whether a fix exists.
     */
    @Override
    public boolean gpsOpened(LocationManager gps) {
        return gps.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean wifiWorked(ConnectivityManager cm) {
        // True only in the CONNECTED state; CONNECTING counts as not working.
        // A device without Wi-Fi (or without a mobile radio, below) has no NetworkInfo for it.
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.getState() == NetworkInfo.State.CONNECTED;
    }

    /**
     * Same rule as wifiWorked, applied to the mobile network.
     */
    public boolean gprsWorked(ConnectivityManager cm) {
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return info != null && info.getState() == NetworkInfo.State.CONNECTED;
    }

    /**
     * Checks the network location provider setting, not actual connectivity; netLocation uses it
     * as its first gate.
     */
    @Override
    public boolean netWorked(LocationManager gps) {
        return gps.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Describes the serving cell and its neighbours as CellTower entries, resolves them through
     * JsonDao and saves the result; any exception, such as a non-GSM cell location failing the
     * cast, yields false and leaves the stored location unchanged.
     */
    private boolean gprsLocation(TelephonyManager tm) {
        boolean result = false;
        try {
            List<CellTower> cellTowerList = new ArrayList<CellTower>();
            GsmCellLocation gcl = (GsmCellLocation) tm.getCellLocation();

            int lac = gcl.getLac();
            // MCC is the first three characters of the operator string and MNC the next two, e.g.
            // "12345" gives mcc 123 and mnc 45; a shorter string throws and is caught below.
            int mcc = Integer.valueOf(tm.getNetworkOperator().substring(0, 3));
            int mnc = Integer.valueOf(tm.getNetworkOperator().substring(3, 5));
            CellTower cellTower = new CellTower(gcl.getCid(), lac, mcc, mnc);
            cellTowerList.add(cellTower);
            List<NeighboringCellInfo> list = tm.getNeighboringCellInfo();
            for (NeighboringCellInfo nci : list) {
                // Neighbours reuse the serving cell's lac, mcc and mnc; only their cell ids
                // differ.
                CellTower cell = new CellTower(nci.getCid(), lac, mcc, mnc);
                cellTowerList.add(cell);
            }
            JSONObject obj = JsonDao.getGSRSGeoLocation(cellTowerList);
            GeoLocation location = new GeoLocation(obj);
            // saveLocation takes longitude first, matching this argument order.
            saveLocation(location.getLongitude(), location.getLatitude());
            result = true;
        } catch (Exception e) {
            Log.e(getClass().getName(), "gprs geo error: " + e.getMessage());
            result = false;
        }
        return result;
    }

    /**
     * Uses only the connected access point's BSSID as a single WifiTower; any failure returns
     * false and stores nothing.
     */
    private boolean wifiLocation(WifiManager wm) {
        boolean result = false;
        try {
            List<WifiTower> wifiTowerList = new ArrayList<WifiTower>();
            WifiInfo wifi = wm.getConnectionInfo();
            WifiTower wifiTower = new WifiTower(wifi.getBSSID());
            wifiTowerList.add(wifiTower);
            JSONObject obj = JsonDao.getWifiGeoLocation(wifiTowerList);
            GeoLocation location = new GeoLocation(obj);
            saveLocation(location.getLongitude(), location.getLatitude());
            result = true;
        } catch (Exception e) {
            Log.e(getClass().getName(), "wifi geo error: " + e.getMessage());
            result = false;
        }
        return result;
    }

    /**
     * Stores both values as decimal strings, which checkMySelf parses back; the parameter order is
     * longitude then latitude.
     */
    @Override
    public void saveLocation(double longitude, double latitude) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("GPS_LAT", String.valueOf(latitude));
        editor.putString("GPS_LNG", String.valueOf(longitude));
        editor.commit();
        Log.d(getClass().getName(), "lat: " + latitude + " lng: " + longitude);
    }

    /**
     * Loads the blocked list when type is true, otherwise the friend list, keyed by phone so a
     * repeated phone keeps the later entry.
     */
    @Override
    public Map<String, EasyUser> getEasyUserMap(boolean type) {
        Map<String, EasyUser> map = new HashMap<String, EasyUser>();
        try {
            String json = "";
            if (type) {
                json = sharedPreferences.getString("USER_BLACK_LIST", "");
            } else {
                json = sharedPreferences.getString("USER_FRIEND_LIST", "");
            }

            // An empty stored string is not valid JSON, so a missing list throws here and an empty
            // map is returned.
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                EasyUser e = new EasyUser(obj);
                map.put(e.getUserPhone(), e);
            }
        } catch (Exception e) {
            Log.e(getClass().getName(),
                    "can not get easy user map: " + e.getMessage());
        }
        return map;
    }

    /**
     * Replaces the entry with the same phone and rewrites the whole list; if the phone is absent
     * nothing is added, and the result is always true.
     */
    @Override
    public boolean updateEasyUser(EasyUser oUser, boolean type) {
        Map<String, EasyUser> map = getEasyUserMap(type);
        JSONArray array = new JSONArray();
        // Iterates a HashMap, so the rewritten order can differ from what was stored, and
        // duplicate phones collapse to one entry.
        for (String phone : map.keySet()) {
            EasyUser user = map.get(phone);
            if (phone.equals(oUser.getUserPhone())) {
                array.put(oUser.getJsonObj());
            } else {
                array.put(user.getJsonObj());
            }
        }
        if (type) {
            sharedPreferences.edit()
                    .putString("USER_BLACK_LIST", array.toString()).commit();
        } else {
            sharedPreferences.edit()
                    .putString("USER_FRIEND_LIST", array.toString()).commit();
        }
        return true;
    }

    /**
     * Keeps every entry whose phone differs, removing all copies of a matching phone; when the key
     * is missing the parse throws and nothing is written.
     */
    @Override
    public void removeEasyUser(String userPhone, boolean type) {
        try {
            String json = "";
            if (type) {
                json = sharedPreferences.getString("USER_BLACK_LIST", "");
            } else {
                json = sharedPreferences.getString("USER_FRIEND_LIST", "");
            }
            JSONArray newArray = new JSONArray();
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                EasyUser e = new EasyUser(obj);
                if (!e.getUserPhone().equals(userPhone)) {
                    newArray.put(obj);
                } else {
                    Log.d(getClass().getName(),
                            "remove easy user: " + obj.toString());
                }
            }
            if (type) {
                sharedPreferences.edit()
                        .putString("USER_BLACK_LIST", newArray.toString())
                        .commit();
            } else {
                sharedPreferences.edit()
                        .putString("USER_FRIEND_LIST", newArray.toString())
                        .commit();
            }
        } catch (Exception e) {
            Log.e(getClass().getName(),
                    "remove easy user error: " + e.getMessage());
        }

    }

    /**
     * The ban flag picks the blocked or friend list; the entry is appended without checking for an
     * existing phone, and getEasyUserMap then keeps the later copy.
     */
    @Override
    public void addEasyUser(EasyUser easyUser) {
        try {
            String json = "";
            if (easyUser.isBan()) {
                json = sharedPreferences.getString("USER_BLACK_LIST", "");
            } else {
                json = sharedPreferences.getString("USER_FRIEND_LIST", "");
            }
            // Unlike getEasyUserMap, an empty value starts a new array here, so the first add
            // creates the list.
            JSONArray array = json.length() == 0 ? new JSONArray() : new JSONArray(json);
            array.put(easyUser.getJsonObj());
            if (easyUser.isBan()) {
                sharedPreferences.edit()
                        .putString("USER_BLACK_LIST", array.toString())
                        .commit();
            } else {
                sharedPreferences.edit()
                        .putString("USER_FRIEND_LIST", array.toString())
                        .commit();
            }
        } catch (Exception e) {
            Log.e(getClass().getName(),
                    "add easy user error: " + e.getMessage());
        }
    }

    /**
     * Reads topics stored for one parent under USER_TOPIC_LIST_ followed by the id, e.g. id 7
     * reads USER_TOPIC_LIST_7; only JSONException is caught here.
     */
    @Override
    public List<Topic> getTopicList(String parrentId) {
        List<Topic> topics = new ArrayList<Topic>();

        String json = sharedPreferences.getString("USER_TOPIC_LIST"
                + "_" + parrentId, "");

        try {
            if (json.length() > 0) {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    topics.add(new Topic(obj));
                }
            }
        } catch (JSONException e) {
            Log.e(getClass().getName(), e.getMessage(), e);
        }
        return topics;
    }

    /**
     * Builds one row per emoticon with drawableId and textValue keys, in the table's insertion
     * order.
     */
    @Override
    public List<Map<String, Object>> getImgsData() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        Map<Integer, String> datas = initImgs();
        for (Integer i : datas.keySet()) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("drawableId", i);
            map.put("textValue", datas.get(i));
            list.add(map);
        }

        return list;
    }

    /**
     * Inverts the table so each text code maps to its drawable id, keeping the same order through
     * LinkedHashMap.
     */
    @Override
    public Map<String, Integer> getImgsMap() {
        Map<String, Integer> map = new LinkedHashMap<String, Integer>();
        Map<Integer, String> datas = initImgs();
        for (Integer i : datas.keySet()) {
            map.put(datas.get(i), i);
        }
        return map;
    }

    /**
     * Builds a new ordered table on every call, from drawable resource id to a text code beginning
     * with a slash; keys are distinct resource ids, so no entry overwrites another.
     */
    @Override
    public Map<Integer, String> initImgs() {
        Map<Integer, String> map = new LinkedHashMap<Integer, String>();
        map.put(R.drawable.emo_im_angry, "/angry");
        map.put(R.drawable.emo_im_appreciate, "/appreciate");
        map.put(R.drawable.emo_im_bye, "/bye");
        map.put(R.drawable.emo_im_congratulation, "/congratulation");
        map.put(R.drawable.emo_im_cool, "/cool");
        map.put(R.drawable.emo_im_cooperation, "/cooperation");
        map.put(R.drawable.emo_im_crying, "/crying");
        map.put(R.drawable.emo_im_despise, "/despise");
        map.put(R.drawable.emo_im_embarrassed, "/embarrassed");
        map.put(R.drawable.emo_im_halo, "/halo");
        map.put(R.drawable.emo_im_han, "/han");
        map.put(R.drawable.emo_im_happy, "/happy");
        map.put(R.drawable.emo_im_hi, "/hi");
        map.put(R.drawable.emo_im_jiong, "/jiong");
        map.put(R.drawable.emo_im_kiss, "/kiss");
        map.put(R.drawable.emo_im_wtf, "/wtf");
        map.put(R.drawable.emo_im_victory, "/victory");
        map.put(R.drawable.emo_im_thanks, "/thanks");
        map.put(R.drawable.emo_im_surprised, "/surprised");
        map.put(R.drawable.emo_im_smoke, "/smoke");
        map.put(R.drawable.emo_im_smile, "/smile");
        map.put(R.drawable.emo_im_sleepy, "/sleepy");
        map.put(R.drawable.emo_im_shocked, "/shocked");
        map.put(R.drawable.emo_im_sad, "/sad");
        map.put(R.drawable.emo_im_proud, "/proud");
        map.put(R.drawable.emo_im_pityful, "/pityful");
        map.put(R.drawable.emo_im_pig, "/pig");
        map.put(R.drawable.emo_im_ok, "/ok");
        map.put(R.drawable.emo_im_night, "/night");
        map.put(R.drawable.emo_im_neglect, "/neglect");
        map.put(R.drawable.emo_im_naughty, "/naughty");
        map.put(R.drawable.emo_im_money_mouth, "/money_mouth");
        map.put(R.drawable.emo_im_lovely, "/lovely");
        map.put(R.drawable.emo_im_lips_are_sealed, "/lips_are_sealed");
        map.put(R.drawable.emo_im_laughing, "/laughing");
        return map;
    }

}
