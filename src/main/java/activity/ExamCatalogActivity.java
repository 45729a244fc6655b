/*
 * Shows a catalog of ten exam items laid out in two rows of five over a background image, with
 * three star images under each item and a border image marking the selected item. The selected
 * item's tag is kept in mMapItemTag. Navigation, drawing and launching all read it. D-pad keys
 * move the selection through mMap, and updateMapItem slides the border to the matching centre
 * stored in mMapItemInfo. Enter starts ExamActivity for the selected course, and Back finishes the
 * screen. When test mode is on, on-screen arrow and home buttons send the same key codes into
 * onKeyDown.
 */
package activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.cheerz.cziptv_swmf4.R;

import common.SWMF;

public class ExamCatalogActivity extends Activity {
	
	private static final String TAG_ITEM_BD = "item_border";
	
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
	
	private Context mContext;
	private RelativeLayout mRLayout;
	
	private String TAG_STAR = "star";
	private String TAG_TO_L = "goto_left";
	private String TAG_TO_R = "goto_right";
	private String TAG_TO_T = "goto_top";
	private String TAG_TO_B = "goto_bottom";
	private String TAG_TO_HOME = "goto_home";
	
	/**
	 * Must equal the number of non-null cells in mMap and the number of entries filled into
	 * mMapItemInfo in onCreate.
	 */
	private int mMapItemCount = 10;
	// Navigation grid; null cells border the items so moves off the edge are ignored
	private Integer[][] mMap = {
			{null,null,null,null,null,null,null,null,null,null,null,null},
			{null,	M_ITEM_GO_1, M_ITEM_GO_2, M_ITEM_GO_3,M_ITEM_GO_4, M_ITEM_GO_5, null},
			{null, M_ITEM_GO_6, M_ITEM_GO_7, M_ITEM_GO_8,M_ITEM_GO_9, M_ITEM_GO_10, null},
			{null,null,null,null,null,null,null,null,null,null,null,null},
			};
	/**
	 * mMapCol takes its width from row 1, which has 7 cells. Rows 0 and 3 are longer, so the
	 * search loop over mMapCol columns stays in bounds on every row.
	 */
	private int mMapRow = mMap.length;
	private int mMapCol = mMap[1].length;
	/**
	 * The selection starts on the first item. It always holds one of the M_ITEM_GO constants, so
	 * the reference comparison in proMapItemTagByKeyDown finds it in mMap.
	 */
	private Object mMapItemTag = M_ITEM_GO_1;
	/**
	 * Holds one item's border centre in screen pixels and its tag. Entry i holds tag i+1, so an
	 * array index plus one gives the course number.
	 */
	class MapItemInfo {
		float cx,cy;
		Object tag;
	}
	MapItemInfo[] mMapItemInfo = new MapItemInfo[mMapItemCount];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mRLayout = new RelativeLayout(mContext);
		mRLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		setContentView(mRLayout);
		
		mMapItemInfo[0] = new MapItemInfo();
		mMapItemInfo[0].cx = 326;
		mMapItemInfo[0].cy = 198;
		mMapItemInfo[0].tag = M_ITEM_GO_1;
		mMapItemInfo[1] = new MapItemInfo();
		mMapItemInfo[1].cx = 482;
		mMapItemInfo[1].cy = 198;
		mMapItemInfo[1].tag = M_ITEM_GO_2;
		mMapItemInfo[2] = new MapItemInfo();
		mMapItemInfo[2].cx = 640;
		mMapItemInfo[2].cy = 198;
		mMapItemInfo[2].tag = M_ITEM_GO_3;
		mMapItemInfo[3] = new MapItemInfo();
		mMapItemInfo[3].cx = 797;
		mMapItemInfo[3].cy = 198;
		mMapItemInfo[3].tag = M_ITEM_GO_4;
		mMapItemInfo[4] = new MapItemInfo();
		mMapItemInfo[4].cx = 953;
		mMapItemInfo[4].cy = 198;
		mMapItemInfo[4].tag = M_ITEM_GO_5;
		mMapItemInfo[5] = new MapItemInfo();
		mMapItemInfo[5].cx = 326;
		mMapItemInfo[5].cy = 377;
		mMapItemInfo[5].tag = M_ITEM_GO_6;
		mMapItemInfo[6] = new MapItemInfo();
		mMapItemInfo[6].cx = 482;
		mMapItemInfo[6].cy = 377;
		mMapItemInfo[6].tag = M_ITEM_GO_7;
		mMapItemInfo[7] = new MapItemInfo();
		mMapItemInfo[7].cx = 640;
		mMapItemInfo[7].cy = 377;
		mMapItemInfo[7].tag = M_ITEM_GO_8;
		mMapItemInfo[8] = new MapItemInfo();
		mMapItemInfo[8].cx = 797;
		mMapItemInfo[8].cy = 377;
		mMapItemInfo[8].tag = M_ITEM_GO_9;
		mMapItemInfo[9] = new MapItemInfo();
		mMapItemInfo[9].cx = 953;
		mMapItemInfo[9].cy = 377;
		mMapItemInfo[9].tag = M_ITEM_GO_10;
		
