/*
 * Shows a knowledge screen with two selectable items, a focus border, and an intro image that
 * follows the selection. onCreate fills the first two MapItemInfo slots with screen centers from
 * GlobalData, draws the background, optionally adds on-screen arrow buttons, then places the
 * border and intro. Remote keys arrive in onKeyDown, and the touch buttons call the same method
 * with synthesized key codes. Every arrow key toggles mMapItemTag between the two items through
 * proDirectKeyEvent, which moves the border and swaps the intro via updateMapItem. mMapItemTag is
 * the only selection state these methods share.
 */
package activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.cheerz.cziptv_swmf4.R;

import common.GlobalData;
import common.SWMF;

public class KnowledgeActivity extends Activity {
	
	private Context mContext;
	private RelativeLayout mRLayout;
	
	/**
	 * Tags for the on-screen arrow and home buttons. onTouch compares a view's tag to these fields
	 * with ==, so a match needs the identical String object, not just equal text.
	 */
	private String TAG_TO_L = "goto_left";
	private String TAG_TO_R = "goto_right";
	private String TAG_TO_T = "goto_top";
	private String TAG_TO_B = "goto_bottom";
	private String TAG_TO_HOME = "goto_home";
	
	private static final String TAG_ITEM_BD = "item_border";//已经选择的按钮层
	
	/**
	 * Size of mMapItemInfo; onCreate fills only slots 0 and 1.
	 */
	private int mMapItemCount = 10;
	private static final Integer M_ITEM_GO_1 = 1;//第一个知识树
	private static final Integer M_ITEM_GO_2 = 2;//第二个知识树
	private static final String TAG_KNOW_INTRO = "know_intro";//知识简介
	
	/**
	 * Selection grid searched by proMapItemTagByKeyDown; only row 1 holds item tags, at columns 1
	 * and 2.
	 */
	private Integer mMap[][] = {
			{null,null,null,null,null,null,null,null,null,null,null,null},
			{null,M_ITEM_GO_1,M_ITEM_GO_2,null},
			{null,null,null,null,null,null,null,null,null,null,null,null}
	};
	private int mMapRow = mMap.length;
	/**
	 * The column count comes from row 1 (4), so the search reads only columns 0 to 3 of every row,
	 * including the wider rows 0 and 2.
	 */
	private int mMapCol = mMap[1].length;
	/**
	 * Current selection. It is compared by reference against mMap entries and with equals against
	 * MapItemInfo tags; the shown code only ever assigns it one of the M_ITEM_GO constants.
	 */
	private Object mMapItemTag = M_ITEM_GO_1;//默认选中值
	MapItemInfo[] mMapItemInfo = new MapItemInfo[mMapItemCount];//10个按钮
	
	/**
	 * Per-item record: intro image number, selection tag, and the screen center the border moves
	 * to.
	 */
	class MapItemInfo {
		int knowno;
		Object tag;
		float cx;
		float cy;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mRLayout = new RelativeLayout(mContext);
		mRLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
		setContentView(mRLayout);
		// Slots 0 and 1 pair each item tag with its intro number and a center point from
		// GlobalData; getMapInfoIndexByTag finds them by tag.
		mMapItemInfo[0] = new MapItemInfo();
		mMapItemInfo[0].knowno = 1;
		mMapItemInfo[0].cx = GlobalData.knowPoint1.x;
		mMapItemInfo[0].cy = GlobalData.knowPoint1.y;
		mMapItemInfo[0].tag = M_ITEM_GO_1;
		
		mMapItemInfo[1] = new MapItemInfo();
		mMapItemInfo[1].knowno = 2;
		mMapItemInfo[1].cx = GlobalData.knowPoint2.x;
		mMapItemInfo[1].cy = GlobalData.knowPoint2.y;
		mMapItemInfo[1].tag = M_ITEM_GO_2;
		// The background is added before the buttons, border and intro, so it is drawn beneath
		// them.
		SWMF.addImageView(mContext, R.raw.know_bg, mRLayout, 0, 0, false);
		
		// updateMapItem already adds the intro for item 1 (slot 0 has knowno 1), so the following
		// setKnowledgeIntro(1) finds that view and replaces it with a fresh copy that fades and
		// slides in.
		createVirtualKeyboard();
		updateMapItem();
		setKnowledgeIntro(1);
	}
	
