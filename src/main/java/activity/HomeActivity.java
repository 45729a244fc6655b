/*
 * Shows the home screen of a TV-style app: a background, the device serial number (SN), five
 * focusable menu items and an optional on-screen arrow pad, all drawn into one RelativeLayout
 * built in code. Remote keys and the pad's touches both go to onKeyDown, which either moves focus
 * through the grid mMap or acts on the focused item. updateMapItem then moves or swaps a highlight
 * border to that item's centre, taken from mMapItemInfo. Enter opens a section screen or toggles
 * background music, whose on/off state is stored under the key "bgmsoundstop". The SN is fetched
 * from a server through mServHandler, and the back key needs two presses within two seconds to
 * close the screen.
 */
package activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.cheerz.cziptv_swmf4.R;

import com.umeng.analytics.MobclickAgent;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import common.GlobalData;
import common.SWMF;

import java.util.Timer;
import java.util.TimerTask;

import network.CzHttpNetworkUtils;

import updateapk.CzUpdateAPK;

/**
 * 首界面界面
 */

@SuppressLint("HandlerLeak")
public class HomeActivity extends Activity {

	/**
	 * Holds this activity itself, set first in onCreate, so inner listeners and the handler can
	 * pass it to SWMF and GlobalData.
	 */
	private Context mContext;

	/*变量声明*/
	private RelativeLayout mRLayout;

	/* 虚拟键盘 */
	private String TAG_TO_L = "goto_left";
	/**
	 * Tags for the on-screen pad's buttons. onTouch compares them with ==, so a view's tag matches
	 * only if it is one of these same String objects.
	 */
	private String TAG_TO_R = "goto_right";
	private String TAG_TO_T = "goto_top";
	private String TAG_TO_B = "goto_bottom";
	private String TAG_TO_ENTER = "goto_enter";

	/* 阵列图 */
	private final static Integer M_ITEM_GO_1 = 1;// 课程知识
	private final static Integer M_ITEM_GO_2 = 2;// 新手帮助
	private final static Integer M_ITEM_GO_3 = 3;// 视频教程
	private final static Integer M_ITEM_GO_4 = 4;// 习题测验
	private final static Integer M_ITEM_GO_5 = 5;// 背景音乐开关
	/**
	 * Tags that updateMapItem uses to find the current highlight border. Adding either border
	 * first removes the other, so at most one is on screen.
	 */
	private final static String TAG_ITEM_BD_B = "item_border_small";
	private final static String TAG_ITEM_BD_S = "item_border_big";
	private final static String TAG_ITEM_BGM_SWITCH = "item_bgm";// 音乐图片tag
	/* 按键阵列图 */
	private int mMapItemCount = 5;
	/**
	 * Focus grid: each cell holds an item tag, and a null cell blocks movement. Rows 0 and 3 are
	 * all null, and columns 0 and 4 of rows 1 and 2 are null, so focus can never step outside the
	 * array. Row 1 holds tags 1, 2 and 5; row 2 holds tags 3 and 4.
	 */
	private Integer[][] mMap = new Integer[][] { new Integer[12], { null, 1, 2, 5, null }, { null, 3, 4, null, null }, new Integer[12] };
	private int mMapRow = mMap.length;
	/**
	 * The column count comes from row 1, so searches stop at column 4 even though the border rows
	 * are 12 wide.
	 */
	private int mMapCol = mMap[1].length;
	/**
	 * Tag of the focused item, always one of the Integer constants above. It starts on tag 1, and
	 * only proDirectKeyEvent changes it.
	 */
	private Object mMapItemTag = M_ITEM_GO_1;// 当前阵列焦点；默认第一个
	/**
	 * Screen centre of each item, filled in onCreate so that index = tag - 1 (tag 1 at index 0
	 * through tag 5 at index 4). getMapInfoIndexByTag relies on every entry being set.
	 */
	MapItemInfo[] mMapItemInfo = new MapItemInfo[mMapItemCount];

