/*
 * Sends a multipart form with a POST over HttpURLConnection. Each text field and then each file is
 * written as its own part, each part starting with the fixed boundary line, and a closing boundary
 * line ends the body. The result is true only for status 200; any exception is logged and becomes
 * false.
 */
package com.landario.miyou.im.util;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 表单上传: multipart/form-data with text fields and files.
 */
public class FormUtil {
	/**
	 * The server splits the body on this string, so it must not occur inside any field value or
	 * file content.
	 */
	private static final String BOUNDARY = "----MiYouFormBoundary";

	/**
	 * Returns true only when the server answered 200 to the whole form.
	 */
	public static boolean postForm(String actionUrl, Map<String, String> params, Map<String, File> files) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(actionUrl).openConnection();
			con.setDoOutput(true);
			con.setConnectTimeout(10000);
			con.setReadTimeout(20000);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			DataOutputStream out = new DataOutputStream(con.getOutputStream());
			for (Map.Entry<String, String> param : params.entrySet()) {
				// Each text part is a boundary line, a Content-Disposition header, a blank line,
				// then the value and CRLF. For example, the entry name=Tom becomes the header line
				// naming "name", an empty line, and then Tom.
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
						+ "\"\r\n\r\n" + param.getValue() + "\r\n").getBytes("utf-8"));
			}
			for (Map.Entry<String, File> file : files.entrySet()) {
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
						+ "\"; filename=\"" + file.getValue().getName()
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("utf-8"));
				InputStream is = new FileInputStream(file.getValue());
				// The file is copied in 4 KB chunks, so it is never held in memory as a whole.
				byte[] buf = new byte[4096];
				int i;
				while ((i = is.read(buf)) != -1) {
					out.write(buf, 0, i);
				}
				is.close();
				// This CRLF ends the file's part, so the next boundary starts on a line of its
				// own.
				out.write("\r\n".getBytes("utf-8"));
			}
			// The closing boundary carries a trailing "--", which tells the server that no more
			// parts follow.
			out.write(("--" + BOUNDARY + "--\r\n").getBytes("utf-8"));
			out.close();
			// The body is complete and closed before the status is read. Only HTTP_OK counts as
			// success, so other 2xx codes such as 201 return false.
			int code = con.getResponseCode();
			con.disconnect();
			return code == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			Log.e(FormUtil.class.getName(), "post form error: " + e.getMessage());
			return false;
		}
	}
}
