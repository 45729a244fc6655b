/*
 * Shows the result screen after an exam. It reads the exam type, course number and star count from
 * the launching intent, flies the earned star images onto a background, then plays a firework and
 * draws a selection border over one of two buttons. The selected button is stored in mMapItemTag.
 * Remote keys, the optional on-screen keys and clicks all change it through proDirectKeyEvent,
 * which moves the border via updateMapItem. Enter acts on the selected button: the first restarts
 * the exam, and the second closes the screen or, in video mode, may open the next course's video.
 */
package activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.cheerz.cziptv_swmf4.R;

import common.GlobalData;
import common.SWMF;

import network.CzHttpNetworkUtils;

public class ExamSuccActivity extends Activity {
	private Context mContext;
	private RelativeLayout mRLayout;
	private String TAG_STAR = "star";
	private static final String TAG_ITEM_BD = "item_border";
	private String TAG_TO_L = "goto_left";
	private String TAG_TO_R = "goto_right";
	private String TAG_TO_T = "goto_top";
	private String TAG_TO_B = "goto_bottom";
	private String TAG_TO_HOME = "goto_home";
	private static final Integer M_ITEM_GO_1 = 1;
	private static final Integer M_ITEM_GO_2 = 2;
	/**
	 * Sizes mMapItemInfo below; it is declared before that array, so the field initializer sees 2.
	 */
	private int mMapItemCount = 2;
	private int mExamType = 0; // 1:练习模式 2:闯关模式
	private int mGotStar = 0;

	/**
	 * Navigation grid in which only row 1 holds the two buttons. The null rows and columns around
	 * them keep every lookup at curR±1 and curC±1 inside the array. For example, GO_1 sits at
	 * (1,1), so RIGHT reaches GO_2 at (1,2), while LEFT, UP and DOWN hit null and are ignored.
	 */
	private Integer[][] mMap = { { null, null, null, null, null, null, null, null, null,
			null, null, null }, { null, M_ITEM_GO_1, M_ITEM_GO_2, null },
			{ null, null, null, null, null, null, null, null, null, null, null, null } };

	private int mCourseNo = 0;
	/**
	 * Derived from mMap, so these must stay declared after it; the column count comes from row 1,
	 * the only row with items.
	 */
	private int mMapRow = mMap.length;
	private int mMapCol = mMap[1].length;
	/**
	 * Currently selected button, starting on the first one; it is compared by reference against
	 * the mMap entries.
	 */
	private Object mMapItemTag = M_ITEM_GO_1;

	class MapItemInfo {
		float cx;
		float cy;
		Object tag;
	}

	/**
	 * Entries 0 and 1 describe the two buttons; their centres and tags are filled in onCreate.
	 */
	MapItemInfo mMapItemInfo[] = new MapItemInfo[mMapItemCount];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		// Defaults when an extra is missing: type 0, course 1, no stars.
		mExamType = intent.getIntExtra("exam_type", 0);
		mCourseNo = intent.getIntExtra("course_no", 1);
		mGotStar = intent.getIntExtra("star_count", 0);System.out.println("获得"+mGotStar+"颗星星");
		mContext = ExamSuccActivity.this;
		mRLayout = new RelativeLayout(mContext);
		mRLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		setContentView(mRLayout);
		mMapItemInfo[0] = new MapItemInfo();
		mMapItemInfo[0].cx = 514;
		mMapItemInfo[0].cy = 587;
		mMapItemInfo[0].tag = M_ITEM_GO_1;
		mMapItemInfo[1] = new MapItemInfo();
		mMapItemInfo[1].cx = 767;
		mMapItemInfo[1].cy = 588;
		mMapItemInfo[1].tag = M_ITEM_GO_2;
		SWMF.addImageView(mContext, R.raw.exam_succ_bg, mRLayout, 0, 0, false);
		createVirtualKeyboard();
		// With no stars the failure sound plays and the border appears at once; otherwise the
		// border appears only after the last star lands.
		if (mGotStar > 0)
			setStarFly();
		else {
			finalPlayer = SWMF.playEffect(mContext, finalPlayer, R.raw.exam_all_wrong);
			updateMapItem();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Ends the whole process if the app is no longer in the foreground; otherwise the pause
		// proceeds normally.
		boolean curApp = SWMF.isApplicationInForeground(mContext);
		if (curApp == false) {
			System.exit(0);
		}
		super.onPause();
	}

