// Stand-in for the Play expansion downloader library, which no registry here serves.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class Helpers {
	/** Status texts, indexed by the IDownloaderClient states, which are numbered from 1. */
	private static final int[] STATE_TEXTS = { R.string.state_unknown, R.string.state_idle,
			R.string.state_fetching_url, R.string.state_connecting, R.string.state_downloading,
			R.string.state_completed, R.string.state_paused_by_request,
			R.string.state_paused_wifi_disabled, R.string.state_paused_need_cellular,
			R.string.state_paused_roaming, R.string.state_paused_sdcard_unavailable,
			R.string.state_failed_unlicensed, R.string.state_failed_fetching_url,
			R.string.state_failed_canceled, R.string.state_failed };

	public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	/** Looks in the device's OBB folder for the package, where the file must have its exact size. */
	public static boolean doesFileExist(Context c, String fileName, long fileSize,
			boolean deleteFileOnMismatch) {
		File file = new File(Environment.getExternalStorageDirectory() + "/Android/obb/"
				+ c.getPackageName(), fileName);
		if (file.exists()) {
			if (file.length() == fileSize)
				return true;
			if (deleteFileOnMismatch)
				file.delete();
		}
		return false;
	}

	public static int getDownloaderStringResourceIDFromState(int state) {
		return STATE_TEXTS[state > 0 && state < STATE_TEXTS.length ? state : 0];
	}

	public static String getSpeedString(float kilobytesPerSecond) {
		return String.format(Locale.US, "%.2f", kilobytesPerSecond);
	}

	/** Milliseconds as h:mm:ss. */
	public static String getTimeRemaining(long millis) {
		// Hours here are not wrapped at 24, where the library formats HH:mm above an hour and
		// mm:ss below.
		return String.format(Locale.US, "%d:%02d:%02d", millis / 3600000, millis / 60000 % 60,
				millis / 1000 % 60);
	}

	/** Bytes as megabytes done of megabytes in all, e.g. "28.85MB / 57.70MB". */
	public static String getDownloadProgressString(long overallProgress, long overallTotal) {
		return String.format(Locale.US, "%.2fMB / %.2fMB", overallProgress / 1048576f,
				overallTotal / 1048576f);
	}
}
