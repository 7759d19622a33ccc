/*
 * Holds the app's constants: server and location-lookup endpoints, default connection values,
 * SD-card cache paths, broadcast action strings, and many names whose value equals the constant's
 * own name. In the shown code, GPS_LAT, GPS_LNG, CACHE_SERVER_IP and CACHE_SERVER_PORT serve as
 * SharedPreferences keys. Changing the value of such a key would leave data already saved under
 * the old key unreadable.
 */
package com.landario.miyou.im.constant;

/**
 * 属性常量
 */
public class Constants {
	
	//顶层域名
	public static final String SERVER_DOMAIN = "http://www.imserver.example/";
	
	//服务器程序获取IP和端口号的路径
	public static final String SERVER_GET_IP_METHOD = "miyouIPServer/imServer.do?action=getServerIP";
	
	//基站和WIFI定位服务
	public static final String GEO_LOCATION_URL = "http://www.geolocation.example/loc/json";
	
	//默认的连接服务器IP 可以被服务器获取到的IP替换
	public static final String DEFAULT_SERVER_IP = "203.0.113.10";
	
	/**
	 * The port MiYouServer.getServerPort falls back to when no CACHE_SERVER_PORT int is cached. It
	 * is an int to match the getInt read there.
	 */
	public static final int DEFAULT_SERVER_PORT = 88;
	
	public static final String DEFAULT_WEB_URL = "http://" + DEFAULT_SERVER_IP + ":" +
								DEFAULT_SERVER_PORT + "/miyou/";
	
	//服务器静态资源的相对路径（图片）
	public static final String SERVER_PHOTO = "upload/photo/";
	/**
	 * Like SERVER_PHOTO, it has no leading slash, so appending it to getServerDomain's result,
	 * which ends in "/", gives a single separator.
	 */
	public static final String SERVER_PHOTO_COM = "upload/photo/com/";
	
	//APP版本号
	public static final String VERSION = "VERSION";
	public static final String VERSION_NO = "2.0";
	
	//要显示的Tab序号编号
	public static final String VISIT_LAST_TAB = "VISIT_LAST_TAB";
	
	//XMPP用户名
	public static final String  XMPP_USERNAME = "XMPP_USERNAME";
	//API_KEY
	public static final String  API_KEY = "API_KEY";
	//密码
	public static final String  XMPP_PASSWORD = "XMPP_PASSWORD";
	//XMPP端口号
	public static final String  XMPP_PORT = "XMPP_PORT";
	//设备ID
	public static final String  DEVICE_ID = "DEVICE_ID";
	//模拟器设备唯一ID
	public static final String  EMULATOR_DEVICE_ID = "EMULATOR_DEVICE_ID";
	
	//MY SDCARD CACHE DIR
	public static final String CAHCE_SDCARD = "/sdcard/miyou/";
	/**
	 * Each cache folder is an absolute path under the CAHCE_SDCARD root and ends in "/".
	 * CAHCE_RECORD_DIR and CAHCE_ICON_DIR repeat two of these folders without the trailing slash.
	 */
	public static final String CAHCE_XML = "/sdcard/miyou/xml/";
	public static final String CAHCE_PHOTO = "/sdcard/miyou/photos/";
	public static final String CAHCE_PHOTO_COM = "/sdcard/miyou/photos/com/";
	public static final String CAHCE_RECORD = "/sdcard/miyou/record/";
	public static final String CAHCE_RECORD_DIR = "/sdcard/miyou/record";
	public static final String CAHCE_ICON = "/sdcard/miyou/icon/";
	public static final String CAHCE_ICON_DIR = "/sdcard/miyou/icon";
	
	/*********** xmpp登录参数********************/
	//服务器IP
	public static final String CACHE_SERVER_IP = "CACHE_SERVER_IP";
	/**
	 * MiYouServer.setServerPort stores this key as an int, so reading it with getString would
	 * throw ClassCastException. CACHE_SERVER_IP holds a String.
	 */
	public static final String CACHE_SERVER_PORT = "CACHE_SERVER_PORT";
	
	
	/******************intent广播***********************/
	public static final String ACTION_SHOW_MESSAGE = "com.landario.show_message";
	/**
	 * These action strings share one prefix, and a receiver matches only the exact string, so
	 * senders and receivers should refer to the same constant.
	 */
	public static final String ACTION_SHOW_ROOM_MESSAGE = "com.landario.show_room_message";
	//显示通知广告
	public static final String ACTION_SHOW_NOTIFICATION = "com.landario.show_notification";
	//显示公告
	public static final String ACTION_SHOW_NOTICE = "com.landario.show_notice";
	//网络改变广播
	public static final String ACTION_NET_CONNECT = "com.landario.net_connect";
	
	public static final String SHARE_PREFERENCES = "SHARE_PREFERENCES";
	
