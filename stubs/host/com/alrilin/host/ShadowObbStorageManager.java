// Host stand-in for the device's OBB mounting (vold), which Robolectric's StorageManager lacks:
// as on a device, mountObb returns at once and the OBB counts as mounted, at a folder made for it,
// only later, when the main looper runs the posted mount, which then tells the listener.
// Registered in robolectric.properties.
package com.alrilin.host;

import android.os.Handler;
import android.os.Looper;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowStorageManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@Implements(StorageManager.class)
public class ShadowObbStorageManager extends ShadowStorageManager {
	private static final Map<String, String> mounted = new HashMap<String, String>();

	@Implementation
	protected boolean mountObb(final String rawPath, String key,
			final OnObbStateChangeListener listener) {
		final String folder;
		try {
			folder = Files.createTempDirectory("obb").toString();
		} catch (IOException e) {
			return false;
		}
		// Any path is reported MOUNTED, existing or not; a device's StorageManager reports an
		// error state to the listener when the file is no valid OBB.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mounted.put(rawPath, folder);
				listener.onObbStateChange(rawPath, OnObbStateChangeListener.MOUNTED);
			}
		});
		return true;
	}

	@Implementation
	protected boolean isObbMounted(String rawPath) {
		return mounted.containsKey(rawPath);
	}

	@Implementation
	protected String getMountedObbPath(String rawPath) {
		return mounted.get(rawPath);
	}

	@Resetter
	public static void reset() {
		ShadowStorageManager.reset();
		mounted.clear();
	}
}
