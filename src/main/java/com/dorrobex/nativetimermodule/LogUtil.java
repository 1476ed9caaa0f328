/*
 * Wraps Android logging behind two flags: the constant DEBUG and the runtime switch IN_DEBUG,
 * which setDebug sets. Each log helper writes only when either flag is true. writeToFile needs
 * IN_DEBUG itself, echoes the text at verbose level and appends a timestamped line to info.log in
 * a .timer folder under external storage. logTimeCamp keeps the time of its last call in a static
 * field, so each message carries the gap since the one before.
 */
package com.dorrobex.nativetimermodule;

import android.util.Log;

import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogUtil {

	private static final String TAG = "ldx";

	private final static boolean DEBUG = false;
	
	private static DateFormat formatter = new SimpleDateFormat(
			"yyyy-MM-dd HH-mm-ss", Locale.getDefault());
	
    private static boolean IN_DEBUG = false;
	
	public static void log(String TAG, String s) {
		if (DEBUG || IN_DEBUG) {
			Log.d(TAG, s);
		}
	}

	public static void logi(String s) {
		if (DEBUG || IN_DEBUG) {
			Log.i(TAG, s);
		}
	}

	public static void logd(String s) {
		if (DEBUG || IN_DEBUG) {
			Log.d(TAG, s);
		}
	}

	public static void logw(String s) {
		if (DEBUG || IN_DEBUG) {
			Log.w(TAG, s);
		}
	}

	public static void loge(String s) {
		if (DEBUG || IN_DEBUG) {
			Log.e(TAG, s);
		}
	}

	public static void logv(String s) {
		if (DEBUG || IN_DEBUG) {
			Log.v(TAG, s);
		}
	}

	/**
	 * Set at class load, so the first logTimeCamp reports the time since LogUtil was first
	 * touched.
	 */
	static long sLastTimeCamp = System.currentTimeMillis();

	public static void logTimeCamp(String info) {
		// Logs the text with the milliseconds since the previous call.
		long now = System.currentTimeMillis();
		logd(info + " +" + (now - sLastTimeCamp) + "ms");
		sLastTimeCamp = now;
	}

	private static String nowTimeFormatStr() {
		return formatter.format(new Date());
	}
	
	public static void setDebug(boolean isDebug) {
		IN_DEBUG = isDebug;
	}
	
	public static final void writeToFile(String content) {
		// Checks IN_DEBUG alone, so the constant DEBUG does not enable file output.
		if (IN_DEBUG) {
			logv(content);

			try {
				String infoPath = UZUtility.getExternaStoragePath() + ".timer/";
				File path = new File(infoPath, "info.log");
				// Creates the .timer folder on first use, because FileOutputStream throws if the
				// parent directory is missing.
				if (!path.getParentFile().exists()) {
					path.getParentFile().mkdirs();
				}
				// Append mode keeps earlier lines. try-with-resources closes the stream even when
				// write throws, and any failure is only printed.
				try (FileOutputStream fos = new FileOutputStream(path, true)) {
					fos.write((nowTimeFormatStr() + ":" + content + "\n").getBytes());
					fos.flush();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
