/*
 * Plays an intro video full screen and then opens HomeActivity. When mFlashPreviewCount is above
 * zero, the video is preceded by images named flash1, flash2 and so on, each fading in, staying
 * and fading out. The image chain runs through callbacks: FlashPreviewInAnimator schedules
 * OpenImgRunnable on mOpenImgHandler, whose fade-out listener FlashPreviewOutAnimator either shows
 * the next image or adds the video surface. The video path runs from setMediaPlayerVideo to
 * surfaceCreated, where the player is built and prepared. The player, the handler and the back
 * timer are shared fields that onPause, onBackPressed and removeVideo release and null.
 */
package activity;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.cheerz.cziptv_swmf4.R;

import com.umeng.analytics.AnalyticsConfig;

import common.GlobalData;
import common.SWMF;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class BeginActivity extends Activity implements SurfaceHolder.Callback {
	private Context mContext;
	private RelativeLayout rLayout;
	MediaPlayer mediaPlayer = null;
	SurfaceView mMediaSurfaceView = null;
	
	/**
	 * Tag carried by whichever preview image is on screen, so each step can find or remove that
	 * image without keeping a reference to it.
	 */
	private String TAG_OPEN_IMG = "openimg"; 
	private Handler mOpenImgHandler;
	/**
	 * Number of preview images to show before the video; at zero onCreate skips the images and
	 * adds the video surface at once.
	 */
	private int mFlashPreviewCount = 0;
	/**
	 * Hold time and fade time in milliseconds: with these values each image is on screen for about
	 * 600 + 3000 + 600 = 4200 ms.
	 */
	private int MS_OPEN_IMG = 3000;
	private int MS_FADE_OPEN = 600;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;		
		// 友盟分析
		AnalyticsConfig.setAppkey("YOUR_UMENG_APPKEY");
		// The analytics channel is the platform id as a string; the common parameters and the
		// video info are set up here, before any screen content is built.
		AnalyticsConfig.setChannel(""+GlobalData.sPlatformId);
		SWMF.setCommonParams(this);
		(new GlobalData()).initVideoInfo(GlobalData.videoCount);
		
		// Root layout that fills the screen; every view this activity shows, images and video
		// surface alike, is added to it.
		rLayout = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams rlRllayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		rLayout.setLayoutParams(rlRllayoutParams);
		setContentView(rLayout);
		
		// The image chain starts from image 1; each listener carries the image number forward, so
		// every later step knows which image comes next.
		if (mFlashPreviewCount > 0) {
			int preNo = 1;
			ImageView img = SWMF.addImageView(mContext, TAG_OPEN_IMG, "flash"+preNo, rLayout, 0, 0, false);
			SWMF.doAnimator(mContext, img, SWMF.ANIM_FADE_IN, MS_FADE_OPEN, new FlashPreviewInAnimator(preNo));
			
		} else {
			setMediaPlayerVideo();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// Cancels any pending image step and releases the player so nothing keeps running while
		// the screen is hidden; if the application has left the foreground, the whole process is
		// ended.
		if (mOpenImgHandler != null) {
			mOpenImgHandler.removeCallbacksAndMessages(null);	
			mOpenImgHandler = null;
		}
		
		if(mediaPlayer != null){
			mediaPlayer.stop();
			mediaPlayer.release(); 
			mediaPlayer = null;
		}
		
		boolean curApp = SWMF.isApplicationInForeground(mContext);
		if(!curApp){
			System.exit(0);
		}
		super.onPause();
	}
	/**
	 * Back presses counted within the current two-second window; backTimer resets the count when
	 * the window ends.
	 */
	Timer backTimer = null;
	int backKeyCount = 0;
	@Override
	public void onBackPressed() {
		// Second press inside the window: stops the timer, pending image steps and the video,
		// clears the views and closes the screen. For example, a press at 0 s sets the count to 1
		// and a press at 1.5 s reaches this branch, while a press at 2.5 s finds the count reset
		// to 0.
		if (backKeyCount >= 1) {
			if (backTimer != null) {
				backTimer.cancel();
				backTimer = null;
			}
			if (mOpenImgHandler != null) {
				mOpenImgHandler.removeCallbacksAndMessages(null);	
				mOpenImgHandler = null;
			}
			if(mediaPlayer != null){
				mediaPlayer.stop();
				mediaPlayer.release(); 
				mediaPlayer = null;
			}
			
			rLayout.removeAllViews();
			finish();
		} else {
			// First press: warns the user and opens the window. The timer cancels itself on its
			// first run, so the task resets the count only once, 2000 ms later.
			if (backKeyCount == 0) {
				Toast.makeText(mContext, "再次点击，退出应用。", Toast.LENGTH_SHORT).show();
				final Timer timer = new Timer();
				backTimer = timer;
				// reset the back-press counter after two seconds
				backTimer.scheduleAtFixedRate(new TimerTask() {
							public void run() {
								timer.cancel();
								backTimer = null;
								backKeyCount = 0;
							}
						}, 2000, 2000);
			}
		}
		
		backKeyCount++;
	}
	
	/**
	 * Only adds the surface; the player is built in surfaceCreated once the surface exists,
	 * because MediaPlayer needs a ready display holder.
	 */
	void setMediaPlayerVideo() {	
		mMediaSurfaceView  = new SurfaceView(mContext);
		mMediaSurfaceView.getHolder().addCallback(this);
		mMediaSurfaceView.setX(0);
		mMediaSurfaceView.setY(0);
		rLayout.addView(mMediaSurfaceView);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Forces the surface buffer to the device size from SWMF, whatever size the view is laid
		// out at.
		holder.setFixedSize((int)SWMF.DEV_WIDTH, (int)SWMF.DEV_HEIGHT);
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType (AudioManager.STREAM_MUSIC);
		mediaPlayer.setDisplay(holder);
		
		// prepare() blocks, so it runs off the UI thread, on its own reference: leaving the screen
		// releases the player and nulls the field. Playback itself starts from onPrepared.
		final MediaPlayer player = mediaPlayer;
		new Thread() {
	           public void run() {
	               try {
	            	   player.setDataSource(mContext, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro));
	            	   player.prepare(); 
		           } catch(Exception e){
		               // Any failure to load or prepare the video skips to HomeActivity instead of
		               // staying on a blank screen, unless the screen has been closed meanwhile.
		               Log.e("Error", "" + e.getMessage());
		               if (isFinishing()) return;
		               SWMF.showAToast(mContext, "唔唔！Exception 视频无法播放。进入下一个场景", true);
		       			Intent i = new Intent(BeginActivity.this,HomeActivity.class);
		    			startActivity(i);
		    			finish();
		    			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		               e.printStackTrace();
		            }
	           }
		}.start();
		
	
		// Playback starts only once preparation on the background thread has finished.
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer player) {
					player.start();
				}
			});
		
			// When the video ends, the player and surface are torn down before HomeActivity opens
			// with a fade.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				removeVideo();
				
				Intent i = new Intent(BeginActivity.this,HomeActivity.class);
				startActivity(i);
				finish();
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
		
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
            	// stop() is not valid in the error state, so release the player before removeVideo
            	mp.release();
            	// Nulling the field first makes removeVideo skip the released player and only
            	// remove the surface view.
            	mediaPlayer = null;
            	removeVideo();
    	        SWMF.showAToast(mContext, "唔唔！MediaError 视频无法播放。进入下一个场景", true);
    			Intent i = new Intent(BeginActivity.this,HomeActivity.class);
    			startActivity(i);
    			finish();
    			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            	return false;
            }
		});
	}
	
	/**
	 * Each part is checked for null and nulled afterwards, so a second call does nothing.
	 */
	private void removeVideo() {
		if(mediaPlayer != null){
			mediaPlayer.stop();
			mediaPlayer.release(); 
			mediaPlayer = null;
		}
		
		if (mMediaSurfaceView != null) {
			rLayout.removeView(mMediaSurfaceView);
			mMediaSurfaceView = null;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	
	/**
	 * When an image has finished fading in, it is held for MS_OPEN_IMG (3000 ms) and then faded
	 * out by OpenImgRunnable.
	 */
	class FlashPreviewInAnimator implements Animator.AnimatorListener {
		int preNo = 1;
		
		public FlashPreviewInAnimator(int preNo) {
			this.preNo = preNo;
		}
		
		@Override
		public void onAnimationStart(Animator animation) {
		}
		
		@Override
		public void onAnimationRepeat(Animator animation) {
		}
		
		@Override
		public void onAnimationEnd(Animator animation) {
			// A new Handler replaces the field for each image; onPause and onBackPressed cancel
			// the pending step through it.
			mOpenImgHandler = new Handler();
			mOpenImgHandler.postDelayed(new OpenImgRunnable(preNo), MS_OPEN_IMG);
		}
		
		@Override
		public void onAnimationCancel(Animator animation) {
		}
	}
	
	/**
	 * Runs when an image has faded out and moves the chain on to the next image number.
	 */
	class FlashPreviewOutAnimator implements Animator.AnimatorListener {
		int preNo = 1;
		
		public FlashPreviewOutAnimator(int preNo) {
			this.preNo = preNo;
		}
		
		@Override
		public void onAnimationStart(Animator animation) {
		}
		
		@Override
		public void onAnimationRepeat(Animator animation) {
		}
		
		@Override
		public void onAnimationEnd(Animator animation) {
			// Example with mFlashPreviewCount 2: after image 1 the number becomes 2 and flash2 is
			// shown; after image 2 it becomes 3, which is past the count, so the video starts
			// instead.
			preNo++;
			if (preNo > mFlashPreviewCount) {
				setMediaPlayerVideo();
				
				mOpenImgHandler.removeCallbacksAndMessages(null);	
				mOpenImgHandler = null;
				
			} else {
				// The faded image is removed by tag before the next one is added, so only one view
				// carries TAG_OPEN_IMG and findViewWithTag finds the current one.
				SWMF.removeViewByTag(rLayout, TAG_OPEN_IMG);
				ImageView img = SWMF.addImageView(mContext, TAG_OPEN_IMG, "flash"+preNo, rLayout, 0, 0, false);
				SWMF.doAnimator(mContext, img, SWMF.ANIM_FADE_IN, MS_FADE_OPEN, new FlashPreviewInAnimator(preNo));				
			} 
		}
		
		@Override
		public void onAnimationCancel(Animator animation) {
		}
	}
	
	class OpenImgRunnable implements Runnable {
		int previewNo = 1;
		
		public OpenImgRunnable (int previewNo) {
			this.previewNo = previewNo;
		}
		
		@Override
		public void run() {
			// Looks the image up by tag rather than holding it; if the image is gone, the chain
			// stops here and no fade-out or video follows.
			ImageView img = (ImageView) rLayout.findViewWithTag(TAG_OPEN_IMG); 
			if (img != null) {
				SWMF.doAnimator(mContext, img, SWMF.ANIM_FADE_OUT, MS_FADE_OPEN, new FlashPreviewOutAnimator(previewNo));
			}
		}
	}
}
