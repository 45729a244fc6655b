/*
 * Downloads one URL to a file on its own thread and reports each stage to a CzHttpHandler as a
 * Message. The message's what is a CzHttpHandler code, arg1 is the request id and obj is a shared
 * CzHttpResponse. run calls execute, which connects, fills the response metadata, checks free
 * space while creating a temp file, streams the body into it, renames it to storedir plus filename
 * and optionally unzips it. On the normal path messages go START, then PROGRESS per chunk, then
 * SUCCESS or ERROR. Any exception other than a socket timeout triggers one RETRY, which repeats
 * the whole download with a fresh response.
 */
package network;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;

import common.SWMF;
import common.ZipUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.zip.ZipException;

public class CzHttpHandlerRunnable extends Handler implements Runnable {
    final String TAG = "Http Runnable";
    private int requestId;
    private String url;
    private CzHttpHandler handler;
    private CzHttpResponse response;
    private String filename;
    private String storedir;
    private String temp_dir;
    private int retries;
    private boolean needDecompress = false;

    public CzHttpHandlerRunnable(String url, CzHttpHandler handler, int requestId, String filename, String storedir,
                                 boolean needDecompress) {

        this.url = url;
        this.handler = handler;
        this.filename = filename;
        this.requestId = requestId;
        this.retries = 0;
        this.storedir = storedir;
        this.needDecompress = needDecompress;
        // Paths are built by plain concatenation, so storedir d/ gives temp dir d//tmp/ and target
        // d/name.
        this.temp_dir = this.storedir + "/tmp/";
    }

    public void run() {
        execute();
    }

    private void postMessage(int what) {

        if (this.handler != null) {
            Message msg = this.handler.obtainMessage();
            msg.what = what;
            msg.arg1 = requestId;
            // The same response object is sent every time, not a copy. The handler therefore sees
            // its fields as they are when it reads them, which may be later than when the message
            // was posted.
            msg.obj = response;
            this.handler.sendMessage(msg);
        } else {
            System.out.println("本次下载无需handler回调");
        }
    }

    private File getTempFile() throws IOException {
        // Free space is only checked when storedir lies on external storage; other locations go
        // straight to creating the file.
        if (storedir.contains(Environment.getExternalStorageDirectory().getPath())) {
            StatFs stf = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long availableSpace = (long) stf.getAvailableBlocks() * (long) stf.getBlockSize();
            // Requires three times the reported length, e.g. 10 MB needs 30 MB free. An unknown
            // length of -1 makes the limit negative, so the check passes.
            if (availableSpace < response.contentLength * 3) {
                response.responseBody = "not enough space to download this file";
                postMessage(CzHttpHandler.MESSAGE_NOSPACE);
                Log.e(TAG, "not enough space to download this file");
                return null;
            }
        }
        String tempfilepath = temp_dir + "~tmp." + filename;
        File f = new File(tempfilepath);
        f.createNewFile();
        return f;
    }

    private void writeTmpFileFromInputStream(File f, InputStream in) throws IOException {
        BufferedInputStream bufferInputStream = new BufferedInputStream(in);
        final byte[] buffer = new byte[8192];
        int readBytesCount;
        System.out.println("the download file size is " + this.response.contentLength);
        OutputStream os = new BufferedOutputStream(new FileOutputStream(f));
        try {
            // read returns -1 only at end of stream, so the loop ends there. Each chunk, up to
            // 8192 bytes, posts one PROGRESS message.
            while ((readBytesCount = bufferInputStream.read(buffer, 0, buffer.length)) >= 0) {
                os.write(buffer, 0, readBytesCount);
                postMessage(CzHttpHandler.MESSAGE_PROGRESS);
                this.response.currentFileLength = f.length();
            }
            os.flush();
        } finally {
            os.close();
            bufferInputStream.close();
            in.close();
        }
    }

