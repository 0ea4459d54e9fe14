package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the crash-report service, which is not served: it keeps the members the app calls
 * and writes each report to the Android log instead of sending it anywhere.
 */
public class Crashlytics {
	private static final String TAG = "CrashReport";

	public static void logException(Throwable throwable) {
		Log.e(TAG, "Caught exception", throwable);
	}

	public static void log(String message) {
		Log.w(TAG, message);
	}
}