	public static final String SETTINGS_TOAST_ENABLED = "SETTINGS_TOAST_ENABLED";
	public static final String SETTINGS_NOTIFICATION_ENABLED = "SETTINGS_NOTIFICATION_ENABLED";
	public static final String SETTINGS_SOUND_ENABLED = "SETTINGS_SOUND_ENABLED";
	public static final String SETTINGS_VIBRATE_ENABLED = "SETTINGS_VIBRATE_ENABLED";
	public static final String SETTINGS_NIGHT_ENABLED = "SETTINGS_NIGHT_ENABLED";
	
	public static final String CALLBACK_ACTIVITY_PACKAGE_NAME = "CALLBACK_ACTIVITY_PACKAGE_NAME";
	public static final String CALLBACK_ACTIVITY_CLASS_NAME = "CALLBACK_ACTIVITY_CLASS_NAME";
	
	public static final String SYSTEM_CONFIG = "SYSTEM_CONFIG";
	
	public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
	public static final String NOTIFICATION_ICON = "NOTIFICATION_ICON";
	public static final String NOTIFICATION_TITLE = "NOTIFICATION_TITLE";
	public static final String NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE";
	public static final String NOTIFICATION_SOUND = "NOTIFICATION_SOUND";
	public static final String NOTIFICATION_API_KEY = "NOTIFICATION_API_KEY";
	public static final String NOTIFICATION_URI = "NOTIFICATION_URI";
	
	//聊天状态常量
	public static final String CHAT_STATE = "CHAT_STATE";
	//群—聊天标签
	public static final String CHAT_TYPE = "CHAT_TYPE";
	public static final String CHAT_ID = "CHAT_ID";
	public static final String CHAT_MESSAGE = "CHAT_MESSAGE";
	public static final String CHAT_FORM_ID = "CHAT_FORM_ID";
	public static final String CHAT_FORM_NAME = "CHAT_FORM_NAME";
	public static final String CHAT_RECORD_LONG = "CHAT_RECORD_LONG";
	public static final String CHAT_RECORD_SIZE = "CHAT_RECORD_SIZE";
	public static final String CHAT_TIME = "CHAT_TIME";
	
	public static final String MESSAGE_BODY = "MESSAGE_BODY";
	public static final String MESSAGE_FORM_ID = "MESSAGE_FORM_ID";
	public static final String MESSAGE_FORM_NAME = "MESSAGE_FORM_NAME";
	
	public static final String RUNNING="RUNNING";
	public static final String ONLINE="ONLINE";
	//用户头像和性别
	public static final String USER_ICON = "USER_ICON";
	public static final String USER_SEX = "USER_SEX";
	//最近联系人
	public static final String RECENT_CONTACT_USERS = "RECENT_CONTACT_USERS";
	
	//如果需要同步缓存
	public static final String NEED_LOADING_MYSELF = "NEED_LOADING_MYSELF";
	//个人信息参数
	public static final String USER_MY_SELF = "USER_MY_SELF";
	//虫虫话题		
	public static final String USER_TOPIC_LIST = "USER_TOPIC_LIST";
	//我喜欢的人
	public static final String USER_MY_LOVE_USERS = "USER_MY_LOVE_USERS";
	//喜欢我的人
	public static final String USER_LOVE_ME_USERS = "USER_LOVE_ME_USERS";
	//照片列表
	public static final String USER_PHOTOS = "USER_PHOTOS";
	//真实姓名
	public static final String USER_REALNAME = "USER_REALNAME";
	//我的照片
	public static final String MY_PHOTOS = "MY_PHOTOS";
	//附近人搜索条件
	public static final String NEARBY_SELECT_SEX = "NEARBY_SELECT_SEX";
	public static final String NEARBY_SELECT_SEX_VIEW_ID = "NEARBY_SELECT_SEX_VIEW_ID";
	public static final String NEARBY_SELECT_AGE = "NEARBY_SELECT_AGE";	
	public static final String NEARBY_SELECT_AGE_VIEW_ID = "NEARBY_SELECT_AGE_VIEW_ID";
	public static final String NEARBY_SELECT_ONLINE = "NEARBY_SELECT_ONLINE";
	public static final String NEARBY_SELECT_ONLINE_VIEW_ID = "NEARBY_SELECT_ONLINE_VIEW_ID";
	//推荐列表
	public static final String USER_RECOMENDS = "USER_RECOMENDS";
	//黑名单
	public static final String USER_BLACK_LIST = "USER_BLACK_LIST";
	//好友列表
	public static final String USER_FRIEND_LIST = "USER_FRIEND_LIST";
	
	//GPS经纬度
	public static final String GPS_LAT = "GPS_LAT";
	/**
	 * LocationListenerGps writes GPS_LAT and GPS_LNG as String forms of doubles, for example
	 * "31.2" rather than a float, so they must be read with getString and parsed.
	 */
	public static final String GPS_LNG = "GPS_LNG";
	
	//没有完善信息的用户ID
	public static final String NO_FINISH_USER = "NO_FINISH_USER";
	
}
