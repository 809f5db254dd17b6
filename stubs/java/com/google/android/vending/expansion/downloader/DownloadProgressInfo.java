// Stand-in for the Play expansion downloader library, which no registry here serves.
package com.google.android.vending.expansion.downloader;

/** Bytes of all files, bytes done so far, milliseconds left and speed in kilobytes per second. */
public class DownloadProgressInfo {
	public long mOverallTotal;
	public long mOverallProgress;
	public long mTimeRemaining;
	public float mCurrentSpeed;

	public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining,
			float currentSpeed) {
		mOverallTotal = overallTotal;
		mOverallProgress = overallProgress;
		mTimeRemaining = timeRemaining;
		mCurrentSpeed = currentSpeed;
	}
}
