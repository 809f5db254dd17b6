// Stand-in for the Play expansion downloader library, which no registry here serves.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * The download service that the app's own service extends. Before any download it asks the
 * licence server; the licence server here is a stand-in that always refuses, so the download
 * ends as STATE_FAILED_UNLICENSED.
 */
public abstract class DownloaderService extends Service {
	private int mState = IDownloaderClient.STATE_IDLE;
	private int mFlags;
	private Messenger mClient;

	private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
				mClient = msg.replyTo;
				break;
			case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
				mState = IDownloaderClient.STATE_PAUSED_BY_REQUEST;
				break;
			case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
				// Continuing only runs the licence check again, so the state goes back to
				// STATE_FAILED_UNLICENSED rather than resuming a download.
				startDownload();
				break;
			case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
				mFlags = msg.arg1;
				return;
			case DownloaderServiceMarshaller.MSG_REQUEST_ABORT_DOWNLOAD:
				mState = IDownloaderClient.STATE_FAILED_CANCELED;
				stopSelf();
				break;
			}
			reportState();
		}
	});

	/** The app's licence key, which the licence request carries. */
	public abstract String getPublicKey();

	public int getDownloadFlags() {
		return mFlags;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startDownload();
		reportState();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	private void startDownload() {
		if (!licenceServerAllows(getPublicKey()))
			mState = IDownloaderClient.STATE_FAILED_UNLICENSED;
	}

	/** Stand-in for Google Play's licence server, which is not rebuilt: it always refuses. */
	private static boolean licenceServerAllows(String publicKey) {
		return false;
	}

	private void reportState() {
		if (mClient == null)
			return;
		try {
			mClient.send(Message.obtain(null,
					DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
