/*
 * Draws an on-screen player controller with two full-size layers: a video bar at the bottom
 * (progress fill, moving dot, time text, play/pause marker) and a vertical volume bar of stacked
 * segments. The caller sets the position or volume through the clamping setters, then calls
 * flushAndShowVideoCtrl or flushAndShowVolumeCtrl. That call redraws the layer from the stored
 * value, makes it opaque, and hides the other layer. Each layer's visibility is held only in its
 * alpha, which isControllerVisible reads back. setVideoPlay and setVideoPause swap the small bar
 * marker and show or fade a separate marker placed directly on this layout.
 */
package activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

import cn.cheerz.cziptv_swmf4.R;

import common.SWMF;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * 自定义的视频进度条
 */
public class PlayerControllerLayout extends RelativeLayout{
	
	private Context mContext;
	/**
	 * Tags used to find child views. The time text, progress fill and play/pause marker are
	 * updated by removing the tagged view and adding a new one.
	 */
	private String   TAG_VIDEO_CTRL_RL = "tag_video_1";
	private String   TAG_VIDEO_CTRL_PRG_BG = "tag_video_2";
	private String   TAG_VIDEO_CTRL_PRG = "tag_video_3";
	private String   TAG_VIDEO_CTRL_DOT = "tag_video_4";
	private String   TAG_VIDEO_TIME = "tag_video_5";
	private String   TAG_VIDEO_PAUSE_PLAY = "tag_video_6";
	private String   TAG_VIDEO_CTRL_PAUSE_PLAY = "tag_video_7";

	private String   TAG_VOLUME_CTRL_RL = "tag_volume_1";
	/**
	 * Prefix for volume segment tags, numbered from 1; for example, tag_volume_v_1 is the lowest
	 * segment.
	 */
	private String   TAG_VOLUME_CTRL_V = "tag_volume_v_";
	
	/**
	 * Current position and total, treated as seconds when flushAndShowVideoCtrl formats the time.
	 */
	private int mVideoPrgCurrentPoint;
	private int mVideoPrgTotalCount;
	/**
	 * Full bar length in standard layout units, divided over mVideoPrgTotalCount steps when
	 * placing the dot.
	 */
	private int mVideoPrgWidth = 915;
	
	private int mVolumePrgCurrentPoint;
	private int mVolumePrgTotalCount;

	RelativeLayout volumeCtrlRL;
	RelativeLayout videoCtrlRL;

	public PlayerControllerLayout(Context context, int videoPrgMax, int volumePrgMax) {
		super(context);
		mContext = context;
		mVideoPrgTotalCount = videoPrgMax;
		mVolumePrgTotalCount = volumePrgMax;
		System.out.println("视频有:"+videoPrgMax+"份 音频有:"+volumePrgMax+"份");
		// This layout and both layers are sized to the standard screen, scaled by SWMF.DEV_SCALE_W
		// and DEV_SCALE_H.
		this.setLayoutParams(
			new RelativeLayout.LayoutParams(
					(int)(SWMF.DEV_STANDARD_W * SWMF.DEV_SCALE_W),
					(int)(SWMF.DEV_STANDARD_H * SWMF.DEV_SCALE_H)));
		
		videoCtrlRL = new RelativeLayout(mContext);
		volumeCtrlRL = new RelativeLayout(mContext);
		videoCtrlRL.setTag(TAG_VIDEO_CTRL_RL);
		volumeCtrlRL.setTag(TAG_VOLUME_CTRL_RL);
		videoCtrlRL.setLayoutParams(
			new RelativeLayout.LayoutParams(
					(int)(SWMF.DEV_STANDARD_W * SWMF.DEV_SCALE_W),
					(int)(SWMF.DEV_STANDARD_H * SWMF.DEV_SCALE_H)));
		volumeCtrlRL.setLayoutParams(
				new RelativeLayout.LayoutParams(
						(int)(SWMF.DEV_STANDARD_W * SWMF.DEV_SCALE_W),
						(int)(SWMF.DEV_STANDARD_H * SWMF.DEV_SCALE_H)));
		// The layers are separate children, so each can be shown or hidden as one unit through its
		// alpha.
		this.addView(videoCtrlRL);
		this.addView(volumeCtrlRL);
		
		
		SWMF.addImageView(mContext, null, R.drawable.controller_bg, 
				videoCtrlRL, 0, 648, false);
	
		
		//开始画进度条
		SWMF.addImageView(mContext, TAG_VIDEO_CTRL_PRG_BG, R.drawable.controller_probarbg, 
				videoCtrlRL, 218, 673, false);//进度条最底层白色
		SWMF.addImageView(mContext, TAG_VIDEO_CTRL_PRG, R.drawable.controller_probar, 
				videoCtrlRL, 218, 673, false);//蓝色进度条
		SWMF.addImageView(mContext, TAG_VIDEO_CTRL_DOT, R.drawable.controller_prodot, 
				videoCtrlRL, 218-27, 673-20, false);//进度条上的圆点
		SWMF.addTextViewByCenter(mContext, TAG_VIDEO_TIME, "0:00 / 0:00", false,
				videoCtrlRL, 990, 688, 160, 30, 22, Color.argb(255,83,180,18));
		SWMF.addImageView(mContext, TAG_VIDEO_CTRL_PAUSE_PLAY, R.drawable.controller_pausetag, 
				videoCtrlRL, 43, 683, true);//播放/暂停标记

		// The center marker belongs to this layout rather than videoCtrlRL, so hiding the video
		// layer does not hide it; it starts transparent.
		SWMF.addImageView(mContext, TAG_VIDEO_PAUSE_PLAY, R.drawable.controller_screenstop, 
				this, 96, 568, true).setAlpha(0f);//正中间播放标记
		
		//以下--音量进度条
		SWMF.addImageView(mContext, null, R.drawable.controller_bg2, volumeCtrlRL, 640, 360, true);//进度条背景
		// Each volume step gets a base image and a numbered overlay, stacked upward 20 units
		// apart: step 1 at y 493, step 3 at y 453.
		for(int i=0;i<mVolumePrgTotalCount;i++){
			SWMF.addImageView(mContext, null, R.drawable.controller_l, volumeCtrlRL, 595,493-i*20, false);//补白后
			SWMF.addImageView(mContext, TAG_VOLUME_CTRL_V + (i+1), R.drawable.controller_il, volumeCtrlRL, 595,493-i*20, false);//补白后
		}
		// Both layers start transparent.
		setVolumeProgressHide(false);
		setVideoProgressHide(false);
	}
	
