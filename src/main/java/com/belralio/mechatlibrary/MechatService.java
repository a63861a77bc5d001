/*
 * Runs a long-poll loop while the user is online and dispatches each answer's events by kind.
 * Messages and redirects are stored in the database and in MCMessageManager before a broadcast
 * with their id tells the screen; inputting is only broadcast. A good answer starts the next
 * request at once, while a refused or failed one waits RETRY_TIME. isPolling keeps a second start
 * command from opening a second loop, and isDestroyed together with the cancel in onDestroy ends
 * it.
 */
package com.belralio.mechatlibrary;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.belralio.mechatlibrary.bean.MCMessage;
import com.belralio.mechatlibrary.bean.MCRedirectEvent;
import com.belralio.mechatlibrary.bean.MCService;
import com.belralio.mechatlibrary.callback.MyJsonHttpResponseHandler;
import com.belralio.mechatlibrary.dao.MCEventDBManger;
import com.belralio.mechatlibrary.dao.MCMessageDBManager;
import com.belralio.mechatlibrary.utils.HttpUtils;
import com.belralio.mechatlibrary.utils.JsonObjectUtils;
import com.belralio.mechatlibrary.utils.LogUtils;
import com.belralio.mechatlibrary.utils.SpManager;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户上线后接收客服一方的消息、输入状态和转接。
 * 长轮询POLL_URL，收到的内容保存、交给MCMessageManager并广播。
 */
public class MechatService extends Service {

	private static final String TAG = "MechatService";
	//轮询失败后的重试间隔
	private static final long RETRY_TIME = 5000;

	private SpManager spManager;
	private Handler handler;
	/**
	 * Set on the first start command; later start commands see it and leave the running loop
	 * alone.
	 */
	private boolean isPolling = false;
	/**
	 * Checked before each request and inside each answer, because a response or a posted retry can
	 * still arrive after onDestroy.
	 */
	private boolean isDestroyed = false;

	@Override
	public IBinder onBind(Intent intent) {
		// Started, not bound, so binding is refused.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		spManager = new SpManager(this);
		// Created in onCreate, which runs on the main thread, so the delayed retries run there
		// too.
		handler = new Handler();
		// Created here so their getInstance calls in onPollEvent return a store even in a process
		// where nothing else has called init.
		MCMessageManager.init(this);
		MCMessageDBManager.init(this);
		MCEventDBManger.init(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!isPolling) {
			isPolling = true;
			poll();
		}
		// Asks the system to recreate the service after it is killed; the new instance starts with
		// isPolling false, so its start command begins polling again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		isDestroyed = true;
		// Drops a pending retry and cancels the request in flight, so no callback starts another
		// poll after destruction.
		handler.removeCallbacks(pollRunnable);
		HttpUtils.cancelPoll(this);
		super.onDestroy();
	}

	private Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			poll();
		}
	};

	//请求客服一方的新内容，服务器在有内容或超时后返回
	private void poll() {
		// Also guards the retry path, which reaches poll through pollRunnable.
		if (isDestroyed) {
			return;
		}
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("unitid", spManager.getUnitid());
		paramMap.put("cookie", spManager.getCookie());
		HttpUtils.postCancel(this, HttpUtils.POLL_URL, "mobile/poll", new RequestParams(paramMap), new MyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (isDestroyed) {
					return;
				}
				try {
					// A false success is handled like a failure: the next poll waits RETRY_TIME
					// instead of starting at once.
					if (!response.getBoolean("success")) {
						handler.postDelayed(pollRunnable, RETRY_TIME);
						return;
					}
					JSONArray events = response.getJSONArray("events");
					// Events are handled in the order the server lists them; a JSONException in
					// one skips the rest of this answer but not the next poll.
					for (int i = 0; i < events.length(); i++) {
						onPollEvent(events.getJSONObject(i));
					}
				} catch (JSONException e) {
					LogUtils.e(TAG, "poll response = " + response);
				}
				// Only refusals and failures wait; after every answer handled here, including a
				// malformed one, the next request goes out immediately.
				poll();
			}

			@Override
			public void onFailure(JSONObject errorResponse, String responseString, String responseWithThrowable) {
				LogUtils.e(TAG, "poll failed " + responseWithThrowable);
				if (!isDestroyed) {
					// The retry goes through the handler, so onDestroy can remove it.
					handler.postDelayed(pollRunnable, RETRY_TIME);
				}
			}
		});
	}

	private void onPollEvent(JSONObject item) throws JSONException {
		// Kinds other than message, inputting and redirect fall through every branch and are
		// ignored.
		String event = item.getString("event");
		if ("message".equals(event)) {
			MCMessage message = JsonObjectUtils.getMCMessageFromJsonObject(item.getJSONObject("msg"));
			// Stored before the broadcast, so the message is kept even when no screen is
			// listening.
			MCMessageDBManager.getInstance().saveMCMessageForNoExist(message);
			MCMessageManager.getInstance().addMessage(message);
			MCClient.getInstance().removeAutoResponse();
			// The broadcast carries only the id; the receiver looks the message up in
			// MCMessageManager, which is why addMessage must come first.
			Intent intent = new Intent(MCMessageManager.getInstance().getNewMessageReceivedAction());
			intent.putExtra("msgId", message.getId());
			sendBroadcast(intent);
		} else if ("inputting".equals(event)) {
			// Inputting carries no payload; the broadcast itself is the whole signal.
			sendBroadcast(new Intent(MCMessageManager.getInstance().getServiceInputtingAction()));
		} else if ("redirect".equals(event)) {
			// The agent before the switch has to be read before setCurrentService replaces it,
			// because the poll item describes only the new agent.
			MCService fromService = MCService.getCurrentService();
			MCService toService = JsonObjectUtils.getMCService(item.getJSONObject("service"));
			MCService.setCurrentService(toService);

			// The event pairs the old agent with the new one, and the server's id and time replace
			// the ones MCEvent generates.
			MCRedirectEvent redirectEvent = new MCRedirectEvent();
			redirectEvent.setId(item.getString("id"));
			redirectEvent.setCreatedTime(item.getString("createdTime"));
			redirectEvent.setUsname(fromService.getUsname());
			redirectEvent.setUsid(fromService.getUsid());
			redirectEvent.setAvatarUrl(fromService.getUsavatar());
			redirectEvent.setRedirectUsname(toService.getUsname());
			redirectEvent.setRedirectUsid(toService.getUsid());
			redirectEvent.setRedirectAvatarUrl(toService.getUsavatar());
			MCEventDBManger.getInstance().saveMCEvent(redirectEvent);
			MCMessageManager.getInstance().addEvent(redirectEvent);
			Intent intent = new Intent(MCMessageManager.getInstance().getUserIsRedirectedEventAction());
			intent.putExtra("eventId", redirectEvent.getId());
			sendBroadcast(intent);
		}
	}
}
