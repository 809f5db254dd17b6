/*
 * Hosts a native engine: a native library is loaded, and surface, touch, key, joystick and
 * lifecycle events are passed to native methods, while static helpers reach the activity through
 * the static self reference. On creation it checks whether the expansion files are present; if
 * they are not, it starts the downloader service and swaps in a progress layout driven by the
 * IDownloaderClient callbacks. When the download completes, the game layout is restored and the
 * OBB is mounted. The mount path becomes available through getObbMountPath once the storage
 * manager reports the mount. The downloader stub is connected in onResume and disconnected in
 * onStop.
 */
package com.alrilin.sdk;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Messenger;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.alrilin.base.ActivityBase;
import com.alrilin.base.ActivityPurchases;

import java.io.File;

public final class TheActivity extends ActivityPurchases implements
		SurfaceHolder.Callback, IDownloaderClient, IDownloaderService {
	/**
	 * TAG serves both as the log tag and as the library name given to System.loadLibrary, so
	 * changing it changes which native library is loaded.
	 */
	private static String TAG = "ShineApp";

	static {
		// Runs once when the class is initialized, before any of the native methods below can be
		// called, since they resolve against this library.
		try {
			System.loadLibrary(TAG);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Each native method is implemented in the loaded library; the Java side only passes arguments
	 * across.
	 */
	public static native boolean nativeOnCreate();

	public static native boolean cheatsEnabled();

	private static native void hideSystemUI();

	public static native void nativeAssertResult(int nButtonPressed);

	public static native void nativeOnJoystickMove(int nAxis, float x, float y);

	public static native void nativeOnKey(int nDevice, int nAction, int nKey);

	public static native void nativeOnTouch(int nPointer, int nAction, float x,
			float y);

	public static native void nativeRender();

	public static native boolean nativeOnAccelChange(float x, float y, float z,
			boolean bIsShaking);

	public static native boolean nativeOnDestroy();

	public static native void nativeOnResume();

	public static native void nativeOnPause();

	public static native void nativeOnStop();

	public static native void nativeDownloadResult(boolean bSuccess, String szUrl);

	@Override
	public native int purchaseResult(int nResult, String szProductId);

	/**
	 * The SurfaceHolder callbacks are themselves native, so surface creation, size changes and
	 * destruction go straight to the library with no Java handling.
	 */
	@Override
	public native void surfaceCreated(SurfaceHolder holder);

	@Override
	public native void surfaceChanged(SurfaceHolder holder, int format,
			int width, int height);

	@Override
	public native void surfaceDestroyed(SurfaceHolder holder);

	/**
	 * Static counter passed to ActivityBase.Debug.logMethod and incremented after each use, so
	 * every logged lifecycle call gets the next number, across instances.
	 */
	private static int sequence = 0;
	/**
	 * Expansion files the app expects: expansionFilesDelivered checks every entry, while mountOBB
	 * builds its path from the first entry's mFileVersion.
	 */
	private static final XAPKFile[] xAPKS = { new XAPKFile(true, 6, 60506178L), };

	/**
	 * Most recently created instance; openUri, hideSplashScreen, downloadFile and getSelf reach
	 * the activity only through it, and it stays null until onCreate runs.
	 */
	private static TheActivity self = null;

	/**
	 * Stays empty until an OBB mount is confirmed, which is what getObbMountPath returns before
	 * then or when no OBB file exists.
	 */
	private String mObbMountPath = "";
	private ImageView imageViewSplash = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityBase.Debug.logMethod(this, sequence++);
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or the framework throws; the flags
		// then make the window fullscreen, show it over the lock screen and keep the screen on
		// while it is visible.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        		| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The layout is looked up by name at runtime through getResIdByName rather than through a
		// generated resource constant.
		setContentView(getResIdByName("layout", "activity_the"));

		// Helps to get to the activity context
		self = this;

		hideSystemUI_HC();

		// Runs after self is assigned, so static helpers used from this point on have an instance
		// to work with.
		nativeOnCreate();

		surfaceView = findViewByName("surfaceView1");
		// Registering the callback hands the surface lifecycle to the native surfaceCreated,
		// surfaceChanged and surfaceDestroyed methods.
		surfaceView.getHolder().addCallback(this);

		imageViewSplash = findViewByName("imageView1");

		// When the files are present the OBB is mounted at once; otherwise the downloader library
		// decides whether a download must start.
		if (!expansionFilesDelivered()) {
			try {
				Intent launchIntent = getIntent();
				// Copies the launch intent's action and categories under NEW_TASK and CLEAR_TOP,
				// so tapping the download notification returns to this activity rather than
				// stacking another copy.
				Intent intentToLaunchThisActivityFromNotification = new Intent(
						this, getClass());
				intentToLaunchThisActivityFromNotification
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentToLaunchThisActivityFromNotification
						.setAction(launchIntent.getAction());

				if (launchIntent.getCategories() != null) {
					for (String category : launchIntent.getCategories()) {
						intentToLaunchThisActivityFromNotification
								.addCategory(category);
					}
				}

				// Build PendingIntent used to open this activity from
				// Notification
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
						intentToLaunchThisActivityFromNotification,
						PendingIntent.FLAG_UPDATE_CURRENT);
				// Request to start the download
				int startResult = DownloaderClientMarshaller
						.startDownloadServiceIfRequired(this, pendingIntent,
								MyDownloaderService.class);

				// Any result other than NO_DOWNLOAD_REQUIRED means the service is running; the
				// progress layout replaces the game layout and onCreate returns without mounting,
				// leaving that to STATE_COMPLETED in onDownloadStateChanged.
				if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
					// The DownloaderService has started downloading the files,
					// show progress
					initializeDownloadUI();
					return;
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		} else
			mountOBB();
	}

	@Override
	public void onBackPressed() {
		// Three choices: Yes ends the whole process through System.exit, No sends the task to the
		// background with the process still alive, and Cancel only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true).setMessage("Quit Game?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						System.exit(0);
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						moveTaskToBack(true);
					}
				}).setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {					
						dialog.dismiss();
					}
				});
		
		AlertDialog alert = builder.create();
		alert.show();
	}

	// Assuming we are Honeycomb+
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public void HandleJoystickAPI12(MotionEvent event) {
		// The left stick comes from AXIS_X and AXIS_Y as index 0, the right from AXIS_Z and
		// AXIS_RZ as index 1; Y is negated because Android reports up as negative, so a stick
		// pushed fully up gives AXIS_Y -1.0 and the native side receives 1.0.
		float x = event.getAxisValue(MotionEvent.AXIS_X);
		float y = event.getAxisValue(MotionEvent.AXIS_Y);

		// Left Stick
		nativeOnJoystickMove(0, x, -y);

		// Right Stick
		x = event.getAxisValue(MotionEvent.AXIS_Z);
		y = event.getAxisValue(MotionEvent.AXIS_RZ);

		nativeOnJoystickMove(1, x, -y);
	}

	// Handle Honeycomb joystick
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		int iAction = event.getAction();
		int iDevice = event.getSource();

		// Check that it is a joystick
		boolean bStopDispatchToChildren = true;
		// Only joystick-class MOVE events on API 12 or later go to the native side, and false is
		// then returned; every other generic event is left to the superclass, whose result is
		// returned.
		if ((iDevice & InputDevice.SOURCE_CLASS_JOYSTICK) != 0 &&
				iAction == MotionEvent.ACTION_MOVE &&
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			HandleJoystickAPI12(event);
			bStopDispatchToChildren = false;
		} else
			bStopDispatchToChildren = super.onGenericMotionEvent(event);

		return bStopDispatchToChildren;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// getActionMasked strips the pointer index bits, so secondary-finger events compare as
		// ACTION_POINTER_DOWN or ACTION_POINTER_UP instead of as encoded values.
		int iAction = event.getActionMasked();

		// A MOVE event carries fresh coordinates for every active pointer, so each is forwarded;
		// other actions concern the one pointer at getActionIndex, e.g. a second finger touching
		// down gives ACTION_POINTER_DOWN with action index 1, and only that finger's id and
		// position are sent.
		if (MotionEvent.ACTION_MOVE == iAction) {
			int nPointerCount = event.getPointerCount();
			for (int i = 0; i < nPointerCount; ++i) {
				nativeOnTouch(event.getPointerId(i), // Pointer
						iAction, // Action
						event.getX(i), // X
						event.getY(i)); // Y
			}
		} else {
			int iIndex = event.getActionIndex();
			nativeOnTouch(event.getPointerId(iIndex), // Pointer
					iAction, // Action
					event.getX(iIndex), // X
					event.getY(iIndex)); // Y
		}

		// Always claims the event, so the activity keeps receiving the rest of the gesture.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bConsumed = false;

		// Volume keys are neither forwarded nor counted as consumed, leaving them to the system;
		// super.onKeyDown still runs for every key, so default handling such as back-key tracking
		// for onBackPressed still happens.
		if (keyCode != KeyEvent.KEYCODE_VOLUME_UP
				&& keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
			int iAction = event.getAction();
			int iDevice = event.getSource();
			nativeOnKey(iDevice, iAction, keyCode);
			bConsumed = true;
		}

		return super.onKeyDown(keyCode, event) || bConsumed;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Unlike onKeyDown, every key release, volume keys included, reaches the native side, and
		// true is returned whatever the superclass decides.
		int iAction = event.getAction();
		int iDevice = event.getSource();
		nativeOnKey(iDevice, iAction, keyCode);

		super.onKeyUp(keyCode, event);
		return true;
	}

	/**
	 * Opens the URI through an ACTION_VIEW intent started from the current instance; any
	 * exception, such as no app able to handle the URI or self still being null, is printed and
	 * turns the result into false.
	 */
	public static boolean openUri(String uri) {
		boolean succeeded = true;

		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(uri));
			self.startActivity(browserIntent);
		} catch (Exception e) {
			e.printStackTrace();
			succeeded = false;
		}

		return succeeded;
	}
	
	public static void hideSplashScreen() {
		// Views may only be touched on the UI thread, so the change is posted there and this
		// method can be called from any thread; INVISIBLE keeps the splash image's layout space.
		self.runOnUiThread(new Runnable() {
		    public void run() {
		    	self.imageViewSplash.setVisibility(View.INVISIBLE);
		    }
		});
	}

	public static boolean areWeInMainThread() {
		// myLooper returns null on a thread without a looper, and equals then gives false.
		Looper appLooper = Looper.getMainLooper();
		Looper myLooper = Looper.myLooper();
		return appLooper.equals(myLooper);
	}
		
	@Override
	protected void onStart() {
		ActivityBase.Debug.logMethod(this, sequence++);
		super.onStart();
		Log.i(TAG, "onStart");
	}

	@Override
	protected void onResume() {
		ActivityBase.Debug.logMethod(this, sequence++);
		// The stub exists only after initializeDownloadUI has run; connecting here and
		// disconnecting in onStop keeps the link to the downloader service only while the activity
		// is visible.
		if (null != mDownloaderClientStub)
			mDownloaderClientStub.connect(this);

		super.onResume();
		nativeOnResume();
	}

	@Override
	protected void onPause() {
		ActivityBase.Debug.logMethod(this, sequence++);
		// Each native lifecycle hook here and in onResume and onStop runs after the superclass
		// method has returned.
		super.onPause();
		nativeOnPause();
	}

	@Override
	protected void onStop() {
		ActivityBase.Debug.logMethod(this, sequence++);
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.disconnect(this);
		}

		super.onStop();
		nativeOnStop();
	}

	@Override
	protected void onDestroy() {
		ActivityBase.Debug.logMethod(this, sequence++);
		super.onDestroy();
		Log.d(TAG, "onDestroy() will now return.");
	}

	/**
	 * Static access to the current instance; null before the first onCreate.
	 */
	public static Object getSelf() {
		return self;
	}

	public String getObbMountPath() {
		return mObbMountPath;
	}

	/**
	 * Callable from any thread, since the dialog is built on the UI thread; it cannot be
	 * cancelled, so a button must be pressed, and the native side receives DialogInterface's
	 * constant: Retry gives BUTTON_POSITIVE (-1), Abort BUTTON_NEGATIVE (-2), Ignore
	 * BUTTON_NEUTRAL (-3).
	 */
	public void showAssertDialog(final String fileName) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						nativeAssertResult(which);
					}
				};

				// Uses self because this inside the Runnable refers to the Runnable, not the
				// activity.
				AlertDialog.Builder builder = new AlertDialog.Builder(self);
				builder.setMessage(fileName).setTitle("Assert!")
						.setCancelable(false)
						.setPositiveButton("Retry", dialogClickListener)
						.setNegativeButton("Abort", dialogClickListener)
						.setNeutralButton("Ignore", dialogClickListener);

				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	/**
	 * Static bridge over the inherited instance method: self serves as the activity, and when the
	 * listener fires the outcome and URL are passed to nativeDownloadResult.
	 */
	public static boolean downloadFile(String url, String dstFileName) {
		return downloadFile(self, url, dstFileName,
				new ActivityBase.OnDownloadResultListener() {
					@Override
					public void onResult(boolean bSuccess, String szUrl) {
						nativeDownloadResult(bSuccess, szUrl);
					}
				});
	}

	/**
	 * The fields below serve the download screen: the views are assigned only in
	 * initializeDownloadUI, and mRemoteService only once onServiceConnected runs.
	 */
	private SurfaceView surfaceView = null;
	private IStub mDownloaderClientStub = null;
	private IDownloaderService mRemoteService = null;
	private ProgressBar mPB;
	private TextView mStatusText;
	private TextView mProgressFraction;
	private TextView mProgressPercent;
	private TextView mAverageSpeed;
	private TextView mTimeRemaining;
	private View mDashboard;
	private View mCellMessage;
	private Button mPauseButton;
	private Button mWiFiSettingsButton;
	/**
	 * Drives the pause button's click handler, which requests continue when true and pause when
	 * false.
	 */
	private boolean mStatePaused;
	private int mState;

	private ZipResourceFile m_expansionFile = null;

	void mountOBB() {
		String packageName = getPackageName();
		// Example: with mFileVersion 6 and a package named com.example.game, the path ends in
		// /Android/obb/com.example.game/main.6.com.example.game.obb; if no such file exists,
		// nothing happens and mObbMountPath stays empty.
		String obbPath = Environment.getExternalStorageDirectory()
				+ "/Android/obb/" + packageName + "/main."
				+ xAPKS[0].mFileVersion + "." + packageName + ".obb";

		final File file = new File(obbPath);
		if (file.exists()) {
			final StorageManager sm = (StorageManager) getSystemService(Context.STORAGE_SERVICE);

			// If the file is already mounted, for example by an earlier instance, its path is taken
			// at once; else the listener sets it when the mount is done.
			if (!sm.isObbMounted(file.getAbsolutePath())) {
				OnObbStateChangeListener oscl = new OnObbStateChangeListener() {
					@Override
					public void onObbStateChange(String path, int state) {
						// The listener rechecks isObbMounted instead of reading the state code, so
						// any callback that arrives while the file is mounted sets the path.
						if (!sm.isObbMounted(file.getAbsolutePath())) {
							Log.d(TAG, "OBB NOT MOUNTED");
						} else {
							mObbMountPath = sm.getMountedObbPath(file
									.getAbsolutePath());
							Log.d(TAG, "OBB MOUNTED " + path);
						}
					}
				};

				// Mounting is asynchronous and uses a null key; on this branch the listener above
				// is the only place the path gets set.
				sm.mountObb(file.getAbsolutePath(), null, oscl);
			} else
				mObbMountPath = sm.getMountedObbPath(file.getAbsolutePath());
		}
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		// The status text is updated first, for every state, including STATE_COMPLETED, which
		// returns before the views below are touched.
		setState(newState);
		boolean showDashboard = true;
		boolean showCellMessage = false;
		boolean paused;
		boolean indeterminate;
		// States that leave showDashboard alone keep its default of true, so paused-by-request,
		// roaming and storage-unavailable still show the progress views; an unknown state is
		// treated as paused with an indeterminate bar.
		switch (newState) {
		case IDownloaderClient.STATE_IDLE:
			// STATE_IDLE means the service is listening, so it's
			// safe to start making calls via mRemoteService.
			paused = false;
			indeterminate = true;
			break;
		case IDownloaderClient.STATE_CONNECTING:
		case IDownloaderClient.STATE_FETCHING_URL:
			showDashboard = true;
			paused = false;
			indeterminate = true;
			break;
		case IDownloaderClient.STATE_DOWNLOADING:
			paused = false;
			showDashboard = true;
			indeterminate = false;
			break;
		case IDownloaderClient.STATE_FAILED_UNLICENSED:
		case IDownloaderClient.STATE_FAILED_FETCHING_URL:
		case IDownloaderClient.STATE_FAILED_CANCELED:
		case IDownloaderClient.STATE_FAILED:
			paused = true;
			showDashboard = false;
			indeterminate = false;
			break;
		case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
			paused = true;
			indeterminate = false;
			break;
		case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
		case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
			showDashboard = false;
			paused = true;
			indeterminate = false;
			showCellMessage = true;
			break;
		case IDownloaderClient.STATE_PAUSED_ROAMING:
		case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
			paused = true;
			indeterminate = false;
			break;
		case IDownloaderClient.STATE_COMPLETED:
			showDashboard = false;
			paused = false;
			indeterminate = false;
			// Returns before the dashboard code: the game screen replaces the download layout, its
			// surface goes to the engine as in onCreate, and the OBB is mounted.
			setContentView(getResIdByName("layout", "activity_the"));
			surfaceView = findViewByName("surfaceView1");
			surfaceView.getHolder().addCallback(this);
			imageViewSplash = findViewByName("imageView1");
			mountOBB();
			return;
		default:
			paused = true;
			indeterminate = true;
			showDashboard = true;
		}
		// Visibility is set only when it differs from the current value.
		int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
		if (mDashboard.getVisibility() != newDashboardVisibility) {
			mDashboard.setVisibility(newDashboardVisibility);
		}
		int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
		if (mCellMessage.getVisibility() != cellMessageVisibility) {
			mCellMessage.setVisibility(cellMessageVisibility);
		}

		mPB.setIndeterminate(indeterminate);
		setButtonPausedState(paused);
	}

	/**
	 * The stub is created before any layout is set, so the onResume that follows onCreate can
	 * connect it; the progress layout then replaces the game layout and its views are found by
	 * name.
	 */
	private void initializeDownloadUI() {
		mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this,
				MyDownloaderService.class);
		setContentView(getResIdByName("layout", "main"));
		mPB = findViewByName("progressBar");
		mStatusText = findViewByName("statusText");
		mProgressFraction = findViewByName("progressAsFraction");
		mProgressPercent = findViewByName("progressAsPercentage");
		mAverageSpeed = findViewByName("progressAverageSpeed");
		mTimeRemaining = findViewByName("progressTimeRemaining");
		mDashboard = findViewByName("downloaderDashboard");
		mCellMessage = findViewByName("approveCellular");
		mPauseButton = findViewByName("pauseButton");
		mWiFiSettingsButton = findViewByName("wifiSettingsButton");

		mPauseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Until the service connects there is nothing to ask, so the tap is ignored.
				if (null == mRemoteService)
					return;
				if (mStatePaused) {
					mRemoteService.requestContinueDownload();
				} else {
					mRemoteService.requestPauseDownload();
				}
				// The label flips at once instead of waiting for a state callback; a later
				// onDownloadStateChanged sets it again from the state the service reports.
				setButtonPausedState(!mStatePaused);
			}
		});

		mWiFiSettingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});

		Button resumeOnCell = findViewByName("resumeOverCellular");
		resumeOnCell.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Allows downloading over cellular, asks the service to resume, and hides the
				// cellular prompt at once.
				mRemoteService
						.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
				mRemoteService.requestContinueDownload();
				mCellMessage.setVisibility(View.GONE);
			}
		});
	}

	private void setState(int newState) {
		// Only an actual change rewrites the status text, using the downloader library's string
		// resource for that state.
		if (mState != newState) {
			mState = newState;
			mStatusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
		}
	}

	private void setButtonPausedState(boolean paused) {
		// The label names the action a tap will take: while paused it reads resume, otherwise
		// pause.
		mStatePaused = paused;
		int stringResourceID = paused ? getResIdByName("string", "text_button_resume")
				: getResIdByName("string", "text_button_pause");
		mPauseButton.setText(stringResourceID);
	}

	boolean expansionFilesDelivered() {
		// True only if every listed file exists with its expected size; the loop stops at the
		// first file that fails, and an empty list would count as delivered.
		boolean delivered = true;
		for (XAPKFile xf : xAPKS) {
			String fileName = Helpers.getExpansionAPKFileName(this,
					xf.mIsMain, xf.mFileVersion);
			if (!Helpers.doesFileExist(this, fileName, xf.mFileSize, false))
			{
				delivered = false;
				break;
			}
		}
		return delivered;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		ActivityBase.Debug.logMethod(this, sequence++);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected String getPublicKey() {
		// The key comes from a string resource looked up by name.
		return getString(getResIdByName("string","BASE64_PUBLIC_KEY"));
	}

	@Override
	public void onServiceConnected(Messenger m) {
		// The proxy wraps the service's Messenger; the client's own Messenger is then sent to the
		// service so that state and progress callbacks come back to this activity.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		mAverageSpeed.setText(getString(getResIdByName("string","kilobytes_per_second"),
				Helpers.getSpeedString(progress.mCurrentSpeed)));
		mTimeRemaining.setText(getString(getResIdByName("string","time_remaining"),
				Helpers.getTimeRemaining(progress.mTimeRemaining)));

		// Shifting right by 8 divides the byte counts by 256 so they fit ProgressBar's int range,
		// e.g. 1,000,000 bytes total gives a max of 3906; the percentage multiplies before
		// dividing in long arithmetic, so 250,000 of 1,000,000 shows 25%.
		mPB.setMax((int) (progress.mOverallTotal >> 8));
		mPB.setProgress((int) (progress.mOverallProgress >> 8));
		mProgressPercent.setText(Long
				.toString(progress.mOverallProgress
						* 100
						/ progress.mOverallTotal) + "%");
		mProgressFraction.setText(Helpers.getDownloadProgressString
				(progress.mOverallProgress,
						progress.mOverallTotal));
	}

	/**
	 * As an IDownloaderService the activity answers these requests with empty bodies; of them only
	 * setDownloadFlags acts, passing its flags to the remote proxy.
	 */
	@Override
	public void requestAbortDownload() { }

	@Override
	public void requestPauseDownload() { }

	@Override
	public void requestContinueDownload() { }

	@Override
	public void setDownloadFlags(int flags) {
		// Depends on onServiceConnected having set mRemoteService.
		mRemoteService
				.setDownloadFlags(flags);
	}

	@Override
	public void requestDownloadStatus() { }

	@Override
	public void onClientUpdated(Messenger clientMessenger) {
	}
}
