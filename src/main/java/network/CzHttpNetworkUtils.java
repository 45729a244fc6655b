/*
 * Static helpers for network downloads: they classify the active connection, queue and poll
 * downloads in the platform DownloadManager, and build a seconds timestamp and an MD5 hex string.
 * downloadFromDLManager returns the id that getDMInfoById later takes to report progress as a
 * single int code.
 */
package network;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import common.SWMF;

import java.io.File;
import java.security.MessageDigest;

@SuppressLint("NewApi")
public class CzHttpNetworkUtils {
    static final String TAG = "Http Network Utils";
    public final static int TYPE_NO_CONNECT = -1;
    public final static int TYPE_WIFI_CONNECT = 1;
    public final static int TYPE_MOBILE_CONNECT = 2;
    public final static int TYPE_ETHERNET = 3;



    public static boolean isAllowWIMAX = false;

    /**
     * Returns TYPE_NO_CONNECT when nothing is connected, and also for any connected type other
     * than Wi-Fi, mobile or Ethernet, such as WiMAX or Bluetooth.
     */
    public static int checkNetworkInfo(Context context) {
        ConnectivityManager conMan = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
        if (networkInfo == null || networkInfo.isConnected() == false) {
            return TYPE_NO_CONNECT;
        }
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            System.out.println("正在使用wifi网络.下载");
            return TYPE_WIFI_CONNECT;
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            System.out.println("正在使用mobile网络.下载");
            return TYPE_MOBILE_CONNECT;
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
            return TYPE_ETHERNET;
        }
        return TYPE_NO_CONNECT;
    }

    public static long downloadFromDLManager(Context context, String downloadUrl,
                                             String destPath, String title, String desp, boolean isShowInDownloaderUI) {

        // Any file already at destPath is removed before the request is queued.
        SWMF.deleteExistFileInDeviceRelativePath(destPath, true);
        DownloadManager dMgr = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        Request req = new Request(Uri.parse(downloadUrl));

        req.setTitle(title);
        req.setDescription(desp);
        req.setDestinationUri(Uri.fromFile(new File(destPath)));
        req.setVisibleInDownloadsUi(isShowInDownloaderUI);
        // Restricts the download to Wi-Fi, so on mobile data it stays queued until Wi-Fi is
        // available.
        req.setAllowedNetworkTypes(Request.NETWORK_WIFI);

        long id = dMgr.enqueue(req);

        return id;
    }

    /**
     * Encodes the state in one int. 0 to 100 is the percent while running and 101 means finished.
     * -1 means no such id, a failure, or a current size above the total. -2 covers every other
     * status, such as pending or paused.
     */
    public static int getDMInfoById(Context context, long id) {
        int result = -2;

        DownloadManager.Query query = new DownloadManager.Query();
        DownloadManager dMgr = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        query.setFilterById(id);
        Cursor cur = dMgr.query(query);

        // A query by one id should return exactly one row; anything else is treated as unknown and
        // the cursor is closed.
        if ((cur == null) || (cur.isClosed()) || (cur.getCount() != 1)) {
            Log.e("Download Manager", "Cursor is in an unexpected state.");
            Log.i("Download Manager", "找不到 下载 id:" + id);
            result = -1;
            if (cur != null) {
                cur.close();
            }
        } else {

            cur.moveToFirst();

            int statuscol = cur.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
            int currentcol = cur.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            int totalcol = cur.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);

            int dlstatus = cur.getInt(statuscol);
            long currentlong = cur.getLong(currentcol);
            long totallong = cur.getLong(totalcol);

            if (dlstatus == DownloadManager.STATUS_RUNNING) {
                if (currentlong < 0) {
                    currentlong = 0;
                }

                int current = (int) currentlong;
                // Negative sizes are clamped to 0, and a total of 0, not yet known, reports 0
                // instead of dividing by zero.
                if (totallong < 0) {
                    totallong = 0;
                }
                int total = (int) totallong;
                if (total == 0) {
                    result = 0;
                } else if (current > total) {
                    //错误进度
                    result = -1;
                } else {
                    // For example, 512 of 2048 bytes gives 0.25 and reports 25. The cast
                    // truncates, so 2047 of 2048 reports 99.
                    float percent = (float) current / (float) total;
                    result = (int) (percent * 100);
                }
                cur.close();
            } else if (dlstatus == DownloadManager.STATUS_SUCCESSFUL) {
                Log.i("Download Manager", "id=" + id + " download success. ");
                result = 101;
                cur.close();
            } else if (dlstatus == DownloadManager.STATUS_FAILED) {
                Log.i("Download Manager", "id=" + id + " download fail. ");
                result = -1;
                cur.close();
            } else {
                cur.close();
            }
        }

        return result;
    }

    public static String ts() {

        // Keeps the first 10 digits of the millisecond clock, which for current 13-digit values is
        // the whole seconds since the epoch.
        return Long.toString(System.currentTimeMillis()).substring(0, 10);
    }

    public static String md5(String str) {

        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            // Returns an empty string if no MD5 provider exists.
            return "";
        }

        char[] charArray = str.toCharArray();
        byte[] byteArray = new byte[charArray.length];

        for (int i = 0; i < charArray.length; i++) {
            // Each char is cast to a byte, so only its low 8 bits are hashed; ASCII input hashes
            // the same as its UTF-8 bytes.
            byteArray[i] = (byte) charArray[i];
        }
        byte[] md5Bytes = digest.digest(byteArray);
        StringBuffer hexValue = new StringBuffer();

        for (int i = 0; i < md5Bytes.length; i++) {
            int val = ((int) md5Bytes[i]) & 0xff;
            // Bytes below 16 get a leading 0 so every byte is two hex digits, e.g. 10 becomes 0a,
            // giving 32 lowercase characters.
            if (val < 16) {
                hexValue.append("0");
            }
            hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString();
    }
}
