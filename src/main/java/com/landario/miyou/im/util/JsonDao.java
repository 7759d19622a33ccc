package com.landario.miyou.im.util;

import com.landario.miyou.im.bean.CellTower;
import com.landario.miyou.im.bean.WifiTower;
import com.landario.miyou.im.constant.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器JSON数据访问: every failure (network, HTTP status, bad JSON) is thrown to the caller.
 */
public class JsonDao {

	public static JSONObject getSingleContent(String domain, String action) throws IOException, JSONException {
		return new JSONObject(request(domain + action, null, null));
	}

	/**
	 * POSTs the form (a password), so that it stays out of the request line and the servers' logs.
	 */
	public static JSONObject postSingleContent(String domain, String action, String form) throws IOException, JSONException {
		return new JSONObject(request(domain + action, form, "application/x-www-form-urlencoded"));
	}

	public static JSONArray getArrayContent(String domain, String action) throws IOException, JSONException {
		return new JSONArray(request(domain + action, null, null));
	}

	/**
	 * 基站定位: the serving cell and its neighbours.
	 */
	public static JSONObject getGSRSGeoLocation(List<CellTower> cellTowers) throws IOException, JSONException {
		JSONArray towers = new JSONArray();
		for (CellTower tower : cellTowers) {
			JSONObject obj = new JSONObject();
			obj.put("cell_id", tower.getCid());
			obj.put("location_area_code", tower.getLac());
			obj.put("mobile_country_code", tower.getMcc());
			obj.put("mobile_network_code", tower.getMnc());
			towers.put(obj);
		}
		JSONObject holder = new JSONObject();
		holder.put("cell_towers", towers);
		return geoLocation(holder);
	}

	/**
	 * WIFI定位
	 */
	public static JSONObject getWifiGeoLocation(List<WifiTower> wifiTowers) throws IOException, JSONException {
		JSONArray towers = new JSONArray();
		for (WifiTower tower : wifiTowers) {
			towers.put(new JSONObject().put("mac_address", tower.getMac()));
		}
		JSONObject holder = new JSONObject();
		holder.put("wifi_towers", towers);
		return geoLocation(holder);
	}

	private static JSONObject geoLocation(JSONObject holder) throws IOException, JSONException {
		return new JSONObject(request(Constants.GEO_LOCATION_URL, holder.toString(), "application/json; charset=utf-8")).getJSONObject("location");
	}

	/**
	 * GET the url, or POST the body of the given type when there is one; the answer as UTF-8 text.
	 */
	private static String request(String url, String body, String type) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(encodeUrl(url)).openConnection();
		con.setConnectTimeout(10000);
		con.setReadTimeout(20000);
		try {
			if (body != null) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", type);
				OutputStream os = con.getOutputStream();
				os.write(body.getBytes("utf-8"));
				os.close();
			}
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + con.getResponseCode() + " from " + url);
			}
			return read(con.getInputStream());
		} finally {
			con.disconnect();
		}
	}

	/**
	 * Percent-encodes, as UTF-8, the characters a request line can't carry (non-ASCII text and
	 * spaces in the parameters), as Android's HTTP stack does.
	 */
	private static String encodeUrl(String url) throws IOException {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < url.length(); i += Character.charCount(url.codePointAt(i))) {
			int c = url.codePointAt(i);
			if (c > 127 || c == ' ') {
				sb.append(java.net.URLEncoder.encode(new String(Character.toChars(c)), "utf-8").replace("+", "%20"));
			} else {
				sb.append((char) c);
			}
		}
		return sb.toString();
	}

	private static String read(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int i;
		while ((i = is.read(buf)) != -1) {
			bos.write(buf, 0, i);
		}
		is.close();
		return bos.toString("utf-8");
	}
}
