/*
 * Stand-in for the Alipay payment SDK, which no registry here serves. It takes no money: every
 * order is answered "not paid". Only a test's own call to setPaidForTest makes it answer "paid".
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

public class PayTask {
	private static boolean sPaidForTest = false;

	public static void setPaidForTest(boolean paid) {
		sPaidForTest = paid;
	}

	/**
	 * Activity ignored; no Alipay screen opens.
	 */
	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo, boolean showLoading) {
		Log.i("PayTask", "order: " + orderInfo);
		if (sPaidForTest) {
			return "resultStatus={9000};memo={};result={" + orderInfo + "}";
		}
		return "resultStatus={4000};memo={payment service unavailable};result={}";
	}
}