	@Override
	protected void onResume() {
		// Background music is started on every resume, before the superclass call.
		SWMF.createBgm(mContext);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// When the app is no longer in the foreground, the music stops and the whole process ends
		// through System.exit. Moving to another screen of this app stops nothing.
		boolean curApp = SWMF.isApplicationInForeground(mContext);
		if(!curApp){
			SWMF.stopBgm();
			System.exit(0);
		}
		super.onPause();
	}
	@SuppressLint("NewApi")
	private void createVirtualKeyboard(){
		// The on-screen direction buttons exist only when SWMF.TEST_TYPE equals SWMF.TEST_OPEN.
		if(SWMF.TEST_TYPE == SWMF.TEST_OPEN){
			ImageView img;
			img = SWMF.addImageViewButton(mContext, TAG_TO_T, 
					R.raw.v_btn_tot_1,R.raw.v_btn_tot_2,
					mRLayout,1093,451,false);
			img.setAlpha(0.8f);
			img.setOnTouchListener(new onTouch());
			
			img = SWMF.addImageViewButton(mContext, TAG_TO_B, 
					R.raw.v_btn_tob_1,R.raw.v_btn_tob_2,
					mRLayout,1093,606,false);
			img.setAlpha(0.8f);
			img.setOnTouchListener(new onTouch());
			
			img = SWMF.addImageViewButton(mContext, TAG_TO_L, 
					R.raw.v_btn_tol_1,R.raw.v_btn_tol_2,
					mRLayout,1021,524,false);
			img.setAlpha(0.8f);
			img.setOnTouchListener(new onTouch());
			
			img = SWMF.addImageViewButton(mContext, TAG_TO_R, 
					R.raw.v_btn_tor_1,R.raw.v_btn_tor_2,
					mRLayout,1170,524,false);
			img.setAlpha(0.8f);
			img.setOnTouchListener(new onTouch());
			
			img = SWMF.addImageViewButton(mContext, TAG_TO_HOME, 
					R.raw.v_btn_home,R.raw.v_btn_home,
					mRLayout,1095,525,false);
			img.setAlpha(0.8f);
			img.setOnTouchListener(new onTouch());
		}
	}
	
