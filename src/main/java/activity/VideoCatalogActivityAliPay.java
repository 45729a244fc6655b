/*
 * Shows a ten-item video catalogue, moves a highlight border over a two-row grid with the D-pad,
 * and either starts PlayerActivity for the chosen item or opens a purchase dialog that pays
 * through AliSDKPurchase. Key input drives a three-state focus in mLayerFocus: catalogue, purchase
 * dialog, and payment in progress. The optional on-screen buttons feed the same onKeyDown.
 * Purchase status comes back through mServHandler, which swaps the locked or unlocked background,
 * draws price digits, keeps polling while the dialog is open, and shows a success image that the
 * next key press dismisses. The selected item lives in the static mMapItemTag, so it survives
 * between instances and can be preset with setMapItem.
 */
package activity;

import alipay.AliSDKPurchase;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.cheerz.cziptv_swmf4.R;

import com.umeng.analytics.MobclickAgent;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import common.GlobalData;
import common.GlobalTools;
import common.SWMF;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import network.CzHttpNetworkUtils;

@SuppressLint("ClickableViewAccessibility")
public class VideoCatalogActivityAliPay extends Activity
{
	private Context mContext;
	private RelativeLayout     mRLayout;
	/**
	 * Which layer owns key input: CATA_LAYER moves and opens items, PURCHASE_LAYER waits for Enter
	 * or Back, and ALISDK_LAYER takes the keys but acts on none until the payment callback sets it
	 * back to CATA_LAYER.
	 */
	private LAYER_NO mLayerFocus = LAYER_NO.CATA_LAYER;

	/**
	 * View tags used with findViewWithTag and SWMF.removeViewByTag; price digits use TAG_DG_PRICE
	 * + i, one tag per character (23, 24 and so on).
	 */
	private final Integer TAG_BG = 20;
	private final Integer TAG_DG_BG = 21;
	private final Integer TAG_DG_QRCODE = 22;
	private final Integer TAG_DG_PRICE = 23;
	private final Integer TAG_DG_SUCC = 40;
	
	/**
	 * Tags of the on-screen arrow, home and back buttons; onTouch compares a view's tag against
	 * these by identity to choose the key code it simulates.
	 */
	private String TAG_TO_L = "goto_left";
	private String TAG_TO_R = "goto_right";
	private String TAG_TO_T = "goto_top";
	private String TAG_TO_B = "goto_bottom";
	private String TAG_TO_HOME = "goto_home";
	private String TAG_TO_BACK = "goto_back";
	
	//判断是否显示购买成功的dialog
	private boolean mIsShowDGSucc = false;

	/**
	 * Tag of the highlighted item, one of M_ITEM_GO_1 to M_ITEM_GO_10; being static, the selection
	 * carries over to the next instance of this activity and starts on item 1.
	 */
	public static Object mMapItemTag;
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

	private final String TAG_ITEM_BD = "item_border";


	/**
	 * Rows 1 and 2 hold the ten item tags in screen order, surrounded by null cells, so a move
	 * from any item reads a cell that exists and is null at the edges. From item 5 (row 1, column
	 * 5), Right reads column 6, finds null and stays put; Down reads row 2 column 5 and moves to
	 * item 10.
	 */
	public static Integer[][] mMap = {
		{null, null, null, null, null, null, null, null, null, null, null, null,},
		{null, M_ITEM_GO_1, M_ITEM_GO_2, M_ITEM_GO_3, M_ITEM_GO_4, M_ITEM_GO_5, null,},
		{null, M_ITEM_GO_6, M_ITEM_GO_7, M_ITEM_GO_8, M_ITEM_GO_9, M_ITEM_GO_10, null,},
		{null, null, null, null, null, null, null, null, null, null, null, null,},
	};

	static
	{
		mMapItemTag = M_ITEM_GO_1;
	}
	
	/**
	 * Preselects item cno (1-based) only if it lies within GlobalData.videoCount; otherwise the
	 * selection is left unchanged. For cno 3 the tag becomes 1 - 1 + 3 = 3, which is M_ITEM_GO_3.
	 */
	public static void setMapItem(int cno)
	{
		if((cno >= 1) && (cno <= GlobalData.videoCount))
		{
			mMapItemTag = M_ITEM_GO_1 - 1 + cno;
		}
	}
	
	/**
	 * The result equals the item's cno, because initMapItemInfo pairs tag M_ITEM_GO_n with cno n.
	 */
	public static int getMapItem()
	{
		return (Integer)mMapItemTag;
	}

