/*
 * Checks the expansion-file download screen that TheActivity shows when no OBB is present, and how
 * that screen follows the downloader service. Launcher.launch builds and binds MyDownloaderService
 * whenever the activity starts it, so taps reach a real service. That service's licence check ends
 * in the not-purchased failure shown in the status text. onDownloadStateChanged and
 * onDownloadProgress are called directly, standing in for the service's callbacks.
 */
package com.alrilin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadScreenTest {
	private TheActivity activity;

	@Before
	public void startWithoutObb() {
		// No deliverObb call precedes launch, so the activity opens the download screen and starts
		// the service.
		activity = Launcher.launch();
	}

	private String text(String view) {
		return ((TextView) activity.findViewByName(view)).getText().toString();
	}

	private int visibility(String view) {
		return ((View) activity.findViewByName(view)).getVisibility();
	}

	@Test
	public void missingObbShowsServiceStateAndStubFollowsLifecycle() {
		assertEquals("Download failed because you may not have purchased this app", text("statusText"));
		// The failure state keeps the progress dashboard hidden and labels the button Resume.
		assertEquals(View.GONE, visibility("downloaderDashboard"));
		assertEquals("Resume", text("pauseButton"));
		assertEquals(1, shadowOf(activity.getApplication()).getBoundServiceConnections().size());
		Launcher.controller.pause().stop();
		// The one service connection made on start is expected to be released by stop.
		assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void controlsDriveTheService() {
		// Before the service connects, a tap does nothing.
		Button early = Robolectric.buildActivity(TheActivity.class).create().get().findViewByName("pauseButton");
		// This instance was only created, never started, so no service is connected and the click
		// leaves the label unchanged.
		early.performClick();
		assertEquals("Pause", early.getText().toString());

		Button pause = activity.findViewByName("pauseButton");
		pause.performClick();
		// The label flips to Pause at once; the service's answer arrives only after the main
		// looper runs.
		assertEquals("Pause", pause.getText().toString());
		Launcher.idle();
		// The service asked the licence server again and was refused again.
		assertEquals("Resume", pause.getText().toString());
		pause.performClick();
		// The first tap asks to resume and the second to pause again, so after idling the service
		// reports the paused state.
		pause.performClick();
		Launcher.idle();
		assertEquals("Download paused", text("statusText"));
		assertEquals("Resume", pause.getText().toString());

		activity.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
		assertEquals(View.VISIBLE, visibility("approveCellular"));
		((View) activity.findViewByName("resumeOverCellular")).performClick();
		Launcher.idle();
		// Approving cellular is expected to set the service's cellular flag and hide the prompt.
		// The retried request then ends in the licence failure again.
		assertEquals(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR, Launcher.service.getDownloadFlags());
		assertEquals(View.GONE, visibility("approveCellular"));
		assertEquals("Download failed because you may not have purchased this app", text("statusText"));

		((View) activity.findViewByName("wifiSettingsButton")).performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void progressIsShownAndCompletionMountsObb() throws Exception {
		// Worked numbers: 30253089 of 60506178 bytes is 50%, and 5025000 ms is 5025 s, shown as
		// 1:23:45. Byte counts are shown in units of 1048576, so 60506178 shows as 57.70MB. Both
		// bar values equal the byte counts divided by 256 and rounded down.
		activity.onDownloadProgress(new DownloadProgressInfo(60506178L, 30253089L, 5025000L, 512.5f));
		assertEquals("512.50 KB/s", text("progressAverageSpeed"));
		assertEquals("Time remaining: 1:23:45", text("progressTimeRemaining"));
		assertEquals("50%", text("progressAsPercentage"));
		assertEquals("28.85MB / 57.70MB", text("progressAsFraction"));
		ProgressBar bar = activity.findViewByName("progressBar");
		assertEquals(236352, bar.getMax());
		assertEquals(118176, bar.getProgress());

		Launcher.deliverObb(60506178L);
		// Completion, with the OBB now in place, is expected to mount it once the posted mount
		// runs.
		activity.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
		Launcher.idle();
		assertFalse(activity.getObbMountPath().isEmpty());
		// The game screen is back, with its surface handed to the engine.
		SurfaceView surface = activity.findViewByName("surfaceView1");
		assertTrue(surface.isShown());
		// The activity itself must be registered as the surface's callback.
		assertTrue(shadowOf(surface).getFakeSurfaceHolder().getCallbacks().contains(activity));
	}

	@Test
	public void stateDecidesDashboardCellularMessageAndButton() {
		// Each row gives a state and the expected visibility of the dashboard and of the cellular
		// prompt. The loop ends on roaming, whose status text is checked after it.
		int[][] cases = { // state, dashboard, cellular message
				{ IDownloaderClient.STATE_DOWNLOADING, View.VISIBLE, View.GONE },
				{ IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION, View.GONE, View.VISIBLE },
				{ IDownloaderClient.STATE_FAILED_FETCHING_URL, View.GONE, View.GONE },
				{ IDownloaderClient.STATE_PAUSED_ROAMING, View.VISIBLE, View.GONE } };
		for (int[] c : cases) {
			activity.onDownloadStateChanged(c[0]);
			assertEquals(c[1], visibility("downloaderDashboard"));
			assertEquals(c[2], visibility("approveCellular"));
		}
		assertEquals("Download paused because you are roaming", text("statusText"));
		assertEquals("Resume", text("pauseButton"));
		activity.onDownloadStateChanged(IDownloaderClient.STATE_CONNECTING);
		// Paused states label the button Resume; CONNECTING labels it Pause.
		assertEquals("Pause", text("pauseButton"));
	}
}
