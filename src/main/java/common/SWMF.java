/*
 * Static helpers for screens laid out on a 1280x720 design grid. setCommonParams measures the
 * display and stores one scale factor per axis, and the view helpers multiply design sizes and
 * positions by those factors before adding image and text views to a RelativeLayout. Other groups
 * run alpha and scale animations, play sound effects and one shared looping background track, post
 * toasts to the main thread, read and write stored ints, and delete files under the device save
 * directory. The layout helpers read DEV_SCALE_W and DEV_SCALE_H, so setCommonParams must run
 * first, or views are placed at scale 1.
 */
package common;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.cheerz.cziptv_swmf4.R;

import java.io.File;
import java.io.InputStream;

import updateapk.CzUpdateAPK;
import updateapk.CzUpdateUnity;

/**
 * 公共方法：按1280x720设计坐标摆放图片和文字、动画、音效、提示、存储与文件
 */
public class SWMF {

	/* 设计尺寸与屏幕尺寸 */
	public static final float DEV_STANDARD_W = 1280;
	public static final float DEV_STANDARD_H = 720;
	/**
	 * Screen size and scales start at the design size and 1, and keep those values until
	 * setCommonParams overwrites them.
	 */
	public static float DEV_WIDTH = DEV_STANDARD_W;
	public static float DEV_HEIGHT = DEV_STANDARD_H;
	public static float DEV_SCALE_W = 1;
	public static float DEV_SCALE_H = 1;

	/* TEST_TYPE == TEST_OPEN 时显示虚拟按键 */
	public static final int TEST_OPEN = 1;
	public static int TEST_TYPE = 0;

	/**
	 * Animation kinds for doAnimator; any value other than fade in or fade out takes the firework
	 * branch.
	 */
	public static final int ANIM_FADE_IN = 1;
	public static final int ANIM_FADE_OUT = 2;
	public static final int ANIM_FIREWORK_IN = 3;

	/**
	 * Evaluated once, when the class loads.
	 */
	public static final String DEVICE_SAVE_DIR = Environment.getExternalStorageDirectory().getPath() + "/CheerzKids";
	/**
	 * Not final, so the download root can be pointed elsewhere; the tests' Host sets it to its
	 * stub server.
	 */
	public static String DOWNLOAD_SERVER_ROOT = "http://www.vendor.example/";

	/**
	 * The single background player shared by all screens; null when none was created or after
	 * stopBgm.
	 */
	private static MediaPlayer sBgm = null;

	public static void setCommonParams(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		DEV_WIDTH = dm.widthPixels;
		DEV_HEIGHT = dm.heightPixels;
		// Example: a 1920x1080 display gives DEV_SCALE_W = 1920/1280 = 1.5 and DEV_SCALE_H =
		// 1080/720 = 1.5. The axes scale independently, so on a screen that is not 16:9 pictures
		// are stretched.
		DEV_SCALE_W = DEV_WIDTH / DEV_STANDARD_W;
		DEV_SCALE_H = DEV_HEIGHT / DEV_STANDARD_H;
		GlobalData.myuuid = GlobalTools.runCheckUUID(activity);
	}

	// ---------------------------------------------------------------------------------------------------
	// 图片
	// ---------------------------------------------------------------------------------------------------

	public static int getRawResourceIdByName(Context context, String name) {
		// getIdentifier returns 0 when no raw resource has this name; opening resource 0 then
		// throws Resources.NotFoundException.
		return context.getResources().getIdentifier(name, "raw", context.getPackageName());
	}

	/**
	 * Decodes at the stored pixel size, which callers use as the design size of the picture.
	 */
	private static Bitmap readBitmap(Context context, int resId) {
		InputStream is = context.getResources().openRawResource(resId);
		return BitmapFactory.decodeStream(is);
	}

	public static Point getPicSize(Context context, String rawName, BitmapFactory.Options opts) {
		if (opts == null) {
			opts = new BitmapFactory.Options();
		}
		// inJustDecodeBounds makes decodeStream read only the header and fill outWidth and
		// outHeight without allocating pixels; a caller's opts object is changed by this.
		opts.inJustDecodeBounds = true;
		InputStream is = context.getResources().openRawResource(getRawResourceIdByName(context, rawName));
		BitmapFactory.decodeStream(is, null, opts);
		return new Point(opts.outWidth, opts.outHeight);
	}

