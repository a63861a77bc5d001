/*
 * Central HTTP helper that holds the service base addresses, a user agent string and three shared
 * static clients through which all requests go. Every request method clears the chosen client's
 * headers, re-adds the current user agent (the file download excepted), sets a 30 second timeout
 * and fires the call, so headers never carry over between calls. postCancel uses its own client so
 * cancelPoll can stop those requests without touching others. postSysc uses a synchronous client
 * that runs the request on the calling thread.
 */
package com.belralio.mechatlibrary.utils;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

public class HttpUtils {
	public static final String VISIT_URL = server("https://stat.chatservice.example/sdk/");
	public static final String BASE_URL = server("https://android.chatservice.example/");
	public static final String CHAT_BASE_URL = server("https://chat.chatservice.example/");
	public static final String POLL_URL = server("https://chat.chatservice.example/");
	public static final String PIC_TOKEN_URL = server("https://chat.chatservice.example/qiniu/image/uptoken/");
	public static final String PIC_UPLOAD = server("https://upload.qiniu.com/");
	public static final String QI_NIU_BASE = server("https://cdn.chatservice.example/");
	public static final String VOICE_UPLOAD = server("https://voiceupload.chatservice.example/");

	/**
	 * With the system property mechat.server set, for example -Dmechat.server=http://127.0.0.1:8080,
	 * each address above keeps its path and takes that scheme and host; unset, it stays as written.
	 */
	private static String server(String url) {
		String server = System.getProperty("mechat.server");
		if (server == null) {
			return url;
		}
		return server + url.substring(url.indexOf('/', url.indexOf("//") + 2));
	}


		/**
		 * Static and read on each request, so setUserAgent changes the header for every later call
		 * on all three clients.
		 */
		private static String USER_AGENT = "Mozilla/5.0 (Linux; U; Android 4.3; zh-CN; NokiaX2DS Build/JLS36C) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 UCBrowser/9.9.3.478 U3/0.8.0 Mobile Safari/533.1";

		/**
		 * 设置浏览器的ua
		 * @param ua
		 */
		public final static void setUserAgent(String ua){
			USER_AGENT = ua;
		}
	/**
	 * Shared by get, post and the entity post; each call resets its headers, so headers set for
	 * one call are replaced by the next.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	private static AsyncHttpClient clientCancel = new AsyncHttpClient();
	private static SyncHttpClient syscClient = new SyncHttpClient();

	public static void get(String base, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.removeAllHeaders();
		client.addHeader("User-Agent", USER_AGENT);
		 client.getHttpClient().getParams().setParameter("http.protocol.allow-circular-redirects", true);

		client.setTimeout(30000);
		client.get(getAbsoluteUrl(base, url), params, responseHandler);
	}
	/**
	 * Downloads to a file with no User-Agent header, since the headers are cleared and nothing is
	 * added back.
	 */
	public static void get(String url, FileAsyncHttpResponseHandler fileAsyncHttpResponseHandler) {
		client.removeAllHeaders();
		client.setTimeout(30000);
		client.get(url, fileAsyncHttpResponseHandler);
	}

	public static void post(String base, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.removeAllHeaders();
		client.addHeader("User-Agent", USER_AGENT);
		 client.getHttpClient().getParams().setParameter("http.protocol.allow-circular-redirects", true);
		client.setTimeout(30000);
		client.post(getAbsoluteUrl(base, url), params, responseHandler);
	}

	/**
	 * Registers the request under the given context so that cancelPoll with the same context can
	 * cancel it.
	 */
	public static void postCancel(Context context, String base, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		clientCancel.removeAllHeaders();
		clientCancel.addHeader("User-Agent", USER_AGENT);
		 clientCancel.getHttpClient().getParams().setParameter("http.protocol.allow-circular-redirects", true);
		clientCancel.setTimeout(30000);
		clientCancel.post(context, getAbsoluteUrl(base, url), params, responseHandler);
	}

	public static void cancelPoll(Context ctx) {
		// The true flag allows requests that are already running to be interrupted.
		clientCancel.cancelRequests(ctx, true);
	}
	/**
	 * Blocks the calling thread until the response handler has run, because SyncHttpClient
	 * executes the request in place.
	 */
	public static void postSysc(Context context, String url, HttpEntity entity, String contentType, AsyncHttpResponseHandler responseHandler, Header[] headers) {
		syscClient.removeAllHeaders();
		syscClient.addHeader("User-Agent", USER_AGENT);
		syscClient.setTimeout(30000);
		syscClient.post(context,url, headers, entity, contentType, responseHandler);
	}
	public static void post(Context context, String url, HttpEntity entity, String contentType, AsyncHttpResponseHandler responseHandler, Header[] headers) {
		client.removeAllHeaders();
		client.addHeader("User-Agent", USER_AGENT);
		 client.getHttpClient().getParams().setParameter("http.protocol.allow-circular-redirects", true);
		client.setTimeout(30000);
		client.post(context,url, headers, entity, contentType, responseHandler);
	}

	/**
	 * Plain concatenation with no separator handling: a base ending in "/" plus "chat" gives
	 * ".../chat", while a relative part that starts with "/" yields a double slash.
	 */
	private static String getAbsoluteUrl(String base, String relativeUrl) {
		return base + relativeUrl;
	}

	/*
	 * 语音上传使用的请求头，包含统一的Authorization
	 */
	public static Header[] getVoiceUploadHeaders() {
		// Each call builds a new array holding a fixed Authorization value and a binary content
		// type for the voice upload body.
		Header header1 = new BasicHeader("Authorization", "YOUR_UPLOAD_TOKEN");
		Header header2 = new BasicHeader("Content-Type", "application/octet-stream");

		Header[] headers = { header1, header2 };
		return headers;
	}
}
