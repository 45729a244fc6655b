/*
 * Runs the catalog screen of ten videos laid out as a two-row grid, moving a highlight border
 * between them with the D-pad or on-screen buttons. The selected item is kept in the static
 * mMapItemTag and located in the mMap grid to find neighbours; its MapItemInfo supplies the border
 * position and the ids handed to PlayerActivity. When the full set is not bought, only courses 1
 * and 6 play, and the others open a purchase layer that loads a QR code on a worker thread, then
 * polls the server for the order status. Server and QR replies come back through the two
 * main-thread handlers, which redraw the background and show a success image.
 */
package activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.cheerz.cziptv_swmf4.R;

import com.umeng.analytics.MobclickAgent;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import common.GlobalData;
import common.GlobalTools;
import common.SWMF;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import network.CzHttpNetworkUtils;

public class VideoCatalogActivity extends Activity {

	// 键值
	private final String TAG_ITEM_BD = "item_border";
	/**
	 * Integer view tags used with findViewWithTag and removeViewByTag; price digits take
	 * TAG_DG_PRICE plus the digit index, so a 2-digit price uses tags 23 and 24.
	 */
	private final Integer TAG_BG = 20;
	private final Integer TAG_DG_BG = 21;
	private final Integer TAG_DG_QRCODE = 22;
	private final Integer TAG_DG_PRICE = 23;
	private final Integer TAG_DG_SUCC = 40;
	
	/**
	 * Item tags equal their course number, which lets setMapItem derive a tag as cno directly.
	 */
	private static final Integer M_ITEM_GO_1 = 1;
	private static final Integer M_ITEM_GO_2 = 2;
	private static final Integer M_ITEM_GO_3 = 3;
	private static final Integer M_ITEM_GO_4 = 4;
	private static final Integer M_ITEM_GO_5 = 5;
	private static final Integer M_ITEM_GO_6 = 6;
	private static final Integer M_ITEM_GO_7 = 7;
	private static final Integer M_ITEM_GO_8 = 8;
	private static final Integer M_ITEM_GO_9 = 9;
	private static final Integer M_ITEM_GO_10 = 10;
	
	private String TAG_TO_L = "goto_left";
	private String TAG_TO_R = "goto_right";
	private String TAG_TO_T = "goto_top";
	private String TAG_TO_B = "goto_bottom";
	private String TAG_TO_HOME = "goto_home";
	private String TAG_TO_BACK = "goto_back";

	// 地图
	public static Integer[][] mMap = {
		{null, null, null, null, null, null, null, null, null, null, null, null},
		{null, M_ITEM_GO_1, M_ITEM_GO_2, M_ITEM_GO_3, M_ITEM_GO_4, M_ITEM_GO_5, null},
		{null, M_ITEM_GO_6, M_ITEM_GO_7, M_ITEM_GO_8, M_ITEM_GO_9, M_ITEM_GO_10, null},
		{null, null, null, null, null, null, null, null, null, null, null, null},
	};
	
	enum LAYER_NO {
		CATA_LAYER, PURCHASE_LAYER
	}

	/**
	 * Static, so the selection survives leaving and recreating the activity and can be set through
	 * setMapItem before the screen opens.
	 */
	public static Object mMapItemTag = M_ITEM_GO_1;
	
	/**
	 * Decides how keys are routed: the catalog moves the border, the purchase layer only accepts
	 * Enter or Back to close it.
	 */
	private LAYER_NO mLayerFocus = LAYER_NO.CATA_LAYER; // 初状态，菜单页面焦点
	/**
	 * While true, the next key press only dismisses the success image instead of being handled.
	 */
	private boolean mIsShowDGSucc = false;
	private int mMapItemCount = 10;
	/**
	 * mMapRow is 4 and mMapCol is 7, the width of row 1; the searches scan only these columns, and
	 * item rows 1 and 2 are exactly 7 wide.
	 */
	private int mMapRow = mMap.length;
	private int mMapCol = mMap[1].length;

