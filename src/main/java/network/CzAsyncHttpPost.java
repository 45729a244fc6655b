/*
 * Sends one form-encoded HTTP POST to the shared CzApiURL on an AsyncTask worker thread and hands
 * the response body, or null, to a CzAsyncHttpListener on the UI thread. The name-value pairs
 * given to the constructor are the whole request payload.
 */
package network;

import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class CzAsyncHttpPost extends AsyncTask<Void, Void, String> {

    /**
     * Public and mutable: every POST from any instance goes to whatever value this holds when its
     * doInBackground runs.
     */
    public static String CzApiURL = "http://api.example/index.aspx";
    CzAsyncHttpListener listener;
    List<NameValuePair> params;

    public CzAsyncHttpPost(CzAsyncHttpListener listener, List<NameValuePair> params) {
        if (listener != null)
            this.listener = listener;
        this.params = params;
    }

    @Override
    protected String doInBackground(Void... arg0) {
        String result = null;
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost request = new HttpPost(CzApiURL);
            // Pairs are URL-encoded as UTF-8, e.g. a=1 and b=x y become a=1&b=x+y.
            UrlEncodedFormEntity encodedFormEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
            request.setEntity(encodedFormEntity);
            HttpResponse httpResponse = httpClient.execute(request);
            if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                // Unlike the GET task, no charset is passed here, so the body is decoded with the
                // charset the response declares or the library default.
                result = EntityUtils.toString(httpResponse.getEntity());
                Log.i("HttpPost Info", CzApiURL + " ------- result=" + result);

            } else {
                Log.i("HttpPost error", CzApiURL + " ------- StatusCode=" + httpResponse.getStatusLine().getStatusCode());
            }
        } catch (Exception e) {
            result = null;
            Log.i("HttpPost error", CzApiURL + " ------- error=" + e);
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
