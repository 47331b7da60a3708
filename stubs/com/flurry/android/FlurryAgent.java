/*
 * Stand-in for Flurry's analytics SDK (com.flurry.android.FlurryAgent), which no registry serves
 * as a plain library. It holds only the two static session calls that FaBrowseCards makes; they
 * log the session start and end and send nothing anywhere.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.v("FlurryAgent", "session started: " + context.getClass().getName());
	}

	public static void onEndSession(Context context) {
		Log.v("FlurryAgent", "session ended: " + context.getClass().getName());
	}
}
