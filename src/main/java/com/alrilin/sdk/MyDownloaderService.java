/*
 * Serves the expansion-file downloader, giving it a public key for the licence check that is read
 * from a string resource found by name.
 */
package com.alrilin.sdk;

import com.alrilin.base.ActivityBase;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Downloads the expansion files that TheActivity finds missing.
 */
public class MyDownloaderService extends DownloaderService {
	@Override
	public String getPublicKey() {
		return getString(ActivityBase.getResIdByName(getPackageName(), "string", "BASE64_PUBLIC_KEY"));
	}
}
