/*
 * Shows a full-screen help image with background music, which is started again on every resume.
 * Input comes from a remote or, in test mode, from on-screen keys whose touches are replayed as
 * key calls. Enter and the direction keys are consumed without effect, and Back closes the screen
 * with a fade. If the screen pauses after the app has left the foreground, the music is stopped
 * and the process ends.
 */
package activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.cheerz.cziptv_swmf4.R;

import common.SWMF;

public class HelpActivity extends Activity {
	private Context mContext;
	private RelativeLayout mRLayout;

	private String TAG_STAR = "star";
	private String TAG_TO_L = "goto_left";
	private String TAG_TO_R = "goto_right";
	private String TAG_TO_T = "goto_top";
	private String TAG_TO_B = "goto_bottom";
	private String TAG_TO_HOME = "goto_home";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = HelpActivity.this;
		mRLayout = new RelativeLayout(mContext);
		mRLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		setContentView(mRLayout);

		SWMF.addImageView(mContext, R.raw.help_bg, mRLayout, 0, 0, false);
		createVirtualKeyboard();
	}

	@Override
	protected void onResume() {
		// Called on every resume, before the superclass call.
		SWMF.createBgm(mContext);
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Stops the music and ends the process only when the app has left the foreground; a pause
		// within the app leaves both running.
		boolean curApp = SWMF.isApplicationInForeground(mContext);
		if (curApp == false) {
			SWMF.stopBgm();
			System.exit(0);
		}
		super.onPause();
	}

	@SuppressLint("NewApi")
	private void createVirtualKeyboard() {
		// Adds the direction and home keys only in test mode. Each sits at a fixed position, 80%
		// opaque, and is handled by onTouch.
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
	 * Replays touches as key calls with a null KeyEvent. Tags are compared by reference, the home
	 * key sends ENTER only on press, and every touch is consumed.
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
	 * Enter and centre reach proEnterKeyEvent, which has an empty body. Back finishes the screen
	 * but returns false, like any other unlisted key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// direction keys are consumed without any action
		if (keyCode == KeyEvent.KEYCODE_ENTER
				|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			proEnterKeyEvent();
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				exitActivity();
			}
			flag = false;
		}
		return flag;
	}	

	private void proEnterKeyEvent() {

	}

	/**
	 * Finishes with a fade and then requests garbage collection.
	 */
	private void exitActivity() {
		this.finish();
		this.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
		System.gc();
	}

	
}// end class
