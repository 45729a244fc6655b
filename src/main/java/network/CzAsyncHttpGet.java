/*
 * Runs one HTTP GET on an AsyncTask worker thread and hands the response body, or null, to a
 * CzAsyncHttpListener on the UI thread. doInBackground produces the string and onPostExecute
 * delivers it, so callers build the task with a listener and a URL and then call execute().
 */
package network;

import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class CzAsyncHttpGet extends AsyncTask<Void, Void, String> {

    public static String CzApiURL = "http://api.example/index.aspx";

    CzAsyncHttpListener listener;
    String url;

    public CzAsyncHttpGet(CzAsyncHttpListener listener, String url) {
        if (listener != null)
            this.listener = listener;
        this.url = url;
    }

    /**
     * Returns the body decoded as UTF-8 only for status 200. Any other status or any exception
     * leaves null, so the listener sees null both for a non-200 status and for a thrown error.
     */
    protected String doInBackground(Void... arg0) {
        String result = null;
        try {
            HttpGet request = new HttpGet(this.url);
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(request);
            if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                result = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
                Log.i("HttpGet Info", this.url + " ------- result=" + result);
            } else {
                int i = httpResponse.getStatusLine().getStatusCode();
                Log.i("HttpGet error", this.url + " ------- StatusCode=" + i);
            }
        } catch (Exception e) {
            result = null;
            Log.i("HttpGet error", this.url + " ------- error=" + e);
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        if (listener != null) {
            listener.onComplete(result);
        }
        super.onPostExecute(result);
    }
}