	//支付宝支付结果回调
	Handler alipayHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mContext = VideoCatalogActivityAliPay.this;
		mRLayout = new RelativeLayout(mContext);
		mRLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		// The whole screen is built in code on this one RelativeLayout; every later view is added
		// to it and found again by its tag.
		setContentView(mRLayout);

		// Item positions and video ids must be filled before anything reads mMapItemInfo;
		// onResume's updateMapItem depends on them.
		initMapItemInfo();
		// The background is added before the on-screen buttons so that they are drawn above it.
		addBg();

		createVirtualKeyboard();
	}

	@Override
	protected void onResume()
	{
		SWMF.createBgm(mContext);
		MobclickAgent.onResume(this);
		MiStatInterface.recordPageStart(this, "视频点播界面");
		// Places the border, or slides it, to the stored selection, which setMapItem may have
		// changed while this screen was hidden.
		updateMapItem();
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		MobclickAgent.onPause(this);
		MiStatInterface.recordPageEnd();
		// When the app itself has left the foreground, not just this screen, the music stops and
		// the whole process exits.
		boolean curApp = SWMF.isApplicationInForeground(mContext);
		if(curApp == false)
		{
			SWMF.stopBgm();
			System.exit(0);
		}
		super.onPause();
	}
	
    //根据GlobalData.sBoughtAll判断是显示锁着的背景还是解锁着的背景
	private void addBg()
	{
		// An existing background view is reused, so repeated calls after each purchase query swap
		// the image instead of stacking views. Values of sBoughtAll other than 0 and 1 leave the
		// screen as it is.
		ImageView imgv = (ImageView) mRLayout.findViewWithTag(TAG_BG);
		if(GlobalData.sBoughtAll == 0)
		{
			if(imgv == null)
			{
				imgv = SWMF.addImageView(mContext, R.raw.vcat_lock_bg, mRLayout, 0, 0, false);
			}
			else
			{
				SWMF.changeImageView(mContext, R.raw.vcat_lock_bg, imgv);
			}
		}
		else if(GlobalData.sBoughtAll == 1)
		{
			if(imgv == null)
			{
				imgv = SWMF.addImageView(mContext, R.raw.vcat_bg, mRLayout, 0, 0, false);
			}
			else
			{
				SWMF.changeImageView(mContext, R.raw.vcat_bg, imgv);
			}
		}
		if(imgv!= null)
		{
			// The tag is set on every call so that a newly added view is found on the next call.
			imgv.setTag(TAG_BG);
		}
	}
	
	private void initMapItemInfo()
	{
		// Two rows of five items: y is 280 or 553, and x runs from 206 to 1069 in steps of about
		// 216. GlobalData.videoinfo must hold keys v1 to v10, each an array whose [0] is the lid
		// and [1] the vid that are passed to PlayerActivity.
		mMapItemInfo[0] = new MapItemInfo();
		mMapItemInfo[0].cno = 1;
		mMapItemInfo[0].cx = 206;
		mMapItemInfo[0].cy = 280;
		mMapItemInfo[0].tag = M_ITEM_GO_1;
		mMapItemInfo[0].lid = GlobalData.videoinfo.get("v1")[0];
		mMapItemInfo[0].vid = GlobalData.videoinfo.get("v1")[1];
		mMapItemInfo[1] = new MapItemInfo();
		mMapItemInfo[1].cno = 2;
		mMapItemInfo[1].cx = 421;
		mMapItemInfo[1].cy = 280;
		mMapItemInfo[1].tag = M_ITEM_GO_2;
		mMapItemInfo[1].lid = GlobalData.videoinfo.get("v2")[0];
		mMapItemInfo[1].vid = GlobalData.videoinfo.get("v2")[1];
		mMapItemInfo[2] = new MapItemInfo();
		mMapItemInfo[2].cno = 3;
		mMapItemInfo[2].cx = 637;
		mMapItemInfo[2].cy = 280;
		mMapItemInfo[2].tag = M_ITEM_GO_3;
		mMapItemInfo[2].lid = GlobalData.videoinfo.get("v3")[0];
		mMapItemInfo[2].vid = GlobalData.videoinfo.get("v3")[1];
		mMapItemInfo[3] = new MapItemInfo();
		mMapItemInfo[3].cno = 4;
		mMapItemInfo[3].cx = 853;
		mMapItemInfo[3].cy = 280;
		mMapItemInfo[3].tag = M_ITEM_GO_4;
		mMapItemInfo[3].lid = GlobalData.videoinfo.get("v4")[0];
		mMapItemInfo[3].vid = GlobalData.videoinfo.get("v4")[1];
		mMapItemInfo[4] = new MapItemInfo();
		mMapItemInfo[4].cno = 5;
		mMapItemInfo[4].cx = 1069;
		mMapItemInfo[4].cy = 280;
		mMapItemInfo[4].tag = M_ITEM_GO_5;
		mMapItemInfo[4].lid = GlobalData.videoinfo.get("v5")[0];
		mMapItemInfo[4].vid = GlobalData.videoinfo.get("v5")[1];
		mMapItemInfo[5] = new MapItemInfo();
		mMapItemInfo[5].cno = 6;
		mMapItemInfo[5].cx = 206;
		mMapItemInfo[5].cy = 553;
		mMapItemInfo[5].tag = M_ITEM_GO_6;
		mMapItemInfo[5].lid = GlobalData.videoinfo.get("v6")[0];
		mMapItemInfo[5].vid = GlobalData.videoinfo.get("v6")[1];
		mMapItemInfo[6] = new MapItemInfo();
		mMapItemInfo[6].cno = 7;
		mMapItemInfo[6].cx = 421;
		mMapItemInfo[6].cy = 553;
		mMapItemInfo[6].tag = M_ITEM_GO_7;
		mMapItemInfo[6].lid = GlobalData.videoinfo.get("v7")[0];
		mMapItemInfo[6].vid = GlobalData.videoinfo.get("v7")[1];
		mMapItemInfo[7] = new MapItemInfo();
		mMapItemInfo[7].cno = 8;
		mMapItemInfo[7].cx = 637;
		mMapItemInfo[7].cy = 553;
		mMapItemInfo[7].tag = M_ITEM_GO_8;
		mMapItemInfo[7].lid = GlobalData.videoinfo.get("v8")[0];
		mMapItemInfo[7].vid = GlobalData.videoinfo.get("v8")[1];
		mMapItemInfo[8] = new MapItemInfo();
		mMapItemInfo[8].cno = 9;
		mMapItemInfo[8].cx = 853;
		mMapItemInfo[8].cy = 553;
		mMapItemInfo[8].tag = M_ITEM_GO_9;
		mMapItemInfo[8].lid = GlobalData.videoinfo.get("v9")[0];
		mMapItemInfo[8].vid = GlobalData.videoinfo.get("v9")[1];
		mMapItemInfo[9] = new MapItemInfo();
		mMapItemInfo[9].cno = 10;
		mMapItemInfo[9].cx = 1069;
		mMapItemInfo[9].cy = 553;
		mMapItemInfo[9].tag = M_ITEM_GO_10;
		mMapItemInfo[9].lid = GlobalData.videoinfo.get("v10")[0];
		mMapItemInfo[9].vid = GlobalData.videoinfo.get("v10")[1];
	}

	/**
	 * Receives replies to GlobalData.getServerData, told apart by msg.obj being SERV_TAG BOUGHT,
	 * BOUGHTLOOP or PRICE.
	 */
	Handler mServHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Object obj = msg.obj;
			if (obj.equals(GlobalData.SERV_TAG.BOUGHT))
			{
				// Only an arg1 of 1 is acted on. The background is then refreshed, and if
				// everything is bought and no success image is on screen yet, the image is shown
				// and the purchase is logged to both analytics SDKs.
				if (msg.arg1 == 1)
				{
					addBg();
					if (GlobalData.sBoughtAll == 1)
					{
						ImageView imgv = (ImageView) mRLayout.findViewWithTag(TAG_DG_SUCC);
						if (imgv == null)
						{
							// Set together with the image, so that the next key press removes it
							// in onKeyDown.
							mIsShowDGSucc = true;
							SWMF.addImageView(mContext, TAG_DG_SUCC, R.raw.dg_succ, mRLayout, 0, 0, false);
                            //小米统计sdk记录数据
							String ordermsg = "设备码:" + GlobalData.mysn   + " , " +
                                               "记录时间:" + GlobalTools.getToday(true) +
                                               "渠道ID:" + GlobalData.sPlatformId;
			                MiStatInterface.recordStringPropertyEvent("payment_success", "order_succ", ordermsg);
                            //umeng计数
			                HashMap<String, String> map = new HashMap<String, String>();
			                map.put("sn", GlobalData.mysn);
		                    map.put("record_time", GlobalTools.getToday(true));
		                    map.put("platform_id", ""+GlobalData.sPlatformId);
		                    MobclickAgent.onEvent(mContext, "payment_success", map);
						}
					}
				}
			}
			else if (obj.equals(GlobalData.SERV_TAG.BOUGHTLOOP))
			{
				// Reply to the polling that mQrcodeHandler starts once the QR code appears.
				if (msg.arg1 == 1)
				{
					if (GlobalData.sBoughtAll == 1)
					{
						ImageView imgv = (ImageView) mRLayout.findViewWithTag(TAG_DG_SUCC);
						if (imgv == null)
						{
							// The dialog is closed before the success image is shown, so focus
							// returns to the catalogue underneath.
							mLayerFocus = LAYER_NO.CATA_LAYER;
							removePurchaseView();
							addBg();
							
							mIsShowDGSucc = true;
							SWMF.addImageView(mContext, TAG_DG_SUCC, R.raw.dg_succ, mRLayout, 0, 0, false);
                            //小米统计sdk记录数据
							String ordermsg = "设备码:" + GlobalData.mysn   + " , " +
                                               "记录时间:" + GlobalTools.getToday(true) +
                                               "渠道ID:" + GlobalData.sPlatformId;
			                MiStatInterface.recordStringPropertyEvent("payment_success", "order_succ", ordermsg);
							//umeng计数
			                HashMap<String, String> map = new HashMap<String, String>();
			                map.put("sn", GlobalData.mysn);
		                    map.put("record_time", GlobalTools.getToday(true));
		                    map.put("platform_id", ""+GlobalData.sPlatformId);
		                    MobclickAgent.onEvent(mContext, "payment_success", map);
						}
					}
					else if ((GlobalData.sBoughtAll == 0) && (mLayerFocus == LAYER_NO.PURCHASE_LAYER))
					{
						// Still unpaid while the dialog is open, so the server is asked again
						// after GlobalData.CK_LOOP_TIME. The loop ends once payment is seen or
						// focus leaves PURCHASE_LAYER, because no further request is posted then.
						new Handler().postDelayed(new Runnable()
						{
							public void run()
							{
								GlobalData.getServerData(GlobalData.SERV_TAG.BOUGHTLOOP, mContext, mServHandler);
							}
						}, GlobalData.CK_LOOP_TIME);
					}
				}
			}
			else if (obj.equals(GlobalData.SERV_TAG.PRICE))
			{
				// Digits are drawn only if the dialog is still open when the reply arrives, so a
				// Back press made before that leaves nothing to clean up.
				if(mLayerFocus == LAYER_NO.PURCHASE_LAYER)
				{
					// Each character becomes one image named num_dg_ plus that character, spaced
					// 32 apart. The start x depends on the price: 548 below 10, 523 below 20, 531
					// otherwise. For a price of 15 the digits land at x 523 and 555 with tags 23
					// and 24.
					String sStrPrice = String.valueOf(GlobalData.sPrice);
					for (int i = 0; i < sStrPrice.length(); i++)
					{
						String str = sStrPrice.substring(i, i + 1);
						if (GlobalData.sPrice < 10)
						{
							SWMF.addImageView(mContext, TAG_DG_PRICE + i, "num_dg_" + str, mRLayout, 32 * i + 548, 450, false);
						}
						else
						{
							if (GlobalData.sPrice < 20)
							{
								SWMF.addImageView(mContext, TAG_DG_PRICE + i, "num_dg_" + str, mRLayout, 32 * i + 523, 450, false);
							}
							else
							{
								SWMF.addImageView(mContext, TAG_DG_PRICE + i, "num_dg_" + str, mRLayout, 32 * i + 531, 450, false);
							}
						}
					}
				}
			}
		}
	};
	
	/**
	 * Created with the activity, so it runs on the main thread and receives the bitmap that
	 * getBitmapFromURLRunner downloads; the image is added only while the purchase dialog is open.
	 */
	Handler mQrcodeHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(mLayerFocus == LAYER_NO.PURCHASE_LAYER)
			{
				SWMF.removeViewByTag(mRLayout, TAG_DG_QRCODE); // 先移除旧的二维码
				Bitmap bmp = (Bitmap) msg.obj;
				if (bmp != null)
				{
					ImageView imgv = new ImageView(mContext);
					imgv.setImageBitmap(bmp);
					
					// The view is scaled about its centre (the default pivot) to fill 164 by 164
					// scaled units, so x and y shift an unscaled view as wide as the bitmap by
					// half the size difference. A 328-pixel bitmap with DEV_SCALE_W 1 gets a scale
					// of 0.5 and x = 733 + (164 - 328) / 2 = 651, which puts its visible left edge
					// at 733.
					float w = bmp.getWidth();
					float h = bmp.getHeight();
					float tarw = 164 * SWMF.DEV_SCALE_W;
					float tarh = 164 * SWMF.DEV_SCALE_H;
					float scaleX = tarw / w;
					float scaleY = tarh / h;
					float x = 733 * SWMF.DEV_SCALE_W + (tarw - w) * 0.5f;
					float y = 288 * SWMF.DEV_SCALE_H + (tarh - h) * 0.5f;
					
					imgv.setScaleX(scaleX);
					imgv.setScaleY(scaleY);
					imgv.setX(x);
					imgv.setY(y);
					imgv.setTag(TAG_DG_QRCODE);
					mRLayout.addView(imgv);
					
					// Polling for payment starts only after the code is visible.
					GlobalData.getServerData(GlobalData.SERV_TAG.BOUGHTLOOP, mContext, mServHandler);
				}
			}
			
		}
	};

	/**
	 * Fades in the dialog frame and requests the price; mServHandler's PRICE branch draws the
	 * digits later.
	 */
	private void addPurchaseView()
	{
		ImageView imgv = SWMF.addImageView(mContext, TAG_DG_BG, R.raw.dg_frame_sdk, mRLayout, 0, 0, false);
		SWMF.doAnimator(mContext, imgv, SWMF.ANIM_FADE_IN, 200, null);
		
		GlobalData.getServerData(GlobalData.SERV_TAG.PRICE, mContext, mServHandler);
		
	}

	/**
	 * The frame and the QR code fade out over 200 ms, then a delayed task removes whichever of
	 * them still exists. Price digits are removed at once, one tag per character of the current
	 * price, which matches how they were added.
	 */
	private void removePurchaseView()
	{
		ImageView imgv = (ImageView) mRLayout.findViewWithTag(TAG_DG_BG);
		ImageView imgv2 = (ImageView) mRLayout.findViewWithTag(TAG_DG_QRCODE);
		if (imgv2 != null)
		{
			SWMF.doAnimator(mContext, imgv2, SWMF.ANIM_FADE_OUT, 200, null);
		}
		if (imgv != null)
		{
			SWMF.doAnimator(mContext, imgv, SWMF.ANIM_FADE_OUT, 200, null);
		}

		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				ImageView imgv = (ImageView) mRLayout.findViewWithTag(TAG_DG_BG);
				ImageView imgv2 = (ImageView) mRLayout.findViewWithTag(TAG_DG_QRCODE);
				if (imgv != null)
				{
					imgv.clearAnimation();
					SWMF.removeViewByTag(mRLayout, TAG_DG_BG);
				}
				if (imgv2 != null)
				{
					imgv2.clearAnimation();
					SWMF.removeViewByTag(mRLayout, TAG_DG_QRCODE);
				}
			}
		}, 200);

		String sStrPrice = String.valueOf(GlobalData.sPrice);
	    for(int i = 0; i < sStrPrice.length(); i++)
	    {
		    SWMF.removeViewByTag(mRLayout, TAG_DG_PRICE + i);
	    }
	}


	/**
	 * Downloads an image from src and passes it to mQrcodeHandler. Because it opens a network
	 * connection, it must run off the main thread. A null decode or any exception only prints a
	 * message, and the dialog is left without a code.
	 */
	class getBitmapFromURLRunner implements Runnable
	{
		String src;

		public getBitmapFromURLRunner(String src)
		{
			this.src = src;
		}

		public void run()
		{
			try
			{

				URL url = new URL(src); // 根据链接来获取图片流
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.connect();

				InputStream input = connection.getInputStream();
				Bitmap myBitmap = BitmapFactory.decodeStream(input);

				if (myBitmap != null)
				{
					Message m = new Message();
					m.obj = myBitmap;
					m.what = 1;
					mQrcodeHandler.sendMessage(m);
				}
				else
				{
					System.out.println("获取二维码失败");
				}
			}
			catch (Exception e)
			{
				System.out.println("获取二维码失败");
				e.printStackTrace();
			}
		}

	}

	@SuppressLint("NewApi")
	private void createVirtualKeyboard()
	{
		// The on-screen D-pad, home and back buttons are added only when SWMF.TEST_TYPE is
		// TEST_OPEN; each forwards its touches through onTouch.
		if(SWMF.TEST_TYPE == SWMF.TEST_OPEN)
		{
			ImageView img = SWMF.addImageViewButton(mContext, TAG_TO_T, R.raw.v_btn_tot_1, R.raw.v_btn_tot_2, mRLayout, 1093, 451, false);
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

		    img = SWMF.addImageViewButton(mContext, TAG_TO_BACK, R.raw.v_btn_back, R.raw.v_btn_back, mRLayout, 1015, 600, false);
		    img.setAlpha(0.8f);
		    img.setOnTouchListener(new onTouch());
		}
	}

	/**
	 * Returns true for Enter, the four arrows and Back in every layer; other keys return false
	 * unless a success image is showing.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean res = false;
		// The success image takes the first key of any kind, so dismissing it never also moves the
		// border or opens anything.
		if (mIsShowDGSucc)
		{
			mIsShowDGSucc = false;
			SWMF.removeViewByTag(mRLayout, TAG_DG_SUCC);
			res = true;
		}
		else
		{
			if ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER))
			{
				if(mLayerFocus == LAYER_NO.CATA_LAYER)
				{
					proEnterKeyEvent();
				}
				else if (mLayerFocus == LAYER_NO.PURCHASE_LAYER)
				{
					// Focus switches to ALISDK_LAYER before payment starts, so further Enter
					// presses cannot start a second payment while this one runs.
					mLayerFocus = LAYER_NO.ALISDK_LAYER;
					processAliPay();
				}
				res = true;
			}
			else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
			{
				if(mLayerFocus == LAYER_NO.CATA_LAYER)
				{
					proMapItemTagByKeyDown(keyCode);
				}
				res = true;
			}
			else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
			{
				if(mLayerFocus == LAYER_NO.CATA_LAYER)
				{
					proMapItemTagByKeyDown(keyCode);
				}
				res = true;
			}
			else if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
			{
				if(mLayerFocus == LAYER_NO.CATA_LAYER)
				{
					proMapItemTagByKeyDown(keyCode);
				}
				res = true;
			}
			else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
			{
				if(mLayerFocus == LAYER_NO.CATA_LAYER)
				{
					proMapItemTagByKeyDown(keyCode);
				}
				res = true;
			}
			else if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				if(mLayerFocus == LAYER_NO.CATA_LAYER)
				{
					exitActivity();
				}
				else if (mLayerFocus == LAYER_NO.PURCHASE_LAYER)
				{
					// Back closes the dialog and then asks for the purchase status again, so the
					// background matches the latest state.
					mLayerFocus = LAYER_NO.CATA_LAYER;
					removePurchaseView();
					GlobalData.getServerData(GlobalData.SERV_TAG.BOUGHT, mContext, mServHandler);
				}
				res = true;
			}
		}

		return res;
	}
	
	/**
	 * Finds the row and column of the current tag in mMap, then selects the neighbouring cell in
	 * the key's direction if it is not null. Nothing happens when the tag is not in the grid.
	 */
	private void proMapItemTagByKeyDown(int keyCode)
	{
		int curR = -1;
		int curC = -1;
		
		boolean found = false;
		for(int i = 0; (i < mMapRow) && !found; i++)
		{
			for(int j = 0; j < mMapCol; j++)
			{
				// This compares Integer references; it matches because boxing small ints such as 1
				// to 10 yields shared cached instances, which the M_ITEM_GO constants also are.
				if(mMap[i][j] == mMapItemTag)
				{
					found = true;
					curR = i;
					curC = j;
					break;
				}
			}
		}
		if((curR != -1) && (curC != -1))
		{
			if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
			{
				if(mMap[curR][curC - 1] != null)
				{
					Integer tag = mMap[curR][curC - 1];
					proDirectKeyEvent(tag);
				}
			}
			else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
			{
				if(mMap[curR][curC + 1] != null)
				{
					Integer tag = mMap[curR][curC + 1];
					proDirectKeyEvent(tag);
				}
			}
			else if(keyCode == KeyEvent.KEYCODE_DPAD_UP)
			{
				if(mMap[curR - 1][curC] != null)
				{
					Integer tag = mMap[curR - 1][curC];
					proDirectKeyEvent(tag);
				}
			}
			else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
			{
				if(mMap[curR + 1][curC] != null)
				{
					Integer tag = mMap[curR + 1][curC];
					proDirectKeyEvent(tag);
				}
			}
		}
	}
	
	/**
	 * Without a network only a toast is shown. Otherwise items 1 and 6, the first item of each
	 * row, play when nothing is bought, every item plays once sBoughtAll is 1, and any other case
	 * opens the purchase dialog.
	 */
	private void proEnterKeyEvent()
	{
		//没有联网 弹出提示信息：
		if (CzHttpNetworkUtils.checkNetworkInfo(mContext) == CzHttpNetworkUtils.TYPE_NO_CONNECT)
		{
			SWMF.showAToast(mContext, "请检查WIFI网络", false);
		}
		else
		{
			boolean goVideo = false;
			int index = getMapInfoIndexByTag(mMapItemTag);
			int lid = mMapItemInfo[index].lid;
			int vid = mMapItemInfo[index].vid;
			int cno = mMapItemInfo[index].cno;

			if (GlobalData.sBoughtAll == 0)
			{
				if ((cno == 1) || (cno == 6))
				{
					goVideo = true;
				}
			}
			else if (GlobalData.sBoughtAll == 1)
			{
				goVideo = true;
			}

			if (goVideo)
			{
				// Music stops before the player starts; onResume starts it again on return.
				SWMF.stopBgm();
				Intent intent = new Intent(this, PlayerActivity.class);
				intent.putExtra("course_no", cno);
				intent.putExtra("lid", lid);
				intent.putExtra("vid", vid);
				startActivity(intent);

				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

			}
			else
			{
				mLayerFocus = LAYER_NO.PURCHASE_LAYER;
				addPurchaseView();	
			}
		}
	}
	
	/**
	 * A move to the tag already selected is ignored, so the border is not animated again.
	 */
	private void proDirectKeyEvent(Object tag)
	{
		if(tag.equals(mMapItemTag) == false)
		{
			mMapItemTag = tag;
			updateMapItem();
		}
	}

	/**
	 * Must match the ten entries that initMapItemInfo fills, because getMapInfoIndexByTag walks
	 * the whole array and reads each element's tag.
	 */
	private int mMapItemCount = 10;
	MapItemInfo[] mMapItemInfo = new MapItemInfo[mMapItemCount] ;

	/**
	 * mMapRow is 4 and mMapCol is 7, the length of row 1; rows 0 and 3 are longer, but only their
	 * first seven cells are ever scanned or read.
	 */
	private int mMapRow = mMap.length;
	private int mMapCol = mMap[1].length;
		
	/**
	 * For each item, cno is the course number sent to the player, cx and cy are the border
	 * position, and tag is the matching mMap value.
	 */
	class MapItemInfo
	{
		int cno;
		float cx;
		float cy;
		int lid;
		int vid;
		Object tag;
	}
	
	/**
	 * Selects the item whose tag is stored on the clicked view.
	 */
	class onMapItemClick implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			
			proDirectKeyEvent(v.getTag());
			
		}
	}
    /**
     * 更新边框的值
     */
	private void updateMapItem()
	{
		// The first call creates the border at the item. Later calls animate it over 150 ms to the
		// point that SWMF.centerToLeft derives from the item's cx and cy, keeping the scale at 1.
		int index = getMapInfoIndexByTag(mMapItemTag);
		float cx = mMapItemInfo[index].cx;
		float cy = mMapItemInfo[index].cy;
		
		ImageView v = (ImageView) mRLayout.findViewWithTag(TAG_ITEM_BD);
		if (v == null)
		{
			SWMF.addImageView(mContext, TAG_ITEM_BD, "vcat_border", mRLayout, cx, cy, true);
		}
		else
		{
			Point p = SWMF.centerToLeft(cx, cy, v);
			borderAnimateMove(p.x, p.y, 1, 1, 150, v);
		}
	}
	/**
	 * Plays the x, y and scale animations as one set, so position and size change together over ms
	 * milliseconds.
	 */
	private void borderAnimateMove(float x,float y, float scaleX,float scaleY, int ms,ImageView imgv)
	{
		ObjectAnimator a1 = ObjectAnimator.ofFloat(imgv, "x", x);
        ObjectAnimator a2 = ObjectAnimator.ofFloat(imgv, "y", y);
        ObjectAnimator a3 = ObjectAnimator.ofFloat(imgv, "scaleX", scaleX);
        ObjectAnimator a4 = ObjectAnimator.ofFloat(imgv, "scaleY", scaleY);
        AnimatorSet as = new AnimatorSet();
        as.playTogether(a1,a2,a3,a4);
        as.setDuration(ms);
        as.start();
	}
	/**
	 * Linear search by tag equality; falls back to index 0, item 1, when no entry matches.
	 */
	private int getMapInfoIndexByTag(Object tag)
	{
		int index = 0;
		for(int i = 0; i < mMapItemInfo.length; i++)
		{
			if(mMapItemInfo[i].tag.equals(tag))
			{
				index = i;
				break;
			}
		}
		return index;
	}
    /**
     * 发起支付宝支付
     */
	private void processAliPay()
	{
		// The progress dialog stays up until the payment handler runs, and a new handler is
		// created for each attempt.
		GlobalData.openProgress(mContext, "正在处理订单信息");
		alipayHandler = new Handler()
		{
			public void handleMessage(Message msg) {
				// A what of 1 means success; 2 and 3 carry a message string in obj, which is shown
				// as it is. Every outcome, other what values included, then closes the progress
				// dialog, returns to the catalogue, removes the purchase dialog and queries BOUGHT
				// again. That reply unlocks the background and shows the success image when the
				// server reports everything bought.
				switch (msg.what)
		        {
		            case 1:
		            {
		            	SWMF.showAToast(mContext, "支付成功", false);
		                break;
		            }
		            case 2:
		            {
		            	SWMF.showAToast(mContext, (String)msg.obj, false);
		                break;
		            }
		            case 3:
		            {
		            	SWMF.showAToast(mContext, (String)msg.obj, false);
		            	break;
		            }
		        }
				mLayerFocus = LAYER_NO.CATA_LAYER;
				GlobalData.closeProgress();
				removePurchaseView();
				GlobalData.getServerData(GlobalData.SERV_TAG.BOUGHT, mContext, mServHandler);
			}
		};
		new AliSDKPurchase().doAliSDKBuy(mContext, alipayHandler);
	}

    
	/**
	 * Turns presses on the on-screen buttons into simulated key calls with a null KeyEvent, with
	 * home acting as Enter. Only the arrows also call onKeyUp on release, and every touch is
	 * consumed.
	 */
	class onTouch implements View.OnTouchListener
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			Object tag = v.getTag();
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				int keyCode = 0;
				if(tag == TAG_TO_HOME)
				{
					keyCode = KeyEvent.KEYCODE_ENTER;
					onKeyDown(keyCode, null);
				}
				else if(tag == TAG_TO_BACK)
				{
					keyCode = KeyEvent.KEYCODE_BACK;
					onKeyDown(keyCode, null);
				}
				else if (tag == TAG_TO_T)
				{
					keyCode = KeyEvent.KEYCODE_DPAD_UP;
					onKeyDown(keyCode, null);
				}
				else if(tag == TAG_TO_B)
				{
					keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
					onKeyDown(keyCode, null);
				}
				else if(tag == TAG_TO_L)
				{
					keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
					onKeyDown(keyCode, null);
				}
				else if(tag == TAG_TO_R)
				{
					keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
					onKeyDown(keyCode, null);
				}
			}
			else if(event.getAction() == MotionEvent.ACTION_UP)
			{
				int keyCode = 0;
				if(tag == TAG_TO_T)
				{
					keyCode = KeyEvent.KEYCODE_DPAD_UP;
					onKeyUp(keyCode, null);
				}
				else if(tag == TAG_TO_B)
				{
					keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
					onKeyUp(keyCode, null);
				}
				else if(tag == TAG_TO_L)
				{
					keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
					onKeyUp(keyCode, null);
				}
				else if(tag == TAG_TO_R)
				{
					keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
					onKeyUp(keyCode, null);
				}
			}
			return true;
		}
	}

	enum LAYER_NO                                        
	{                                                                 
		CATA_LAYER,                                  
		PURCHASE_LAYER,           
		ALISDK_LAYER;
	}

	/**
	 * Reached only from the catalogue layer; Back inside the dialog closes the dialog instead.
	 */
	private void exitActivity()
	{
		this.finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

		System.gc();
	}
}
