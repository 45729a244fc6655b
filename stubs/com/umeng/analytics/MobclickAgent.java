/*
 * Stand-in for the Umeng analytics SDK, which no registry here serves: it logs what it is given.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
	/**
	 * No session time is tracked here.
	 */
	public static void onResume(Context context) {
		Log.i("MobclickAgent", "resume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.i("MobclickAgent", "pause " + context.getClass().getSimpleName());
	}

	public static void onEvent(Context context, String eventId, Map<String, String> values) {
		Log.i("MobclickAgent", "event " + eventId + " " + values);
	}
}
