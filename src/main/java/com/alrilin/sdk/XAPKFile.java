/*
 * Immutable value holder: all three fields are final and set once by the package-private
 * constructor, so only code in com.alrilin.sdk can create one.
 */
package com.alrilin.sdk;

/**
 * An APK expansion file that the app needs: main or patch, the app version it belongs to and its
 * size in bytes.
 */
class XAPKFile {
	public final boolean mIsMain;
	public final int mFileVersion;
	public final long mFileSize;

	XAPKFile(boolean isMain, int fileVersion, long fileSize) {
		mIsMain = isMain;
		mFileVersion = fileVersion;
		mFileSize = fileSize;
	}
}