	private Context mContext;
	private RelativeLayout mRLayout;

	// 菜单元素信息
	class MapItemInfo {
		float cx, cy; // 中心点坐标
		Object tag;
		int lid, vid;
		int cno;
	}

	MapItemInfo[] mMapItemInfo = new MapItemInfo[mMapItemCount];

	/**
	 * 设备端，视频列表界面选中的视频
	 */
	public static void setMapItem(int cno) {
		// Values outside 1..videoCount are ignored and the previous selection stays; for example
		// cno 3 yields tag 3.
		if ((cno >= 1) && (cno <= GlobalData.videoCount)) {
			mMapItemTag = M_ITEM_GO_1 - 1 + cno;
		}
	}
	
	public static int getMapItem() {
		return (Integer) mMapItemTag;
	}

	/**
	 * Items are filled by index cno minus 1 in two rows of five, at x 206, 421, 637, 853, 1069 and
	 * y 280 or 553; each of the keys v1 to v10 in GlobalData.videoinfo must be present, with
	 * element 0 as lid and element 1 as vid.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mRLayout = new RelativeLayout(mContext);
		mRLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(mRLayout);

		mMapItemInfo[0] = new MapItemInfo();
		mMapItemInfo[0].cno = 1;
		mMapItemInfo[0].cx = 206;
		mMapItemInfo[0].cy = 280;
		mMapItemInfo[0].tag = M_ITEM_GO_1;
		mMapItemInfo[0].lid = GlobalData.videoinfo.get("v1")[0];
		mMapItemInfo[0].vid = GlobalData.videoinfo.get("v1")[1];

		mMapItemInfo[1] = new MapItemInfo();
		mMapItemInfo[1].cno = 2;
		mMapItemInfo[1].cx = 421;
		mMapItemInfo[1].cy = 280;
		mMapItemInfo[1].tag = M_ITEM_GO_2;
		mMapItemInfo[1].lid = GlobalData.videoinfo.get("v2")[0];
		mMapItemInfo[1].vid = GlobalData.videoinfo.get("v2")[1];

		mMapItemInfo[2] = new MapItemInfo();
		mMapItemInfo[2].cno = 3;
		mMapItemInfo[2].cx = 637;
		mMapItemInfo[2].cy = 280;
		mMapItemInfo[2].tag = M_ITEM_GO_3;
		mMapItemInfo[2].lid = GlobalData.videoinfo.get("v3")[0];
		mMapItemInfo[2].vid = GlobalData.videoinfo.get("v3")[1];

		mMapItemInfo[3] = new MapItemInfo();
		mMapItemInfo[3].cno = 4;
		mMapItemInfo[3].cx = 853;
		mMapItemInfo[3].cy = 280;
		mMapItemInfo[3].tag = M_ITEM_GO_4;
		mMapItemInfo[3].lid = GlobalData.videoinfo.get("v4")[0];
		mMapItemInfo[3].vid = GlobalData.videoinfo.get("v4")[1];

		mMapItemInfo[4] = new MapItemInfo();
		mMapItemInfo[4].cno = 5;
		mMapItemInfo[4].cx = 1069;
		mMapItemInfo[4].cy = 280;
		mMapItemInfo[4].tag = M_ITEM_GO_5;
		mMapItemInfo[4].lid = GlobalData.videoinfo.get("v5")[0];
		mMapItemInfo[4].vid = GlobalData.videoinfo.get("v5")[1];

		mMapItemInfo[5] = new MapItemInfo();
		mMapItemInfo[5].cno = 6;
		mMapItemInfo[5].cx = 206;
		mMapItemInfo[5].cy = 553;
		mMapItemInfo[5].tag = M_ITEM_GO_6;
		mMapItemInfo[5].lid = GlobalData.videoinfo.get("v6")[0];
		mMapItemInfo[5].vid = GlobalData.videoinfo.get("v6")[1];

		mMapItemInfo[6] = new MapItemInfo();
		mMapItemInfo[6].cno = 7;
		mMapItemInfo[6].cx = 421;
		mMapItemInfo[6].cy = 553;
		mMapItemInfo[6].tag = M_ITEM_GO_7;
		mMapItemInfo[6].lid = GlobalData.videoinfo.get("v7")[0];
		mMapItemInfo[6].vid = GlobalData.videoinfo.get("v7")[1];

		mMapItemInfo[7] = new MapItemInfo();
		mMapItemInfo[7].cno = 8;
		mMapItemInfo[7].cx = 637;
		mMapItemInfo[7].cy = 553;
		mMapItemInfo[7].tag = M_ITEM_GO_8;
		mMapItemInfo[7].lid = GlobalData.videoinfo.get("v8")[0];
		mMapItemInfo[7].vid = GlobalData.videoinfo.get("v8")[1];

		mMapItemInfo[8] = new MapItemInfo();
		mMapItemInfo[8].cno = 9;
		mMapItemInfo[8].cx = 853;
		mMapItemInfo[8].cy = 553;
		mMapItemInfo[8].tag = M_ITEM_GO_9;
		mMapItemInfo[8].lid = GlobalData.videoinfo.get("v9")[0];
		mMapItemInfo[8].vid = GlobalData.videoinfo.get("v9")[1];

		mMapItemInfo[9] = new MapItemInfo();
		mMapItemInfo[9].cno = 10;
		mMapItemInfo[9].cx = 1069;
		mMapItemInfo[9].cy = 553;
		mMapItemInfo[9].tag = M_ITEM_GO_10;
		mMapItemInfo[9].lid = GlobalData.videoinfo.get("v10")[0];
		mMapItemInfo[9].vid = GlobalData.videoinfo.get("v10")[1];

		// The background must exist before the virtual keys so the keys are drawn above it; the
		// border is added later in onResume.
		addBg();
		createVirtualKeyboard();
	}

	
	@Override
	protected void onResume() {
		SWMF.createBgm(mContext);
		
		MobclickAgent.onResume(this);
		MiStatInterface.recordPageStart(this, "视频点播界面");
		// Places the border on the current selection each time the screen returns, which also
		// picks up a selection changed through setMapItem while away.
		updateMapItem();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// When the app has left the foreground, music is stopped and the process ends, so nothing
		// after this runs in that case.
		boolean curApp = SWMF.isApplicationInForeground(mContext);
		if (curApp == false) {
			SWMF.stopBgm();
			System.exit(0);
		}

		MobclickAgent.onPause(this);
		MiStatInterface.recordPageEnd();
		super.onPause();
	}

	/**
	 * 设置背景图片
	 */
	private void addBg() {
		// Reuses the existing background view when there is one, swapping only its image; a
		// sBoughtAll value other than 0 or 1 leaves the background unchanged.
		ImageView imgv = (ImageView) mRLayout.findViewWithTag(TAG_BG);
		if (GlobalData.sBoughtAll == 0) {
			if (imgv == null) {
				imgv = SWMF.addImageView(this, R.raw.vcat_lock_bg, mRLayout, 0,
						0, false);
			} else {
				SWMF.changeImageView(this, R.raw.vcat_lock_bg, imgv);
			}
		} else if (GlobalData.sBoughtAll == 1) {
			if (imgv == null) {
				imgv = SWMF.addImageView(this, R.raw.vcat_bg, mRLayout, 0, 0,
						false);
			} else {
				SWMF.changeImageView(this, R.raw.vcat_bg, imgv);
			}
		}
		if (imgv != null) {
			imgv.setTag(TAG_BG);
		}
	}

