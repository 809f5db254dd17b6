// Stand-in for the Play expansion downloader library, which no registry here serves.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/** What a client asks of the download service, through DownloaderServiceMarshaller's proxy. */
public interface IDownloaderService {
	int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

	void requestAbortDownload();

	void requestPauseDownload();

	void requestContinueDownload();

	void setDownloadFlags(int flags);

	void requestDownloadStatus();

	void onClientUpdated(Messenger clientMessenger);
}
