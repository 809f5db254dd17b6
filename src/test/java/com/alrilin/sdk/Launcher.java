/*
 * Starts TheActivity through the package's launcher intent. When create starts a service, it
 * builds MyDownloaderService, runs its start command and registers its binder, so the activity's
 * later bind connects to it. controller and service are static and replaced on every launch, so
 * tests reach the latest activity and service through them. The helpers place an OBB where the
 * activity looks, drain the main looper, and read engine calls back from the ShineEngine log tag.
 */
package com.alrilin.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as the device would: TheActivity from the package's launcher intent, with the
 * host's part for the download service it starts and binds. Run by the README's start command,
 * not by the plain test run; the tests start the app through launch() too.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	/**
	 * Views the start report looks up; a name missing from the current layout is skipped.
	 */
	static final String[] VIEWS = { "surfaceView1", "imageView1", "statusText", "progressBar",
			"progressAsFraction", "progressAsPercentage", "progressAverageSpeed",
			"progressTimeRemaining", "downloaderDashboard", "approveCellular", "pauseButton",
			"wifiSettingsButton", "resumeOverCellular" };

	public static ActivityController<TheActivity> controller;
	static MyDownloaderService service;

	public static TheActivity launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Only create runs here, so any service it started is set up, and its binder registered,
		// before start and resume run.
		controller = Robolectric.buildActivity(TheActivity.class, intent).create();
		Intent started = shadowOf(app).getNextStartedService();
		// Cleared first, so a launch that starts no service leaves no service from an earlier
		// launch.
		service = null;
		if (started != null) {
			service = Robolectric.buildService(MyDownloaderService.class, started).create().get();
			// Flags 0 and startId 1, as for a first start.
			service.onStartCommand(started, 0, 1);
			IBinder binder = service.onBind(started);
			shadowOf(app).setComponentNameAndServiceForBindService(started.getComponent(), binder);
		}
		// postCreate gets no saved state, as for a fresh start. The idle then runs what the
		// lifecycle posted, such as the OBB mount.
		controller.start().postCreate(null).resume().visible();
		idle();
		return controller.get();
	}

	/** Runs what is posted to the main thread. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The OBB path that TheActivity.mountOBB builds, as a device would have it. */
	static File obbFile() {
		// main.6.com.alrilin.sdk.obb follows Android's main.<version>.<package>.obb naming, here
		// for version code 6.
		return new File(Environment.getExternalStorageDirectory(),
				"Android/obb/com.alrilin.sdk/main.6.com.alrilin.sdk.obb");
	}

	/** Puts an OBB of the given size where TheActivity looks; 60506178 bytes count as delivered. */
	public static void deliverObb(long size) throws Exception {
		File obb = obbFile();
		obb.getParentFile().mkdirs();
		try (RandomAccessFile file = new RandomAccessFile(obb, "rw")) {
			// Only the size is set, without writing content; a file already there is resized.
			file.setLength(size);
		}
	}

	/** The calls that reached the engine stand-in and start with the given text, a line a call. */
	public static List<String> engine(String call) {
		List<String> calls = new ArrayList<String>();
		// An empty call matches every message, which start uses to print them all.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ShineEngine"))
			if (item.msg.startsWith(call))
				calls.add(item.msg);
		return calls;
	}

	@Test
	public void start() throws Exception {
		// The obb system property, if set, names a real OBB file that is copied over the expected
		// path, replacing any file there.
		String obb = System.getProperty("obb");
		if (obb != null) {
			obbFile().getParentFile().mkdirs();
			Files.copy(Paths.get(obb), obbFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		TheActivity activity = launch();
		// A missing statusText is reported as activity_the, otherwise as main.
		System.out.println("layout: " + (activity.findViewByName("statusText") == null ? "activity_the" : "main"));
		for (String name : VIEWS) {
			View view = activity.findViewByName(name);
			if (view != null)
				System.out.println("  " + name + (view.isShown() ? " shown" : " hidden")
						+ (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
		}
		System.out.println("OBB mount path: \"" + activity.getObbMountPath() + "\"");
		System.out.println("engine: " + engine(""));
	}
}
