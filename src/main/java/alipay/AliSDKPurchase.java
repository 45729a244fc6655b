/*
 * Asks the server for an Alipay order through GlobalData.getServerData and hands the returned
 * order string to PayTask on a new thread. It then reports the outcome to the caller's handler as
 * one message: what 1 means paid, what 2 means not paid, and what 3 means already bought or no
 * order, with a reason string in obj. The server reply's what picks the branch: 1 is already
 * bought, 2 carries the order, and anything else is a failure.
 */
package alipay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;

import common.GlobalData;

/**
 * 支付宝购买：向服务器要订单，交给支付宝SDK支付，把结果发给handler
 * what 1 支付成功；what 2 未支付，what 3 已购买或没有订单，obj为原因
 */
public class AliSDKPurchase {
	/**
	 * The resultStatus value that counts as paid; any other status, or a missing one, is reported
	 * as what 2.
	 */
	private static final String PAY_SUCCESS = "9000";

	public void doAliSDKBuy(final Context context, final Handler handler) {
		GlobalData.getServerData(GlobalData.SERV_TAG.ALIORDER, context, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					sendResult(handler, 3, "商品已购买");
				} else if (msg.what == 2) {
					pay(context, (String) msg.obj, handler);
				} else {
					sendResult(handler, 3, "获取商品信息失败");
				}
			}
		});
	}

	/* 支付会阻塞，放到子线程 */
	private void pay(final Context context, final String order, final Handler handler) {
		new Thread() {
			public void run() {
				// PayTask needs an Activity, so the context passed to doAliSDKBuy must be one, or
				// this cast throws on the worker thread.
				String result = new PayTask((Activity) context).pay(order, true);
				if (PAY_SUCCESS.equals(getResultValue(result, "resultStatus"))) {
					sendResult(handler, 1, null);
				} else {
					sendResult(handler, 2, "支付未完成:" + getResultValue(result, "memo"));
				}
			}
		}.start();
	}

	/* 结果形如 resultStatus={9000};memo={...};result={...} */
	private static String getResultValue(String result, String key) {
		for (String field : result.split(";")) {
			if (field.startsWith(key + "={") && field.endsWith("}")) {
				// Skips the key plus "={" and drops the closing brace, e.g. "resultStatus={9000}"
				// with key "resultStatus" yields "9000".
				return field.substring(key.length() + 2, field.length() - 1);
			}
		}
		return "";
	}

	private void sendResult(Handler handler, int what, String reason) {
		// sendMessage may be called from the payment thread; the message is handled on the looper
		// the handler belongs to.
		handler.sendMessage(handler.obtainMessage(what, reason));
	}
}