	/**
	 * 添加订购窗口页面
	 */
	private void addPurchaseView() {
		// Order of effects: the frame fades in at once, the QR download runs on a new thread and
		// reports to mQrcodeHandler, and the price request reports to mServHandler.
		ImageView imgv = SWMF.addImageView(this, TAG_DG_BG,
				R.raw.dg_frame, mRLayout, 0, 0, false);
		SWMF.doAnimator(this, imgv, SWMF.ANIM_FADE_IN, 200, null);
		String url = "http://www.vendor.example/api.aspx?func=21&sn=" +GlobalData.mysn + "&lid=" + GlobalData.sAppLid;
		new Thread(new getBitmapFromURLRunner(url)).start();
		GlobalData.getServerData(GlobalData.SERV_TAG.PRICE, this, mServHandler);
	}

	/**
	 * 移除订购窗口页面
	 */
	private void removePurchaseView() {
		// The two views fade out for 200 ms and are removed by a delayed task of the same length,
		// which looks them up again in case they are already gone.
		final ImageView imgv = (ImageView) mRLayout.findViewWithTag(TAG_DG_BG);
		final ImageView imgv2 = (ImageView) mRLayout.findViewWithTag(TAG_DG_QRCODE);
		if (imgv2 != null) {
			SWMF.doAnimator(this, imgv2, SWMF.ANIM_FADE_OUT, 200, null);
		}
		if (imgv != null) {
			SWMF.doAnimator(this, imgv, SWMF.ANIM_FADE_OUT, 200, null);
		}

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				ImageView imgv = (ImageView) mRLayout.findViewWithTag(TAG_DG_BG);
				ImageView imgv2 = (ImageView) mRLayout.findViewWithTag(TAG_DG_QRCODE);
				if (imgv != null) {
					imgv.clearAnimation();
					SWMF.removeViewByTag(mRLayout, TAG_DG_BG);
				}
				if (imgv2 != null) {
					imgv2.clearAnimation();
					SWMF.removeViewByTag(mRLayout, TAG_DG_QRCODE);
				}
			}
		}, 200);

		// Price digit views are removed at once, one tag per digit of the current price, matching
		// how the PRICE reply added them.
		String sStrPrice = String.valueOf(GlobalData.sPrice);
		for (int i = 0; i < sStrPrice.length(); i++) {
			SWMF.removeViewByTag(mRLayout, TAG_DG_PRICE + i);
		}
	}

	/**
	 * 添加虚拟按键
	 */
	@SuppressLint("NewApi")
	private void createVirtualKeyboard() {
		// On-screen arrow, home and back buttons exist only in the test build type; each forwards
		// touches to onKeyDown through onTouch.
		if (SWMF.TEST_TYPE == SWMF.TEST_OPEN) {
			ImageView img = SWMF.addImageViewButton(this, TAG_TO_T, 
					R.raw.v_btn_tot_1, R.raw.v_btn_tot_2, mRLayout, 1093, 451, false);
			img.setAlpha(0.8f);
			img.setOnTouchListener(new onTouch());
			
			img = SWMF.addImageViewButton(this, TAG_TO_B, 
					R.raw.v_btn_tob_1, R.raw.v_btn_tob_2, mRLayout, 1093, 606, false);
			img.setAlpha(0.8f);
			img.setOnTouchListener(new onTouch());
			
			img = SWMF.addImageViewButton(this, TAG_TO_L, 
					R.raw.v_btn_tol_1, R.raw.v_btn_tol_2, mRLayout, 1021, 524, false);
			img.setAlpha(0.8f);
			img.setOnTouchListener(new onTouch());
			
			img = SWMF.addImageViewButton(this, TAG_TO_R, 
					R.raw.v_btn_tor_1, R.raw.v_btn_tor_2, mRLayout, 1170, 524, false);
			img.setAlpha(0.8f);
			img.setOnTouchListener(new onTouch());
			
			img = SWMF.addImageViewButton(this, TAG_TO_HOME, 
					R.raw.v_btn_home, R.raw.v_btn_home, mRLayout, 1095, 525, false);
			img.setAlpha(0.8f);
			img.setOnTouchListener(new onTouch());
			
			img = SWMF.addImageViewButton(this, TAG_TO_BACK, 
					R.raw.v_btn_back, R.raw.v_btn_back, mRLayout, 1015, 600, false);
			img.setAlpha(0.8f);
			img.setOnTouchListener(new onTouch());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys handled here return true so the system does not act on them; others return false
		// and keep their default handling.
		boolean handled = true;

		// A visible success image swallows the key that dismisses it, whatever key it is.
		if (mIsShowDGSucc == true) {
			mIsShowDGSucc = false;
			SWMF.removeViewByTag(mRLayout, TAG_DG_SUCC);
		} else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			// In the purchase layer, Enter closes the order window like Back does and asks the
			// server whether the purchase went through.
			if (mLayerFocus == LAYER_NO.CATA_LAYER) {
				proEnterKeyEvent();
			} else if (mLayerFocus == LAYER_NO.PURCHASE_LAYER) {
				mLayerFocus = LAYER_NO.CATA_LAYER;
				removePurchaseView();
				GlobalData.getServerData(GlobalData.SERV_TAG.BOUGHT, mContext, mServHandler);
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			if (mLayerFocus == LAYER_NO.CATA_LAYER) {
				proMapItemTagByKeyDown(keyCode);
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			if (mLayerFocus == LAYER_NO.CATA_LAYER) {
				proMapItemTagByKeyDown(keyCode);
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			if (mLayerFocus == LAYER_NO.CATA_LAYER) {
				proMapItemTagByKeyDown(keyCode);
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			if (mLayerFocus == LAYER_NO.CATA_LAYER) {
				proMapItemTagByKeyDown(keyCode);
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mLayerFocus == LAYER_NO.CATA_LAYER) {
				exitActivity();
			} else if (mLayerFocus == LAYER_NO.PURCHASE_LAYER) {
				mLayerFocus = LAYER_NO.CATA_LAYER;
				removePurchaseView();
				GlobalData.getServerData(GlobalData.SERV_TAG.BOUGHT, mContext, mServHandler);
			}
		} else {
			handled = false;
		}

		return handled;
	}

	/**
	 * 按键处理函数
	 */
	private void proMapItemTagByKeyDown(int keyCode) {
		// Finds the row and column of the current tag; the comparison is by reference, and tags
		// come from autoboxed small Integers, which share cached instances with the grid cells.
		int curR = -1, curC = -1;
		boolean found = false;
		for (int i = 0; (i < mMapRow) && (found == false); i++) {
			for (int j = 0; j < mMapCol; j++) {
				if (mMap[i][j] == mMapItemTag) {
					found = true;
					curR = i;
					curC = j;
					break;
				}
			}
		}

		// A tag not present in the grid leaves the selection unchanged.
		if ((curR == -1) || (curC == -1)) {
			return;
		}
		// A neighbour is taken only if non-null, so Left from column 1 or Up from row 1 hits a
		// null border cell and does nothing.
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			if (mMap[curR][curC - 1] != null) {
				Integer tag = mMap[curR][curC - 1];
				proDirectKeyEvent(tag);
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			if (mMap[curR][curC + 1] != null) {
				Integer tag = mMap[curR][curC + 1];
				proDirectKeyEvent(tag);
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			if (mMap[curR - 1][curC] != null) {
				Integer tag = mMap[curR - 1][curC];
				proDirectKeyEvent(tag);
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			if (mMap[curR + 1][curC] != null) {
				Integer tag = mMap[curR + 1][curC];
				proDirectKeyEvent(tag);
			}
		}
	}

	/**
	 * 响应回车键，按键
	 */
	private void proEnterKeyEvent() {
		// Without a network connection a toast is shown and neither playback nor purchase is
		// attempted.
		if (CzHttpNetworkUtils.checkNetworkInfo(mContext) == CzHttpNetworkUtils.TYPE_NO_CONNECT) {
			SWMF.showAToast(mContext, "请检查WIFI网络", false);
			return;
		}

		boolean goVideo = false;
		// The lookup returns index 0 when no item matches, so an unknown tag behaves as course 1.
		int index = getMapInfoIndexByTag(mMapItemTag);
		int lid = mMapItemInfo[index].lid;
		int vid = mMapItemInfo[index].vid;
		int cno = mMapItemInfo[index].cno;

		// Without the full set, courses 1 and 6 (the first of each row) play and any other opens
		// the purchase layer; with it, every course plays.
		if (GlobalData.sBoughtAll == 0) {
			if ((cno == 1) || (cno == 6)) {
				goVideo = true;
			} else {
				goVideo = false;
			}
		} else if (GlobalData.sBoughtAll == 1) {
			goVideo = true;
		}

		if (goVideo == true) {
			// Background music is stopped before the player starts; onResume recreates it on
			// return.
			SWMF.stopBgm();
			Intent intent = new Intent(this, PlayerActivity.class);
			intent.putExtra("course_no", cno);
			intent.putExtra("lid", lid);
			intent.putExtra("vid", vid);
			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
		} else {
			mLayerFocus = LAYER_NO.PURCHASE_LAYER;
			addPurchaseView();
		}
	}

	/**
	 * 响应方向键和点击，切换选中项
	 */
	private void proDirectKeyEvent(Object tag) {
		// Re-selecting the current item is skipped, so the border animation is not restarted.
		if (tag.equals(mMapItemTag) == false) {
			mMapItemTag = tag;
			updateMapItem();
		}
	}

	/**
	 * 根据mMapItemTag修改地图选中项，若找不到选中边框，则增加选中边框
	 */
	private void updateMapItem() {
		// The first call creates the border at the item's centre; later calls convert that centre
		// to a top-left point and animate the existing border there over 150 ms.
		int index = getMapInfoIndexByTag(mMapItemTag);
		float cx = mMapItemInfo[index].cx;
		float cy = mMapItemInfo[index].cy;

		ImageView v = (ImageView)mRLayout.findViewWithTag(TAG_ITEM_BD);
		if (v == null) {	
			SWMF.addImageView(this, TAG_ITEM_BD, "vcat_border", mRLayout, cx, cy, true);
		} else {
			Point p = SWMF.centerToLeft(cx, cy, v);
			borderAnimateMove(p.x, p.y, 1.0f, 1.0f, 150, v);
		}
	}

	/**
	 * 视频边框动画函数
	 */
	private void borderAnimateMove(float x, float y, float scaleX,
			float scaleY, int ms, ImageView imgv) {
		// Position and scale animate together; scale 1.0 returns the border to its normal size.
		ObjectAnimator a1 = ObjectAnimator.ofFloat(imgv, "x", x);
		ObjectAnimator a2 = ObjectAnimator.ofFloat(imgv, "y", y);
		ObjectAnimator a3 = ObjectAnimator.ofFloat(imgv, "scaleX", scaleX);
		ObjectAnimator a4 = ObjectAnimator.ofFloat(imgv, "scaleY", scaleY);

		AnimatorSet as = new AnimatorSet();
		as.playTogether(a1, a2, a3, a4);
		as.setDuration(ms);
		as.start();
	}

	/**
	 * 根据视频tag，获取mMapItem数组下标
	 */
	private int getMapInfoIndexByTag(Object tag) {
		// Defaults to 0 so a missing tag still yields a valid index into mMapItemInfo.
		int index = 0;
		for (int i = 0; i < mMapItemInfo.length; i++) {
			if (mMapItemInfo[i].tag.equals(tag)) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * 响应back键
	 */
	private void exitActivity() {
		// Collects garbage after finishing, following the fade transition.
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		System.gc();	
	}

	/**
	 * 获取二维码响应
	 */
	class getBitmapFromURLRunner implements Runnable {
		String src;
		public getBitmapFromURLRunner(String src) {
			this.src = src;
		}
		@Override
		public void run() {
			try {
				URL url = new URL(src);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				Bitmap myBitmap = BitmapFactory.decodeStream(input);
				if (myBitmap != null) {
					Message message = new Message();
					message.obj = myBitmap;
					message.what = 1;
					mQrcodeHandler.sendMessage(message);

				} else {
					System.out.println("获取二维码失败");
				}
			} catch (Exception e) {
				System.out.println("获取二维码失败");
				e.printStackTrace();
			}
		}
	}

	/**
	 * 地图选项点击回调函数
	 */
	class onMapItemClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			proDirectKeyEvent(v.getTag());
		}	
	}
	
	/**
	 * Maps a touch on a virtual key to the matching key code; a press calls onKeyDown with a null
	 * event, which that method never reads, and a release of an arrow calls onKeyUp.
	 */
	class onTouch implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int keyCode;
			Object tag = v.getTag();
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (tag == TAG_TO_HOME) {
					keyCode = KeyEvent.KEYCODE_ENTER;
					onKeyDown(keyCode, null);
				} else if (tag == TAG_TO_BACK) {
					keyCode = KeyEvent.KEYCODE_BACK;
					onKeyDown(keyCode, null);
				} else if (tag == TAG_TO_T) {
					keyCode = KeyEvent.KEYCODE_DPAD_UP;
					onKeyDown(keyCode, null);
				} else if (tag == TAG_TO_B) {
					keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
					onKeyDown(keyCode, null);
				} else if (tag == TAG_TO_L) {
					keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
					onKeyDown(keyCode, null);
				} else if (tag == TAG_TO_R) {
					keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
					onKeyDown(keyCode, null);
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (tag == TAG_TO_T) {
					keyCode = KeyEvent.KEYCODE_DPAD_UP;
					onKeyUp(keyCode, null);
				} else if (tag == TAG_TO_B) {
					keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
					onKeyUp(keyCode, null);
				} else if (tag == TAG_TO_L) {
					keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
					onKeyUp(keyCode, null);
				} else if (tag == TAG_TO_R) {
					keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
					onKeyUp(keyCode, null);
				}
			}
			// The touch is always consumed, including moves and unrecognised tags.
			return true;
		}	
	} 
	
	/**
	 * msg.obj names which server request finished, and arg1 1 is the only value acted on; the
	 * BOUGHT and BOUGHTLOOP branches show the success image only when it is not already present.
	 */
	Handler mServHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Object obj = msg.obj;
			// Reply to the one-off check made when the purchase layer closes: the background is
			// refreshed, and if everything is now bought the success image appears and the sale is
			// reported to both analytics services.
			if (obj.equals(GlobalData.SERV_TAG.BOUGHT)) {
				if (msg.arg1 == 1) {
					addBg();	
					if (GlobalData.sBoughtAll == 1) {
						if (mRLayout.findViewWithTag(TAG_DG_SUCC) == null) {
							mIsShowDGSucc = true;
							SWMF.addImageView(mContext, TAG_DG_SUCC, R.raw.dg_succ,
									mRLayout, 0, 0, false);
							// 统计用户查询成功记录
							String ordermsg = "设备码:" + GlobalData.mysn + " , 记录时间:" + GlobalTools.getToday(true) + 
									"渠道ID:" + GlobalData.sPlatformId;
							MiStatInterface.recordStringPropertyEvent("payment_success", "order_succ", ordermsg);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("sn", GlobalData.mysn);
					        map.put("record_time", GlobalTools.getToday(true));
					        map.put("platform_id", "" + GlobalData.sPlatformId);
							MobclickAgent.onEvent(mContext, "payment_success", map);
						}
					}
				}
			} else if (obj.equals(GlobalData.SERV_TAG.BOUGHTLOOP)) {
				if (msg.arg1 == 1) {
					if (GlobalData.sBoughtAll == 1) {
						if (mRLayout.findViewWithTag(TAG_DG_SUCC) == null) {
							mLayerFocus = LAYER_NO.CATA_LAYER;
							removePurchaseView();
							addBg();	
							mIsShowDGSucc = true;
							SWMF.addImageView(mContext, TAG_DG_SUCC, R.raw.dg_succ,
									mRLayout, 0, 0, false);
							// 统计用户订购成功记录
							String ordermsg = "设备码:" + GlobalData.mysn + " , 记录时间:" + GlobalTools.getToday(true) + 
									"渠道ID:" + GlobalData.sPlatformId;
							MiStatInterface.recordStringPropertyEvent("payment_success", "order_succ", ordermsg);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("sn", GlobalData.mysn);
					        map.put("record_time", GlobalTools.getToday(true));
					        map.put("platform_id", "" + GlobalData.sPlatformId);
							MobclickAgent.onEvent(mContext, "payment_success", map);
						}
					} else if (GlobalData.sBoughtAll == 0) {
						// Still unpaid: another check is scheduled after CK_LOOP_TIME, but only
						// while the purchase layer is open, so closing it ends the loop.
						if (mLayerFocus == LAYER_NO.PURCHASE_LAYER) {
							// 未订购时继续轮询订购状态
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									GlobalData.getServerData(GlobalData.SERV_TAG.BOUGHTLOOP, mContext, mServHandler);
								}
							}, GlobalData.CK_LOOP_TIME);
						}
					}
				}
			} else if (obj.equals(GlobalData.SERV_TAG.PRICE)) {
				// Draws the price one digit image at a time, 32 apart at y 516, with a start x
				// picked by price range; for price 25 the digits go at x 511 and 543, and for
				// price 8 at x 528.
				if (mLayerFocus == LAYER_NO.PURCHASE_LAYER) {
					String sStrPrice = String.valueOf(GlobalData.sPrice);
					for (int i = 0; i < sStrPrice.length(); i++) {
						String str = sStrPrice.substring(i, i + 1);
						if (GlobalData.sPrice < 10) {
							SWMF.addImageView(mContext, TAG_DG_PRICE + i, "num_dg_" + str, mRLayout,
									i * 32 + 516 + 12, 516, false);
						} else if (GlobalData.sPrice < 20) {
							SWMF.addImageView(mContext, TAG_DG_PRICE + i, "num_dg_" + str, mRLayout, 
									i * 32 + 491 + 12, 516, false);
						} else {
							SWMF.addImageView(mContext, TAG_DG_PRICE + i, "num_dg_" + str, mRLayout, 
									i * 32 + 499 + 12, 516, false);
						}
					}
				}
			}
		}
	};
	
	/**
	 * Runs on the main thread; a QR code that arrives after the purchase layer closed is dropped,
	 * and any older QR view is removed before the new one is added.
	 */
	Handler mQrcodeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mLayerFocus == LAYER_NO.PURCHASE_LAYER) {
				SWMF.removeViewByTag(mRLayout, TAG_DG_QRCODE);
				Bitmap bmp = (Bitmap)msg.obj;
				if (bmp != null) {
					ImageView imgv = new ImageView(mContext);
					imgv.setImageBitmap(bmp);
					
					// Target is 164 by 164 design units scaled to the device; with the default
					// pivot at the view's centre, shifting by half the size difference puts the
					// scaled image's left edge at 733 when the view has the bitmap's size, e.g. a
					// 200-pixel bitmap at scale 1 gets x 715 and spans 733 to 897.
					float w = bmp.getWidth();
					float h = bmp.getHeight();
					float tarw = 164 * SWMF.DEV_SCALE_W;
					float tarh = 164 * SWMF.DEV_SCALE_H;
					float scaleX = tarw / w;
					float scaleY = tarh / h;
					float x = 733 * SWMF.DEV_SCALE_W + (tarw - w) * 0.5f;
					float y = 288 * SWMF.DEV_SCALE_H + (tarh - h) * 0.5f;
					imgv.setScaleX(scaleX);
					imgv.setScaleY(scaleY);
					imgv.setX(x);
					imgv.setY(y);
					
					imgv.setTag(TAG_DG_QRCODE);	
					mRLayout.addView(imgv);
					
					// Polling the order status starts only once the QR code is on screen.
					GlobalData.getServerData(GlobalData.SERV_TAG.BOUGHTLOOP, mContext, mServHandler);
				}
			}
		}
	};
	
}
