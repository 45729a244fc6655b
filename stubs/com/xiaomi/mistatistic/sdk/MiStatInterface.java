/*
 * Stand-in for the Xiaomi statistics SDK, which no registry here serves: it logs what it is given.
 */
package com.xiaomi.mistatistic.sdk;

import android.content.Context;
import android.util.Log;

public class MiStatInterface {
	public static void recordPageStart(Context context, String pageName) {
		Log.i("MiStatInterface", "page start " + pageName);
	}

	/**
	 * No page duration is measured.
	 */
	public static void recordPageEnd() {
		Log.i("MiStatInterface", "page end");
	}

	public static void recordStringPropertyEvent(String category, String key, String value) {
		Log.i("MiStatInterface", "event " + category + " " + key + " " + value);
	}
}
