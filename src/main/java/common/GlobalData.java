/*
 * Holds the app's process-wide static state for its purchase flow: device identifiers, price, the
 * bought flag, per-line purchase records, a video parameter table and on-screen positions.
 * getServerData builds one GET request for each SERV_TAG from CzAsyncHttpGet.CzApiURL and parses
 * the reply in the async callback. It writes results into these static fields and, for most tags,
 * notifies the caller's Handler with a Message. Most URLs embed myuuid as it stands at call time,
 * so it should be filled before those requests are made. A single shared ProgressDialog is opened,
 * updated and closed through the static helpers at the end.
 */
package common;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

import network.CzAsyncHttpGet;
import network.CzAsyncHttpListener;
import network.CzHttpNetworkUtils;

public class GlobalData {

	public static final String MI_APPID= "YOUR_MI_APPID";
	public static final String MI_APP_KEY = "YOUR_MI_APP_KEY";
	public static final String UM_APPKEY = "YOUR_UM_APPKEY";
	
	/**
	 * Identifies this app in purchase records: updateLidBought matches the first field of each
	 * record against it, and the ALIORDER and PRICE requests send it as lid.
	 */
	public static final int sAppLid = 5004;
	public static String sPlatformStr = "iyx";
	public static int sPlatformId = 1002;
	public static String mysn;
	public static String myuuid;
	public static int sPrice = 0;
	public static int sBoughtAll = 0;
	/**
	 * Keeps up to 100 raw record lines from the last purchase reply. Entries are overwritten from
	 * index 0, so entries beyond the newest reply's line count keep older values.
	 */
	public static String[] sLidBoughtInfo = new String[100];
	public final static int videoCount = 10;
	public static Map<String, int[]> videoinfo = new HashMap<String, int[]>();
	/**
	 * Four x/y pairs set by initVideoInfo, all sharing y = 545.
	 */
	public static float[][] optPos = new float[4][2];
	public static Point knowPoint1 = new Point(640, 582);
	public static Point knowPoint2 = new Point(794, 520);
	
	
	public static final String DEV_CHANGHONE_Q2N = "长虹智能电视";
	
	//轮询间隔（毫秒）
	public static final int CK_LOOP_TIME = 1500;
	

	
	/**
	 * Fills videoinfo and optPos with fixed values; for example, key "v6" maps to {49, 1}. Calling
	 * it again overwrites the same ten keys with the same pairs.
	 */
	public void initVideoInfo(int videocount){
		
		String[] videoId = {"v1", "v2", "v3", "v4", "v5", "v6", "v7", "v8", "v9", "v10"};
		                    
		int[][] videoParam = {
				{45, 1},{45, 2},{45, 3},{45, 4},{45, 5},
				{49, 1},{49, 2},{49, 3},{49, 4},{49, 5}
		};
		this.videoinfo.put(videoId[0], videoParam[0]);
		this.videoinfo.put(videoId[1], videoParam[1]);
		this.videoinfo.put(videoId[2], videoParam[2]);
		this.videoinfo.put(videoId[3], videoParam[3]);
		this.videoinfo.put(videoId[4], videoParam[4]);
		this.videoinfo.put(videoId[5], videoParam[5]);
		this.videoinfo.put(videoId[6], videoParam[6]);
		this.videoinfo.put(videoId[7], videoParam[7]);
		this.videoinfo.put(videoId[8], videoParam[8]);
		this.videoinfo.put(videoId[9], videoParam[9]);
		
		optPos[0][0] = 354;
		optPos[0][1] = 545;
		optPos[1][0] = 586;
		optPos[1][1] = 545;
		optPos[2][0] = 808;
		optPos[2][1] = 545;
		optPos[3][0] = 1033;
		optPos[3][1] = 545;
		
	}
	
	public static int getsBoughtAll() {
		return sBoughtAll;
	}
	
	public static void setsBoughtAll(int iBoughtAll) {
		sBoughtAll = iBoughtAll;
	}
	