	/**
	 * Star i starts at start_point[i] and lands at point[i], scaled to the device, so the three
	 * slots serve up to three stars. Each star flies for 250 ms after a delay of (i+1)*450 ms.
	 * With two stars, the second starts at 900 ms and lands at 1150 ms. The first start x is 1433
	 * - 1654 = -221.
	 */
	private void setStarFly() {
		Point point[] = new Point[3];
		point[0] = new Point(284, 252);
		point[1] = new Point(498, 177);
		point[2] = new Point(789, 251);
		Point start_point[] = new Point[3];
		start_point[0] = new Point(1433 - 1654, 66);
		start_point[1] = new Point(640, -262);
		start_point[2] = new Point(1433, 66);

		for (int i = 0; i < mGotStar; i++) {
			// Tags "star1", "star2" and so on let the listener recognise the last star by its tag.
			ImageView imgv = SWMF.addImageView(mContext, TAG_STAR + (i + 1),
					"exam_succ_star" + (i + 1), mRLayout, start_point[i].x,
					start_point[i].y, true);
			starAnimateMove(point[i].x * SWMF.DEV_SCALE_W, point[i].y
					* SWMF.DEV_SCALE_H, 250, (i + 1) * 450, imgv);
		}
	}

	/**
	 * Moves the view's absolute x and y together to the target after the delay; the listener
	 * receives the view's tag.
	 */
	private void starAnimateMove(float x, float y, int ms, int delayms,
			ImageView imgv) {
		ObjectAnimator OA1 = ObjectAnimator.ofFloat(imgv, "x", x);
		ObjectAnimator OA2 = ObjectAnimator.ofFloat(imgv, "y", y);
		AnimatorSet as1 = new AnimatorSet();
		as1.playTogether(OA1, OA2);
		as1.setStartDelay(delayms);
		as1.setDuration(ms);
		as1.addListener(new StarAnimatorListener(imgv.getTag()));
		as1.start();
	}

	/**
	 * Reacts to each star's arrival; only the star tagged "star" + mGotStar triggers the firework.
	 */
	class StarAnimatorListener implements Animator.AnimatorListener {
		Object tag;

		public StarAnimatorListener(Object tag) {
			this.tag = tag;
		}

		@Override
		public void onAnimationStart(Animator animation) {

		}

		@Override
		public void onAnimationEnd(Animator animation) {
			// the last star has landed: show the firework and the selection border
			if (tag.equals(TAG_STAR + mGotStar)) {
				// Runs 300 ms after the last landing, on the thread where the animation ended.
				new Handler().postDelayed(
						new Runnable() {
							@Override
							public void run() {	

								// the screen may have been left while the stars flew
								if (isFinishing()) return;
								System.out.println("结束");
								finalPlayer = SWMF.playEffect(mContext, finalPlayer,R.raw.exam_firework);
								ImageView imgv = SWMF.addImageView(mContext, null,
										"exam_succ_firework", mRLayout, 0, 0, false);
								SWMF.doAnimr(mContext, imgv, 300, SWMF.ANIM_FIREWORK_IN);
								updateMapItem();
							}
						}, 300);
			}
			// Plays for every star, including the last.
			SWMF.playEffect(mContext, R.raw.exam_star);

		}

		@Override
		public void onAnimationCancel(Animator animation) {

		}

		@Override
		public void onAnimationRepeat(Animator animation) {

		}
	}

	@SuppressLint("NewApi")
	private void createVirtualKeyboard() {
		// Adds the on-screen direction and home keys only in test mode; onTouch turns each touch
		// into a key call.
		if (SWMF.TEST_TYPE == SWMF.TEST_OPEN) {
			// ----------------to_top
			ImageView img = SWMF.addImageViewButton(mContext, TAG_TO_T,
					R.raw.v_btn_tot_1, R.raw.v_btn_tot_2, mRLayout, 1093, 451,
					false);
			img.setAlpha(0.8f);
			img.setOnTouchListener(new onTouch());
			// ----------------to_bottom
			img = SWMF.addImageViewButton(mContext, TAG_TO_B, R.raw.v_btn_tob_1,
					R.raw.v_btn_tob_2, mRLayout, 1093, 606, false);
			img.setAlpha(0.8f);
			img.setOnTouchListener(new onTouch());
			// ----------------to_left
			img = SWMF.addImageViewButton(mContext, TAG_TO_L, R.raw.v_btn_tol_1,
					R.raw.v_btn_tol_2, mRLayout, 1021, 524, false);
			img.setAlpha(0.8f);
			img.setOnTouchListener(new onTouch());
			// ----------------to_right
			img = SWMF.addImageViewButton(mContext, TAG_TO_R, R.raw.v_btn_tor_1,
					R.raw.v_btn_tor_2, mRLayout, 1170, 524, false);
			img.setAlpha(0.8f);
			img.setOnTouchListener(new onTouch());
			// ----------------to_home_enter
			img = SWMF.addImageViewButton(mContext, TAG_TO_HOME, R.raw.v_btn_home,
					R.raw.v_btn_home, mRLayout, 1095, 525, false);
			img.setAlpha(0.8f);
			img.setOnTouchListener(new onTouch());

		}
	}

