package com.alrilin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.storage.StorageManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TheActivityTest {
	private TheActivity activity;

	@Before
	public void startWithObb() throws Exception {
		Launcher.deliverObb(60506178L);
		activity = Launcher.launch();
	}

	@Test
	public void startShowsGameScreenAndHandsSurfaceToEngine() {
		// Fullscreen and hidden navigation are expected as soon as launch returns.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
		// The splash image is still shown until hideSplashScreen runs.
		assertTrue(((View) activity.findViewByName("imageView1")).isShown());
		assertEquals(Arrays.asList("nativeOnCreate"), Launcher.engine("nativeOnCreate"));
		SurfaceView surface = activity.findViewByName("surfaceView1");
		SurfaceHolder holder = surface.getHolder();
		// Every registered callback is driven through create, change and destroy. The log must
		// show each call once, so only one callback is expected to forward them.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			// 1 is passed as the pixel format and 640 by 480 as the size; all three reach the log
			// as given.
			callback.surfaceChanged(holder, 1, 640, 480);
			callback.surfaceDestroyed(holder);
		}
		assertEquals(Arrays.asList("surfaceCreated", "surfaceChanged 1 640 480", "surfaceDestroyed"),
				Launcher.engine("surface"));
	}

	@Test
	public void deliveredObbIsMountedAndOtherSizeIsNotDelivered() throws Exception {
		StorageManager storage = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
		String obb = Launcher.obbFile().getAbsolutePath();
		// The mount runs through ShadowObbStorageManager, so the mounted path is a temporary
		// folder, and the activity must report that same path.
		assertTrue(storage.isObbMounted(obb));
		assertEquals(storage.getMountedObbPath(obb), activity.getObbMountPath());
		assertFalse(activity.getObbMountPath().isEmpty());
		assertTrue(activity.expansionFilesDelivered());
		// A new instance finds the OBB mounted already and takes its path.
		assertEquals(activity.getObbMountPath(), Launcher.launch().getObbMountPath());
		// A file one byte short of 60506178 must count as not delivered.
		Launcher.deliverObb(60506177L);
		assertFalse(activity.expansionFilesDelivered());
	}

	@Test
	public void lifecycleReachesEngineAndDebugLog() {
		// pause and stop, on top of launch's create and resume, give four engine calls; no
		// nativeOnStart is expected among them.
		Launcher.controller.pause().stop();
		assertEquals(Arrays.asList("nativeOnCreate", "nativeOnResume", "nativeOnPause", "nativeOnStop"),
				Launcher.engine("nativeOn"));
		List<ShadowLog.LogItem> debug = ShadowLog.getLogsForTag("ShineDebug");
		assertEquals(5, debug.size());
		// Five ShineDebug lines are expected; the last one names a TheActivity method with a
		// sequence number and the process id.
		assertTrue(debug.get(4).msg.matches("#\\d+ TheActivity\\..+\\(\\) pid=\\d+"));
	}

	@Test
	public void hideSplashScreenFromAnotherThread() throws Exception {
		// hideSplashScreen is static and called off the main thread; its effect is checked only
		// after the main looper runs what it posted.
		Thread thread = new Thread(TheActivity::hideSplashScreen);
		thread.start();
		thread.join();
		Launcher.idle();
		assertEquals(View.INVISIBLE, ((View) activity.findViewByName("imageView1")).getVisibility());
	}

	@Test
	public void resourcesByName() {
		assertEquals(R.id.surfaceView1, activity.getResIdByName("id", "surfaceView1"));
		assertSame(activity.findViewById(R.id.imageView1), activity.findViewByName("imageView1"));
		// An unknown name or an unknown resource type gives 0, and findViewByName gives null
		// rather than throwing.
		assertEquals(0, activity.getResIdByName("id", "noSuchView"));
		assertEquals(0, activity.getResIdByName("noSuchType", "surfaceView1"));
		assertNull(activity.findViewByName("noSuchView"));
	}

	private static MotionEvent motion(int action, int source, MotionEvent.PointerCoords... coords) {
		MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[coords.length];
		for (int i = 0; i < coords.length; i++) {
			pointers[i] = new MotionEvent.PointerProperties();
			// Pointer ids 3, 5 and so on differ from the indexes 0, 1, so the log shows whether
			// ids or indexes reach the engine.
			pointers[i].id = 3 + 2 * i;
		}
		// Arguments after coords: metaState 0, buttonState 0, precision 1 by 1, deviceId 0,
		// edgeFlags 0, the given source, flags 0.
		return MotionEvent.obtain(0, 0, action, coords.length, pointers, coords, 0, 0, 1, 1, 0, 0, source, 0);
	}

	private static MotionEvent.PointerCoords at(float x, float y) {
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		coords.x = x;
		coords.y = y;
		return coords;
	}

	@Test
	public void touchSendsEveryPointerOnMoveElseTheActionPointer() {
		int source = InputDevice.SOURCE_TOUCHSCREEN;
		assertTrue(activity.onTouchEvent(motion(MotionEvent.ACTION_MOVE, source, at(1, 2), at(3, 4))));
		assertTrue(activity.onTouchEvent(motion(MotionEvent.ACTION_POINTER_UP
				| (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), source, at(1, 2), at(3, 4))));
		// MOVE sends both pointers with action 2, ACTION_MOVE. POINTER_UP carries index 1 in its
		// shifted bits, so it sends only pointer id 5, with the masked action 6,
		// ACTION_POINTER_UP.
		assertEquals(Arrays.asList("nativeOnTouch 3 2 1.0 2.0", "nativeOnTouch 5 2 3.0 4.0",
				"nativeOnTouch 5 6 3.0 4.0"), Launcher.engine("nativeOnTouch"));
	}

	@Test
	public void keysReachEngineButVolumeDownIsLeftToSystem() {
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_A, down));
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP,
				new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
		// 29 is KEYCODE_A and 24 is KEYCODE_VOLUME_UP; 0 and 1 are ACTION_DOWN and ACTION_UP. The
		// volume key's press returns false and is not logged, while its release is consumed and
		// logged.
		assertEquals(Arrays.asList("nativeOnKey " + down.getSource() + " 0 29",
				"nativeOnKey " + down.getSource() + " 1 24"), Launcher.engine("nativeOnKey"));
	}

	@Test
	public void joystickMovesSendBothSticks() {
		MotionEvent.PointerCoords sticks = new MotionEvent.PointerCoords();
		sticks.setAxisValue(MotionEvent.AXIS_X, 0.5f);
		sticks.setAxisValue(MotionEvent.AXIS_Y, 0.25f);
		sticks.setAxisValue(MotionEvent.AXIS_Z, -1f);
		sticks.setAxisValue(MotionEvent.AXIS_RZ, 0.75f);
		assertFalse(activity.onGenericMotionEvent(motion(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_JOYSTICK, sticks)));
		assertFalse(activity.onGenericMotionEvent(motion(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_MOUSE, sticks)));
		// Stick 0 takes X and Y, stick 1 takes Z and RZ, with both Y values negated. 0.25 is
		// logged as -0.2 and 0.75 as -0.8 at one decimal. The mouse event sends nothing, and both
		// calls return false.
		assertEquals(Arrays.asList("nativeOnJoystickMove 0 0.5 -0.2", "nativeOnJoystickMove 1 -1.0 -0.8"),
				Launcher.engine("nativeOnJoystickMove"));
	}

	@Test
	public void backAsksToQuit() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The back press opens a "Quit Game?" dialog. The neutral button only closes it; the
		// negative one moves the task to the back.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Quit Game?", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Launcher.idle();
		assertFalse(dialog.isShowing());
		assertFalse(shadowOf(activity).isTaskMovedToBack());
		// onBackPressed opens the same dialog directly.
		activity.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Launcher.idle();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void assertDialogSendsAnswerToEngine() throws Exception {
		for (int button : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
				DialogInterface.BUTTON_NEUTRAL }) {
			// The dialog is requested from a worker thread and appears only after the posted work
			// runs.
			Thread thread = new Thread(() -> activity.showAssertDialog("game.cpp:42"));
			thread.start();
			thread.join();
			Launcher.idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Assert!", shadowOf(dialog).getTitle());
			assertEquals("game.cpp:42", shadowOf(dialog).getMessage());
			assertFalse(shadowOf(dialog).isCancelable());
			dialog.getButton(button).performClick();
			Launcher.idle();
		}
		// The engine receives each button's constant: -1, -2 and -3 are BUTTON_POSITIVE,
		// BUTTON_NEGATIVE and BUTTON_NEUTRAL.
		assertEquals(Arrays.asList("nativeAssertResult -1", "nativeAssertResult -2", "nativeAssertResult -3"),
				Launcher.engine("nativeAssertResult"));
	}

	@Test
	public void openUriStartsViewAndFailsWhenThatThrows() {
		assertTrue(TheActivity.openUri("https://example.org/news"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://example.org/news"), view.getData());
		// A null URI is expected to make starting the view activity fail, which openUri reports as
		// false.
		assertFalse(TheActivity.openUri(null));
	}

	@Test
	public void logViewKeepsTheLinesThatFit() {
		TextView log = new TextView(activity);
		// The view is three lines tall, so it holds three lines of text.
		log.layout(0, 0, 200, 3 * log.getLineHeight());
		for (String line : new String[] { "a", "b", "c", "d" }) {
			activity.appendLogText(line, log);
			Launcher.idle();
		}
		// Four appends into three lines drop the oldest line, "a".
		assertEquals("b\nc\nd\n", log.getText().toString());
		activity.appendLogText("", log);
		Launcher.idle();
		// An empty string is expected to drop one more line without adding a visible one.
		assertEquals("c\nd\n", log.getText().toString());
		activity.appendLogText(null, log);
		Launcher.idle();
		// null clears the view.
		assertEquals("", log.getText().toString());
	}
}