	/**
	 * Parses a decimal string; a non-numeric value throws NumberFormatException, which
	 * updateLidBought catches.
	 */
	public static void setsBoughtAll(String sBoughtAll) {
		int boughtAll = Integer.valueOf(sBoughtAll);
		GlobalData.sBoughtAll = boughtAll;
	}
	
	/**
	 * Splits the reply into lines of "lid,value" and sets sBoughtAll from the line whose lid
	 * equals sAppLid. For example, "3001,0\n5004,1" is split on \n, and the second line sets
	 * sBoughtAll to 1.
	 */
	public static void updateLidBought(String result){
		String[] ress;
		int mylid = 0;
		if (result != null && result.length() > 0) {
			String slid = "0";
			// "\r" is tested before "\n". A reply with no line break at all, even a single valid
			// record, changes nothing.
			if (result.contains("\r")) {
				ress = result.split("\r");
			}else if (result.contains("\n")) {
				ress = result.split("\n");
			}else{
				return;
			}

			for ( int i = 0; i < ress.length && i < sLidBoughtInfo.length; i++) {
				sLidBoughtInfo[i] = ress[i];
				String[] fields = sLidBoughtInfo[i].split(",");
				// A line with fewer than two comma fields is still stored in sLidBoughtInfo but is
				// not parsed.
				if (fields.length < 2) {
					continue;
				}
				slid = fields[0];
				try {
					mylid = Integer.valueOf(slid);
					if (mylid == GlobalData.sAppLid) {
						setsBoughtAll(fields[1]);
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}

		}
	}
	
	public enum SERV_TAG {
		SN, STATISTIC, BOUGHT, BOUGHTLOOP, PRICE, ALIORDER
	}
	
	//向服务器请求订单、SN、价格、订购结果或上报统计
	public static void getServerData(SERV_TAG tag, final Context context, final Handler handler)
	{
		// When offline, only a toast is shown and the handler receives no message.
		if ( CzHttpNetworkUtils.checkNetworkInfo(context) == CzHttpNetworkUtils.TYPE_NO_CONNECT){
			SWMF.showAToast(context,"请检查WIFI网络" ,false);
			return;
		}
		// Unlike the other tags, the result here travels in msg.what: "DUP" gives 1, a reply with
		// at least three comma fields gives 2 with the raw text in obj, and anything else gives 0.
		if (tag.equals(SERV_TAG.ALIORDER)) {
			final String url = CzAsyncHttpGet.CzApiURL + "?func=5&uuid=" + myuuid + "&lid=" + sAppLid;
			CzAsyncHttpGet t = new CzAsyncHttpGet(new CzAsyncHttpListener() {
				public void onComplete(String result) {
					Message msg = new Message();
					if ((result != null) && (result.length() != 0)) {
						if (result.equals("DUP")) {
							System.out.println("商品已购买");
							msg.what = 1;
						} else {
							String[] c = result.split(",");
							if (c.length < 3) {
								System.out.println("获取商品信息失败");
								msg.what = 0;
							} else {
								msg.what = 2;
								msg.obj = result;
							}
						}
					} else {
						System.out.println("获取商品信息失败");
						msg.what = 0;
					}
					handler.sendMessage(msg);
				}
			}
					, url);
			t.execute();
		} else if (tag.equals(SERV_TAG.SN)) {
			final String url = CzAsyncHttpGet.CzApiURL + "?func=52&uuid=" + myuuid + "&j=" + sPlatformId;
			CzAsyncHttpGet t = new CzAsyncHttpGet(new CzAsyncHttpListener() {
				public void onComplete(String result) {
					Message msg = new Message();
					// Handlers tell the tagged replies apart by obj; arg1 is 1 for a non-empty
					// reply and 0 otherwise.
					msg.obj = SERV_TAG.SN;
					if ((result != null) && (result.length() != 0)) {
						mysn = result;
						System.out.println("设备码:" + mysn);
						msg.arg1 = 1;
					} else {
						System.out.println("设备码获取失败");
						msg.arg1 = 0;
					}
					handler.sendMessage(msg);
				}
			}
					, url);
			t.execute();
		} else if (tag.equals(SERV_TAG.PRICE)) {
			// The first line of the reply becomes sPrice; for example, "30\n" gives 30. A message
			// is sent only on success, so a failed or unparsable reply leaves the handler without
			// any notice.
			final String url = CzAsyncHttpGet.CzApiURL + "?func=61&lid=" + sAppLid;
			CzAsyncHttpGet t = new CzAsyncHttpGet(new CzAsyncHttpListener() {
				public void onComplete(String result) {
					String[] ress;
					if ((result != null) && (result.length() != 0)) {
						if (result.contains("\r")) {
							ress = result.split("\r");
						} else if (result.contains("\n")) {
							ress = result.split("\n");
						} else {
							return;
						}
						try {
							sPrice = Integer.valueOf(ress[0]);
						} catch (NumberFormatException e) {
							e.printStackTrace();
							return;
						}

						Message msg = new Message();
						msg.obj = SERV_TAG.PRICE;
						handler.sendMessage(msg);
					}
					return;
				}
			}
					, url);
			t.execute();
		} else if (tag.equals(SERV_TAG.BOUGHT)) {
			final String url = CzAsyncHttpGet.CzApiURL + "?func=53&uuid=" + myuuid;
			CzAsyncHttpGet t = new CzAsyncHttpGet(new CzAsyncHttpListener() {
				public void onComplete(String result) {
					Message msg = new Message();
					msg.obj = SERV_TAG.BOUGHT;
					if ((result != null) && (result.length() != 0)) {
						msg.arg1 = 1;
						System.out.println("获取订购结果\n" + result);
						updateLidBought(result);
					} else {
						msg.arg1 = 0;
						System.out.println("获取订购结果失败");
					}
					handler.sendMessage(msg);
				}
			}
					, url);
			t.execute();
		} else if (tag.equals(SERV_TAG.BOUGHTLOOP)) {
			final String url = CzAsyncHttpGet.CzApiURL + "?func=53&uuid=" + myuuid;
			CzAsyncHttpGet t = new CzAsyncHttpGet(new CzAsyncHttpListener() {
				public void onComplete(String result) {
					Message msg = new Message();
					msg.obj = SERV_TAG.BOUGHTLOOP;
					if ((result != null) && (result.length() != 0)) {
						msg.arg1 = 1;
						System.out.println("获取订购结果\n" + result);
						updateLidBought(result);
					} else {
						msg.arg1 = 0;
						System.out.println("获取订购结果失败");
					}
					handler.sendMessage(msg);
				}
			}
					, url);
			t.execute();
		} else if (tag.equals(SERV_TAG.STATISTIC)) {
			// Sent without a listener, so nothing is parsed and no message is sent. pk has the
			// form "<package name>_<version name>".
			String vn = SWMF.getAppVersionName(context);
			String pk = context.getPackageName();
			pk = pk + "_" + vn;
			final String url = CzAsyncHttpGet.CzApiURL + "?func=60&uuid=" + myuuid + "&platform=" + sPlatformStr + "&pk=" + pk;
			CzAsyncHttpGet t = new CzAsyncHttpGet(null, url);
			t.execute();
		}
	}
	
	/**
	 * Shared by every caller. openProgress does nothing while a dialog is showing, so a second
	 * caller's message is ignored; closeProgress clears the field so the next open creates a new
	 * dialog.
	 */
	public static ProgressDialog gProgress = null;
	public static void openProgress(Context context, String message) {
		if (gProgress == null) {
			gProgress = BaseHelper.showProgress(context, null, message, false, true);
		}
	}
	
	public static void closeProgress() {
		try {
			if (gProgress != null) {
				gProgress.dismiss();
				gProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			
		}
	}
	
	/**
	 * Changes the text only while a dialog is open; otherwise the call has no effect.
	 */
	public static void setProgressMessage(String message) {
		try {
			if (gProgress != null) {
				gProgress.setMessage(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