	/**
	 * Fades out the center marker over 220 ms and puts the pause-tag image back in the bar.
	 */
	public void setVideoPlay(){
		View v = this.findViewWithTag(TAG_VIDEO_PAUSE_PLAY);
		if(v != null){
			SWMF.doAnimr(mContext, v, 220, SWMF.ANIM_FADE_OUT);
		}
		SWMF.removeViewByTag(videoCtrlRL, TAG_VIDEO_CTRL_PAUSE_PLAY);
		SWMF.addImageView(mContext, TAG_VIDEO_CTRL_PAUSE_PLAY, R.drawable.controller_pausetag, 
				videoCtrlRL, 43, 683, true);//播放/暂停标记
	}
	
	/**
	 * Makes the center marker opaque at once and puts the play-tag image in the bar.
	 */
	public void setVideoPause(){
		View v = this.findViewWithTag(TAG_VIDEO_PAUSE_PLAY);
		if(v != null){
			v.setAlpha(1f);
		}
		SWMF.removeViewByTag(videoCtrlRL, TAG_VIDEO_CTRL_PAUSE_PLAY);
		SWMF.addImageView(mContext, TAG_VIDEO_CTRL_PAUSE_PLAY, R.drawable.controller_playtag, 
				videoCtrlRL, 43, 683, true);//播放/暂停标记
	}
	
	public int getVideoPrgCurrentPoint() {
		return mVideoPrgCurrentPoint;
	}
	/**
	 * The stored point is clamped to 0..total.
	 */
	public void setVideoPrgCurrentPoint(int mVideoPrgCurrentPoint) {
		// Clamping compares the raw argument. Example with a total of 120: 150 stores 120, and -5
		// stores 0.
		this.mVideoPrgCurrentPoint = mVideoPrgCurrentPoint;
		if(mVideoPrgCurrentPoint >= mVideoPrgTotalCount)
			this.mVideoPrgCurrentPoint = mVideoPrgTotalCount;
		if(mVideoPrgCurrentPoint <= 0)
			this.mVideoPrgCurrentPoint = 0;
	}
	public int getVolumePrgCurrentPoint() {
		return mVolumePrgCurrentPoint;
	}
	/**
	 * Volume is clamped the same way, against mVolumePrgTotalCount: with a total of 15, 20 stores
	 * 15.
	 */
	public void setVolumePrgCurrentPoint(int mVolumePrgCurrentPoint) {
		this.mVolumePrgCurrentPoint = mVolumePrgCurrentPoint;
		if(mVolumePrgCurrentPoint >= mVolumePrgTotalCount)
			this.mVolumePrgCurrentPoint = mVolumePrgTotalCount;
		if(mVolumePrgCurrentPoint <= 0)
			this.mVolumePrgCurrentPoint = 0;
	}
	