		// The background is added first so the buttons, stars and border added after it are drawn
		// on top.
		SWMF.addImageView(mContext, R.raw.ecat_bg, mRLayout, 0, 0, false);
		createVirtualKeyboard();
		createStars();
		// No border view exists yet at this point, so this first call creates it rather than
		// animating it.
		updateMapItem();
	}
	
	@Override
	protected void onResume() {
		SWMF.createBgm(mContext);
		// Stars are rebuilt on every resume so that star counts saved while away from this screen
		// show up when it returns.
		createStars();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// Leaving the app stops the music and ends the process. Pausing for another activity in
		// the app, such as ExamActivity, keeps it running.
		boolean curApp = SWMF.isApplicationInForeground(mContext);
		if (curApp == false)
		{
			SWMF.stopBgm();
			System.exit(0);
		}
		super.onPause();
	}
	
	@SuppressLint("NewApi")
	private void createVirtualKeyboard()	{
		// The virtual D-pad buttons are added only when the test flag is open.
		if (SWMF.TEST_TYPE == SWMF.TEST_OPEN)	
		{
			ImageView img;
			img = SWMF.addImageViewButton(mContext, TAG_TO_T, R.raw.v_btn_tot_1, R.raw.v_btn_tot_2, mRLayout, 1093, 451, false);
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
			img = SWMF.addImageViewButton(mContext, TAG_TO_HOME, R.raw.v_btn_home, R.raw.v_btn_home, mRLayout, 1095, 525, false);
			img.setAlpha(0.8f);
			img.setOnTouchListener(new onTouch());
		}
	}
	
	/**
	 * Each item gets three stars. The first n are drawn filled and the rest empty, where n is the
	 * item's stored count. For example, a count of 0 gives three empty stars, and 3 or more gives
	 * three filled ones.
	 */
	private void createStars()	{
		int starind  = 0;
		int ry = 271 + 2;
		for (int i = 0; i < mMapItemCount; i ++)
		{
			int star = SWMF.getIntValueByKey(mContext, "StarCount"+(i+1));
			// Items 0 to 4 use the first-row y of 273. From item 5 on, stars go on the second row
			// at y 451.
			if (i == 5) ry = 451;
			for (int k = 0; k < 3; k ++)
			{
				String fn;
				if (k < star) fn = "ecat_star_1";
				else fn = "ecat_star_2";
				// The stars sit 42 pixels apart, and each item's column is offset by 156, the same
				// spacing as the item centres. For example, item i=6, k=2 gives x = 284 + 84 + 156
				// = 524 and y = 451.
				int x = 284+ k * 42+(i % 5)*156,y = ry;
				// Any star with the same tag is removed first, so repeated calls from onCreate and
				// onResume replace the stars instead of stacking duplicates.
				SWMF.removeViewByTag(mRLayout, TAG_STAR + starind);
				SWMF.addImageView(mContext, TAG_STAR+starind, fn, mRLayout, x, y, true);
				starind ++;
			}
		}
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Handled keys return true. Every other key returns false, including Back after it has
    	// finished the activity. The event argument is never read, so the touch handler can pass
    	// null.
    	boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)  {
			proEnterKeyEvent();
		}  else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)  {
			proMapItemTagByKeyDown(keyCode);
		}  else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)  {
			proMapItemTagByKeyDown(keyCode);
		}  else if (keyCode == KeyEvent.KEYCODE_DPAD_UP)  {
			proMapItemTagByKeyDown(keyCode);
		}  else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)  {
			proMapItemTagByKeyDown(keyCode);
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				exitActivity();
			}
			ret = false;
		}
        return ret;
    }
    private void proMapItemTagByKeyDown(int keyCode)	{
    	int curR = -1,curC = -1;
    	boolean found = false;
    	for (int i = 0; i < mMapRow && found == false; i ++)
    		for (int j = 0; j < mMapCol; j ++)	{
    			// Tags are compared by reference. This works because mMap and mMapItemTag share
    			// the same constant Integer objects.
    			if (mMap[i][j] == mMapItemTag)	{
    				found = true;
    				curR = i;
    				curC = j;
    				break;
    			}
    		}
    	// If the current tag is not found in the grid, the key press is ignored.
    	if (curR == -1 || curC == -1) return;
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			// The null border cells stop the selection at the edges. For example, pressing left on
			// item 1 looks at column 0, which is null, so nothing changes.
			if (mMap[curR][curC - 1] != null)	{
				Integer tag = mMap[curR][curC - 1];
				proDirectKeyEvent(tag);
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)  {
			if (mMap[curR][curC + 1] != null)	{
				Integer tag = mMap[curR][curC + 1];
				proDirectKeyEvent(tag);
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP)  {
			if (mMap[curR - 1][curC] != null)	{
				Integer tag = mMap[curR - 1][curC];
				proDirectKeyEvent(tag);
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)  {
			if (mMap[curR + 1][curC] != null)	{
				Integer tag = mMap[curR + 1][curC];
				proDirectKeyEvent(tag);
			}
		}
    }
    private void proEnterKeyEvent()	{
		// The music is stopped before leaving. onResume starts it again on return.
		SWMF.stopBgm();
		// The course number is the item's index plus one. For example, item 7 is at index 6, which
		// gives course 7.
		int cno = getMapInfoIndexByTag(mMapItemTag) + 1;
		Intent intent = new Intent(this,ExamActivity.class);
		intent.putExtra("exam_type", ExamActivity.EXAM_FROM_EXAM);
		intent.putExtra("question_no", 1);
		intent.putExtra("course_no", cno);
		intent.putExtra("star_count", 0);
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
    }

    private void proDirectKeyEvent(Object tag)	{		
		// Re-selecting the current item does nothing, so the border is not animated in place.
		if (tag.equals(mMapItemTag) == false)	{
			mMapItemTag = tag;
			updateMapItem();
		}
    }
    
    /**
     * The border is created once, centred on the item. After that, the centre point is converted
     * to a top-left position and the existing view is animated there in 150 ms.
     */
    private void updateMapItem() {
    	int index = getMapInfoIndexByTag(mMapItemTag);
    	float cx = mMapItemInfo[index].cx;
    	float cy = mMapItemInfo[index].cy;
		ImageView v = (ImageView)mRLayout.findViewWithTag(TAG_ITEM_BD);
		if (v == null) {
			SWMF.addImageView(mContext, TAG_ITEM_BD, "ecat_border", mRLayout, cx, cy, true);

		} else {
			Point p = SWMF.centerToLeft(cx, cy, v);
			borderAnimateMove(p.x, p.y, 1.0f, 1.0f, 150, v);
		}
    }
    
	/**
	 * Position and scale animate together over ms milliseconds. Passing a scale of 1.0 keeps the
	 * border at its natural size.
	 */
	private void borderAnimateMove(float x, float y, float scaleX, float scaleY, int ms, ImageView imgv)
	{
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
	 * A linear search through the item entries. When no tag matches it returns 0, which falls back
	 * to the first item.
	 */
	private int getMapInfoIndexByTag(Object tag) {
		int index = 0;
		for (int i = 0; i < mMapItemInfo.length; i ++)
			if (mMapItemInfo[i].tag.equals(tag)) {
				index = i;
				break;
			}
		return index;
	}
    
    private void exitActivity()
    {
    	finish();
    	this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        System.gc();
    }
    
    /**
     * Selects the item whose tag is on the clicked view, through the same path the arrow keys use.
     */
    class onMapItemClick implements View.OnClickListener
    {
		@Override
		public void onClick(View v) {
			proDirectKeyEvent(v.getTag());
		}
    }
    
	/**
	 * Turns touches on the virtual buttons into key codes. On press, home maps to Enter and the
	 * arrows map to D-pad keys. On release, only the arrows are forwarded, to onKeyUp. Tags are
	 * matched by reference against the same String fields given to addImageViewButton. Every event
	 * is consumed.
	 */
	class onTouch implements View.OnTouchListener	{

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Object tag = v.getTag();
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				int keyCode;
				if (tag == TAG_TO_HOME) {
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
			} else if (event.getAction() == MotionEvent.ACTION_UP)	{
				int keyCode;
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
			return true;
		}
	};
	

}
