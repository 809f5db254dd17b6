// Stand-in for Google Play's in-app billing helper, which no registry here serves.
package com.android.vending.billing;

/** A billing response code (0 is success) with a message. */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		// The code is shown as a raw number, where the library's IabHelper gives its text.
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
