/*
 * Shows one multiple-choice question of a course, with four option images placed in random screen
 * slots, and takes the answer by click or by D-pad keys. Question, course, exam type and stars so
 * far arrive as Intent extras. They are passed on, with the question number raised by one, to a
 * new ExamActivity, or to ExamSuccActivity after the last question. orderOption must run before
 * addOption, since placement and border moves look up positions through each Option's optIndex. A
 * right answer on the first try adds a star and stores a per-question score and a course star
 * total once through SWMF key values; a wrong pick only plays a sound.
 */
package activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.cheerz.cziptv_swmf4.R;

import common.GlobalData;
import common.SWMF;

public class ExamActivity extends Activity {
	public static final int EXAM_FROM_EXAM = 1;
	public static final int EXAM_FROM_VIDEO = 2;
	private static final String TAG_BG = "tag1";
	private static final String TAG_OPT_BD = "tag_opt_border";
	/**
	 * Prefix of option view tags; the option number follows it, as in tag_no_2, and OnClickOption
	 * parses the number back out.
	 */
	private static final String TAG_OPT_NO = "tag_no_";
	
	private Context mContext = this;
	private int mExamType; //EXAM_FROM_EXAM EXAM_FROM_VIDEO
	private int mQuestionNo; // 1 2 3
	private int mCourseNo;
	private int mGotStar;
	/**
	 * Cleared once the right option is picked, so later keys and clicks are ignored while the
	 * success sound plays.
	 */
	private boolean mCanTouch = true;
	private RelativeLayout mRLayout;
	/**
	 * Stays true only until a wrong option is picked; a right answer after that earns no star and
	 * no score.
	 */
	private boolean mRightFirst = true;
	private static final int mQuestionCount = 3;
	private int mOptionCount = 4;
	/**
	 * Indexed by option number minus one; entry 0 is always the right option.
	 */
	Option[] mOpts = new Option[mOptionCount];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Missing extras fall back to question 1, course 1, no stars and exam type 0.
		Intent intent = this.getIntent();
		mExamType = intent.getIntExtra("exam_type", 0);
		mQuestionNo = intent.getIntExtra("question_no", 1);
		mCourseNo = intent.getIntExtra("course_no", 1);
		mGotStar = intent.getIntExtra("star_count", 0);
		
		mCanTouch = true;
		
		mRLayout = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams rlRllayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		mRLayout.setLayoutParams(rlRllayoutParams);
		setContentView(mRLayout);
		
		orderOption();
		
