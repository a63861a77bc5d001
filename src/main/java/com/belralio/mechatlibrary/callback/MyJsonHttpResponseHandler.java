/*
 * Funnels the three failure callbacks of loopj's JsonHttpResponseHandler into one three-argument
 * onFailure, so a caller overrides a single method whatever form the error body took. The forms
 * without a JSONObject pass null for it, and each one builds its log text from the throwable and
 * the body.
 */
package com.belralio.mechatlibrary.callback;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @description: 把所有失败汇总到一个回调
 */
public class MyJsonHttpResponseHandler extends JsonHttpResponseHandler {

    /**
     * Every failure of the parent ends here. responseString is the reason the callers hand on,
     * "timed out" or "unknow"; responseWithThrowable is the detail for the log.
     */
    public void onFailure(JSONObject errorResponse, String responseString, String responseWithThrowable) {
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        onFailure(errorResponse, getReason(throwable), throwable + " " + errorResponse);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        onFailure(null, getReason(throwable), throwable + " " + errorResponse);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        onFailure(null, getReason(throwable), throwable + " " + responseString);
    }

    private static String getReason(Throwable throwable) {
        // For example a throwable whose text is "java.net.SocketTimeoutException: Read timed out"
        // gives "timed out"; a null throwable becomes the text "null" and, like every other error,
        // gives "unknow".
        return String.valueOf(throwable).contains("timed out") ? "timed out" : "unknow";
    }
}