	/**
	 * Converts touches on the on-screen keys into the same onKeyDown and onKeyUp calls a remote
	 * makes, passing a null KeyEvent. Tags are compared with ==, so a match needs the view tag to
	 * be the same String object as the field. The home key sends ENTER on press only, and
	 * returning true consumes every touch.
	 */
	class onTouch implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Object tag = v.getTag();
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (tag == TAG_TO_HOME) {
					int keyCode = KeyEvent.KEYCODE_ENTER;
					onKeyDown(keyCode, null);
				} else if (tag == TAG_TO_T) {
					int keyCode = KeyEvent.KEYCODE_DPAD_UP;
					onKeyDown(keyCode, null);
				} else if (tag == TAG_TO_B) {
					int keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
					onKeyDown(keyCode, null);
				} else if (tag == TAG_TO_L) {
					int keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
					onKeyDown(keyCode, null);
				} else if (tag == TAG_TO_R) {
					int keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
					onKeyDown(keyCode, null);
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (tag == TAG_TO_T) {
					int keyCode = KeyEvent.KEYCODE_DPAD_UP;
					onKeyUp(keyCode, null);
				} else if (tag == TAG_TO_B) {
					int keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
					onKeyUp(keyCode, null);
				} else if (tag == TAG_TO_L) {
					int keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
					onKeyUp(keyCode, null);
				} else if (tag == TAG_TO_R) {
					int keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
					onKeyUp(keyCode, null);
				}
			}
			return true;
		}
	}

	/**
	 * Selects the button whose tag the clicked view carries; the tag must be non-null because
	 * proDirectKeyEvent calls equals on it.
	 */
	class onMapItemClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			proDirectKeyEvent(v.getTag());
		}
	}

	/**
	 * Passed to SWMF.playEffect and replaced by its result, so successive effects share one
	 * reference; released in exitActivity.
	 */
	private MediaPlayer finalPlayer = null;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_ENTER
				|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			proEnterKeyEvent();
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			proMapItemTagByKeyDown(keyCode);
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			proMapItemTagByKeyDown(keyCode);
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			proMapItemTagByKeyDown(keyCode);
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			proMapItemTagByKeyDown(keyCode);
		} else {
			// Back closes the screen yet, like any other unlisted key, is reported as unhandled.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				exitActivity();
			}
			flag = false;
		}
		return flag;
	}

	/**
	 * Finds the cell holding the current tag, then selects the non-null neighbour in the pressed
	 * direction; if there is none, the selection stays. The break leaves the inner loop and
	 * isSearch stops the outer one.
	 */
	private void proMapItemTagByKeyDown(int keyCode) {
		int curR = -1;
		int curC = -1;
		boolean isSearch = false;
		for (int i = 0; i < mMapRow && isSearch == false; i++) {
			for (int j = 0; j < mMapCol; j++) {
				if (mMap[i][j] == mMapItemTag) {
					isSearch = true;
					curR = i;
					curC = j;
					break;
				}
			}
		}
		// The indices stay -1 only if the tag is absent from the grid, and then no key moves the
		// selection.
		if (curR != -1 && curC != -1) {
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
	}

	/**
	 * Acts on the selected button. The index comes from mMapItemInfo, so an unknown tag acts as
	 * the first button.
	 */
	private void proEnterKeyEvent() {
		int index = getMapInfoIndexByTag(mMapItemTag);
		if (index == 0) {
			Intent intent = new Intent(ExamSuccActivity.this, ExamActivity.class);
			intent.putExtra("exam_type", mExamType);
			intent.putExtra("question_no", 1);//从第1题开始做
			intent.putExtra("course_no", mCourseNo);
			// The new attempt starts with no stars earned.
			intent.putExtra("star_count", 0);
			startActivity(intent);
			exitActivity();
		} else if (index == 1) { 
			// For an exam type matching neither branch, the second button does nothing.
			if (mExamType == ExamActivity.EXAM_FROM_EXAM) { //练习模式				
					exitActivity();					
			} 
			else if (mExamType == ExamActivity.EXAM_FROM_VIDEO) { //闯关模式														  
				if (GlobalData.getsBoughtAll() != 1) { //如果GlobalData.getsBoughtAll() != 1，说明没有买
					exitActivity();
				} 
				else if (mCourseNo == GlobalData.videoCount){ //买了且通过最后一关则退出
					exitActivity();
				} 
				else  { 
					if (CzHttpNetworkUtils.checkNetworkInfo(mContext) == CzHttpNetworkUtils.TYPE_NO_CONNECT) {
						SWMF.showAToast(mContext, "无法继续下一集视频 请检查WIFI网络",
								false);
						exitActivity();
					}else {
						// The next course's ids come from the videoinfo entry keyed "v" plus the
						// next number. For course 3 the key is "v4"; element 0 is lid and element
						// 1 is vid.
						int lid = GlobalData.videoinfo.get("v"+(mCourseNo+1))[0];
						int vid = GlobalData.videoinfo.get("v"+(mCourseNo+1))[1];//当前课号后的下一课						
						Intent intent = new Intent(ExamSuccActivity.this,
								PlayerActivity.class);
						intent.putExtra("course_no", mCourseNo+1);
						intent.putExtra("lid", lid);
						intent.putExtra("vid", vid);
						startActivity(intent);
						ExamSuccActivity.this.overridePendingTransition(
								android.R.anim.fade_in, android.R.anim.fade_out);
						exitActivity();						
					}
				}
			}
		}
	}

	/**
	 * Redraws only when the selection actually changes; the tag must be non-null.
	 */
	private void proDirectKeyEvent(Object tag) {
		if (!tag.equals(mMapItemTag)) {
			mMapItemTag = tag;
			updateMapItem();
		}
	}

	/**
	 * The first call creates the border at the button's centre. Later calls convert that centre
	 * with SWMF.centerToLeft and slide the existing border there in 150 ms at scale 1.
	 */
	private void updateMapItem() {
		int index = getMapInfoIndexByTag(mMapItemTag);
		float cx = mMapItemInfo[index].cx;
		float cy = mMapItemInfo[index].cy;
		View view = mRLayout.findViewWithTag(TAG_ITEM_BD);
		if (view == null) {
			SWMF.addImageView(mContext, TAG_ITEM_BD, "exam_succ_border", mRLayout,
					cx, cy, true);
		} else {
			Point p = SWMF.centerToLeft(cx, cy, 181, 178);
			ImageView imgv = (ImageView) view;
			borderAnimateMove(p.x, p.y, 1, 1, 150, imgv);
		}
	}

	/**
	 * Animates position and scale together from their current values, with no delay or listener.
	 */
	private void borderAnimateMove(float x, float y, float scaleX, float scaleY,
			int ms, ImageView imgv) {
		ObjectAnimator OA1 = ObjectAnimator.ofFloat(imgv, "x", x);
		ObjectAnimator OA2 = ObjectAnimator.ofFloat(imgv, "y", y);
		ObjectAnimator OA3 = ObjectAnimator.ofFloat(imgv, "scaleX", scaleX);
		ObjectAnimator OA4 = ObjectAnimator.ofFloat(imgv, "scaleY", scaleY);
		AnimatorSet as1 = new AnimatorSet();
		as1.playTogether(OA1, OA2, OA3, OA4);
		as1.setDuration(ms);
		as1.start();
	}

	/**
	 * Linear search using equals; returns 0 when nothing matches.
	 */
	private int getMapInfoIndexByTag(Object tag) {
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
	 * Stops and releases the effect player and clears the field, so a second call skips it. Then
	 * it finishes with a fade and requests garbage collection.
	 */
	private void exitActivity() {
		if (finalPlayer != null) {
			finalPlayer.stop();
			finalPlayer.release();
			finalPlayer = null;
		}
		this.finish();
		this.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
		System.gc();
	}
}
