/*
 * Runs one HTTP GET on the URI given at construction, off the UI thread, and reports the outcome
 * to the listener on the UI thread. A 200 response has its body read as UTF-8. Any other status
 * gives an empty body. An exception is logged and cancels the task, so onCancelled calls
 * onWebApiError instead of onPostExecute. With a null listener, results are dropped.
 */
package jp.co.norvazo.cal.w770.webapi;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.norvazo.cal.w770.util.Logger;

public class WebApiTask extends AsyncTask<Void, Void, WebApiResult> {

    /**
     * Both timeouts are in milliseconds (30000 ms is 30 seconds) and apply separately to
     * connecting and to each read.
     */
    private static final int READ_TIMEOUT = 30000;
    private static final int CONNECT_TIMEOUT = 30000;

    private WebApiListener mListener;
    private String mUri;

    public WebApiTask(String uri, WebApiListener listener) {
        mUri = uri;
        mListener = listener;
    }

    @Override
    protected WebApiResult doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            Logger.v("url: " + mUri);
            URL url = new URL(mUri);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            WebApiResult result = null;
            // getResponseCode sends the request, so the method and timeouts must be set before
            // this call.
            int statusCode = connection.getResponseCode();
            Logger.v("statusCode: " + statusCode);

            if (statusCode == HttpURLConnection.HTTP_OK) {
                String response = null;
                InputStream is = null;
                BufferedReader reader = null;
                try {
                    is = connection.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    String line;
                    StringBuilder builder = new StringBuilder();
                    // readLine removes line terminators, so a multi-line body is joined without
                    // separators: "a\nb" becomes "ab".
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    response = builder.toString();
                } catch (Exception ex) {
                    Logger.printStackTrace(ex);
                } finally {
                    if (is != null) {
                        is.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                }
                Logger.v("response: " + response);

                result = new WebApiResult(statusCode, response);
            } else {
                result = new WebApiResult(statusCode, "");
            }
            return result;
        } catch (Exception ex) {
            Logger.printStackTrace(ex);
            // cancel(false) sends completion to onCancelled, which reports onWebApiError.
            cancel(false);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // This is reached only after an exception.
        return null;
    }

    @Override
    protected void onPostExecute(WebApiResult result) {
        if (mListener != null) {
            // A null result is reported as an error, the same as cancellation.
            if (result != null) {
                mListener.onWebApiFinish(result);
            } else {
                mListener.onWebApiError();
            }
        }
    }

    @Override
    protected void onCancelled(WebApiResult result) {
        if (mListener != null) {
            mListener.onWebApiError();
        }
    }
}