	/** 把设计坐标的中心点换算成屏幕上的左上角 */
	public static Point centerToLeft(float cx, float cy, int w, int h) {
		// Example: cx=640, cy=360, w=200, h=100 at scale 1.5 gives (960-150, 540-75) = (810, 465).
		return new Point((int) (cx * DEV_SCALE_W - w * DEV_SCALE_W / 2), (int) (cy * DEV_SCALE_H - h * DEV_SCALE_H / 2));
	}

	public static Point centerToLeft(float cx, float cy, View v) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		// Here lp.width and lp.height are already screen pixels, so they are halved without
		// scaling; the view must already have layout params.
		return new Point((int) (cx * DEV_SCALE_W - lp.width / 2), (int) (cy * DEV_SCALE_H - lp.height / 2));
	}

	/** 按图片的设计尺寸摆放到设计坐标(x,y)；center为true时(x,y)是中心点 */
	private static void place(View v, int w, int h, ViewGroup layout, float x, float y, boolean center) {
		int sw = (int) (w * DEV_SCALE_W);
		int sh = (int) (h * DEV_SCALE_H);
		// Example: w=200, h=100 at scale 1.5 give sw=300 and sh=150; with x=640, y=360 and center
		// true the view lands at (960-150, 540-75) = (810, 465). sw/2 is integer division, so odd
		// sizes lose half a pixel.
		v.setLayoutParams(new RelativeLayout.LayoutParams(sw, sh));
		float px = x * DEV_SCALE_W;
		float py = y * DEV_SCALE_H;
		if (center) {
			px -= sw / 2;
			py -= sh / 2;
		}
		// Position comes from the translation set by setX and setY, not from layout rules, so the
		// view's layout origin stays at the parent's top-left.
		v.setX(px);
		v.setY(py);
		layout.addView(v);
	}

	private static ImageView addBitmapView(Context context, Object tag, Bitmap bmp, RelativeLayout layout, float x, float y, boolean center) {
		ImageView imgv = new ImageView(context);
		// FIT_XY stretches the bitmap to exactly the scaled layout size.
		imgv.setScaleType(ImageView.ScaleType.FIT_XY);
		imgv.setImageBitmap(bmp);
		// The tag is what removeViewByTag and findViewWithTag use to find the view again.
		imgv.setTag(tag);
		place(imgv, bmp.getWidth(), bmp.getHeight(), layout, x, y, center);
		return imgv;
	}

	public static ImageView addImageView(Context context, Object tag, int resId, RelativeLayout layout, float x, float y, boolean center) {
		return addBitmapView(context, tag, readBitmap(context, resId), layout, x, y, center);
	}

	public static ImageView addImageView(Context context, Object tag, String rawName, RelativeLayout layout, float x, float y, boolean center) {
		return addImageView(context, tag, getRawResourceIdByName(context, rawName), layout, x, y, center);
	}

	public static ImageView addImageView(Context context, int resId, RelativeLayout layout, float x, float y, boolean center) {
		return addImageView(context, null, resId, layout, x, y, center);
	}

	/** 只显示图片左边percent部分（进度条） */
	public static ImageView addImageViewPercent(Context context, Object tag, int resId, RelativeLayout layout, float x, float y, float percent, boolean center) {
		Bitmap bmp = readBitmap(context, resId);
		// Example: a 300 px picture at percent 0.25 gives w = 75. Math.max keeps the width at
		// least 1, because createBitmap rejects a zero width. The view is then sized to the
		// cropped width, so it shrinks rather than clipping a full-size frame.
		int w = Math.max(1, (int) (bmp.getWidth() * percent));
		return addBitmapView(context, tag, Bitmap.createBitmap(bmp, 0, 0, w, bmp.getHeight()), layout, x, y, center);
	}

	public static void changeImageView(Context context, int resId, ImageView imgv) {
		Bitmap bmp = readBitmap(context, resId);
		imgv.setImageBitmap(bmp);
		// Resizes the existing params in place to the new bitmap's scaled size; the X and Y
		// translation is unchanged, so a view placed by its centre shifts its centre when the size
		// changes.
		imgv.getLayoutParams().width = (int) (bmp.getWidth() * DEV_SCALE_W);
		imgv.getLayoutParams().height = (int) (bmp.getHeight() * DEV_SCALE_H);
		imgv.requestLayout();
	}

	/** 按住时显示第二张图片的按钮 */
	public static ImageView addImageViewButton(Context context, Object tag, int normalRes, int pressedRes, RelativeLayout layout, float x, float y, boolean center) {
		Bitmap normal = readBitmap(context, normalRes);
		StateListDrawable states = new StateListDrawable();
		// The pressed entry must be added before the empty state set, because StateListDrawable
		// uses the first matching entry and the empty set matches every state.
		states.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(context.getResources(), readBitmap(context, pressedRes)));
		states.addState(new int[] {}, new BitmapDrawable(context.getResources(), normal));
		ImageView imgv = new ImageView(context) {
			@Override
			public boolean dispatchTouchEvent(MotionEvent event) {
				// 触摸监听会消费事件，所以在这里切换按下状态
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					setPressed(true);
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					setPressed(false);
				}
				return super.dispatchTouchEvent(event);
			}
		};
		imgv.setScaleType(ImageView.ScaleType.FIT_XY);
		imgv.setImageDrawable(states);
		imgv.setTag(tag);
		// Size comes from the normal picture; the pressed picture is stretched to it.
		place(imgv, normal.getWidth(), normal.getHeight(), layout, x, y, center);
		return imgv;
	}

	// ---------------------------------------------------------------------------------------------------
	// 文字
	// ---------------------------------------------------------------------------------------------------

	public static TextView addTextView(Context context, Object tag, String text, boolean bold, RelativeLayout layout, float x, float y, int textSize, int color) {
		TextView tv = createTextView(context, tag, text, bold, textSize, color);
		// Only the position is scaled; no layout params are set, so the view wraps its text.
		tv.setX(x * DEV_SCALE_W);
		tv.setY(y * DEV_SCALE_H);
		layout.addView(tv);
		return tv;
	}

	public static TextView addTextViewByCenter(Context context, Object tag, String text, boolean bold, RelativeLayout layout, float cx, float cy, float w, float h, int textSize, int color) {
		TextView tv = createTextView(context, tag, text, bold, textSize, color);
		tv.setGravity(Gravity.CENTER);
		// w and h are the design size of the box the text is centred in.
		place(tv, (int) w, (int) h, layout, cx, cy, true);
		return tv;
	}

	private static TextView createTextView(Context context, Object tag, String text, boolean bold, int textSize, int color) {
		TextView tv = new TextView(context);
		tv.setTag(tag);
		tv.setText(text);
		tv.setTextColor(color);
		// Text size is in design pixels scaled by the height factor only, e.g. 30 at scale 1.5
		// becomes 45 px; turning off font padding removes the extra space above and below the
		// glyphs.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * DEV_SCALE_H);
		tv.setIncludeFontPadding(false);
		if (bold) {
			tv.setTypeface(Typeface.DEFAULT_BOLD);
		}
		return tv;
	}

	public static void removeViewByTag(ViewGroup layout, Object tag) {
		View v;
		// Loops because findViewWithTag returns one match at a time. It stops if the layout itself
		// carries the tag, since removing it from its parent would not stop it matching. A null
		// tag matches nothing, because View.findViewWithTag returns null for it.
		while ((v = layout.findViewWithTag(tag)) != null && v != layout) {
			((ViewGroup) v.getParent()).removeView(v);
		}
	}

	// ---------------------------------------------------------------------------------------------------
	// 动画
	// ---------------------------------------------------------------------------------------------------

	public static void doAnimator(Context context, View v, int anim, int ms, Animator.AnimatorListener listener) {
		Animator animator;
		if (anim == ANIM_FADE_IN) {
			animator = ObjectAnimator.ofFloat(v, "alpha", 0f, 1f);
		} else if (anim == ANIM_FADE_OUT) {
			// Fade out starts from the current alpha, so a half-faded view does not jump to 1
			// first.
			animator = ObjectAnimator.ofFloat(v, "alpha", v.getAlpha(), 0f);
		} else {
			AnimatorSet as = new AnimatorSet();
			// Fades in while growing from 20% to full size around the view's pivot, which is its
			// centre by default.
			as.playTogether(ObjectAnimator.ofFloat(v, "alpha", 0f, 1f),
					ObjectAnimator.ofFloat(v, "scaleX", 0.2f, 1f),
					ObjectAnimator.ofFloat(v, "scaleY", 0.2f, 1f));
			animator = as;
		}
		// On an AnimatorSet the duration applies to every child animator.
		animator.setDuration(ms);
		if (listener != null) {
			animator.addListener(listener);
		}
		animator.start();
	}

	public static void doAnimr(Context context, View v, int ms, int anim) {
		doAnimator(context, v, anim, ms, null);
	}

	// ---------------------------------------------------------------------------------------------------
	// 声音
	// ---------------------------------------------------------------------------------------------------

	/** 释放旧的播放器并播放音效；没有这个声音时返回null */
	public static MediaPlayer playEffect(Context context, MediaPlayer old, int resId) {
		if (old != null) {
			// Releasing the previous player keeps one effect per caller slot; the caller must
			// store the returned player and pass it back next time.
			old.release();
		}
		// Resource id 0, as getRawResourceIdByName gives for an unknown name, plays nothing;
		// MediaPlayer.create also returns null when it cannot prepare the sound.
		MediaPlayer mp = resId == 0 ? null : MediaPlayer.create(context, resId);
		if (mp != null) {
			mp.start();
		}
		return mp;
	}

	public static MediaPlayer playEffect(Context context, int resId) {
		return playEffect(context, null, resId);
	}

	/** 背景音乐：各界面共用一个，"bgmsoundstop"为1时不播放 */
	public static void createBgm(Context context) {
		// Returns at once while a player exists, so each screen can call this on every resume and
		// still only one track plays; BgmTest checks that a single bgm player is created.
		if (sBgm != null || getIntValueByKey(context, "bgmsoundstop") == 1) {
			return;
		}
		sBgm = MediaPlayer.create(context, R.raw.bgm);
		// If create fails, sBgm stays null and the next call tries again.
		if (sBgm != null) {
			sBgm.setLooping(true);
			sBgm.start();
		}
	}

	public static void stopBgm() {
		if (sBgm != null) {
			sBgm.stop();
			sBgm.release();
			// Clearing the field lets the next createBgm build a fresh player.
			sBgm = null;
		}
	}

	// ---------------------------------------------------------------------------------------------------
	// 其它
	// ---------------------------------------------------------------------------------------------------

	/** 可在任意线程调用 */
	public static void showAToast(final Context context, final String text, final boolean isLong) {
		// Posting to the main looper lets background threads such as the payment thread show
		// toasts; the toast appears only after the main thread finishes its current work.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static int getIntValueByKey(Context context, String key) {
		// A key that was never stored reads as 0.
		return CzUpdateUnity.getIntValueByKeyAndDefReturn(context, key, 0);
	}

	public static void setIntValueByKey(Context context, String key, int value) {
		CzUpdateUnity.setIntValueByKey(context, key, value);
	}

	public static void makeDirectory(String dir) {
		CzUpdateUnity.makeDirectory(dir);
	}

	public static boolean isApplicationInForeground(Context context) {
		return CzUpdateAPK.isApplicationInForeground(context);
	}

	public static String getAppVersionName(Context context) {
		try {
			// Any failure in the lookup returns an empty name instead of throwing.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/** 删除文件或整个文件夹；isFullPath为false时path相对于DEVICE_SAVE_DIR */
	public static void deleteExistFileInDeviceRelativePath(String path, boolean isFullPath) {
		// Example: "videos/a" with isFullPath false deletes DEVICE_SAVE_DIR + "/videos/a" and
		// everything inside it.
		deleteFile(new File(isFullPath ? path : DEVICE_SAVE_DIR + "/" + path));
	}

	private static void deleteFile(File f) {
		// listFiles returns null for a plain file or a missing path, which ends the recursion;
		// children go first because File.delete fails on a directory that is not empty.
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteFile(c);
			}
		}
		// The result of delete is ignored, so a missing path does nothing.
		f.delete();
	}
}
