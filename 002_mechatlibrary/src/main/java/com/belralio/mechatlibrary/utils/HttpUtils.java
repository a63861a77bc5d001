/*
 * Sends asynchronous GET and POST requests through one shared client, aimed at a base URL joined
 * with a relative path. Before each request, get and post reapply the User-Agent header, allow
 * circular redirects and set the timeout on that shared client, so a value passed to setUserAgent
 * takes effect from the next call on. Responses reach the caller only through the supplied
 * handler.
 */
package com.belralio.mechatlibrary.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class HttpUtils {
    public final static String VISIT_URL = "https://stat.supportchat.example/sdk/";
    public final static String BASE_URL = "https://supportchat.example/";
    public final static String CHAT_BASE_URL = "https://chat.supportchat.example/";
    public final static String POLL_URL = "https://chat.supportchat.example/";
    public final static String PIC_TOKEN_URL = "https://chat.supportchat.example/qiniu/image/uptoken/";//qiniu token for pic
    public final static String PIC_UPLOAD = "https://upload.qiniu.com/";//qiniu upload for pic
    public final static String PIC_BASE = "https://images.supportchat.example/";//base url of uploaded pics
    private static String USER_AGENT = "Mozilla/5.0 (Linux; U; Android 4.3; zh-CN; NokiaX2DS Build/JLS36C) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 UCBrowser/9.9.3.478 U3/0.8.0 Mobile Safari/533.1";
    /**
     * Sends nothing by itself; the new value is only read when get or post next builds a request.
     */
    public final static void setUserAgent(String ua) {
        USER_AGENT = ua;
    }

    /**
     * One instance serves every call, so settings written onto it by one request also hold for all
     * others.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String URL, String relativeUrl, RequestParams params,
                           AsyncHttpResponseHandler responseHandler) {
        client.addHeader("User-Agent",USER_AGENT);
        client.getHttpClient().getParams().setParameter("http.protocol.allow-circular-redirects", true);
        // 30 * 1000 = 30000 milliseconds, i.e. 30 seconds.
        client.setTimeout(30 * 1000);
        client.get(getAbsoluteUrl(URL, relativeUrl), params, responseHandler);
    }

    public static void post(String URL, String relativeUrl, RequestParams params,
                            AsyncHttpResponseHandler responseHandler) {
        client.addHeader("User-Agent",USER_AGENT);
        client.getHttpClient().getParams().setParameter("http.protocol.allow-circular-redirects", true);
        client.setTimeout(30 * 1000);
        client.post(getAbsoluteUrl(URL,relativeUrl), params, responseHandler);
    }

    private static String getAbsoluteUrl(String URL, String relativeUrl) {
        // Plain concatenation adds no separator, so the base must end in '/' and relativeUrl
        // should not start with one, or the path gets a double slash.
        return URL + relativeUrl;
    }
}
