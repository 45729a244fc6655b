/*
 * Starts background file downloads and unpacks downloaded archives. doRequest checks connectivity,
 * clears the old target file, then runs a CzHttpHandlerRunnable on a new thread, which reports
 * through the given CzHttpHandler. unZipDownloadFile is a separate static helper that extracts a
 * zip into a folder.
 */
package network;

import android.content.Context;

import common.SWMF;
import common.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;

public class CzHttpClient {
    final String EXTERNAL_SAVE_DIR = SWMF.DEVICE_SAVE_DIR;
    final String EXTERNAL_TEMP_DIR = SWMF.DEVICE_SAVE_DIR + "/tmp/";
    final String DOWNLOAD_URL_DIR = SWMF.DOWNLOAD_SERVER_ROOT;

    final String TAG = "Http Client";


    /**
     * Returns null without starting anything when there is no usable connection. Otherwise it
     * returns the thread already started, so callers can join or check it but must not start it
     * again.
     */
    public Thread doRequest(Context context, int reqid,
                            CzHttpHandler handler, String url, String savedir, String fn, boolean needDecompress) {
        int minetwork = CzHttpNetworkUtils.checkNetworkInfo(context);
        if (minetwork == CzHttpNetworkUtils.TYPE_NO_CONNECT) {
            return null;
        }
        // remove any previous copy of the target file before downloading
        SWMF.deleteExistFileInDeviceRelativePath(savedir + fn, true);
        CzHttpHandlerRunnable hr = new CzHttpHandlerRunnable(url, handler, reqid, fn, savedir, needDecompress);
        Thread t = new Thread(hr);
        t.start();
        return t;
    }

    public static void unZipDownloadFile(String zippath, String storepath) {
        File zipfile = new File(zippath);
        if (zipfile.exists()) {
            try {
                ZipUtil.unZipFile(zipfile, storepath);
            } catch (ZipException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The zip is deleted even when it did not exist or extraction failed.
        zipfile.delete();

        File packfolder = new File(storepath);
        if (packfolder.isDirectory()) {
            String[] fn = packfolder.list();
            int ti = -1;
            for (int i = 0; i < fn.length; i++) {
                // Only the first entry whose name contains MACOS is removed.
                if (fn[i].contains("MACOS")) {
                    ti = i;
                    break;
                }
            }
            if (ti != -1) {
                SWMF.deleteExistFileInDeviceRelativePath(packfolder.listFiles()[ti].getAbsolutePath(), true);
            }

        }
    }
}
