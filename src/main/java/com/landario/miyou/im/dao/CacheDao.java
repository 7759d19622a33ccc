/*
 * Declares the local cache used across the app: run, login and tab flags, the account phone,
 * cached user, topic and photo lists, friend and blocked lists, system config, location lookup and
 * storage, and the emoticon tables. In CacheDaoImpl every value lives in one SharedPreferences,
 * mostly as JSON text, and each list or map getter returns an empty collection rather than null
 * when nothing is stored.
 */
package com.landario.miyou.im.dao;

import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.landario.miyou.im.bean.EasyUser;
import com.landario.miyou.im.bean.Topic;
import com.landario.miyou.im.bean.User;

import java.util.List;
import java.util.Map;

public interface CacheDao {
    public void clearAll();

    public boolean isRun();

    public void setRun(boolean flag);

    public void setLoginState(boolean flag);

    public boolean getLoginState();

    public void setMenuTab(int num);

    public int getMenuTab();

    public String getMyPhone();

    public List<User> getRecommendUserList(int num);

    public String checkMySelf();

    public void cacheMyPhotos(String img);

    public void noCacheMyPhotos(String img);

    public List<User> getMyLoveUserList(int num);

    public List<User> getLoveMeUserList(int num);

    public List<User> getRecentUserList();

    public boolean saveRecentUser(User user);

    public Map<String, String> getSysCon();

    /**
     * In CacheDaoImpl a cell-tower lookup is tried before Wi-Fi, and true means one of them saved
     * a position.
     */
    public boolean netLocation(LocationManager gpsManager,
                               TelephonyManager gsmManager, WifiManager wifiManager,
                               ConnectivityManager gprsManager);

    public boolean gpsOpened(LocationManager gps);

    public boolean netWorked(LocationManager gps);

    public void saveLocation(double lng, double lat);

    public boolean updateEasyUser(EasyUser user, boolean type);

    public void addEasyUser(EasyUser user);

    public void removeEasyUser(String userPhone, boolean type);

    /**
     * The flag picks the list: true for the blocked list, false for the friend list.
     */
    public Map<String, EasyUser> getEasyUserMap(boolean type);

    public List<Map<String, Object>> getImgsData();

    public Map<Integer, String> initImgs();

    public Map<String, Integer> getImgsMap();

    public List<Topic> getTopicList(String parrentId);
}
