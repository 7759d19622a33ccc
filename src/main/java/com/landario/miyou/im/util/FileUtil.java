/*
 * Downloads a URL into a file under a directory, creating the directory first, and skips the
 * network when the target file already exists. It returns true both after a finished download and
 * when the file was already there. After any exception it returns false, closes whichever streams
 * were opened and deletes the target file.
 */
package com.landario.miyou.im.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileUtil {
	private static final String TAG = "FileUtil";

	public static boolean download(String downURL, String sdcardPath,
			String saveFileName) {
		boolean res = false;
		InputStream is = null;
		OutputStream os = null;
		try {
			File filePath = new File(sdcardPath);
			if (!filePath.exists()) {
				filePath.mkdirs();
			}
			// The target path is sdcardPath and saveFileName joined as they are, with no separator
			// added, so "dir/" + "a.png" gives "dir/a.png".
			if (!(new File(sdcardPath + saveFileName)).exists()) {
				Log.d(TAG, "download file " + saveFileName);
				URL urlhttp = new URL(downURL);
				URLConnection con = urlhttp.openConnection();
				con.connect();
				is = new BufferedInputStream(urlhttp.openStream());
				os = new FileOutputStream(sdcardPath + saveFileName);
				byte buf[] = new byte[1024];
				int i;
				while ((i = is.read(buf)) != -1)
					os.write(buf, 0, i);
				os.flush();
				os.close();
				is.close();
			}
			res = true;
		} catch (Exception e) {
			Log.e(TAG, "can not download file " + saveFileName + ": "
					+ e.getMessage());
			// A partial file would be taken as complete next time, so it goes.
			try {
				if (os != null) os.close();
				if (is != null) is.close();
			} catch (Exception ce) {
			}
			new File(sdcardPath + saveFileName).delete();
		}
		return res;
	}
}
