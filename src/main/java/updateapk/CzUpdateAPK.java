/*
 * Checks a server version list for a newer build of this app, downloads the APK into app-private
 * storage over Wi-Fi only, and offers to install it. checkUpdateApk fetches the list
 * asynchronously, and ConfigDownloadListener picks the line for this package, compares versions
 * and acts on a download state kept in SharedPreferences (-1 none or restart, 0 downloading, 2
 * finished). download makes a probe request, marks state 0 and starts DownloadThreadPro, which
 * resumes from the current file length with a Range header. A complete file sets state 2 and goes
 * to installHandler, which shows the install dialog only while the app is in the foreground. The
 * static apkDownloading flag and mDlState are shared across these threads, and
 * ApkDownloadCheckFailRun polls them to restart a download that died while still in state 0.
 */
package updateapk;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import common.GlobalData;
import common.SWMF;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import network.CzAsyncHttpGet;
import network.CzAsyncHttpListener;
import network.CzHttpNetworkUtils;

@SuppressLint({"NewApi", "HandlerLeak"})
public class CzUpdateAPK {	
	Context context;
	
	// Parsed from the matching config line (server version, download URL, channel) plus the
	// installed versionName; mDlIdKey is built from the server version.
	String mSerVersion = null;
	String mLocalVersion = null;
	String mUpdateUrl = null;
	String mDlIdKey = null;
    String mChannelName = null;
	// Mirrors the value persisted under mDlIdKey: -1 means start over, 0 means a download began, 2
	// means the file reached the full server length.
	int mDlState = -1;
	
	String apk_download_destination = null;
	
	// Static, so it is shared by every instance and thread; true from a successful probe until the
	// download thread finishes, fails or the file is reset.
	public static boolean apkDownloading = false;

	// The random query number from 0 to 10000 is fixed once per instance when the field
	// initializes, so each new instance requests a different URL.
	final String version_ini_url = SWMF.DOWNLOAD_SERVER_ROOT + "config/apk_version.ini?"+ Math.round(Math.random() * 10000);
	
	// Creates the apk folder under the app files directory, makes it and its parent world-readable
	// and world-executable but owner-only writable, then turns the path into the target file name.
	public CzUpdateAPK(Context _context){
		context = _context;
        String pkName = context.getPackageName();
        apk_download_destination = context.getFilesDir() + "/CheerzKids/apk/";
        
        makeDirectory(apk_download_destination);
        
        File dir = new File(apk_download_destination);
        if (dir.exists()) {
            if (dir.getParentFile().isDirectory()) {
                if (dir.getParentFile().getName().equals("CheerzKids")) {
                    String czPath = dir.getParentFile().getAbsolutePath();
                    File czFile = new File(czPath);
                    czFile.setExecutable(true, false);
                    czFile.setReadable(true, false);
                    czFile.setWritable(true, true);
                }
            }
        	dir.setExecutable(true, false);
        	dir.setReadable(true, false);
        	dir.setWritable(true, true);
        }
        
        // For a package named a.b the target becomes <files>/.../apk/a.b.apk; the same path is
        // reused across runs so a partial file can be resumed.
        apk_download_destination = apk_download_destination + pkName + ".apk";
        System.out.println("apk dir size = " + apk_download_destination);
	}
	
    // Strips one trailing slash before creating the folder with its parents; an empty string
    // throws, since charAt(-1) is out of range.
    private void makeDirectory(String dir) {
        /** 如果传入的路径最后一个字符是 "/" 则截取掉  */
        String mkpath = dir;
        if (String.valueOf(dir.charAt(dir.length() - 1)).equals("/")) {
            mkpath = dir.substring(0, dir.length() - 1);
        }
        File file = new File(mkpath);

        if (!file.exists()) {
            file.mkdirs();
        }

        file.setExecutable(true, false);
        file.setReadable(true, false);
        file.setWritable(true, true);
    }
    
	// Returns at once; the result arrives later in ConfigDownloadListener.onComplete.
	public void checkUpdateApk(){	
		
		System.out.println("更新APK - 检查新版本");

        CzUpdateUnity.makeDirectory(Environment.getExternalStorageDirectory() + "/CheerzKids/");

		new CzAsyncHttpGet(new ConfigDownloadListener(), version_ini_url).execute();
	}
	
