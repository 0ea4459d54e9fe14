package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the crash-report service's starter, which is not served: it only notes in the
 * Android log which reporters the app started; the reporters write to the log themselves.
 */
public class Fabric {
	public static void with(Context context, Object... kits) {
		for (Object kit : kits) {
			Log.i("CrashReport", "Started " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
		}
	}
}
