package jp.co.norvazo.cal.w770.webapi;

/**
 * Receives the outcome of a WebApiTask on the main thread.
 */
public interface WebApiListener {
    /** Called with the status code and body of a finished request. */
    void onWebApiFinish(WebApiResult result);

    /** Called when the request failed or was cancelled. */
    void onWebApiError();
}