	// Looks only at the topmost running task; an empty task list counts as not in the foreground.
	public static boolean isApplicationInForeground(Context context) {
	    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
	    if (!tasks.isEmpty()) {
	        ComponentName topActivity = tasks.get(0).topActivity;
	        return topActivity.getPackageName().equals(context.getPackageName());
	    }
	    return false;
	}
	
	/* 安装更新 */
	Handler installHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A message with what 1 carries a complete file; when the app is in the background it
			// is dropped, so no dialog appears until a later check finds state 2 again.
			if (msg.what == 1) {
				final File file = (File) msg.obj;
				if(isApplicationInForeground(context) == false){
					return;
				}
				
				file.setReadable(true, false);
				file.setExecutable(true, false);
				file.setWritable(true, true);
				
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // Not cancelable, so the dialog closes only through its button.
                builder.setCancelable(false);
                builder.setMessage("即将为您安装新版本");
                builder.setTitle("新版更新");
                builder.setPositiveButton("即刻获取!", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An ACTION_VIEW intent with the APK MIME type hands the file to the
                        // system package installer.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                        context.startActivity(intent);
                        dialog.dismiss();
                    }
                });
                builder.show();
			}
			super.handleMessage(msg);
		}
	};
	
	// Blocking network call, so it runs on a worker thread. It compares the local file size with
	// the server Content-Length; a mismatch resets the state to -1 and downloads again without
	// deleting the file, so the download resumes from its current length. A non-200 response or an
	// exception does nothing.
	void checkApkCompleteness(final String path, final String desPath){
		HttpURLConnection conn = null;
		try {
			URL url = new URL(path);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("Accept-Encoding", "identity");
			conn.setConnectTimeout(3000); // 连接超时设置(3s)
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				int fileLen = conn.getContentLength();
				
				File file = new File(desPath);
				if (file.length() != fileLen){
					mDlState = -1;		
					CzUpdateUnity.setIntValueByKey(context, mDlIdKey, -1);
					downloadApkByCzDownloader();
				}else{
					Message msg = new Message();
					msg.what = 1;
					msg.obj = file;
					installHandler.sendMessage(msg); // 发送一个消息带下载的对象到主线程
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if (null != conn) {
				conn.disconnect();
			}
		}
	}
	
	/* 检查是否有比当前版本高的apk */
	boolean checkHasHigherVersion() {
	    String serverVersion = mSerVersion;
        String localVersion = mLocalVersion;
        boolean hasHigher = false;
        // A result of 0 or more means the installed version is equal or newer, so there is no
        // update.
        if (compareVersion(localVersion, serverVersion) >= 0) {
            System.out.println("更新APK - 当前:" + localVersion + "超过最新版本:" + serverVersion);
        } else {
            /* 低于版本 */
            System.out.println("更新APK - 当前:" + localVersion + "低于最新版本:" + serverVersion);
            hasHigher = true;
        }
        return hasHigher;
    }

	/* 按"."逐段比较版本号(每段取开头的数字, 缺的段为0): a低于b时为负, 相同为0, 高于为正 */
	static int compareVersion(String a, String b) {
		// Example: "1.2.10" against "1.2.9" compares 1=1, 2=2, then 10>9 and returns 1; "1.2"
		// against "1.2.0" pads the missing part with 0 and returns 0.
		String[] as = a.trim().split("\\."), bs = b.trim().split("\\.");
		for (int i = 0; i < Math.max(as.length, bs.length); i++) {
			long x = i < as.length ? versionPart(as[i]) : 0;
			long y = i < bs.length ? versionPart(bs[i]) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	private static long versionPart(String part) {
		// Keeps the leading digits and drops everything from the first non-digit on: "3beta" gives
		// 3, "rc1" gives 0. A part longer than a long can hold makes parseLong throw.
		String digits = part.replaceAll("\\D.*", "");
		return digits.isEmpty() ? 0 : Long.parseLong(digits);
	}
	
	/* 删除更新包 */
	void deleteUpdateApk() {
	    // Called when no newer version exists, so a package left from an older update is removed.
	    File file = new File(apk_download_destination);
        if (file.exists()) {
            if (file.delete()) {
                System.out.println("更新APK - 删除了安装包，成功");    
            } else {
                System.out.println("更新APK - 删除了安装包，失败");  
            }
        }
    }
	
	void downloadApkByCzDownloader(){
		int type = CzHttpNetworkUtils.checkNetworkInfo(context);
		// Any network other than Wi-Fi skips the download; a later check tries again.
		if(type != CzHttpNetworkUtils.TYPE_WIFI_CONNECT){
			System.out.println("更新APK - 请连接WIFI网络");
			return;
		}
		
		// download blocks on network I/O, so it runs on its own thread.
		new Thread() {
			public void run() {
				download(mUpdateUrl, apk_download_destination);
			}
		}.start();
	}

	
	// Watchdog posted when a download starts. It reposts itself every 5 s while the flag is set.
	// Once the flag clears with state still 0, as after an exception in DownloadThreadPro, it
	// starts the download again; after success (2) or a reset (-1) it stops.
	class ApkDownloadCheckFailRun implements Runnable{	
		public void run() {
			if(apkDownloading) {
				ckDownloadFail.postDelayed(new ApkDownloadCheckFailRun(), 5000);
			} else {	
				if(mDlState == 0) {
					/* 开始下载 */
					downloadApkByCzDownloader();
				}
			}
		}
	}
	
	// A Handler created without an explicit Looper binds to the looper of the thread that builds
	// this object, and the watchdog runs there.
	Handler ckDownloadFail = new Handler();
	
	
	// Probe request: on HTTP 200 it records state 0, starts the watchdog and hands the
	// Content-Length to the download thread, which opens its own connection. Any exception resets
	// the state to -1.
	public void download(final String path, final String desPath) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(path);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("Accept-Encoding", "identity");
			
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				apkDownloading = true; 
				mDlState = 0;
				CzUpdateUnity.setIntValueByKey(context, mDlIdKey, 0);		
				
				int fileLen = conn.getContentLength(); // 获取文件大小
				File file = new File(desPath);
				
				file.setReadable(true, false);
				file.setExecutable(true, false);
				file.setWritable(true, true);
				
				ckDownloadFail.post(new ApkDownloadCheckFailRun());
				new DownloadThreadPro(url, file, fileLen).start(); // 启动下载线程
			}
		} catch (Exception e) {
			apkDownloading = false; 
			mDlState = -1;
			CzUpdateUnity.setIntValueByKey(context, mDlIdKey, -1);		
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	
	// Deletes the partial file and resets the state to -1 so the next check downloads from byte 0;
	// the watchdog sees state -1 and does not restart it.
	private void setRenewDownload(final File file) {
		System.out.println("下载时出现了错误 : 重新下载");
		new Thread() {
			public void run() {
				/* 把文件删除 */
				if (file.exists()){
					file.delete();
				}
				apkDownloading = false; 
				/* 设置从头下载 */
				mDlState = -1;	
				CzUpdateUnity.setIntValueByKey(context, mDlIdKey, -1);
			}
		}.start();
	}
	
	/**下载APK 线程*/
	private final class DownloadThreadPro extends Thread {
		private URL url;
		private File file;
		private int fileLen; // 文件大小
		/**
		 * Bytes already on disk when the thread starts; equal to fileLen means nothing is left to
		 * fetch.
		 */
		private long done;

		public DownloadThreadPro(URL url, File file, int fileLen) {
			this.url = url;
			this.file = file;
			this.fileLen = fileLen;
		}

		public void run() {
			HttpURLConnection conn = null;
			RandomAccessFile raf = null;
			BufferedInputStream bis = null;
			try {
				System.out.println("threadid:" + this.getId() + " start.");
				// Resume point: with 40000 of 100000 bytes on disk the request asks for
				// bytes=40000-100000, and writing starts at offset 40000.
				long start = file.length(); // 起始点
				long end = fileLen;
				done = file.length();
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestProperty("Accept-Encoding", "identity");
				conn.setConnectTimeout(0); // 不设连接超时
				conn.setReadTimeout(30000); // 设置读取流的等待时间(30s)
				// 设置获取实体数据的范围（可实现断点续传）
				conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
				System.out.println("总大小:"+end);
				// "rws" mode writes content and metadata to storage on each write.
				raf = new RandomAccessFile(file, "rws");
				System.out.println("下载起始点 - start:" + start);
				raf.seek(start);
				// An already complete file skips reading and goes straight to the length check.
				if (done != fileLen) {
					bis = new BufferedInputStream(conn.getInputStream());
					byte[] buf = new byte[10 * 1024];
					int len = 0;
					while ((len = bis.read(buf)) != -1) {
						raf.write(buf, 0, len);
					}
				}
				System.out.println("下载完毕 文件大小:"+ file.length());
				// Success only when the file length equals the server Content-Length exactly; any
				// other length deletes the file and starts over.
				if (file.length() == fileLen) {
					file.setReadable(true, false);
					file.setExecutable(true, false);
					file.setWritable(true, true);
					apkDownloading = false; 
					mDlState = 2;
					CzUpdateUnity.setIntValueByKey(context, mDlIdKey, 2);
					Message msg = new Message();
					msg.what = 1;
					msg.obj = file;
					installHandler.sendMessage(msg); // 发送一个消息带下载的对象到主线程
				} else {
					System.out.println("下载时发生错误:下载长度不等于服务器文件长度");
					setRenewDownload(file);
				}
			} catch (Exception e) {
				System.out.println("下载时发生错误:" + e.getMessage());
				// mDlState stays 0 and the partial file stays, so the watchdog restarts the
				// download, which resumes from the current length.
				apkDownloading = false;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
				if (raf != null) {
					try {
						raf.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Thread.run with no target Runnable does nothing here.
			super.run();
		}
	}
	
	class ConfigDownloadListener implements CzAsyncHttpListener {
		@Override
		public void onComplete(String content) {
			if(content == null){
				System.out.println("更新APK - 没读到version.ini");
				return;
			}

			// With cutequal each kept line is the text after its first "=", and comment and blank
			// lines are already gone.
			String[] lines = CzUpdateUnity.readLongText(content, true);
			if (lines == null){
				System.out.println("更新APK - 没读到version.ini");
                return;
			}

            if (lines != null) {
                String pkName = context.getPackageName();
                for (int i = 0; i < lines.length; i ++) {
                    // The first line that contains the package name anywhere and has at least four
                    // "|" fields wins: field 1 is the server version, 2 the URL, 3 the channel;
                    // field 0 is not read.
                    if (lines[i].contains(pkName)){
                        String [] strs = lines[i].split("\\|");
                        if (strs.length >= 4) {
                            mSerVersion = strs[1];
                            mUpdateUrl = strs[2];
                            mChannelName = strs[3];
                            mLocalVersion = null;
                            try {
                                mLocalVersion = context.getPackageManager().getPackageInfo(pkName, 0).versionName;
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                }
            }
			
			System.out.println("更新APK - server Version =" + mSerVersion + 
					", local Version  =" + mLocalVersion + 
					", url =" + mUpdateUrl + ",channel =" + mChannelName);
			
			// Any missing field, including an unreadable local versionName, ends the check.
			if(mSerVersion == null || mLocalVersion == null || mUpdateUrl == null || mChannelName == null){
				return;
			}
			
			// Only a line whose channel equals the platform id as text applies to this build.
			if(mChannelName.equals(String.valueOf(GlobalData.sPlatformId)) == false){
				return;
			}

            // Keyed by server version, so a new server version starts with no record: "1.3.0"
            // gives K_APK_DL_ID_1.3.0.
            mDlIdKey = "K_APK_DL_ID_" + mSerVersion;
			
			boolean hasNew = checkHasHigherVersion();
            if (!hasNew) {
                deleteUpdateApk();
                return;
            } else {
                /** 检查网络 */
                int type = CzHttpNetworkUtils.checkNetworkInfo(context);
                if (type != CzHttpNetworkUtils.TYPE_WIFI_CONNECT){
                    System.out.println("更新APK - 请连接WIFI网络");
                    return;
                }
            }
			
			/* 设置下载APK状态 */
			mDlState = CzUpdateUnity.getIntValueByKeyAndDefReturn(context, mDlIdKey, -1);		
			if(mDlState == -1){
				System.out.println("更新APK - 无下载记录，下载新版本apk");
				/* 从头开始下载 */
				mDlState = -1;		
				CzUpdateUnity.setIntValueByKey(context, mDlIdKey, -1);
				downloadApkByCzDownloader();
			}else if(mDlState == 0){
				// State 0 while this process is not downloading, for example after a restart,
				// resumes the partial file.
				if(!apkDownloading){
					downloadApkByCzDownloader();
				}
				
			}else if(mDlState == 2){
                // checkApkCompleteness makes a blocking request, so it runs off the calling
                // thread.
                new Thread() {
                    @Override
                    public void run() {
                        checkApkCompleteness(mUpdateUrl, apk_download_destination);
                    }
                }.start();
			}	
		}	
	}
}