    /**
     * Turns touches on the virtual buttons into onKeyDown and onKeyUp calls with a null KeyEvent.
     * Home sends ENTER on press only; arrows send both press and release.
     */
    class onTouch implements View.OnTouchListener{//虚拟按键转为按键事件
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Object tag = v.getTag();
			int keycode;
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				if(tag == TAG_TO_HOME){
					keycode = KeyEvent.KEYCODE_ENTER;
					onKeyDown(keycode, null);
				}else if(tag == TAG_TO_T){
					keycode = KeyEvent.KEYCODE_DPAD_UP;
					onKeyDown(keycode, null);
				}else if(tag == TAG_TO_B){
					keycode = KeyEvent.KEYCODE_DPAD_DOWN;
					onKeyDown(keycode, null);
				}else if(tag == TAG_TO_L){
					keycode = KeyEvent.KEYCODE_DPAD_LEFT;
					onKeyDown(keycode, null);
				}else if(tag == TAG_TO_R){
					keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
					onKeyDown(keycode, null);
				}
			}else if(event.getAction() == MotionEvent.ACTION_UP){
				if(tag == TAG_TO_T){
					keycode = KeyEvent.KEYCODE_DPAD_UP;
					onKeyUp(keycode, null);
				}else if(tag == TAG_TO_B){
					keycode = KeyEvent.KEYCODE_DPAD_DOWN;
					onKeyUp(keycode, null);
				}else if(tag == TAG_TO_L){
					keycode = KeyEvent.KEYCODE_DPAD_LEFT;
					onKeyUp(keycode, null);
				}else if(tag == TAG_TO_R){
					keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
					onKeyUp(keycode, null);
				}
			}
			// Returning true consumes ACTION_DOWN, which Android requires before it delivers the
			// later ACTION_UP of the same gesture to this listener.
			return true;
		}
	}
	
    /**
     * Forwards a clicked view's tag as the new selection.
     */
    class onMapItemClick implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			proDirectKeyEvent(v.getTag());
		}
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The KeyEvent is never read, so the null events passed from onTouch are accepted.
		boolean isNeedHandle = false;
		switch(keyCode){
		case KeyEvent.KEYCODE_ENTER:case KeyEvent.KEYCODE_DPAD_CENTER:
			proEnterKeyEvent();
			isNeedHandle = true;
			break;
		// All four arrow keys take the same path; the key code does not pick a direction.
		case KeyEvent.KEYCODE_DPAD_LEFT:
			proMapItemTagByKeyDown(keyCode);
			isNeedHandle = true;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			proMapItemTagByKeyDown(keyCode);
			isNeedHandle = true;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			proMapItemTagByKeyDown(keyCode);
			isNeedHandle = true;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			proMapItemTagByKeyDown(keyCode);
			isNeedHandle = true;
			break;
		// BACK closes the screen but leaves isNeedHandle false, so the key is reported as not
		// handled.
		case KeyEvent.KEYCODE_BACK:
			exitActivity();
			break;
		}
		return isNeedHandle;
	}
	
	/**
	 * Locates mMapItemTag in mMap, then switches to the other item; keyCode is not used. Example:
	 * with item 1 selected, it is found at row 1, column 1, and item 2 becomes the selection.
	 */
	private void proMapItemTagByKeyDown(int keyCode){
		int curR = -1;
        int curC = -1;
        boolean isTagMatch = false;
        //对map的遍历
        for(int i=0;i<mMapRow;i++){
        	if(isTagMatch)
        		break;
        	for(int j=0;j<mMapCol;j++){
        		// == compares Integer references; both sides come from the same static constants,
        		// so the two item tags do match.
        		if(mMap[i][j] == mMapItemTag){
        			curR = i;
        			curC = j;
        			isTagMatch = true;
        			break;
        		}
        	}
        }	
        // If the current tag is not in the grid, the key has no effect.
        if(curR != -1 && curC != -1){
        	Integer tag;
			if( mMapItemTag == M_ITEM_GO_1)
				tag = M_ITEM_GO_2;
			else
				tag = M_ITEM_GO_1;
        	proDirectKeyEvent(tag);
        }
	}
	
	private void proEnterKeyEvent(){
		
	}
	
	private void proDirectKeyEvent(Object tag){
		// Only a real change moves the border and swaps the intro, so repeated keys on the same
		// item start no animation.
		if(!tag.equals(mMapItemTag)){//更新聚焦层位置
        	mMapItemTag = tag;
        	updateMapItem();
        }
	}
	
	/**
	 * Reads the selected item's center and intro number. The first call creates the border there;
	 * later calls animate the existing border to it.
	 */
	private void updateMapItem(){
		int index = getMapInfoIndexByTag(mMapItemTag);
		float cx = mMapItemInfo[index].cx;
		float cy = mMapItemInfo[index].cy;
		ImageView v = (ImageView) mRLayout.findViewWithTag(TAG_ITEM_BD);
		if(v == null){
			SWMF.addImageView(mContext, TAG_ITEM_BD, "k_border",mRLayout, cx, cy, true);
		}else{
			// A view's x and y properties are its left and top edges, so the stored center goes
			// through SWMF.centerToLeft before the 150 ms move; scale stays at 1.
			Point p = SWMF.centerToLeft(cx, cy, v);
			borderAnimateMove(p.x,p.y,1,1,150,v);
		}	
		int knowno = mMapItemInfo[index].knowno;
		setKnowledgeIntro(knowno);
	}
	
	/**
	 * The first call adds the image named k_intro_<no> without animation. Later calls remove it
	 * and add a new one that is animated in; for example, no 2 loads k_intro_2.
	 */
	private void setKnowledgeIntro(int no){
		if(mRLayout.findViewWithTag(TAG_KNOW_INTRO) == null){
			SWMF.addImageView(mContext, TAG_KNOW_INTRO, "k_intro_"+no, mRLayout, 902, 98, false);
		}else{
			SWMF.removeViewByTag(mRLayout, TAG_KNOW_INTRO);
			ImageView imgv = SWMF.addImageView(mContext, TAG_KNOW_INTRO, "k_intro_"+no, mRLayout, 902, 98, false);
			knowInfoAnimateMove(imgv);
		}
	}
	
	/**
	 * Starts the view invisible and 10 scaled units lower, then moves it back up while fading it
	 * in, both at once, at the animators' default duration.
	 */
	private void knowInfoAnimateMove(final ImageView imgv){
		imgv.setAlpha(0f);
		// The position read before the offset becomes the target of the y animation.
		float targety = imgv.getY();
		imgv.setY(targety + 10*SWMF.DEV_SCALE_H);
		ObjectAnimator moveY = ObjectAnimator.ofFloat(imgv, "y",  targety);
		ObjectAnimator fadeIn = ObjectAnimator.ofFloat(imgv, "alpha", 1f);
		AnimatorSet as = new AnimatorSet();
		as.playTogether(moveY,fadeIn);
		as.start();
	}
	
	/**
	 * Moves and scales the view to the given values together over ms milliseconds.
	 */
	private void borderAnimateMove(float x,float y,float scaleX,float scaleY,int ms,ImageView imgv){
	    ObjectAnimator moveX = ObjectAnimator.ofFloat(imgv, "x",  x);
	    ObjectAnimator moveY = ObjectAnimator.ofFloat(imgv, "y",  y);
	    ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(imgv, "scaleX",  scaleX);
	    ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(imgv, "scaleY",  scaleY);
	    
	    AnimatorSet as = new AnimatorSet();
	    as.playTogether(moveX,moveY,scaleXAnim,scaleYAnim);
	    as.setDuration(ms);
	    as.start();
	}
	
	/**
	 * Scans mMapItemInfo in order with equals. Because only slots 0 and 1 are filled, M_ITEM_GO_1
	 * resolves to 0 and M_ITEM_GO_2 resolves to 1.
	 */
	private int getMapInfoIndexByTag(Object tag){
		int index = 0;
		for(int i=0;i<mMapItemInfo.length;i++){
			if(mMapItemInfo[i].tag.equals(tag)){
				index = i;
				break;
			}
		}
		return index;
	}
	
	
	/**
	 * Closes the screen with a fade, then asks the VM to run garbage collection.
	 * overridePendingTransition must follow finish to apply to the closing transition.
	 */
	private void exitActivity(){
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		System.gc();
	}
}