		// Resource names are built from the course and question numbers; for example, course 2,
		// question 3 gives background c_2_q_3_bg and question sound c_2_q_3_que.
		SWMF.addImageView(mContext, TAG_BG, "c_"+mCourseNo+"_q_"+mQuestionNo+"_bg", mRLayout, 0, 0, false);
		addOption();
		mPlayer = SWMF.playEffect(mContext, mPlayer, SWMF.getRawResourceIdByName(mContext, "c_"+mCourseNo+"_q_"+mQuestionNo+"_que"));
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// Ends the process when the application has left the foreground.
		boolean curApp = SWMF.isApplicationInForeground(mContext);
		if(!curApp){
			System.exit(0);
		}
		super.onPause();
	}
	
	/**
	 * isRight marks the correct option; optIndex is its slot in GlobalData.optPos and stays -1
	 * until assigned.
	 */
	class Option {
		boolean isRight;
		int optIndex;
		public Option() {
			isRight = false;
			optIndex = -1;
		}
	}
	
	// Option 1 is the right answer; every option gets a distinct random position index.
	private void orderOption() {
		int i;
		for (i = 0; i < mOptionCount; i++) {
			mOpts[i] = new Option();
		}
		// Slots are drawn by retry: a random slot is drawn again until no option holds it, and
		// unassigned entries hold -1, which no draw can match. For example, if option 1 got slot
		// 2, option 2 redraws until it gets 0, 1 or 3, and the last option has only one free slot
		// left, so it may need several draws.
		int optIndex = (int) (Math.random()*10000) % mOptionCount;
		mOpts[0].isRight = true;
		mOpts[0].optIndex = optIndex;
		System.out.println("opt 0 order = "+mOpts[0].optIndex);
		
		for (i = 1; i < mOptionCount; i++) {
			boolean found = false;
			while (!found) {
				found = true;
				optIndex = (int) (Math.random()*10000) % mOptionCount;
				for (int j = 0; j < mOptionCount; j++) {
					if (optIndex == mOpts[j].optIndex) {
						found = false;
						break;
					}
				}
			}
			mOpts[i].isRight = false;
			mOpts[i].optIndex = optIndex;
			System.out.println("opt "+i+" order = "+mOpts[i].optIndex);
		}
	}
	
	/**
	 * Slot index, not option number, that the border is on; it starts at slot 0, where addOption
	 * first puts the border.
	 */
	int mBorderIndexIn = 0; 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		
		if (mCanTouch) {
			// Left and right step through slots 0 to 3 without wrapping: left at slot 0 or right
			// at slot 3 changes nothing but still counts as handled.
			if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
				if (mBorderIndexIn-1 >= 0) {
					mBorderIndexIn = (mBorderIndexIn-1) % mOptionCount;
					int no = getOptNoByIndex(mBorderIndexIn);
					setOptBorderByNo(no);
				}
				handled = true;
			}else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
				if (mBorderIndexIn+1 <= mOptionCount-1) {
					mBorderIndexIn = (mBorderIndexIn+1) % mOptionCount;
					int no = getOptNoByIndex(mBorderIndexIn);
					setOptBorderByNo(no);
				}
				handled = true;	
			}else if(keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER){
				int no = getOptNoByIndex(mBorderIndexIn);
				proSelectOptionNo(no);
				handled = true;	
			}else if(keyCode == KeyEvent.KEYCODE_BACK) {
				exitActivity();
			}
		}
		
		return handled;
	}
	
	/**
	 * Option i+1 uses image c_<course>_q_<question>_opt_<i+1> at the slot orderOption gave it, so
	 * the slot holding the right answer changes from visit to visit.
	 */
	private void addOption() {
		for (int i = 0; i < mOptionCount; i++) {
			String fn = "c_"+mCourseNo+"_q_"+mQuestionNo+"_opt_"+(i+1);
			float x = GlobalData.optPos[mOpts[i].optIndex][0];
			float y = GlobalData.optPos[mOpts[i].optIndex][1];
			ImageView imgv = SWMF.addImageView(mContext, TAG_OPT_NO+(i+1), fn, mRLayout, x, y, true);
			imgv.setOnClickListener(new OnClickOption());
		}
		setOptBorderByIndex(0);
	}
	
	/**
	 * Reverse of mOpts[no-1].optIndex: finds which option sits in a slot, giving option 1 if none
	 * does.
	 */
	private int getOptNoByIndex(int index) {
		int no = 1;
		for (int i = 0; i < mOptionCount; i++) {
			if (mOpts[i].optIndex == index) {
				no = i + 1;
				break;
			}
		}
		return no;
	}
	
	/**
	 * Moves the border to a slot, sized to the option there: an existing border is animated over
	 * 150 ms, and if there is none it is created at the slot.
	 */
	private void setOptBorderByIndex(int index) {
		int no = getOptNoByIndex(index);
		String fn = "c_"+mCourseNo+"_q_"+mQuestionNo+"_opt_"+no;
		
		ImageView imgv = (ImageView) mRLayout.findViewWithTag(TAG_OPT_BD);
		if (imgv != null) {
			Point size = SWMF.getPicSize(mContext, fn, null);
			float optw = size.x;
			float opth = size.y;
			
			// Scale is the option size plus 16 px, divided by the border view's current size and
			// multiplied by the device scale.
			float bdscaleX = (16+optw) / imgv.getWidth() * SWMF.DEV_SCALE_W;
			float bdscaleY = (16+opth) / imgv.getHeight() * SWMF.DEV_SCALE_H;
			
			Point p = SWMF.centerToLeft(GlobalData.optPos[index][0], GlobalData.optPos[index][1], imgv);
			if (imgv != null) {
				borderAnimateMove(p.x, p.y, bdscaleX, bdscaleY, 150, imgv, fn, index);
			}
		} else {
			SWMF.removeViewByTag(mRLayout, TAG_OPT_BD);
			Point size = SWMF.getPicSize(mContext, fn, null);
			float optw = size.x;
			float opth = size.y;
			// A new border scales to option size plus 16 over 200; for example, a 184 by 84 option
			// gives scales 1.0 and 0.5.
			float bdscaleX = (16+optw) / 200;
			float bdscaleY = (16+opth) / 200;
			imgv = SWMF.addImageView(mContext, R.raw.opt_border, mRLayout, (int)GlobalData.optPos[index][0], (int)GlobalData.optPos[index][1], true);
			imgv.setScaleX(bdscaleX);
			imgv.setScaleY(bdscaleY);
			imgv.setTag(TAG_OPT_BD);
		}
	}
	
	/**
	 * Works like setOptBorderByIndex but takes an option number and also records its slot in
	 * mBorderIndexIn, so later key presses start from the chosen option.
	 */
	private void setOptBorderByNo(int no) {
		int index = mOpts[no - 1].optIndex;
		mBorderIndexIn = index;
		String fn = "c_"+mCourseNo+"_q_"+mQuestionNo+"_opt_"+no;
		
		ImageView imgv = (ImageView) mRLayout.findViewWithTag(TAG_OPT_BD);
		if (imgv != null) {
			Point size = SWMF.getPicSize(mContext, fn, null);
			float optw = size.x;
			float opth = size.y;
			
			float bdscaleX = (16+optw) / imgv.getWidth() * SWMF.DEV_SCALE_W;
			float bdscaleY = (16+opth) / imgv.getHeight() * SWMF.DEV_SCALE_H;
			
			Point p = SWMF.centerToLeft(GlobalData.optPos[index][0], GlobalData.optPos[index][1], imgv);
			if (imgv != null) {
				borderAnimateMove(p.x, p.y, bdscaleX, bdscaleY, 150, imgv, fn, index);
			}
		} else {
			SWMF.removeViewByTag(mRLayout, TAG_OPT_BD);
			Point size = SWMF.getPicSize(mContext, fn, null);
			float optw = size.x;
			float opth = size.y;
			float bdscaleX = (16+optw) / 200;
			float bdscaleY = (16+opth) / 200;
			imgv = SWMF.addImageView(mContext, R.raw.opt_border, mRLayout, (int)GlobalData.optPos[index][0], (int)GlobalData.optPos[index][1], true);
			imgv.setScaleX(bdscaleX);
			imgv.setScaleY(bdscaleY);
			imgv.setTag(TAG_OPT_BD);
		}
	}
	
	/**
	 * Runs the four property animations together for ms milliseconds, starting from the view's
	 * current values.
	 */
	private void borderAnimateMove(float x, float y, float scaleX, float scaleY, int ms, ImageView imgv, String fn, int index) {
		ObjectAnimator a1 = ObjectAnimator.ofFloat(imgv, "x", x);
		ObjectAnimator a2 = ObjectAnimator.ofFloat(imgv, "y", y);
		ObjectAnimator a3 =	ObjectAnimator.ofFloat(imgv, "scaleX", scaleX);
		ObjectAnimator a4 =	ObjectAnimator.ofFloat(imgv, "scaleY", scaleY);
		AnimatorSet as = new AnimatorSet();
		as.playTogether(a1, a2, a3, a4);
		as.setDuration(ms);
		as.start();
	}

	MediaPlayer mPlayer = null;
	private void proSelectOptionNo(int no) {
		// Option 1 is the right answer, as orderOption set it up.
		if (no == 1) {
			if (mRightFirst) {
				mGotStar++;
				// Score keys look like ScoreC2Q3; a score already set to 1 is left alone, so a
				// repeated right answer neither stores it again nor recomputes the stars.
				int score = SWMF.getIntValueByKey(mContext, "ScoreC"+mCourseNo+"Q"+mQuestionNo);
				if (score == 0) {
					score = 1;
					SWMF.setIntValueByKey(mContext, "ScoreC"+mCourseNo+"Q"+mQuestionNo, score);
					
					int total = 0;
					for (int i = 0; i < mQuestionCount; i++) {
						total += SWMF.getIntValueByKey(mContext, "ScoreC"+mCourseNo+"Q"+(i+1));
					}
					// Stars scale the number of scored questions to a range of 0 to 3, so all
					// three scored gives 3 stars and none gives 0; the result is stored under
					// StarCount plus the course number.
					int star = (int) ((total / (float) mQuestionCount) * 3);
					SWMF.setIntValueByKey(mContext, "StarCount"+mCourseNo, star);
					System.out.println("总成绩:"+total+"星星:"+star);
				}
			}
			
			// Input is blocked before the border moves and the sound plays, so no other option can
			// be picked before the next screen opens.
			mCanTouch = false;
			setOptBorderByNo(no);
			System.out.println("回答正确");
			mPlayer = SWMF.playEffect(mContext, mPlayer, SWMF.getRawResourceIdByName(mContext, "exam_right"));
			// When playEffect returns no player, the next screen opens at once; otherwise it opens
			// when the right-answer sound finishes. After the last question the next screen is
			// ExamSuccActivity; otherwise it is this activity again with question_no one higher.
			if (mPlayer == null) {
				if (mQuestionNo == mQuestionCount) {
					Intent intent = new Intent (ExamActivity.this, ExamSuccActivity.class);
					intent.putExtra("exam_type", mExamType);
					intent.putExtra("course_no", mCourseNo);
					intent.putExtra("question_no", mQuestionNo);
					intent.putExtra("star_count", mGotStar);
					startActivity(intent);
				} else {
					Intent intent = new Intent (ExamActivity.this, ExamActivity.class);
					intent.putExtra("exam_type", mExamType);
					intent.putExtra("question_no", mQuestionNo+1);
					intent.putExtra("course_no", mCourseNo);
					intent.putExtra("star_count", mGotStar);
					startActivity(intent);
				}
				exitActivity();
			} else {
				mPlayer.setOnCompletionListener (new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						if (mQuestionNo == mQuestionCount) {
							Intent intent = new Intent (ExamActivity.this, ExamSuccActivity.class);
							intent.putExtra("exam_type", mExamType);
							intent.putExtra("course_no", mCourseNo);
							intent.putExtra("question_no", mQuestionNo);
							intent.putExtra("star_count", mGotStar);
							startActivity(intent);
						} else {
							Intent intent = new Intent (ExamActivity.this, ExamActivity.class);
							intent.putExtra("exam_type", mExamType);
							intent.putExtra("question_no", mQuestionNo+1);
							intent.putExtra("course_no", mCourseNo);
							intent.putExtra("star_count", mGotStar);
							startActivity(intent);
						}
						exitActivity();
					}        	
				});
			}
			
			// The background swaps to the c_<course>_q_<question>_rbg image once the right answer
			// is picked.
			SWMF.removeViewByTag(mRLayout, TAG_BG);
			SWMF.addImageView(mContext, TAG_BG, "c_"+mCourseNo+"_q_"+mQuestionNo+"_rbg", mRLayout, 0, 0, false);
			
		} else {
			// A wrong pick moves the border to that option and plays the wrong sound, but input
			// stays allowed so another option can be tried.
			mRightFirst = false;
			setOptBorderByNo(no);
			System.out.println("再想一想");
			mPlayer = SWMF.playEffect(mContext, mPlayer, SWMF.getRawResourceIdByName(mContext, "exam_wrong"));
		}
	}
	
	/**
	 * Stops and releases the sound player before closing with a fade.
	 */
	private void exitActivity() {
		if(mPlayer != null){
			mPlayer.stop();
			mPlayer.release(); 
			mPlayer = null;
		}
		
		this.finish();  
	    System.gc();  
	    this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	/**
	 * Click listener used by every option view; clicks are ignored once input is blocked.
	 */
	class OnClickOption implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (mCanTouch) {
				String tag = (String) v.getTag();
				if (tag.contains(TAG_OPT_NO)) {
					// Splitting tag_no_3 on the prefix gives an empty string and "3", so element 1
					// holds the option number.
					int optNo = Integer.valueOf(tag.split(TAG_OPT_NO)[1]);
					System.out.println("option tag:"+ tag +", option no:"+optNo);
					proSelectOptionNo(optNo);
				}
			}
		}
	}
}
