/*
 * Static helpers that derive a device identifier from a network interface's MAC address as
 * uppercase hex, look up the local IP address and format the current date. They also keep a
 * progress dialog of their own, separate from GlobalData.gProgress. runCheckUUID scans the
 * interfaces and falls back to getLocalMacAddressFromIp, which resolves the interface through
 * getLocalIpAddress. ResVideo is a private task that shows that dialog, sets a video URI and
 * starts playback once the media is prepared.
 */
package common;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.VideoView;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

@SuppressLint("SimpleDateFormat")
public class GlobalTools {

	
	public static void loadData(final Context context) {
		
	}
	
	public static void saveData(final Context context) {
		
	}
	
	/**
	 * Same open-once and close-and-clear rules as GlobalData's dialog, but a separate instance, so
	 * closing one does not close the other.
	 */
	public static ProgressDialog gProgress = null;
	public static void openProgress(Context context, String message) {
		if (gProgress == null) {
			gProgress = BaseHelper.showProgress(context, null, message, false, true);
		}
	}
	
	public static void closeProgress() {
		try {
			if (gProgress != null) {
				gProgress.dismiss();
				gProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    //优先取有线网卡MAC，其次无线网卡，最后按本机IP查找
    @SuppressLint({"DefaultLocale","NewApi"}) public static String runCheckUUID(Context context)
    {
    	try {
          // Returns on whichever eth or wlan interface comes first in enumeration order; the
          // IP-based lookup runs only when neither is found or enumeration throws.
          for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); )
          {
            NetworkInterface intf = en.nextElement();
            String mname = intf.getName();
            String sign = "";
            // The name must be at least 4 characters to yield a 3-character prefix, so "eth0"
            // matches but a bare "eth" does not. Likewise "wlan" itself fails the length check
            // below, while "wlan0" passes.
            if (mname.length() > 3) {
              sign = mname.substring(0, 3);
            }
            if (sign.equals("eth"))
            {
              Log.e("eth", byte2hex(intf.getHardwareAddress()).toUpperCase());
              return byte2hex(intf.getHardwareAddress()).toUpperCase();
            }
            if (mname.length() > 4) {
              sign = mname.substring(0, 4);
            }
            if (sign.equals("wlan")) {
              return byte2hex(intf.getHardwareAddress()).toUpperCase();
            }        	  
          }
        }
        catch (SocketException e)
        {
          Log.e("WifiPreference IpAddress", e.toString());
        }
        return getLocalMacAddressFromIp(context);
    }
    

    
	/**
	 * Each byte is masked with 0xFF so negative bytes do not sign-extend, then padded to two
	 * digits: {0x0A, (byte) 0xF3} gives "0af3". The output is lowercase; callers uppercase it.
	 */
	public static String byte2hex(byte[] b)
	{
		StringBuffer hs = new StringBuffer(b.length);
		int len = b.length;
		for (int n = 0; n < len; n++) {
			String stmp = Integer.toHexString(b[n] & 0xFF);
			if (stmp.length() == 1) {
				hs = hs.append("0").append(stmp);
			} else {
				hs = hs.append(stmp);
			}
		}
		return String.valueOf(hs);
	}
    
    
	@SuppressLint("NewApi")
    public static String getLocalMacAddressFromIp(Context context)
	{
		// Any exception along the way, such as no address or no interface, leaves the result as an
		// empty string.
		String mac_s = "";
		try {
			byte[] mac;
			NetworkInterface ne=NetworkInterface.getByInetAddress(InetAddress.getByName(getLocalIpAddress()));
			mac=ne.getHardwareAddress();
			mac_s= byte2hex(mac);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mac_s.toUpperCase();
	}
    
	
    /**
     * Returns the first non-loopback address found on any interface, which may be IPv6, or null if
     * there is none.
     */
    public static String getLocalIpAddress() {
    	try {
    		for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
            	NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                	InetAddress inetAddress = enumIpAddr.nextElement();
                	if (!inetAddress.isLoopbackAddress()) {
                		return inetAddress.getHostAddress();
                	}
                }
            }

    	} catch (SocketException ex){
    		Log.e("WifiPreference IpAddress", ex.toString());
    	}
    	return null;
    	
    }
    
	/**
	 * Uses underscores between the date fields, plus a space and a colon-separated time when
	 * needtime is true.
	 */
	public static String getToday(boolean needtime)
	{
		String format = "yyyy_MM_dd";
		if (needtime)
		{
			format = "yyyy_MM_dd HH:mm:ss";
		}
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		Date curDate = new Date(System.currentTimeMillis());
		String str = sdf.format(curDate);
		return str;
	}
	
	private class ResVideo extends AsyncTask<Void, Void, Void> {
		Context context;
		Uri uri;
		VideoView video;
		
		public ResVideo(Context context, VideoView video, Uri uri)
		{
			this.context = context;
			this.video = video;
			this.uri = uri;
		}
		
		@Override
		protected void onPreExecute() {
			// Shows this class's dialog before the URI is set.
			openProgress(context,";Loading...");
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {

			video.setVideoURI(uri);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The listener is attached after the URI is set; preparation then closes the dialog
			// and starts playback.
			video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					closeProgress();
					video.start();
				}
			});
			super.onPostExecute(result);
		}
	}
	
}
