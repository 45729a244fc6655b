/*
 * Plays one course video full-screen, driven by D-pad keys or, in test mode, by on-screen buttons
 * that replay the same key calls. onCreate reads the lesson ids from the intent and fetches the
 * video address with an async GET. It then adds a SurfaceView whose surfaceCreated callback builds
 * and prepares the MediaPlayer, and onPrepared starts playback, builds the PlayerControllerLayout
 * and starts a 50 ms end-of-video poll. Left/right presses build up a seek target in addupPos that
 * is applied 1200 ms after release, and up/down step the music volume. Completion opens
 * ExamActivity, and every exit path goes through exitActivity, which runs its teardown once.
 */
package activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.cheerz.cziptv_swmf4.R;

import common.GlobalData;
import common.SWMF;

import network.CzAsyncHttpGet;
import network.CzAsyncHttpListener;

@SuppressLint("NewApi")
public class PlayerActivity extends Activity implements SurfaceHolder.Callback {
	private Context mContext = null;
	private String mVideoUrl ;
	/**
	 * Lesson and video ids from the intent extras; both are sent in the address request and stay 0
	 * if the extras cannot be read.
	 */
	private int mLid = 0 ;
	private int mVid = 0 ;
	private int mCourseNo = 0 ;
	
	//video player
	MediaPlayer mMediaPlayer = null ;
	SurfaceView mMediaSurfaceView = null;
	
	//video contral
	private PlayerControllerLayout mPlayerCtrl ;
	private RelativeLayout mRLayout = null ;
	private ImageView mImgVideoLoading ;
	private ImageView mImgVideoBeginning ;
 
	/**
	 * Video length in milliseconds, set in onPrepared; it is the upper clamp for forward seeks.
	 */
	int mMediaDuration = 0 ;
	/**
	 * Milliseconds skipped per seek step, so each step moves 20 s.
	 */
	private int MS_SPEED = 20000 ;
	private Handler mPressHandler = null ;
	/**
	 * Stays false until onPrepared runs. Key handling is ignored while it is false, and
	 * onCompletion uses it to choose between the exam screen and rebuilding the surface.
	 */
	private boolean mVideoPrepared = false ;
	/**
	 * Static, so it keeps counting plays across activity instances; it is only displayed in test
	 * mode.
	 */
	private static int sMediaPlayTime = 0 ;
	private Handler mCheckVideoFinishHandler = null ;
	

	private AudioManager mAudioManager ;
	private int MS_FLUSH_CTL = 50 ;
	private int MS_FLUSH_CTL_ANIM = 200 ;
	private int MS_HIDE_CTL = 3000 ;
	/**
	 * Created eagerly, unlike the other handlers, because updatePlayerControllerUI posts to it
	 * without a null check.
	 */
	private Handler mFlushCtlHandler = new Handler();
	private Handler mHideCtlHandler = null ;
	/**
	 * Set once exitActivity has run, so later calls from onPause, errors or completion do nothing.
	 */
	private boolean mCallFinish = false ;
	
	
	//add ui 
	private int MS_TOUCH = 1000 ;
	private float mVideoSpeedDegree = 0.5f ;
	/**
	 * Direction currently held, or null when no key is down. While it is set, further key-downs
	 * are swallowed, so only one repeat chain runs.
	 */
	private String mTouchTag = null ;
	private String TAG_TO_L = "goto_left" ;
	private String TAG_TO_R = "goto_right" ;
	private String TAG_TO_T = "goto_top" ;
	private String TAG_TO_B = "goto_bottom" ;
	private String TAG_TO_HOME = "goto_home" ;
	
	/**
	 * Player for the completion sound effect; it is released by its own completion listener or in
	 * onPause.
	 */
	MediaPlayer mSoundMedia = null ;
	
	/**
	 * Modes passed to proDirectKeyEvent to tell a press from a release.
	 */
	public final static int KEY_UP =1; 
	public final static int KEY_DOWN =2; 
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mContext = this;
		mCallFinish = false ;
		mRLayout = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		mRLayout.setLayoutParams(params);
		setContentView(mRLayout);
		
		// Progress dialog step 1; steps 2 and 3 are set when the address arrives and when the
		// surface is ready.
		GlobalData.openProgress(mContext, "视频加载中 (1/4)");
		