	@SuppressLint("SimpleDateFormat")
	public void flushAndShowVideoCtrl(int ms){
		// The volume layer is hidden at once, before the video layer is made opaque.
		setVolumeProgressHide(false);
		setVideoProgressVisible();
		
		// Fill fraction: 30 of 120 gives 0.25, and values over 1 are capped. At 0, the fill is
		// removed and not re-added, leaving only the white bar background.
		float percentf = (float)mVideoPrgCurrentPoint / (float)mVideoPrgTotalCount;
		SWMF.removeViewByTag(videoCtrlRL, TAG_VIDEO_CTRL_PRG);
		if(percentf >= 1f)
			percentf = 1f;
		if(percentf > 0f){
			SWMF.addImageViewPercent(mContext, TAG_VIDEO_CTRL_PRG, R.drawable.controller_probar, 
					videoCtrlRL, 218, 673, percentf, false);
		}
		// Dot x is bar start 218 minus 27, plus the current value times 915/total, all scaled.
		// Example, 30 of 120: offset 7.625, x = (191 + 228.75) × DEV_SCALE_W = 419.75 ×
		// DEV_SCALE_W.
		float offset = (mVideoPrgWidth*1f) / (mVideoPrgTotalCount*1f);
		View v  = videoCtrlRL.findViewWithTag(TAG_VIDEO_CTRL_DOT);
		float x = 0;
		if(v != null){
			// Stops any running view animation before x is set; bringToFront then keeps the dot
			// above the fill that was just re-added.
			v.clearAnimation();
			x = 218*SWMF.DEV_SCALE_W-27*SWMF.DEV_SCALE_W + mVideoPrgCurrentPoint * offset*SWMF.DEV_SCALE_W;
			v.setX(x);
			v.bringToFront();
		}
	
		long timems = mVideoPrgCurrentPoint*1000;
		long durms = mVideoPrgTotalCount*1000;
		SimpleDateFormat formatter = new SimpleDateFormat ("m:ss");
		// 时长按UTC格式化，避免时区偏移影响分钟数
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		String hms = formatter.format(timems);
		hms += " / ";
		hms += formatter.format(durms);
		SWMF.removeViewByTag(videoCtrlRL, TAG_VIDEO_TIME);
		SWMF.addTextViewByCenter(mContext, TAG_VIDEO_TIME, hms, false,
				videoCtrlRL, 990, 688, 160, 30, 22, Color.argb(255,83,180,18));
		videoCtrlRL.invalidate();
	}
	
	/**
	 * Animates the view's x to the given value over ms milliseconds.
	 */
	private void progressAnimate(View v,float x,int ms){
		ObjectAnimator oa = ObjectAnimator.ofFloat(v, "x",  x);
		oa.setDuration(ms);
		oa.start();
	}
	
	
	//声音不需要做动画
	public void flushAndShowVolumeCtrl(){
		// Segments numbered up to the current volume are made opaque and the rest transparent;
		// with volume 4, segments 1 to 4 show. Tags with no matching view are skipped.
		setVideoProgressHide(false);
		setVolumeProgressVisible();
		for(int i=0;i<15;i++){
			View v = volumeCtrlRL.findViewWithTag(this.TAG_VOLUME_CTRL_V + (i+1));
			if(v!=null){
				if(i+1 <= mVolumePrgCurrentPoint)
					v.setAlpha(1f);
				else
					v.setAlpha(0f);
			}
		}
		volumeCtrlRL.invalidate();
	}
	/**
	 * 
	 * @return 0:控制栏不可见 1：音量控制栏可见  2：视频控制栏可见
	 */
	public int isControllerVisible(){
		View volumeCtrl = this.findViewWithTag(TAG_VOLUME_CTRL_RL);
		View videoCtrl = this.findViewWithTag(TAG_VIDEO_CTRL_RL);
		// Volume is checked first, so it wins if both layers are opaque. A layer counts as visible
		// only at alpha exactly 1; any lower alpha reads as hidden.
		if(volumeCtrl != null && volumeCtrl.getAlpha() == 1f){
			return 1;
		}else if(videoCtrl != null && videoCtrl.getAlpha() == 1f){
			return 2;
		}
		
		return 0;
	}
	public void setVolumeProgressVisible(){
		View v = this.findViewWithTag(TAG_VOLUME_CTRL_RL);
		if(v != null){
			v.setAlpha(1f);
		}
	}
	/**
	 * With anim, the layer fades out through SWMF.doAnimr over 350 ms; without it, alpha drops to
	 * 0 at once.
	 */
	public void setVolumeProgressHide(boolean anim){
		View v = this.findViewWithTag(TAG_VOLUME_CTRL_RL);
		if(v != null){
			if(anim){
				SWMF.doAnimr(mContext, v, 350, SWMF.ANIM_FADE_OUT);
			}else{
				v.setAlpha(0f);
			}
		}
	}
	public void setVideoProgressVisible(){
		View v = this.findViewWithTag(TAG_VIDEO_CTRL_RL);
		if(v != null){
			v.setAlpha(1f);
		}
	}
	/**
	 * Same as setVolumeProgressHide, but for the video layer.
	 */
	public void setVideoProgressHide(boolean anim){
		
		View v = this.findViewWithTag(TAG_VIDEO_CTRL_RL);
		if(v != null){
			if(anim){
				SWMF.doAnimr(mContext, v, 350, SWMF.ANIM_FADE_OUT);
			}else{
				v.setAlpha(0f);
			}
		}
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
}
