/*
 * Stand-in for the Umeng analytics SDK, which no registry here serves: it logs what it is given.
 */
package com.umeng.analytics;

import android.util.Log;

public class AnalyticsConfig {
	/**
	 * Key not stored.
	 */
	public static void setAppkey(String appkey) {
		Log.i("AnalyticsConfig", "appkey " + appkey);
	}

	public static void setChannel(String channel) {
		Log.i("AnalyticsConfig", "channel " + channel);
	}
}