		//get audio Manager
		mAudioManager = (AudioManager) mContext.getSystemService(AUDIO_SERVICE);
		
		//get data content
		Intent  intent= getIntent();  
		// If the activity was started without extras, bundle is null and the catch below resets
		// all three ids to 0.
		Bundle  bundle=intent.getExtras();
		try{
			mCourseNo = bundle.getInt("course_no");
			mLid = bundle.getInt("lid") ;
			mVid = bundle.getInt("vid");
		}catch(Exception e){
			mLid = 0 ;
			mVid = 0 ;
			mCourseNo = 0 ;
		}

		//record open video page .
		if(GlobalData.sPlatformId == 1015)
			VideoCatalogActivityAliPay.setMapItem(mCourseNo);
		else
			VideoCatalogActivity.setMapItem(mCourseNo);
		
		// The video id is sent as the cid parameter.
		String getUrl = CzAsyncHttpGet.CzApiURL + "?func=51&uuid=" + GlobalData.myuuid + "&lid=" + mLid + "&cid=" + mVid ;
		CzAsyncHttpGet asyncGet = new CzAsyncHttpGet(new CzAsyncHttpListener() {
			@Override
			public void onComplete(String result) {
				// Any non-empty response is used as the video address, with the device uuid
				// appended as a query string.
				if(result != null && result.length() != 0){
					GlobalData.setProgressMessage("视频加载中 (2/4)");
					mVideoUrl = result + "?uuid=" + GlobalData.myuuid ;
					
					// The player is built only now, because surfaceCreated reads mVideoUrl.
					createPlayer();
					
					if(SWMF.TEST_TYPE == SWMF.TEST_OPEN){
						sMediaPlayTime ++ ;
						SWMF.addTextView(mContext, null, "test no:"+sMediaPlayTime+" | lid = "+mLid+" | vid = "+mVid+" | cno = "+mCourseNo, false, mRLayout, 15, 5, 30, Color.argb(0xff, 83, 180, 18));
					}
				}else{
					// With no address the dialog cannot be cancelled, so its button is the only
					// way out, and that button calls exitActivity.
					GlobalData.closeProgress();
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setCancelable(false);
					builder.setTitle("\u5654\u5654!  Σ( ° △ °|||) ... 找不到本集视频地址 !");
					builder.setMessage("请于工作时间联系客服处理 .. 谢谢");
					builder.setPositiveButton("好", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							exitActivity();
							dialog.dismiss();
						}});
					builder.show();
				}
			}}, getUrl);
		asyncGet.execute();
		

		super.onCreate(savedInstanceState);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onPause() {
		// Leaving this screen always ends playback and finishes the activity. If the whole app
		// went to the background, the process is also killed after stopping background music.
		exitActivity();
		boolean curApp = SWMF.isApplicationInForeground(mContext) ;
		if(!curApp){
			SWMF.stopBgm();
			System.exit(0);
		}
		// Stops the completion sound if the user leaves while it plays.
		if(mSoundMedia != null){
			mSoundMedia.stop();
			mSoundMedia.release();
			mSoundMedia = null ;
		}
		super.onPause();
	}

	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	
	@SuppressLint("NewApi")
	private void createVirtualKeyboard(){
		// The buttons only exist in test mode. Each gets a TAG_TO_* tag, which onTouch maps back
		// to a key code.
		if(SWMF.TEST_TYPE ==  SWMF.TEST_OPEN){
			ImageView imgViewT = SWMF.addImageViewButton(mContext, TAG_TO_T, R.raw.v_btn_tot_1, R.raw.v_btn_tot_2, mRLayout, 1093, 251, false);
			imgViewT.setAlpha(0.5f);
			imgViewT.setOnTouchListener(new onTouch());
			ImageView imgViewB = SWMF.addImageViewButton(mContext, TAG_TO_B, R.raw.v_btn_tob_1, R.raw.v_btn_tob_2, mRLayout, 1093, 406, false);
			imgViewB.setAlpha(0.5f);
			imgViewB.setOnTouchListener(new onTouch());
			ImageView imgViewL = SWMF.addImageViewButton(mContext, TAG_TO_L, R.raw.v_btn_tol_1, R.raw.v_btn_tol_2, mRLayout, 1021, 324, false);
			imgViewL.setAlpha(0.5f);
			imgViewL.setOnTouchListener(new onTouch());
			ImageView imgViewR = SWMF.addImageViewButton(mContext, TAG_TO_R, R.raw.v_btn_tor_1, R.raw.v_btn_tor_2, mRLayout, 1170, 324, false);
			imgViewR.setAlpha(0.5f);
			imgViewR.setOnTouchListener(new onTouch());
			ImageView imgViewHome = SWMF.addImageViewButton(mContext, TAG_TO_HOME, R.raw.v_btn_home, R.raw.v_btn_home, mRLayout, 1095, 325, false);
			imgViewHome.setAlpha(0.5f);
			imgViewHome.setOnTouchListener(new onTouch());
		}
	}

	private void createPlayer(){
		mVideoPrepared = false ;
		
		// The surface view is added first so the loading images added next sit above it.
		setMediaPlayerVideo();
		
		mImgVideoLoading = SWMF.addImageView(mContext, R.drawable.bufferloading, mRLayout, 640, 350, true);
		mImgVideoLoading.bringToFront();
		// Buffering indicator: hidden until the player reports buffering start, and while visible
		// it blocks seek presses and progress refresh.
		mImgVideoLoading.setVisibility(View.INVISIBLE);
		
		// Start-up placeholder, removed in onPrepared.
		mImgVideoBeginning = SWMF.addImageView(mContext, R.drawable.resloading, mRLayout, 640, 350, true);	
		mImgVideoBeginning.bringToFront();
		
		createVirtualKeyboard() ;
	}

	private void playVideoCompletion(){
		//add finish
		SWMF.addImageView(mContext, R.raw.v_to_exam_bg, mRLayout, 0, 0, false);
		mSoundMedia = SWMF.playEffect(mContext, mSoundMedia, R.raw.v_to_exam);
		// If the effect player is null, the exam opens at once instead of waiting for the sound.
		if(mSoundMedia != null){
			mSoundMedia.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer mp) {
					mSoundMedia.release();
					mSoundMedia = null ;
					
					Intent intent = new Intent(PlayerActivity.this, ExamActivity.class);
					// The exam starts at question 1 with zero stars for the same course number.
					intent.putExtra("exam_type", ExamActivity.EXAM_FROM_VIDEO);
					intent.putExtra("question_no", 1);
					intent.putExtra("course_no", mCourseNo);
					intent.putExtra("star_count", 0);
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
					exitActivity();
				}});
		}else{
			Intent intent = new Intent(PlayerActivity.this, ExamActivity.class);
			intent.putExtra("exam_type", ExamActivity.EXAM_FROM_VIDEO);
			intent.putExtra("question_no", 1);
			intent.putExtra("course_no", mCourseNo);
			intent.putExtra("star_count", 0);
			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
			exitActivity();
		}
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handle = true ;
		
		// Each D-pad key starts a seek or volume action. The matching onKeyUp ends it.
		if(keyCode == KeyEvent.KEYCODE_DPAD_UP){
			proDirectKeyEvent(TAG_TO_T, KEY_DOWN);
		}else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
			proDirectKeyEvent(TAG_TO_B, KEY_DOWN);
		}else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
			proDirectKeyEvent(TAG_TO_L, KEY_DOWN);
		}else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
			proDirectKeyEvent(TAG_TO_R, KEY_DOWN);
		}else if(keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER){
			proEnterKeyEvent();
		}else if(keyCode == KeyEvent.KEYCODE_BACK){
			// BACK first hides a visible controller; only when none is shown does it leave the
			// activity. It returns false in both cases.
			if(mPlayerCtrl != null && mPlayerCtrl.isControllerVisible()!=0){
				mPlayerCtrl.setVolumeProgressHide(false);
				mPlayerCtrl.setVideoProgressHide(false);
			}else{
				exitActivity();
			}
			handle = false ;
		}else{
			handle = false ;
		}
		
		return handle ;
	}


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handle = true ;
		if(keyCode == KeyEvent.KEYCODE_DPAD_UP){
			proDirectKeyEvent(TAG_TO_T, KEY_UP);
		}else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
			proDirectKeyEvent(TAG_TO_B, KEY_UP);
		}else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
			proDirectKeyEvent(TAG_TO_L, KEY_UP);
		}else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
			proDirectKeyEvent(TAG_TO_R, KEY_UP);
		}else{
			handle = false ;
		}
		return handle ;
	}
	
	private boolean proEnterKeyEvent(){
		boolean handle = false ;
		// Ignored until onPrepared has run. The second null check below is therefore always true.
		if(mMediaPlayer == null || !mVideoPrepared){
			return handle ;
		}
		if(mMediaPlayer != null){
			if(mMediaPlayer.isPlaying()){
				handleVideoPause();
				if(mPlayerCtrl != null){
					mPlayerCtrl.setVideoPause();
				}
			}else{
				handleVideoPlay();
				if(mPlayerCtrl != null){
					mPlayerCtrl.setVideoPlay();
				}
				// On resume the progress bars are hidden at once rather than left showing over the
				// video.
				if(mPlayerCtrl != null && mPlayerCtrl.isControllerVisible()!=0){
					mPlayerCtrl.setVolumeProgressHide(false);
					mPlayerCtrl.setVideoProgressHide(false);
				}
			}
			handle = true ;
		}
		return handle ;
	}
	
	private boolean proDirectKeyEvent(String keyTag , int keyMode){
		boolean handle = false ;
		// Key presses before preparation are dropped, so no seek can be queued against an
		// unprepared player.
		if(mMediaPlayer == null || !mVideoPrepared){
			return handle ;
		}
		
		// A release ends whichever direction is stored in mTouchTag, not the released key's own
		// tag.
		if(keyMode == KEY_UP){
			if(mPressHandler != null){
				mPressHandler.removeCallbacksAndMessages(null);
				mPressHandler = null ;
			}
			// Only left/right releases schedule the delayed seek; up/down need no release work.
			if(mTouchTag!= null && mTouchTag.equals(TAG_TO_R)){
				handleVideoForward(true);
			}else if(mTouchTag!= null && mTouchTag.equals(TAG_TO_L)){
				handleVideoBackward(true);
			}
			System.out.println("抬起");
			mVideoSpeedDegree = 0.5f ;
			mTouchTag = null ;
			
			// Restarts the controller refresh loop that shows the real position again.
			updatePlayerControllerUI();
			
			//exe delay hide ctl ui
			if(mHideCtlHandler != null){
				mHideCtlHandler.removeCallbacksAndMessages(null);
				mHideCtlHandler = null ;
			}
			// Any earlier hide timer is replaced, so the bars disappear 3 s after the latest
			// release.
			mHideCtlHandler = new Handler();
			mHideCtlHandler.postDelayed(new Runnable(){
				@Override
				public void run() {
					 if(mPlayerCtrl != null && mPlayerCtrl.isControllerVisible() != 0){
						 mPlayerCtrl.setVolumeProgressHide(true);
						 mPlayerCtrl.setVideoProgressHide(true);
					 }
				}}, MS_HIDE_CTL);
			
			handle = true ;
			
		}else if(keyMode == KEY_DOWN){
			// A second direction pressed while one is held is consumed but ignored.
			if(mTouchTag != null){
				handle = true ;
			}else if(mImgVideoLoading.getVisibility() == View.VISIBLE){
				handle = true ;
			}else{
				mTouchTag = keyTag ;
				if(mPressHandler != null){
					mPressHandler.removeCallbacksAndMessages(null);
					mPressHandler = null ;
				}
				mPressHandler = new Handler();
				mVideoSpeedDegree = 0.05f ;
				// The repeater fires after 50 ms, and the first step below is applied immediately.
				// Volume keys change the volume once per press, because the repeater only logs for
				// up and down.
				mPressHandler.postDelayed(new TouchRunnable() , (long) (MS_TOUCH * mVideoSpeedDegree));
				
				if(mTouchTag!= null && mTouchTag.equals(TAG_TO_R)){
					handleVideoForward(false);
				}else if(mTouchTag!= null && mTouchTag.equals(TAG_TO_L)){
					handleVideoBackward(false);
				}else if(mTouchTag!= null && mTouchTag.equals(TAG_TO_T)){
					handleVideoVolumeAdd();
				}else if(mTouchTag!= null && mTouchTag.equals(TAG_TO_B)){
					handleVideoVolumeMinus();
				}
				handle = true ;
			}
		}
		return handle;
	}
	
	/**
	 * Cancels all four loops and nulls the fields. CheckVideoFinishRunnable stops because it
	 * checks its handler field for null.
	 */
	private void removeHandler(){
		if(mPressHandler != null){
			mPressHandler.removeCallbacksAndMessages(null);
			mPressHandler = null ;
		}
		if(mFlushCtlHandler != null){
			mFlushCtlHandler.removeCallbacksAndMessages(null);
			mFlushCtlHandler = null ;
		}
		if(mHideCtlHandler != null){
			mHideCtlHandler.removeCallbacksAndMessages(null);
			mHideCtlHandler = null ;
		}
		if(mCheckVideoFinishHandler != null){
			mCheckVideoFinishHandler.removeCallbacksAndMessages(null);
			mCheckVideoFinishHandler = null ;
		}
	}
	/**
	 * mp is the player passed to a listener. Releasing it also nulls mMediaPlayer, so the second
	 * block then skips it and the player is not stopped twice.
	 */
	private void removeVideo(MediaPlayer mp){
		if(mp != null){
			mp.stop();
			mp.release();
			mMediaPlayer = null ;
		}
		
		if(mMediaPlayer != null){
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null ;
		}
		// The surface view is removed too, so setMediaPlayerVideo can add a fresh one.
		if(mMediaSurfaceView != null){
			mRLayout.removeView(mMediaSurfaceView);
			mMediaSurfaceView = null ;
		}
	}
	/**
	 * Single teardown path: cancels the timers, frees the player and finishes with a fade.
	 */
	private void exitActivity(){
		if(!mCallFinish){
			removeHandler();
			removeVideo(null);
			finish();
			overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
			System.gc();
			mCallFinish = true ;
		}
	}
	
	
	private void handleVideoPause(){
		if(mMediaPlayer != null && mMediaPlayer.isPlaying()){
			mMediaPlayer.pause();
		}
	}
	private void handleVideoPlay(){
		if(mMediaPlayer != null && !mMediaPlayer.isPlaying()){
			mMediaPlayer.start();
		}
	}
	/**
	 * Re-posts itself every 50 ms while mTouchTag is set, adding one MS_SPEED step per tick for
	 * left/right. Holding right for about 0.5 s adds roughly 10 more steps, or 200 s, clamped to
	 * the duration.
	 */
	class TouchRunnable implements Runnable {
		@Override
		public void run() {
			// Once a release clears mTouchTag, the next tick only logs and does not re-post, so
			// the chain ends.
			if(mTouchTag != null){
				if(mPressHandler != null){
					mPressHandler.removeCallbacksAndMessages(null);
					mPressHandler = null ;
				}
				mPressHandler = new Handler();
				mVideoSpeedDegree = 0.05f ;
				mPressHandler.postDelayed(new TouchRunnable() , (long) (MS_TOUCH * mVideoSpeedDegree));
				System.out.println("speed time " + (MS_TOUCH * mVideoSpeedDegree));
				
				if(mTouchTag!= null && mTouchTag.equals(TAG_TO_R)){
					if(mMediaPlayer != null){
						handleVideoForward(false);
					}
				}else if(mTouchTag!= null && mTouchTag.equals(TAG_TO_L)){
					if(mMediaPlayer != null){
						handleVideoBackward(false);
					}
				}else if(mTouchTag!= null && mTouchTag.equals(TAG_TO_T)){
					System.out.println("按住上");
				}else if(mTouchTag!= null && mTouchTag.equals(TAG_TO_B)){
					System.out.println("按住下");
				}
				
			}else{
				System.out.println("结束按键");
			}
		}}
	
	
	
	
	/**
	 * Delay between releasing a seek key and applying the seek. Each release removes the pending
	 * one first, so quick presses end in a single seekTo.
	 */
	int touchUpMS = 1200 ;
	Handler touchUpHandler = new Handler(); 
	/**
	 * True from a seek-key release until delayTouchUpOpt runs. During that time the refresh loop
	 * leaves the progress bar at the target rather than the old position.
	 */
	boolean touchUpHandling = false ;
	class delayTouchUpOpt implements Runnable {
		@Override
		public void run() {
			// Clearing addupPos to -1 makes the next press start from the player's real position.
			touchUpHandling = false ;
			// the player may already be released when the activity has exited
			if(addupPos != -1 && mMediaPlayer != null){
				mMediaPlayer.seekTo(addupPos);
			}
			addupPos = -1 ;
		}}
	/**
	 * Pending seek target in milliseconds; -1 means none.
	 */
	private int addupPos = -1 ;
	private void handleVideoForward(boolean touchUp){
		if(mMediaPlayer != null){
			if(!touchUp){
				//俯冲
				if(addupPos == -1){
					addupPos = mMediaPlayer.getCurrentPosition() ;
				}
				int limit = mMediaDuration ;
				// Example: at 30000 ms with a 100000 ms video, steps give 50000, 70000, 90000,
				// then 110000 is not below the limit, so the target clamps to 100000.
				if((addupPos + MS_SPEED) < limit){
					addupPos = addupPos + MS_SPEED ;
				}else{
					addupPos = limit ;
				}
				// update ui 
				int videoPrgPos = (int) (addupPos/1000.0f);
				mPlayerCtrl.setVideoPrgCurrentPoint(videoPrgPos);
				mPlayerCtrl.flushAndShowVideoCtrl(MS_FLUSH_CTL_ANIM);
			}else{
				//手起
				touchUpHandling = true ;//防止flush进度条UI线程和exe进度线程产生冲突
				touchUpHandler.removeCallbacksAndMessages(null);
				touchUpHandler.postDelayed(new delayTouchUpOpt(), touchUpMS);
			}
			
		}
	}
	private void handleVideoBackward(boolean touchUp){
		if(mMediaPlayer != null){
			if(!touchUp){
				//俯冲
				if(addupPos == -1){
					addupPos = mMediaPlayer.getCurrentPosition() ;
				}
				int limit = 0 ;
				// Example: from 30000 ms the first step gives 10000. The next would be -10000,
				// which is not above 0, so the target clamps to 0.
				if((addupPos - MS_SPEED) > limit){
					addupPos = addupPos - MS_SPEED ;
				}else{
					addupPos = 0 ;
				}
				
				// update ui 
				int videoPrgPos = (int) (addupPos/1000.0f);
				mPlayerCtrl.setVideoPrgCurrentPoint(videoPrgPos);
				mPlayerCtrl.flushAndShowVideoCtrl(MS_FLUSH_CTL_ANIM);
			}else{
				//手起
				touchUpHandling = true ;//防止flush进度条UI线程和exe进度线程产生冲突
				touchUpHandler.removeCallbacksAndMessages(null);
				touchUpHandler.postDelayed(new delayTouchUpOpt(), touchUpMS);
			}
		}
	}
	private void handleVideoVolumeAdd(){
		if(mAudioManager != null){
			int maxVol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int currVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Step is one fifteenth of the maximum, using integer division. With a maximum of 15
			// each press moves 1. With a maximum below 15 the step is 0 and the volume does not
			// change.
			int addVol = maxVol/15 ;
			if(currVol+addVol <= maxVol){
				currVol = currVol+addVol ;
				// Flag 0 changes the volume without the system volume UI; the controller shows it
				// instead.
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currVol, 0);
			}else{
				currVol = maxVol ;
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currVol, 0);
			}
			
			//update ui
			System.out.println("最大音量:"+maxVol +" "+"当前音量:"+ currVol);
			mPlayerCtrl.setVolumePrgCurrentPoint(currVol);
			mPlayerCtrl.flushAndShowVolumeCtrl();
		}
	}
	private void handleVideoVolumeMinus(){
		if(mAudioManager != null){
			int maxVol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int currVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			int minusVol = maxVol / 15 ;
			if(currVol - minusVol >= 0){
				currVol = currVol-minusVol ;
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currVol, 0);
			}else{
				currVol = 0 ;
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currVol, 0);
			}
			System.out.println("最大音量:"+maxVol +" "+"当前音量:"+ currVol);
			
			mPlayerCtrl.setVolumePrgCurrentPoint(currVol);
			mPlayerCtrl.flushAndShowVolumeCtrl();
		}
	}
	
	private void createVideoCtrl(int videoPrgMax){
		// The progress range is the video length in whole seconds, taken from onPrepared.
		mPlayerCtrl = new PlayerControllerLayout(mContext,videoPrgMax,15);
		mRLayout.addView(mPlayerCtrl);
	}
	
	class CheckVideoFinishRunnable implements Runnable {
		@Override
		public void run() {
			// Runs every 50 ms until its handler field is nulled by removeHandler or by the branch
			// below.
			if(mCheckVideoFinishHandler != null){
				if(mMediaPlayer != null && mMediaPlayer.isPlaying()){
					int mp = mMediaPlayer.getCurrentPosition();
					// Reaching 278000 ms of playback ends the video early, the same way
					// onCompletion does.
					if(mp >= 278000){
						removeVideo(null);
						playVideoCompletion();	
						// The field is nulled before returning so no further poll is queued.
						if(mCheckVideoFinishHandler != null){
							mCheckVideoFinishHandler.removeCallbacksAndMessages(null);
							mCheckVideoFinishHandler = null ;
							return ;
						}
					}
				}
				mCheckVideoFinishHandler.postDelayed(new CheckVideoFinishRunnable(), 50);
			}
		}}
	
	
	
	class FlushPlayerUIRunnable implements Runnable {
		@Override
		public void run() {
			// The refresh loop depends on the controller's visibility value. For 1 it shows the
			// system music volume; for 2 it shows the playback position. For any other value it is
			// not re-posted, so it stops until updatePlayerControllerUI restarts it.
			if(mPlayerCtrl.isControllerVisible() == 1){
					int currVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					mPlayerCtrl.setVolumePrgCurrentPoint(currVol);
					mPlayerCtrl.flushAndShowVolumeCtrl();
					mFlushCtlHandler.postDelayed(new FlushPlayerUIRunnable(), MS_FLUSH_CTL);
			}else if(mPlayerCtrl.isControllerVisible() == 2 && mMediaPlayer != null){
					// The real position is not drawn while buffering, while a key is held, or
					// while a delayed seek is pending, so it cannot overwrite the seek target the
					// user is building.
					if(mImgVideoLoading.getVisibility() == View.INVISIBLE && mTouchTag == null && !touchUpHandling){
						int pos = mMediaPlayer.getCurrentPosition() ;
						int videoPrgPos = (int) (pos/1000.0f);
						System.out.println("flush 视频 videoPrgPos:"+videoPrgPos+ "pos:"+pos);
						mPlayerCtrl.setVideoPrgCurrentPoint(videoPrgPos);
						mPlayerCtrl.flushAndShowVideoCtrl(MS_FLUSH_CTL);
					}
					mFlushCtlHandler.postDelayed(new FlushPlayerUIRunnable(), MS_FLUSH_CTL);
			}
		}}
	private void updatePlayerControllerUI(){
		if(mPlayerCtrl != null && mPlayerCtrl.isControllerVisible() != 0){
			// Pending refreshes are cleared before posting so only one refresh chain runs at a
			// time.
			mFlushCtlHandler.removeCallbacksAndMessages(null);
			mFlushCtlHandler.post(new FlushPlayerUIRunnable());
		}
	}
	
	void setMediaPlayerVideo(){
		mMediaSurfaceView = new SurfaceView(mContext);
		// The player is created in surfaceCreated, once the surface exists, not here.
		mMediaSurfaceView.getHolder().addCallback(this);
		mMediaSurfaceView.setX(0);
		mMediaSurfaceView.setY(0);
		mRLayout.addView(mMediaSurfaceView);
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// The surface buffer is fixed to the device dimensions.
		holder.setFixedSize((int)SWMF.DEV_WIDTH, (int)SWMF.DEV_HEIGHT);
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC); 
		mMediaPlayer.setDisplay(holder);
		
		GlobalData.setProgressMessage("视频加载中 (3/4)");
		// setDataSource and prepareAsync run off the UI thread. A failure shows a toast and exits,
		// both on the UI thread.
		new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				try{
					mMediaPlayer.setDataSource(mContext, Uri.parse(mVideoUrl));
					mMediaPlayer.prepareAsync();
				}catch(Exception e){
					Log.e("Error", "" + e.getMessage());
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							GlobalData.closeProgress();
							SWMF.showAToast(mContext, "\u5654\u5654！Exception 视频无法播放。进入下一个场景", true);
							exitActivity() ;
						}});
					e.printStackTrace();
				}
				return null;
			}}.execute();
		
		// Playback starts as soon as preparation finishes. The controller is then built from the
		// duration, the start-up image is dropped, and the end-of-video poll begins.
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
			@Override
			public void onPrepared(MediaPlayer mp) {
				System.out.println("onPrepareddddddddddddddddddddddddd.........");
				GlobalData.closeProgress();
				mVideoPrepared = true ;
				mp.start();
				mMediaDuration = mp.getDuration();
				int videoPrgMax = (int) (mMediaDuration/1000.0f);
				createVideoCtrl(videoPrgMax);
				mRLayout.removeView(mImgVideoBeginning);
				mImgVideoBeginning = null ;
				mCheckVideoFinishHandler = new Handler();
				mCheckVideoFinishHandler.post(new CheckVideoFinishRunnable());
				
				// add buffer listener
				mp.setOnInfoListener(new MediaPlayer.OnInfoListener(){
					@Override
					public boolean onInfo(MediaPlayer mp, int what, int extra) {
						switch (what) {
		                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
		                	mImgVideoLoading.setVisibility(View.VISIBLE);
		                    break;
		                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
		                	mImgVideoLoading.setVisibility(View.INVISIBLE);
		                    break;
						}
						return true ;
					}});

			}});
		
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			@Override
			public void onCompletion(MediaPlayer mp) {
				System.out.println("onCompletionnnnnnnnnnnnnnnnnn.........");
				// A completion after preparation shows the exam prompt. A completion before
				// preparation discards the player and adds a new surface view, which creates and
				// prepares a fresh player.
				if(mVideoPrepared){
					removeVideo(mp);
					playVideoCompletion();
				}else{
					removeVideo(mp);
					setMediaPlayerVideo() ;
				}
			}});
		
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// stop() is not valid in the error state, so release the player before exitActivity
				mp.release();
				mMediaPlayer = null ;
				GlobalData.closeProgress();
				SWMF.showAToast(mContext, "\u5654\u5654！MediaError 视频无法播放。进入下一个场景", true);
				exitActivity() ;
				return false;
			}});
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
	}


	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	
	
	/**
	 * Translates presses on the test-mode buttons into the same onKeyDown and onKeyUp calls as the
	 * remote, with a null event, which those methods never read. Home acts only on press, as
	 * Enter. Every touch is consumed.
	 */
	class onTouch implements View.OnTouchListener{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Object tag = v.getTag() ;
			int key = 0 ;
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				if(tag == TAG_TO_HOME){
					key = KeyEvent.KEYCODE_ENTER ;
					onKeyDown(key, null);
				}else if(tag == TAG_TO_T){
					key = KeyEvent.KEYCODE_DPAD_UP ;
					onKeyDown(key, null);
				}else if(tag == TAG_TO_B){
					key = KeyEvent.KEYCODE_DPAD_DOWN ;
					onKeyDown(key, null);
				}else if(tag == TAG_TO_L){
					key = KeyEvent.KEYCODE_DPAD_LEFT ;
					onKeyDown(key, null);
				}else if(tag == TAG_TO_R){
					key = KeyEvent.KEYCODE_DPAD_RIGHT ;
					onKeyDown(key, null);
				}
			}else if(event.getAction() == MotionEvent.ACTION_UP){
				if(tag == TAG_TO_T){
					key = KeyEvent.KEYCODE_DPAD_UP ;
					onKeyUp(key, null);
				}else if(tag == TAG_TO_B){
					key = KeyEvent.KEYCODE_DPAD_DOWN ;
					onKeyUp(key, null);
				}else if(tag == TAG_TO_L){
					key = KeyEvent.KEYCODE_DPAD_LEFT ;
					onKeyUp(key, null);
				}else if(tag == TAG_TO_R){
					key = KeyEvent.KEYCODE_DPAD_RIGHT ;
					onKeyUp(key, null);
				}
			}
			return true;
		}
	}
}