	/* 按后退键退出程序 */
	Timer backTimer = null;
	/**
	 * Back presses since the last reset. At 0 the next press only warns; at 1 or more the next
	 * press exits.
	 */
	int backKeyCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;// 全局变量context

		mRLayout = new RelativeLayout(mContext);
		// The layout spans SWMF.DEV_WIDTH by DEV_HEIGHT, and every x/y passed below is in that
		// same space.
		mRLayout.setLayoutParams(new RelativeLayout.LayoutParams((int) SWMF.DEV_WIDTH, (int) SWMF.DEV_HEIGHT));
		setContentView(mRLayout);

		// 阵列图
		mMapItemInfo[0] = new MapItemInfo();
		// The centres follow the grid: tags 1, 2 and 5 sit on the top row near y 103, and tags 3
		// and 4 sit on the lower row at y 388.
		mMapItemInfo[0].cx = 164;
		mMapItemInfo[0].cy = 103;
		mMapItemInfo[0].tag = M_ITEM_GO_1;
		mMapItemInfo[1] = new MapItemInfo();
		mMapItemInfo[1].cx = 383;
		mMapItemInfo[1].cy = 103;
		mMapItemInfo[1].tag = M_ITEM_GO_2;
		mMapItemInfo[2] = new MapItemInfo();
		mMapItemInfo[2].cx = 369;
		mMapItemInfo[2].cy = 388;
		mMapItemInfo[2].tag = M_ITEM_GO_3;
		mMapItemInfo[3] = new MapItemInfo();
		mMapItemInfo[3].cx = 908;
		mMapItemInfo[3].cy = 388;
		mMapItemInfo[3].tag = M_ITEM_GO_4;
		mMapItemInfo[4] = new MapItemInfo();
		mMapItemInfo[4].cx = 570;
		mMapItemInfo[4].cy = 105;
		mMapItemInfo[4].tag = M_ITEM_GO_5;

		/*
		 * 从服务器获取数据
		 */
		if (GlobalData.mysn == null) {
			// The SN is requested only while GlobalData.mysn is null and a connection exists. The
			// answer arrives later in mServHandler, which draws the SN label.
			if (CzHttpNetworkUtils.checkNetworkInfo(mContext) != CzHttpNetworkUtils.TYPE_NO_CONNECT) {
				GlobalData.getServerData(GlobalData.SERV_TAG.SN, mContext, mServHandler);// 先去获取SN
			} else {
				SWMF.showAToast(mContext, "请检查WIFI网络", false);
			}
		}

		/*升级包*/
		new CzUpdateAPK(mContext).checkUpdateApk();
		
		/*
		 * 背景
		 */
		SWMF.addImageView(mContext, R.raw.h_bg, mRLayout, 0, 0, false);

		/*
		 * SN
		 */
		String sn = GlobalData.mysn;
		// Draws the SN at once when GlobalData.mysn is already set. Removing by tag first keeps a
		// single label, because mServHandler draws one under the same tag.
		if (sn != null && sn.length() > 0) {
			SWMF.removeViewByTag(mRLayout, "TAG_SN");
			SWMF.addTextViewByCenter(mContext, "TAG_SN", sn, false, mRLayout, 1046, 632, 104, 34, 30, Color.parseColor("#76acff"));
		}

		/*
		 * 虚拟键盘
		 */
		createVirtualKeyboard();

		/*
		 * 阵列图初始赋值
		 */
		updateMapItem();