    private void decompression(String zippath) {
        System.out.println("下载完成,开始解压 zip path =" + zippath);
        File zipfile = new File(zippath);
        if (zipfile.exists()) {
            try {
                // Extracts into a folder named arc plus the request id under storedir, e.g.
                // storedir d/ and id 7 give d/arc7.
                ZipUtil.unZipFile(zipfile, this.storedir + "arc" + this.requestId);
            } catch (ZipException e) {
                e.printStackTrace();
                this.response.throwable = e;
            } catch (IOException e) {
                e.printStackTrace();
                this.response.throwable = e;
            }
        }
        zipfile.delete();
        System.out.println("解压完成.");
        // Extraction errors are recorded in throwable and reported as ERROR; the zip is deleted
        // either way.
        postMessage(this.response.throwable == null ? CzHttpHandler.MESSAGE_SUCCESS : CzHttpHandler.MESSAGE_ERROR);
    }

    private void execute() {
        HttpURLConnection conn = null;
        try {
            // A new response per attempt means a retry starts with clean fields and a null
            // throwable.
            this.response = new CzHttpResponse(this.requestId, "GET", this.url);
            URL url = new URL(this.url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setRequestMethod("GET");
            conn.setAllowUserInteraction(false);
            // A read that stalls 10 s or a connect that takes 15 s ends in SocketTimeoutException,
            // which is reported as ERROR without a retry.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            // Request properties must be read before connect, because HttpURLConnection refuses
            // them once connected.
            response.requestProperties = conn.getRequestProperties();
            conn.connect();
            this.response.currentFileLength = 0;
            this.response.contentEncoding = conn.getContentEncoding();
            this.response.contentLength = conn.getContentLength();
            this.response.contentType = conn.getContentType();
            this.response.date = conn.getDate();
            this.response.expiration = conn.getExpiration();
            this.response.responseCode = conn.getResponseCode();
            this.response.responseMessage = conn.getResponseMessage();
            SWMF.makeDirectory(temp_dir);

            File tmp = getTempFile();
            if (tmp == null) {
                conn.disconnect();
                conn = null;
                Log.e(TAG, "create temp file failed . not available space");
                return;
            }

            // Any status below 400 is treated as a download; 400 and above posts ERROR carrying
            // the server's message.
            if (conn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
                postMessage(CzHttpHandler.MESSAGE_START);
                writeTmpFileFromInputStream(tmp, conn.getInputStream());
                this.response.currentFileLength = tmp.length();
                postMessage(CzHttpHandler.MESSAGE_PROGRESS);
                File stdir = new File(this.storedir);

                if(!stdir.exists()){
                    stdir.mkdir();
                }
                String target_path = storedir + filename;
                File targetfile = new File(target_path);
                // renameTo moves the finished temp file into place. If it fails, ERROR is posted
                // and decompression is skipped.
                if (tmp.renameTo(targetfile)) {
                    System.out.println("rename success");
                } else {
                    System.out.println("rename failed");
                    postMessage(CzHttpHandler.MESSAGE_ERROR);
                    return;
                }
                if (this.needDecompress) {
                    decompression(targetfile.getAbsolutePath());
                } else {
                    System.out.println(targetfile.getAbsolutePath() + " 下载完成.");
                    postMessage(CzHttpHandler.MESSAGE_SUCCESS);
                }
            } else {
                this.response.responseMessage = conn.getResponseMessage();
                postMessage(CzHttpHandler.MESSAGE_ERROR);
            }
        } catch (SocketTimeoutException e) {
            Log.e(TAG, " [ " + this.response.url + " ] " + e.toString());
            this.response.responseMessage = e.getMessage();
            this.response.throwable = e;
            postMessage(CzHttpHandler.MESSAGE_ERROR);
        } catch (Exception e) {
            Log.e(TAG, " [ " + this.response.url + " ] " + e.toString());
            // Disconnects before recursing and nulls conn so this frame's finally does not
            // disconnect it again; the recursive call handles its own connection.
            if (this.retries < 1) {
                if (conn != null) {
                    conn.disconnect();
                    conn = null;
                }
                postMessage(CzHttpHandler.MESSAGE_RETRY);
                this.retries++;
                execute();
            } else {
                // On the second failure the status code is fetched if a connection exists. An
                // IOException there is only printed, so ERROR is still posted.
                try {
                    if (conn != null) {
                        this.response.responseCode = conn.getResponseCode();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                this.response.responseBody = e.getMessage();
                this.response.throwable = e;
                postMessage(CzHttpHandler.MESSAGE_ERROR);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