		/*
		 * 音乐图标
		 */
		setBgmSoundSwitch();
	}

	@Override
	protected void onResume() {
		// Each resume calls SWMF.createBgm and starts page timing in both analytics SDKs; onPause
		// ends that timing.
		SWMF.createBgm(mContext);
		MobclickAgent.onResume(this);// 友盟
		MiStatInterface.recordPageStart(this, "首界面");// 小米
		super.onResume();
	}

	@Override
	protected void onPause() {
		// When the whole app has left the foreground, music stops, the cached SN and purchase flag
		// are reset, and System.exit ends the process, so the analytics calls below are skipped.
		// While another screen of this app covers this one, only the analytics pause runs.
		boolean curApp = SWMF.isApplicationInForeground(mContext);
		if (!curApp) {
			SWMF.stopBgm();
			GlobalData.mysn = null;
			GlobalData.sBoughtAll = 0;
			System.exit(0);
		}
		MobclickAgent.onPause(this);// 友盟
		MiStatInterface.recordPageEnd();// 小米
		super.onPause();
	}

	private void setBgmSoundSwitch() {
		// A stored value of 1 shows the music-off icon over the music item; any other value shows
		// nothing. The old icon is removed first, so repeated calls never stack copies.
		int soundStop = SWMF.getIntValueByKey(mContext, "bgmsoundstop");
		SWMF.removeViewByTag(mRLayout, TAG_ITEM_BGM_SWITCH);
		if (soundStop == 1) {
			SWMF.addImageView(mContext, TAG_ITEM_BGM_SWITCH, R.raw.h_s_forbid, mRLayout, 526, 103, true);
		}
	}

	@SuppressLint("NewApi")
	private void createVirtualKeyboard() {
		/* 虚拟键盘 */
		if (SWMF.TEST_TYPE == SWMF.TEST_OPEN) {
			ImageView img;

			img = SWMF.addImageViewButton(mContext, TAG_TO_T, R.raw.v_btn_tot_1, R.raw.v_btn_tot_2, mRLayout, 1093, 451, false);
			// Each button is drawn at 80% opacity and gets its own onTouch listener, which turns
			// presses into key codes.
			img.setAlpha(0.8f);
			img.setOnTouchListener(new onTouch());

			img = SWMF.addImageViewButton(mContext, TAG_TO_B, R.raw.v_btn_tob_1, R.raw.v_btn_tob_2, mRLayout, 1093, 606, false);
			img.setAlpha(0.8f);
			img.setOnTouchListener(new onTouch());

			img = SWMF.addImageViewButton(mContext, TAG_TO_L, R.raw.v_btn_tol_1, R.raw.v_btn_tol_2, mRLayout, 1021, 524, false);
			img.setAlpha(0.8f);
			img.setOnTouchListener(new onTouch());

			img = SWMF.addImageViewButton(mContext, TAG_TO_R, R.raw.v_btn_tor_1, R.raw.v_btn_tor_2, mRLayout, 1170, 524, false);
			img.setAlpha(0.8f);
			img.setOnTouchListener(new onTouch());

			img = SWMF.addImageViewButton(mContext, TAG_TO_ENTER, R.raw.v_btn_home, R.raw.v_btn_home, mRLayout, 1095, 525, false);
			img.setAlpha(0.8f);
			img.setOnTouchListener(new onTouch());
		}
	}

	class onTouch implements View.OnTouchListener {
		public boolean onTouch(View v, MotionEvent event) {
			Object tag = v.getTag();
			int keyCode = 0;

			// A press sends the matching key to onKeyDown with a null KeyEvent, which onKeyDown
			// never reads. The centre button acts on press only, so its release is ignored.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (tag == TAG_TO_ENTER) {
					keyCode = KeyEvent.KEYCODE_ENTER;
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
				// Releases go to the inherited Activity.onKeyUp, since this class does not
				// override it.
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
			// Every touch is consumed, including moves and cancels.
			return true;
		}
	}

	// ---------------------------------------------------------------------------------------------------
	// 遥控器按键事件
	// ---------------------------------------------------------------------------------------------------

	/**
	 * 遥控器按键事件
	 * 
	 * @param keyCode
	 * @param event
	 * @return
	 * 按下
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Enter and D-pad centre both act on the focused item.
		if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			proEnterKeyEvent();
			return true;
		}
		// Back is handed to onBackPressed and then falls through to return false, because no later
		// branch matches it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
		}
		// All four arrows share proMapItemTagByKeyDown, which reads the key code again to pick the
		// direction.
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			proMapItemTagByKeyDown(keyCode);
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			proMapItemTagByKeyDown(keyCode);
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			proMapItemTagByKeyDown(keyCode);
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			proMapItemTagByKeyDown(keyCode);
			return true;
		}
		// Other keys are not consumed.
		return false;
	}

	/**
	 * 对方向键再处理函数
	 * 
	 * @param keyCode
	 *         1、根据矩阵来对方向键逻辑进行处理
	 *         2、矩阵中目标那一格为空，则不处理任何事件
	 *         3、上下方向键总是移到目标行的第二列
	 *         4、矩阵存放图片阵列的Tag
	 *         5、mMapItemTag为当前处于焦点状态的Tag
	 */
	private void proMapItemTagByKeyDown(int keyCode) {
		/* 判断当前焦点图片哪一行，哪一列 */
		int curR = -1, curC = -1;
		// Search for the focused tag's cell. == compares Integer references, and it still finds
		// the match because the grid entries and the tag constants are all autoboxed small values,
		// which Java takes from its shared Integer cache.
		boolean found = false;// 是否找到了，找到就跳出
		for (int i = 0; i < mMapRow && !found; i++) {// 一行
			for (int j = 0; j < mMapCol; j++) {// 一列
				if (mMap[i][j] == mMapItemTag) {
					found = true;
					curR = i;
					curC = j;
					break;
				}
			}
		}
		// Left and right look at the neighbouring column in the same row, but up and down always
		// jump to column 1 of the next row. Example: with focus on tag 5 (row 1, column 3), Down
		// reads mMap[2][1] and focuses tag 3; Up from tag 4 reads mMap[1][1] and focuses tag 1. A
		// null target, such as Right from tag 5, leaves focus unchanged.
		if (curR != -1 && curC != -1) {
			/* 寻找左右上下的tag */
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
				if (mMap[curR - 1][1] != null) {
					Integer tag = mMap[curR - 1][1];
					proDirectKeyEvent(tag);
				}
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				if (mMap[curR + 1][1] != null) {
					Integer tag = mMap[curR + 1][1];
					proDirectKeyEvent(tag);
				}
			}
		}
	}

	/**
	 * 对回车键的处理函数
	 * 
	 * 1、进入的是当前焦点对应的页面
	 */
	private void proEnterKeyEvent() {
		// Index is tag - 1: indexes 0 to 3 open a section screen with a fade, and index 4 toggles
		// music.
		int index = getMapInfoIndexByTag(mMapItemTag);
		if (index == 0) {
			Intent intent = new Intent(HomeActivity.this, KnowledgeActivity.class);
			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		} else if (index == 1) {
			Intent intent = new Intent(HomeActivity.this, HelpActivity.class);
			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		} else if (index == 2) {
			// With platform id 1015 the video list opens in VideoCatalogActivityAliPay instead.
			// Either way, setMapItem(1) is called on the target class before it starts.
			if (GlobalData.sPlatformId == 1015) {
				VideoCatalogActivityAliPay.setMapItem(1);
				Intent intent = new Intent(HomeActivity.this, VideoCatalogActivityAliPay.class);
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			} else {
				VideoCatalogActivity.setMapItem(1);
				Intent intent = new Intent(HomeActivity.this, VideoCatalogActivity.class);
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		} else if (index == 3) {
			Intent intent = new Intent(HomeActivity.this, ExamCatalogActivity.class);
			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		} else if (index == 4) {
			// Toggle: a stored 0 becomes 1 and music stops; any other value becomes 0 and music is
			// created again. setBgmSoundSwitch then shows or hides the icon to match.
			int soundStop = SWMF.getIntValueByKey(mContext, "bgmsoundstop");
			if (soundStop == 0) {
				SWMF.setIntValueByKey(mContext, "bgmsoundstop", 1);
				SWMF.stopBgm();
			} else {
				SWMF.setIntValueByKey(mContext, "bgmsoundstop", 0);
				SWMF.createBgm(mContext);
			}
			setBgmSoundSwitch();
		}

	}

	/**
	 * 处理直接的按键事件
	 * 
	 * @param tag
	 * 
	 * 1、参数为1、2、3、4、5
	 * 2、表示直接要处理的对象tag
	 */
	private void proDirectKeyEvent(Object tag) {
		/* 点击后，刷新界面 */
		if (!tag.equals(mMapItemTag)) {
			// equals compares by value, so choosing the focused item again skips the redraw.
			mMapItemTag = tag;
			updateMapItem();// 更新图片阵列焦点显示
		}
	}

	/**
	 * 刷新界面图片阵列的变化
	 */
	private void updateMapItem() {
		// Items 1, 2 and 5 (indexes 0, 1 and 4) use the small border; items 3 and 4 use the big
		// one. If the needed kind is already shown, it slides to the new centre. Otherwise the
		// other kind is removed and the needed one is added at the centre without animation.
		int index = getMapInfoIndexByTag(mMapItemTag);
		float cx = mMapItemInfo[index].cx;
		float cy = mMapItemInfo[index].cy;
		if (index == 0 || index == 1 || index == 4) {
			ImageView v = (ImageView) mRLayout.findViewWithTag(TAG_ITEM_BD_S);// 当前是小边框
			if (v == null) {
				SWMF.removeViewByTag(mRLayout, TAG_ITEM_BD_B);// 移除大边框
				SWMF.addImageView(mContext, TAG_ITEM_BD_S, "h_border_small", mRLayout, cx, cy, true);// new出小边框,完全显示状态
			} else {
				// The animator sets the view's x and y, which give its top-left position, so the
				// item centre is converted first.
				Point p = SWMF.centerToLeft(cx, cy, v);// 左上角坐标
				borderAnimateMove(p.x, p.y, 1, 1, 150, v);
			}
		} else if (index == 2 || index == 3) {
			ImageView v = (ImageView) mRLayout.findViewWithTag(TAG_ITEM_BD_B);// 当前是大边框
			if (v == null) {
				SWMF.removeViewByTag(mRLayout, TAG_ITEM_BD_S);// 移除小边框
				SWMF.addImageView(mContext, TAG_ITEM_BD_B, "h_border_big", mRLayout, cx, cy, true);// new画面加载大边框，完全显示状态
			} else {
				Point p = SWMF.centerToLeft(cx, cy, v);
				borderAnimateMove(p.x, p.y, 1, 1, 150, v);
			}
		}
	}

	/**
	 * border的移动动画
	 * 
	 * @param x
	 * @param y
	 * @param scaleX
	 * @param scaleY
	 * @param ms
	 * @param imgv
	 */
	private void borderAnimateMove(float x, float y, float scaleX, float scaleY, int ms, ImageView imgv) {
		// The four properties animate together over ms milliseconds, starting from their current
		// values. Both callers pass 1 for each scale, so the border moves and stays at normal
		// size.
		ObjectAnimator animX = ObjectAnimator.ofFloat(imgv, "x", x);
		ObjectAnimator animY = ObjectAnimator.ofFloat(imgv, "y", y);
		ObjectAnimator animScaleX = ObjectAnimator.ofFloat(imgv, "scaleX", scaleX);
		ObjectAnimator animScaleY = ObjectAnimator.ofFloat(imgv, "scaleY", scaleY);

		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playTogether(animX, animY, animScaleX, animScaleY);
		animatorSet.setDuration(ms);
		animatorSet.start();
	}

	// ---------------------------------------------------------------------------------------------------
	// 服务器数据
	// ---------------------------------------------------------------------------------------------------

	Handler mServHandler = new Handler() {
		// The no-argument Handler binds to the thread that builds this activity, so these
		// callbacks run on the UI thread and may touch views. msg.obj names the finished request,
		// and arg1 == 1 means success.
		public void handleMessage(Message msg) {
			Object obj = msg.obj;
			if (obj.equals(GlobalData.SERV_TAG.SN)) {
				// A successful SN lookup starts the purchase lookup when sBoughtAll is still 0,
				// then draws or replaces the SN label.
				if (msg.arg1 == 1) {
					if (GlobalData.sBoughtAll == 0) {
						GlobalData.getServerData(GlobalData.SERV_TAG.BOUGHT, mContext, mServHandler);
					}
					String sn = GlobalData.mysn;
					if (sn != null && sn.length() > 0) {
						SWMF.removeViewByTag(mRLayout, "TAG_SN");
						SWMF.addTextViewByCenter(mContext, "TAG_SN", sn, false, mRLayout, 1046, 632, 104, 34, 30, Color.parseColor("#76acff"));
					}
				} else {
					int errorCode = msg.arg1;
				}
			} else if (obj.equals(GlobalData.SERV_TAG.BOUGHT)) {
				if (msg.arg1 == 1) {
				} else {
					int errorCode = msg.arg1;
				}
			}
			super.handleMessage(msg);
		}
	};

	// ---------------------------------------------------------------------------------------------------
	// Class ImageView点击监听事件
	// ---------------------------------------------------------------------------------------------------

	/**
	 * 触控时 改变Tag 然后显示不同的布局界面
	 */
	class onMapItemClick implements View.OnClickListener {
		/**
		 * Touch selection takes the same path as the arrow keys, so the clicked view's tag must
		 * equal one of the Integer item tags.
		 */
		public void onClick(View v) {
			proDirectKeyEvent(v.getTag());
		}
	}

	// ---------------------------------------------------------------------------------------------------
	// 其它
	// ---------------------------------------------------------------------------------------------------

	/**
	 * 阵列图的属性
	 * 
	 */
	class MapItemInfo {
		/**
		 * Centre point of the item in layout pixels; the border is placed on it.
		 */
		float cx;
		float cy;
		Object tag;
	}

	/**
	 * Linear search by equals over the five entries. An unknown tag falls back to index 0, the
	 * first item, rather than failing.
	 */
	private int getMapInfoIndexByTag(Object itemTag) {
		int index = 0;
		for (int i = 0; i < mMapItemInfo.length; i++) {
			if (mMapItemInfo[i].tag.equals(itemTag)) {
				index = i;
				break;
			}
		}
		return index;
	}

	// ---------------------------------------------------------------------------------------------------
	// 按后退键，提示退出应用
	// ---------------------------------------------------------------------------------------------------

	@Override
	public void onBackPressed() {
		// Second press inside the window: the pending reset timer is cancelled so it cannot fire
		// later, music stops and the screen finishes.
		if (backKeyCount >= 1) {
			if (backTimer != null) {
				backTimer.cancel();
				backTimer = null;
			}
			SWMF.stopBgm();
			exitActivity();
		} else if (backKeyCount == 0) {
			// First press: warn and schedule a reset 2000 ms later. If no second press comes by
			// then, the count returns to 0 and the next press warns again.
			Toast.makeText(mContext, "再次点击，退出应用。", Toast.LENGTH_SHORT).show();
			final Timer timer = new Timer();
			backTimer = timer;
			backTimer.scheduleAtFixedRate(new TimerTask() { // 延迟2000ms执行，执行后每隔2000ms执行
						@Override
						public void run() {
							// This runs on the Timer's own thread, not the UI thread, and cancels
							// its own timer (the field may be nulled meanwhile by a second press)
							// after the first run, so the repeat period is never used.
							timer.cancel();
							backTimer = null;
							backKeyCount = 0;
						}
					}, 2000, 2000);
		}
		// Runs after both branches, so the first press leaves the count at 1.
		backKeyCount++;
	}

	/**
	 * 退出当前Activity
	 */
	private void exitActivity() {
		// finish comes before the fade transition for leaving; System.gc only asks the VM to
		// collect.
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		System.gc();
	}

}
