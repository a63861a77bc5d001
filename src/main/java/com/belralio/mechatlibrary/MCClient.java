/*
 * Registers an app key, then obtains and caches a unit id and a per-device cookie in SpManager,
 * creates the local message and event tables, and sets the static isInitSuc flag that nearly every
 * public method checks first. After init, getInstance returns a lazily built singleton. It lets
 * the user go online, reads events and messages from the local database (falling back to the
 * server when little is stored), and sends chat or leave messages over HTTP. Image and voice
 * messages first pass through uploadFile, whose listener supplies the remote media URL before the
 * send request is built. Calls must run in the order init, then letUserOnline, then sendMCMessage,
 * because sending checks both isInitSuc and isHasLetUserOnlineSuc.
 */
package com.belralio.mechatlibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belralio.mechatlibrary.bean.MCAllocationEvent;
import com.belralio.mechatlibrary.bean.MCEvent;
import com.belralio.mechatlibrary.bean.MCImageMessage;
import com.belralio.mechatlibrary.bean.MCMessage;
import com.belralio.mechatlibrary.bean.MCReAllocationEvent;
import com.belralio.mechatlibrary.bean.MCService;
import com.belralio.mechatlibrary.bean.MCTextMessage;
import com.belralio.mechatlibrary.bean.MCVoiceMessage;
import com.belralio.mechatlibrary.callback.LifecycleCallback;
import com.belralio.mechatlibrary.callback.MyJsonHttpResponseHandler;
import com.belralio.mechatlibrary.callback.OnGetEventsCallback;
import com.belralio.mechatlibrary.callback.OnGetMessagesCallback;
import com.belralio.mechatlibrary.callback.OnInitCallback;
import com.belralio.mechatlibrary.callback.OnLeaveMessageCallback;
import com.belralio.mechatlibrary.callback.OnMessageSendStateCallback;
import com.belralio.mechatlibrary.callback.UserOnlineCallback;
import com.belralio.mechatlibrary.dao.DBHelper;
import com.belralio.mechatlibrary.dao.MCEventDBManger;
import com.belralio.mechatlibrary.dao.MCMessageDBManager;
import com.belralio.mechatlibrary.ui.ConversationActivity;
import com.belralio.mechatlibrary.utils.HttpUtils;
import com.belralio.mechatlibrary.utils.JsonObjectUtils;
import com.belralio.mechatlibrary.utils.LogE;
import com.belralio.mechatlibrary.utils.LogUtils;
import com.belralio.mechatlibrary.utils.SpManager;
import com.belralio.mechatlibrary.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK的核心类。
 * 所有的相关API接口可以通过这个类调用。
 */
public class MCClient {

	/**
	 * Used as the log tag for every LogUtils and LogE call in this class.
	 */
	public static final String TAG = "MeChatClient";

	/**
	 * Volatile so the double-checked locking in getInstance gives other threads a fully
	 * constructed instance.
	 */
	private volatile static MCClient instance;//单例
	/**
	 * Application context stored by init. The constructor, the user-agent lookup, activity and
	 * service starts and broadcasts all read it, so init must run before getInstance.
	 */
	private static Context context;
	
	/**
	 * Message.what value that MyHandler reacts to.
	 */
	private  static final int AUTO_RESPONSE = 0;
	/**
	 * Created in the constructor without an explicit Looper, so it binds to the Looper of the
	 * thread that first calls getInstance; the delayed autoResponse runnable is posted here.
	 */
	private  Handler handler;
	
	/**
	 * Set to true once a mobile/online response is parsed, whether its success field is true or
	 * false; sendMCMessage refuses to send until then. It is never reset to false in this class.
	 */
	private static boolean isHasLetUserOnlineSuc = false;//上线请求是否已成功返回
	/**
	 * Set by a successful unit id fetch or by init finding a cached unit id; the public methods
	 * below return early or report failure while it is false.
	 */
	private static boolean isInitSuc = false;//初始化是否成功
	/**
	 * Created once by the first init and shared by all static and instance code.
	 */
	private static SpManager spManager;
	/**
	 * Created once by the first init; the getUnitid failure handlers use it to create tables even
	 * when the network call fails.
	 */
	private static DBHelper dbHelper;
	/**
	 * App key from the most recent init call, sent as appkey in the online and offline requests.
	 */
	private static String appkey;
	/**
	 * Auto-reply text copied here by sendMCMessage just before autoResponse is scheduled; the
	 * runnable reads it when it fires.
	 */
	private String urspMsg;
	/**
	 * Shared by every init attempt in the process and never reset. Each failure path re-calls init
	 * while it is positive and then decrements it, so failures can trigger at most three extra
	 * attempts for the whole process lifetime.
	 */
	private static int retryNum   = 3;//初始化重试次数

	private static String VersionName = "1.1.4";

	/**
	 * Only used to build the random suffix of a new cookie.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Reassigned from MCMessageDBManager.getInstance() in many methods before use; sendMCMessage's
	 * response handler reads whichever reference is current when the response arrives.
	 */
	private MCMessageDBManager mcMessageDBManager;
	/**
	 * Initialized in the constructor and refreshed in several readers; getEventFromNet and the
	 * reallocation branch of sendMCMessage use it without refreshing it first.
	 */
	private MCEventDBManger mcEventDBManger;
	
	/**
	 * Set only by startMCConversationActivity; getLifecycleCallback replaces a null value with a
	 * no-op implementation.
	 */
	private LifecycleCallback lifecycleCallback;//聊天界面生命周期回调

	/**
	 * Private; only getInstance calls it. It depends on the static context set by init, since all
	 * three managers are initialized with it.
	 */
	private MCClient() {
		//初始化指定操作对象
		mcEventDBManger = MCEventDBManger.init(context);
		mcMessageDBManager = MCMessageDBManager.init(context);
		MCMessageManager.init(context);
		// A Handler built without a Looper argument needs the current thread to have a Looper, so
		// the first getInstance call should come from a thread that has one, such as the main
		// thread.
		handler = new Handler();
	}

	/**
	 * 获取该类的单例。
	 *
	 * @return 该类的单例引用
	 */
	public static MCClient getInstance() {
		// Only logs. The singleton is still created, so instance methods can be called before init
		// succeeds and must do their own isInitSuc checks.
		if(!isInitSuc){
			LogUtils.e(TAG,"MCClient.getInstance() initialize SDK not success, please check the initialization");
			LogE.e(TAG,"MCClient.getInstance() initialize SDK not success, please check the initialization");
		}
		// Double-checked locking: the unsynchronized check skips the lock once the instance
		// exists, and the second check inside the lock stops two threads that both saw null from
		// each creating one.
		if(instance == null){
			synchronized (MCClient.class) {
				if(instance == null){
					instance = new MCClient();
				}
			}
		}
		return instance;
	}

	public static String getVersion() {
		return VersionName;
	}

	//获取user agent
	private static String getUserAgentString(){
		// Creates a throwaway WebView only to read the platform's default user-agent string, then
		// destroys it. WebView work belongs on the UI thread, so init is expected to be called
		// from there.
		WebView webview = new WebView(context);
		webview.layout(0, 0, 0, 0);
		WebSettings settings = webview.getSettings();
		String ua = settings.getUserAgentString();
		webview.destroy();
		return ua;
	}
	
	//生成唯一cookie
	private static String getUniqueCookie() {
		// Builds a fixed prefix, the current millisecond time, and a random suffix. nextInt(90000)
		// yields 0..89999 and adding 10000 gives 10000..99999, so the suffix is always exactly
		// five digits; for example time 1700000000000 and draw 2345 give the prefix followed by
		// "170000000000012345".
		return "006600"+System.currentTimeMillis() + (RANDOM.nextInt(90000)+10000);
	}

	//获取unitid
	private static void getUnitid(final String appKey,final OnInitCallback onInitCallback) {
		// With a null callback this returns without any request, so init(context, key, null) with
		// no cached unit id never fetches one and never sets isInitSuc.
		if(onInitCallback == null){
			return;
		}
		LogUtils.d(TAG, "getUnitid");
		Map<String, String> source = new HashMap<String, String>();
		String value = appKey;
		// When a follow-up inner name is stored, it is appended to the key: app key "k1" with
		// inner name "u7" is sent as "k1:u7".
		String innerName = spManager.getInnerName();
		if(innerName != null){
			value = appKey + ":" + innerName;
		}
		source.put("appkey", value);
		RequestParams params = new RequestParams(source);
		HttpUtils.get(HttpUtils.BASE_URL, "sdk/getunitid/", params, new JsonHttpResponseHandler(){
			public void onSuccess(int statusCode, org.apache.http.Header[] headers, org.json.JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				LogUtils.d(TAG, "getUnitid suc respons = "+response);
				try {
					// getBoolean throws JSONException if "success" is missing; the catch below
					// only prints it, so the caller's callback then never hears back.
					boolean isSuc = response.getBoolean("success");
					if(isSuc){
						String unitid = response.getString("unitid");
						// The flag is set before visitUrl runs, so the other APIs stop rejecting
						// calls as soon as the unit id arrives.
						isInitSuc = true;
						String innerName = spManager.getInnerName();
						if(innerName != null){
							// The per-inner-name mapping lets setPlatformInnerName and later init
							// calls switch back to this unit id without another request.
							spManager.setUnitiIdByInnerName(innerName, unitid);
						}
						spManager.setUnitid(unitid);
						spManager.setAppKey(appKey);
						// A new local DBHelper shadows the static field here; both are built from
						// a context, so the tables end up in the same database the rest of the
						// class uses.
						DBHelper dbHelper = new DBHelper(context);
						dbHelper.createMCMessageTable();
						dbHelper.createMCEventTable();
						// Retry-only callback passed to Utils.visitUrl: its onSuccess does nothing
						// and its onFailed re-runs init while retries remain.
						OnInitCallback visitCallBack = new OnInitCallback() {
							@Override
							public void onSuccess(String response) {

							}

							@Override
							public void onFailed(String response) {
								if(retryNum >0){
									// init is called before the decrement, and every failure path
									// here draws on the same shared retryNum budget.
									init(context,appKey,onInitCallback);
									retryNum--;
								}
							}
						};
						Utils.visitUrl(context,spManager.getCookie(),spManager.getUnitid(),onInitCallback,spManager,visitCallBack);
					}else{
						// A response with success false means the key was rejected; this path
						// reports failure without retrying.
						onInitCallback.onFailed("appKey is unavailable");
						LogE.e(TAG,"appKey is unavailable");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};
			@Override
			public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				// The three failure overloads cover a plain-text, JSON array or JSON object error
				// body. Each reports to the caller, retries init, and still creates the local
				// tables so local storage works without a unit id.
				String failureString = throwable+" "+responseString;
				// The caller is told about the failure before the retry starts. Because the retry
				// reuses the same onInitCallback, one init call can get onFailed and later a
				// success report.
				onInitCallback.onFailed("unknow");
				LogUtils.e(TAG, "getUnitid failed " + failureString);
				LogE.e(TAG, "getUnitid failed " + failureString);
				if(retryNum >0){
					init(context,appKey,onInitCallback);
					retryNum--;
				}
				dbHelper.createMCMessageTable();
				dbHelper.createMCEventTable();
			};

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				String failureString = throwable+" "+errorResponse;
				onInitCallback.onFailed("unknow");
				LogUtils.e(TAG, "getUnitid failed " + failureString);
				LogE.e(TAG, "getUnitid failed " + failureString);
				if(retryNum >0){
					init(context,appKey,onInitCallback);
					retryNum--;
				}
				dbHelper.createMCMessageTable();
				dbHelper.createMCEventTable();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				String failureString = throwable+" "+errorResponse;
				// Concatenating with "" turns a null throwable into the text "null" instead of
				// throwing. A timeout is then detected by searching that text for "timed out".
				String throwableStr = ""+throwable;
				if(throwableStr.contains("timed out")){
					onInitCallback.onFailed("timed out");
				}else{
					onInitCallback.onFailed("unknow");
				}
				LogUtils.e(TAG, "getUnitid failed " + failureString);
				LogE.e(TAG, "getUnitid failed " + failureString);
				if(retryNum >0){
					init(context,appKey,onInitCallback);
					retryNum--;
				}
				dbHelper.createMCMessageTable();
				dbHelper.createMCEventTable();
			}
		});
	}

    /**
     * Client实例化时，需要调用此方法注册应用的标识AppKey。
     * 
     * @param context       当前应用的context。
	 * @param appKey        服务的appKey。
	 * @param onInitCallback  初始化的回调接口。注意：客户端发送消息等操作必须等初始化成功后才能顺利进行。
     */
	public static void init(Context context,final String appKey,final OnInitCallback onInitCallback) {
		LogUtils.d(TAG, "init");
		// The application context is kept rather than the caller's, so the static field does not
		// hold on to an Activity.
		MCClient.context = context.getApplicationContext();
		// Set before any request below so every HTTP call carries the WebView user agent.
		HttpUtils.setUserAgent(getUserAgentString());//设置user agent
		MCClient.appkey = appKey;
		// dbHelper and spManager are created only on the first call; later init calls reuse them
		// even if given a different context.
		if(dbHelper==null){
			dbHelper = new DBHelper(context);
		}
		if(spManager==null){
			spManager = new SpManager(context);
		}
		// On first run the given key is stored, so the comparison below finds no change.
		if(spManager.getAppKey()==null){
			spManager.setAppKey(appKey);
		}
		// A different key clears the cached unit id so the check below refetches it. The stored
		// key itself is only updated when getUnitid succeeds.
		if(appKey!=null && !appKey.equals(spManager.getAppKey())){
			spManager.setUnitid(null);
			LogUtils.d(TAG, "change unitid");
		}
		// The cookie is generated once and persisted, so it stays the same across launches and
		// identifies this device in the online, offline and message requests.
		String cookie = spManager.getCookie();
		if(cookie==null){
			cookie = getUniqueCookie();
			spManager.setCookie(cookie);
		}
		String innerName = spManager.getInnerName();
		// With an inner name set, the current unit id is replaced by the one mapped to that name;
		// if the mapping yields null, the branch below fetches a fresh one.
		if(innerName != null){
			String unitid = spManager.getUnitIdByInnerName(innerName);
			spManager.setUnitid(unitid);
		}
		// A null unit id takes the asynchronous network path, whose handlers report the result.
		// Otherwise success is reported immediately.
		if(spManager.getUnitid()==null){//unitid为空时重新获取
			getUnitid(appKey,onInitCallback);
		}else{
			if(!isInitSuc){
				// Runs only while the flag is still false, so only the first successful init in a
				// process visits, and it passes no callbacks.
				Utils.visitUrl(context, cookie,spManager.getUnitid(),null,spManager, null);
			}
			LogUtils.d(TAG, "isInitSuc");
			isInitSuc =true;
			if(onInitCallback!=null){
				onInitCallback.onSuccess("initialize SDK success");
			}
		}
		// Runs on every path, including before an asynchronous unit id fetch has finished.
		MCMessageManager.init(context);
	}

	/**
	 * 设置随访标识<br>
	 * 保存随访用户标识，并切换到该标识对应的unitid。
	 * @param innerName 随访用户标识
	 */
	public void setPlatformInnerName(String innerName) {
		// Returns without telling the caller, because this method has no callback.
		if(!isInitSuc){
			LogE.e(TAG,"setPlatformInnerName() initialize SDK not success, please check the initialization");
			return;
		}
		// Stores the inner name and switches the unit id to the one mapped to it, which may be
		// null until a later init fetches it. The tables are then created as getUnitid does after
		// a fetch.
		spManager.setInnerName(innerName);
		String unitid = spManager.getUnitIdByInnerName(innerName);
		spManager.setUnitid(unitid);
		dbHelper.createMCMessageTable();
		dbHelper.createMCEventTable();
	}

	/**
	 * 开启聊天界面。
	 *
	 * @param mcConversationConfig
	 *            聊天界面配置。
	 * @return 初始化未成功时返回false
	 */
	public boolean startMCConversationActivity(MCOnlineConfig mcConversationConfig) {
		// The stored application context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is required
		// to start the activity from it.
		Intent intent = new Intent(context, ConversationActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("onlineConfig", mcConversationConfig);
		context.startActivity(intent);
		// The activity has already been launched by this point; the flag only decides the return
		// value.
		if (!isInitSuc) {
			LogUtils.e(TAG, "startMCConversationActivity() initialize SDK not success, please check the initialization");
			LogE.e(TAG, "startMCConversationActivity() initialize SDK not success, please check the initialization");
			return false;
		}
		return true;
	}

	/**
	 * 开启聊天界面，并设置聊天界面的生命周期回调。
	 *
	 * @param mcConversationConfig
	 *            聊天界面配置。
	 * @param lifecycleCallback
	 * 			  聊天界面生命周期回调
	 */
	public boolean startMCConversationActivity(MCOnlineConfig mcConversationConfig,LifecycleCallback lifecycleCallback) {
		// Stored before launch so the conversation screen can get it through getLifecycleCallback.
		setLifecycleCallback(lifecycleCallback);
		return startMCConversationActivity(mcConversationConfig);
	}

	/**
	 * 设置聊天界面生命周期回调
	 * @param lifecycleCallback 回调接口
	 */
	private void setLifecycleCallback(LifecycleCallback lifecycleCallback) {
		this.lifecycleCallback = lifecycleCallback;
	}

	/**
	 * 获取生命周期回调
	 * @return 生命周期回调，未设置时返回空实现
	 */
	public LifecycleCallback getLifecycleCallback(){
		// Lazily replaces null with a no-op implementation and keeps it in the field, so callers
		// never need a null check and always get the same object until a new callback is set.
		if(lifecycleCallback==null){
			lifecycleCallback = new LifecycleCallback() {
				@Override
				public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

				}

				@Override
				public void onActivityStarted(Activity activity) {

				}

				@Override
				public void onActivityResumed(Activity activity) {

				}

				@Override
				public void onActivityPaused(Activity activity) {

				}

				@Override
				public void onActivityStopped(Activity activity) {

				}

				@Override
				public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

				}

				@Override
				public void onActivityDestroyed(Activity activity) {

				}

				@Override
				public void onFinishLoadData(ConversationActivity activity) {

				}
			};
		}
		return  lifecycleCallback;
	}

	/**
	 * 让此用户上线。调用前必须先调用初始化方法进行初始化。
	 * 
	 * @param userOnlineCallback
	 *            上线的回调接口
	 * @param onlineConfig
	 *            用户上线的属性
	 */
	public void letUserOnline(final UserOnlineCallback userOnlineCallback,final MCOnlineConfig onlineConfig) {
		// userOnlineCallback must be non-null; it is called without a check on every path.
		if(!isInitSuc){
			userOnlineCallback.onFailure("initialize SDK not success, please check the initialization");
			LogE.e(TAG,"letUserOnline() initialize SDK not success, please check the initialization");
			return;
		}
		mcEventDBManger = MCEventDBManger.getInstance();
		// The visit request is made only if this cookie has not been marked as visited. Only a
		// successful visit goes on to the online request, and a failed one reports its error to
		// the caller.
		if(!spManager.isHasVisit(spManager.getCookie())){
			Utils.visitUrl(MCClient.context, spManager.getCookie(),spManager.getUnitid(),new OnInitCallback() {
				@Override
				public void onSuccess(String message) {
					requestOnline(userOnlineCallback,onlineConfig);
				}

				@Override
				public void onFailed(String error) {
					userOnlineCallback.onFailure(error);
				}
			}, spManager, null);
		}else{
			requestOnline(userOnlineCallback,onlineConfig);
		}
	}

	//请求上线
	private void requestOnline(final UserOnlineCallback userOnlineCallback,MCOnlineConfig onlineConfig){
		HashMap<String, String> paramMap = new HashMap<String, String>();
		// Base parameters come first. putAll then lets entries from onlineConfig.getConfig()
		// overwrite them, for example a config entry named "unitid" replaces the stored unit id.
		paramMap.put("unitid", spManager.getUnitid());
		paramMap.put("cookie", spManager.getCookie());
		paramMap.put("appkey", appkey);
		paramMap.put("appUser", "true");
		if(onlineConfig != null){
			paramMap.putAll(onlineConfig.getConfig());
			// Extra parameters are sent as one JSON string under "extraParams"; the field is left
			// out when the conversion returns null.
			String json = JsonObjectUtils.mapToJsonStr(onlineConfig.getExtraParams());
			if(json != null){
				paramMap.put("extraParams", json);
			}
		}
		RequestParams requestParams = new RequestParams(paramMap);
		LogUtils.d(TAG, "requestOnline() = "+requestParams);
		HttpUtils.post(HttpUtils.CHAT_BASE_URL, "mobile/online", requestParams, new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, org.apache.http.Header[] headers, org.json.JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					boolean isSuc = response.getBoolean("success");
					LogUtils.d(TAG, " online suc response = "+response);
					// Set before the success check, so even a response reporting no available
					// agent unlocks sendMCMessage.
					isHasLetUserOnlineSuc = true;
					if(isSuc){
						// optString with a null default passes null for absent keys, so a response
						// without auto-reply settings leaves sendMCMessage with nothing to
						// schedule.
						spManager.setUrspTime(response.optString("ursptime",null));
						spManager.setUrspMsg(response.optString("urspmsg", null));

						// The agent parsed from the response becomes the static current service;
						// sendMCMessage reads its usid for every send.
						MCService serviceInfo = JsonObjectUtils.getMCService(response);
						MCService.setCurrentService(serviceInfo);

						// Records the allocation locally, using the server timestamp when present
						// and otherwise the device time in milliseconds.
						MCAllocationEvent mcEvent = new MCAllocationEvent();
						mcEvent.setAvatarUrl(serviceInfo.getUsavatar());
						if (response.has("timestamp"))
							mcEvent.setCreatedTime(response.getString("timestamp"));
						else
							mcEvent.setCreatedTime(String.valueOf(System.currentTimeMillis()));
						mcEvent.setType("alloc_us");
						mcEvent.setUsname(serviceInfo.getUsname());
						mcEventDBManger.saveMCEvent(mcEvent);
						userOnlineCallback.onSuccess(true,serviceInfo);
						// The background service is started only after a successful online;
						// letUserOffline stops it.
						Intent mechatService = new Intent(context,MechatService.class);
						context.startService(mechatService);
					}else{
						LogUtils.d(TAG, "online onFailure = no online userver code 105" +response);
						// A response with success false is reported as onSuccess(false, null), not
						// as onFailure.
						userOnlineCallback.onSuccess(false,null);
					}
				} catch (JSONException e) {
					// A malformed response is only logged; the caller's callback is not invoked.
					e.printStackTrace();
					LogUtils.e(TAG, "online failed catch JSONException" + response);
				}
			};

			
			@Override
			public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				String failureString = throwable+" "+responseString;
				// Transport or parse failures reach the caller as "unknow"; only the JSON object
				// overload below can report "timed out".
				userOnlineCallback.onFailure("unknow");
				LogUtils.e(TAG, "letUserOnline failed " + failureString);
			};

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				String failureString = throwable+" "+errorResponse;
				userOnlineCallback.onFailure("unknow");
				LogUtils.e(TAG, "letUserOnline failed " + failureString);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				String failureString = throwable+" "+errorResponse;
				String throwableStr = ""+throwable;
				if(throwableStr.contains("timed out")){
					userOnlineCallback.onFailure("timed out");
				}else{
					userOnlineCallback.onFailure("unknow");
				}
				LogUtils.e(TAG, "letUserOnline failed " + failureString);
			}
		});
	}

	/**
	 * 让此用户下线。
	 */
	public void letUserOffline() {
		LogUtils.d(TAG, "letUserOffline");
		Intent mechatService = new Intent(context,MechatService.class);
		// The background service is stopped before the server is notified, and this happens
		// whatever the request's outcome.
		context.stopService(mechatService);
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// TelephonyManager.getDeviceId requires the READ_PHONE_STATE permission; its value is sent
		// as deviceToken.
		String deviceToken = telManager.getDeviceId();	
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("unitid", spManager.getUnitid());
		// The app key is sent both as appuid and as appkey.
		paramMap.put("appuid", appkey);
		paramMap.put("appkey", appkey);
		paramMap.put("cookie", spManager.getCookie());
		paramMap.put("deviceToken", deviceToken);
		paramMap.put("deviceType", "android");
		RequestParams requestParams = new RequestParams(paramMap);
		// Both response handlers are empty, so the caller learns nothing about the outcome of this
		// request.
		HttpUtils.post(HttpUtils.CHAT_BASE_URL, "mobile/keeponline", requestParams, new AsyncHttpResponseHandler() {
			public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {

			};

			@Override
			public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] responseBody, Throwable error) {

			}
		});
	}
	
	/**
	 * 获取最近的一些会话记录，本地记录不足时从远程获取
	 * @param length 会话数量
	 * @param onGetEventCallback 异步回调事件
	 */
	public void getRecentEvents(final int length,final OnGetEventsCallback onGetEventCallback){
		// onGetEventCallback must be non-null; it is called on every path.
		if(!isInitSuc){
			LogUtils.e(TAG,"getRecentEvents initialize SDK not success, please check the initialization");
			onGetEventCallback.onFailure("initialize SDK not success, please check the initialization");
			LogE.e(TAG,"getRecentEvents() initialize SDK not success, please check the initialization");
			return;
		}
		// Probes up to five local events and treats zero or one as too few. For example, with only
		// the single allocation event saved by requestOnline, the size is 1 and the history is
		// fetched from the server.
		List<MCEvent> mcEventList = MCEventDBManger.getInstance().getRecentMCEvents(5);
		if(mcEventList.size()<=1){
			getEventFromNet(onGetEventCallback);
		}else{
				try{
					mcEventDBManger = MCEventDBManger.getInstance();
					// Reads the requested number of events from the local store; any exception
					// becomes the failure text "unknow".
					onGetEventCallback.onSuccess(mcEventDBManger.getRecentMCEvents(length));
					LogUtils.d(TAG, "getRecentEvents suc");
					
				}catch(Exception e){
					onGetEventCallback.onFailure("unknow");
					LogUtils.e(TAG, "getRecentEvents db failed catch exception");
				}
		}
	}
	
	//从远程获取会话记录
	private void getEventFromNet(final OnGetEventsCallback onGetEventCallback){
		// Refreshes the message manager although only events are handled below; the save and read
		// use the mcEventDBManger field from the constructor or an earlier call.
		mcMessageDBManager = MCMessageDBManager.getInstance();
		Map<String, String> source = new HashMap<>();
		source.put("mobileid", spManager.getCookie());
		source.put("unitid", spManager.getUnitid());
		// Integer.MAX_VALUE, sent as "2147483647", asks the server for the whole event history.
		source.put("length", String.valueOf(Integer.MAX_VALUE));
		final List<MCEvent> eventList = new ArrayList<>();
		RequestParams params = new RequestParams(source);
		HttpUtils.get(HttpUtils.CHAT_BASE_URL, "mobile/getEvents", params, new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, org.apache.http.Header[] headers, org.json.JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					boolean isSuc = response.getBoolean("success");
					if(isSuc){
						LogUtils.d(TAG, "getEventFromNet suc response = "+response);
						JSONArray jsonArray = response.getJSONArray("events");
						eventList.addAll(JsonObjectUtils.getEventListFromJsonObject(jsonArray));
						// The first event in the server's list is dropped before saving; the size
						// check keeps an empty list from throwing.
						if(eventList.size()>0){
							eventList.remove(0);//去除第一个事件
						}
						mcEventDBManger.saveMCEventList(eventList);
						// The callback gets the stored page load length, not the length passed to
						// getRecentEvents: a call with 20 and a page length of 10 returns at most
						// 10 events.
						int loadLenght = spManager.getPageLoadLength();
						onGetEventCallback.onSuccess(mcEventDBManger.getRecentMCEvents(loadLenght));
					}else{
						onGetEventCallback.onFailure("unknow");
						LogUtils.e(TAG, "getEventFromNet failed response = "+response);
					}
				} catch (JSONException e) {
					// A JSONException is only logged; the callback is not invoked.
					e.printStackTrace();
					LogUtils.e(TAG, "getEventFromNet failed catch exception response = "+response);
				}
			};
			
			@Override
			public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				String failureString = ""+throwable+" "+responseString;
				// Failures reach the caller as "unknow"; only the JSON object overload below
				// distinguishes "timed out".
				onGetEventCallback.onFailure("unknow");
				LogUtils.e(TAG, "getEventFromNet "+failureString);
			};

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				String failureString = ""+throwable+" "+errorResponse;
				onGetEventCallback.onFailure("unknow");
				LogUtils.e(TAG, "getEventFromNet "+failureString);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				String failureString = ""+throwable+" "+errorResponse;
				String throwableStr = ""+throwable;
				if(throwableStr.contains("timed out")){
					onGetEventCallback.onFailure("timed out");
				}else{
					onGetEventCallback.onFailure("unknow");
				}
				LogUtils.e(TAG, "getEventFromNet "+failureString);
			}
		});
	}

	/**
	 *  获取之前的一些会话记录，从SDK本地数据库获取
	 * @param minIndex 某一条event的唯一索引(Event中的id字段)
	 * @param length 从minIndex开始获取的Event数量
	 * @param onGetEventsCallback 异步回调事件
	 */
	public void getEvents(String minIndex,int length,final OnGetEventsCallback onGetEventsCallback) {
		// Reads only the local store. minIndex is the id of an event to page back from, and any
		// exception becomes "unknow".
		if(!isInitSuc){
			LogUtils.e(TAG,"getEvents initialize SDK not success, please check the initialization");
			onGetEventsCallback.onFailure("initialize SDK not success, please check the initialization");
			LogE.e(TAG,"getEvents() initialize SDK not success, please check the initialization");
			return;
		}
		try{
			mcEventDBManger = MCEventDBManger.getInstance();
			onGetEventsCallback.onSuccess(mcEventDBManger.getMCEvents(minIndex, length));
			LogUtils.d(TAG, "getEvents suc");
		}catch(Exception e){
			onGetEventsCallback.onFailure("unknow");
			LogUtils.e(TAG, "getEvents db failed catch exception");
		}
	}
	
	/**
	 * 获取最近的一些消息记录，本地没有记录时从远程获取
	 * @param length 获取消息的数量
	 * @param onGetMessagesCallback 异步回调事件
	 */
	public void getRecentMessages(int length,final OnGetMessagesCallback onGetMessagesCallback) {
		if(!isInitSuc){
			LogUtils.e(TAG,"getRecentMessages initialize SDK not success, please check the initialization");
			onGetMessagesCallback.onFailure("initialize SDK not success, please check the initialization");
			LogE.e(TAG,"getRecentMessages() initialize SDK not success, please check the initialization");
			return;
		}
		// Unlike getRecentEvents, only a completely empty local store (size 0) triggers the server
		// fetch here.
		List<MCMessage> welcomeMCMessageList = MCMessageDBManager.getInstance().getRecentMCMessages(5);
		LogUtils.i(TAG, "welcomeMCMessageList.size() = " + welcomeMCMessageList.size());
		if(welcomeMCMessageList.size()==0){
			getMessageFromNet(onGetMessagesCallback);
		}else{
				mcMessageDBManager = MCMessageDBManager.getInstance();
				// No try/catch on this path, so a database exception propagates to the caller
				// instead of reaching onFailure.
				List<MCMessage> messageList = mcMessageDBManager.getRecentMCMessages(length);
				onGetMessagesCallback.onSuccess(messageList);
				LogUtils.d(TAG, "getRecentMessages suc");
		}
	}

	//从远程获取消息
	private void getMessageFromNet(final OnGetMessagesCallback onGetMessagesCallback){
		mcMessageDBManager = MCMessageDBManager.getInstance();
		Map<String, String> source = new HashMap<>();
		// The device cookie is sent under the key "cookie" here, while the events request sends it
		// as "mobileid".
		source.put("cookie", spManager.getCookie());
		source.put("unitid", spManager.getUnitid());
		// Integer.MAX_VALUE asks the server for all stored messages.
		source.put("length", String.valueOf(Integer.MAX_VALUE));
		final List<MCMessage> chatMessageList = new ArrayList<>();
		RequestParams params = new RequestParams(source);
		HttpUtils.post(HttpUtils.CHAT_BASE_URL, "mobile/getMsgs", params, new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, org.apache.http.Header[] headers, org.json.JSONObject response) {
				try {
					boolean isSuc = response.getBoolean("success");
					if(isSuc){
						LogUtils.d(TAG, "getMessageFromNet suc response = "+response);
						JSONArray jsonArray = response.getJSONArray("msgs");
						// Each JSON message is converted and collected, and the whole list is
						// saved in one call before reading back.
						for(int i=0;i<jsonArray.length();i++){
							JSONObject msgObject = jsonArray.getJSONObject(i);
							MCMessage msg = JsonObjectUtils.getMCMessageFromJsonObject(msgObject);
							chatMessageList.add(msg);
						}
						mcMessageDBManager.saveMCMessageList(chatMessageList);
						int loadLenght = spManager.getPageLoadLength();
						// As with events, the number returned comes from the stored page load
						// length.
						onGetMessagesCallback.onSuccess(mcMessageDBManager.getRecentMCMessages(loadLenght));
					}else{
						onGetMessagesCallback.onFailure("unknow");
						LogUtils.e(TAG, "getMessageFromNet failed response = " +response);
					}
				} catch (JSONException e) {
					// A JSONException is only logged; the callback is not invoked.
					e.printStackTrace();
					LogUtils.e(TAG, "getMessageFromNet failed catch exception response = "+response);

				}
			};
			
			@Override
			public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				String failureString = ""+throwable+" "+responseString;
				// Failures are reported as "unknow", or "timed out" in the JSON object overload
				// when the throwable text says so.
				onGetMessagesCallback.onFailure("unknow");
				LogUtils.e(TAG, "getMessageFromNet "+failureString);
			};
			
			@Override
			public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONArray errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				String failureString = ""+throwable+" "+errorResponse;
				onGetMessagesCallback.onFailure("unknow");
				LogUtils.e(TAG, "getMessageFromNet "+failureString);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				String failureString = ""+throwable+" "+errorResponse;
				String throwableStr = ""+throwable;
				if(throwableStr.contains("timed out")){
					onGetMessagesCallback.onFailure("timed out");
				}else{
					onGetMessagesCallback.onFailure("unknow");
				}
				LogUtils.e(TAG, "getMessageFromNet "+failureString);
			}
		});
	}

	/**
	 * 从本地获取更早的消息记录。
	 * @param minIndex 数据库最小索引
	 * @param length 获取数量
	 * @param onGetMessagesCallback 异步回调事件
	 */
	public void getMCMessages(String minIndex,final int length,final OnGetMessagesCallback onGetMessagesCallback) {
		// The callback must be non-null; this check and the catch below both call it.
		if(!isInitSuc){
			onGetMessagesCallback.onFailure("initialize SDK not success, please check the initialization");
			LogUtils.e(TAG,"getMCMessages initialize SDK not success, please check the initialization");
			LogE.e(TAG,"getMCMessages() initialize SDK not success, please check the initialization");
			return;
		}
		try{
			mcMessageDBManager = MCMessageDBManager.getInstance();
			// Returns up to length messages older than the one whose index is minIndex, read only
			// from the local database.
			List<MCMessage> messageList = mcMessageDBManager.getMessageList(minIndex, length);
			onGetMessagesCallback.onSuccess(messageList);
			LogUtils.d(TAG, "getMCMessages suc");
		}catch(Exception e){
			onGetMessagesCallback.onFailure("unknow");
			LogUtils.e(TAG, "getMCMessages db failed catch exception");
		}
	}

	/**
	 * 发送消息
	 * @param message 要发送的消息
	 * @param onMessageSendStateCallback 异步回调事件
	 */
	public void sendMCMessage(final MCMessage message,final OnMessageSendStateCallback onMessageSendStateCallback) {
		// A missing id is filled with the current time in milliseconds as a local id. On success
		// the server's msgid is handed to updateMCMessage along with the message.
		if(message.getId()==null){
			message.setId(System.currentTimeMillis()+"");
		}
		mcMessageDBManager = MCMessageDBManager.getInstance();
		// The message is stored before any checks, so it appears in the local history even when
		// the send is rejected below.
		mcMessageDBManager.saveMCMessageForNoExist(message);
		LogUtils.d(TAG, "sec save id = " + message.getId());
		if(!isInitSuc){
			message.setStatus("failure");
			onMessageSendStateCallback.onFailure(message,"initialize SDK not success, please check the initialization");
			LogUtils.e(TAG, "sendMCMessage initialize SDK not success, please check the initialization");
			LogE.e(TAG,"sendMCMessage() initialize SDK not success, please check the initialization");
			return;
		}
		// Requires a prior parsed response from letUserOnline; otherwise the message is marked
		// failed without any request.
		if(!isHasLetUserOnlineSuc){
			message.setStatus("failure");
			onMessageSendStateCallback.onFailure(message,"before use this methond, must use MCClient.getInstance().leftUserOnline() first");
			LogUtils.e(TAG, "sendMCMessage before use this methond, must use MCClient.getInstance().leftUserOnline() first");
			return;
		}
		// Cancels any pending auto-reply; a successful send schedules a new one.
		handler.removeCallbacks(autoResponse);
		message.setStatus("sending");
		final Map<String, String> source = new HashMap<>();
		// The agent id comes from the static current service set when the user went online or by a
		// reallocation.
		source.put("usid", MCService.getCurrentService().getUsid());
		source.put("cookie", spManager.getCookie());
		source.put("unitid", spManager.getUnitid());
		source.put("content", message.getContent());
		// 类型1为图片、2为语音，需要先上传文件
		if(message.getType()!=1&&message.getType()!=2){
			sendMCMessage(message,source,onMessageSendStateCallback);
		}else{
			// On upload success the remote URL is added as both "path" and "mediaUrl" before
			// sending. On failure the message is marked failed, persisted and reported without any
			// send request.
			OnUploadFinishListener onUploadFinishListener = new OnUploadFinishListener() {

				@Override
				public void onSuccess(String path) {
					source.put("path", path);
					source.put("mediaUrl", path);
					sendMCMessage(message,source,onMessageSendStateCallback);
				}

				@Override
				public void onFailure(String failureString) {
					message.setStatus("failure");
					MCMessageDBManager.getInstance().updateMCMessage(message);
					onMessageSendStateCallback.onFailure(message, failureString);
				}
			};
			uploadFile(message,source,onUploadFinishListener);
		}
	}
	
	//上传文件
	private void uploadFile(MCMessage message,Map<String, String> source,OnUploadFinishListener onUploadFinishListener){		
		// Adds a "type" parameter of "image" or "voice" and uploads only when the message has no
		// remote URL yet. For example, resending an image whose picUrl is already set reuses that
		// URL with no upload.
		if(message.getType() == 1 || message.getType() == 2){
			String type = "";
			if(message.getType()==1){
				type =  "image";
			}else if(message.getType()==2){
				type =  "voice";
			}
			source.put("type", type);
			// The casts assume type 1 is always an MCImageMessage and type 2 an MCVoiceMessage;
			// any other class with those types throws ClassCastException.
			if(message.getType()==1 &&  ((MCImageMessage)message).getPicUrl()==null){
				uploadImageFile((MCImageMessage)message, onUploadFinishListener);
			}else if(message.getType()==2 && ((MCVoiceMessage)message).getVoiceUrl()==null){
				uploadVoiceFile((MCVoiceMessage)message, onUploadFinishListener);
			}else{
				onUploadFinishListener.onSuccess(message.getType()==1 ? ((MCImageMessage)message).getPicUrl() : ((MCVoiceMessage)message).getVoiceUrl());
			}
		}else{
			onUploadFinishListener.onSuccess(null);
		}
	}
	
	//发送消息
	private void sendMCMessage(final MCMessage message,Map<String, String> source,final OnMessageSendStateCallback onMessageSendStateCallback) {
		RequestParams params = new RequestParams(source);
		// Posts the message parameters to mobile/sendMsg; MyJsonHttpResponseHandler delivers
		// errors through the three-argument onFailure below.
		HttpUtils.post(HttpUtils.CHAT_BASE_URL, "mobile/sendMsg", params, new MyJsonHttpResponseHandler() {
			public void onSuccess(int statusCode, org.apache.http.Header[] headers, org.json.JSONObject response) {
				LogUtils.d(TAG, "sendMCMessage response = "+response);
				try {
					boolean isSuc = response.getBoolean("success");
					if(isSuc){
						LogUtils.d(TAG, "sendMCMessage suc");
						// getString throws if "msgid" is missing, which lands in the catch below.
						// The optional "createdTime" replaces the local time only when present.
						String id = response.getString("msgid");
						String createdTime = response.optString("createdTime", null);
						if(createdTime != null){
							message.setCreatedTime(createdTime);
						}
						message.setStatus("arrived");
						mcMessageDBManager.updateMCMessage(message,id);
						LogUtils.d(TAG, "suc save id = " + message.getId() + "   new id = " + id);
						// A "usname" that differs from the current agent's name means the
						// conversation was handed to another agent. The static service is updated,
						// a reallocation event is saved, added to the message manager and
						// broadcast with its id.
						if(response.has("usname")){
							String usname = response.getString("usname");
							if(!usname.equals(MCService.getCurrentService().getUsname())){
								MCService service = MCService.getCurrentService();
								service.setUsname(usname);
								service.setUsid(JsonObjectUtils.hasKeyAndReturnString("usid", response));
								service.setUsavatar(JsonObjectUtils.hasKeyAndReturnString("usavatar", response));
								MCService.setCurrentService(service);
								
								MCReAllocationEvent event = new MCReAllocationEvent();
								event.setAvatarUrl(service.getUsavatar());
								event.setUsname(service.getUsname());
								event.setUsid(service.getUsid());
								mcEventDBManger.saveMCEvent(event);
								MCMessageManager.getInstance().addEvent(event);
								Intent reAllocationEventIntent = new Intent(MCMessageManager.getInstance().getReAllocationEventAction());
								reAllocationEventIntent.putExtra("eventId", event.getId());
								context.sendBroadcast(reAllocationEventIntent);
								LogUtils.d(TAG, "sendMCMessage REALLOCATION_EVENT");
							}
						}
					
						// The caller hears of success before any auto-reply is scheduled.
						onMessageSendStateCallback.onSuccess(message);
						//自动回复消息设置
						String urspMsg = spManager.getUrspMsg();
						String urspTime = spManager.getUrspTime();
						LogUtils.d(TAG, "urspMsg = "+urspMsg);
						LogUtils.d(TAG, "urspTime = "+urspTime);
						// An auto-reply is scheduled only when both the text and the delay are
						// stored and the text is not blank.
						if(urspMsg!=null && urspTime!=null &&!urspMsg.trim().equals("")){
							LogUtils.d(TAG, "sendMessage AUTO_RESPONSE");
							handler.removeCallbacks(autoResponse);
							// Written through the static singleton, which is this same object, so
							// autoResponse reads the text from the field.
							MCClient.instance.urspMsg = urspMsg;			
							// The delay is in seconds and defaults to 10 when the stored value is
							// not an integer: "30" gives a 30000 ms delay, while "abc" keeps 10
							// and gives 10000 ms.
							int delayTime = 10;
							try {
								delayTime = Integer.parseInt(urspTime);
							} catch (NumberFormatException e) {
							}
							handler.postDelayed(autoResponse, delayTime * 1000);
						}
					}else{
						// A response with success false means no agent accepted the message; the
						// status is set to "failure" and saved after the callback.
						message.setStatus("failure");
						onMessageSendStateCallback.onFailure(message,"no service online");
						mcMessageDBManager.updateMCMessage(message);
					}
				
				} catch (JSONException e) {
					// A malformed response is only printed; the callback is not invoked.
					e.printStackTrace();
				}
			};

			@Override
			public void onFailure(org.json.JSONObject errorResponse, String responseString, String responseWithThrowable) {
				super.onFailure(errorResponse, responseString, responseWithThrowable);
				LogUtils.e(TAG, "sendMCMessage failed"+responseWithThrowable);
				message.setStatus("failure");
				mcMessageDBManager.updateMCMessage(message);
				onMessageSendStateCallback.onFailure(message,responseString);
			};
		});
	}

	/**
	 * Builds the same incoming auto-reply text message as autoResponse, but takes the text from
	 * msg.obj of an AUTO_RESPONSE message instead of the urspMsg field.
	 */
	private static class MyHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case AUTO_RESPONSE:
				LogUtils.d(TAG, "handleMessage AUTO_RESPONSE");
				MCService mcService = MCService.getCurrentService();
				// The reply is added only while an agent id is known.
				if(mcService.getUsid()!=null){
					String urspMsg = (String)msg.obj;
					LogUtils.d(TAG, "urspMsg = "+urspMsg);
					MCTextMessage chatMessage = new MCTextMessage(urspMsg);
					chatMessage.setId(System.currentTimeMillis()+"");
					chatMessage.setFromName(mcService.getUsname());
					chatMessage.setStatus("arrived");
					chatMessage.setDirection(1);
					chatMessage.setType(0);
					saveAndSendNormalMsgBroadCoast(chatMessage);
				}
				break;

			default:
				break;
			}
		}
	}
	
	//直接上传图片
	private void uploadImageFile(final MCImageMessage message,final OnUploadFinishListener onUploadFinishListener){
		LogUtils.d(TAG, " requestTokenAndUploadImage");
		// The image is decoded before any request, so an unreadable local file fails at once with
		// no network traffic.
		final Bitmap bitmap = Utils.decodeImageFile(message.getLocalPath());
		if(bitmap == null){
			onUploadFinishListener.onFailure("image file is null");
			return;
		}
		RequestParams params = new RequestParams();
		params.add("unitid", spManager.getUnitid());
		// First step of two: a GET for an upload token tied to the unit id. On success the
		// compressed image is posted with that token to the upload endpoint.
		HttpUtils.get(HttpUtils.PIC_TOKEN_URL, "", params, new MyJsonHttpResponseHandler() {

			public void onSuccess(int statusCode, org.apache.http.Header[] headers, org.json.JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					boolean isSuc = response.getBoolean("success");
					if(isSuc){
						final String token = response.getString("token");
						LogUtils.d(TAG, " requestTokenAndUploadImage suc then start upload pic");
						RequestParams params = new RequestParams();
						params.put("unitid", spManager.getUnitid());
						// A random UUID plus ".a.jpg" gives each upload a unique object key, for
						// example "<uuid>.a.jpg".
						params.put("key", UUID.randomUUID()+".a.jpg");
						params.put("token", token);
						// The decoded bitmap is compressed to bytes and sent as an in-memory
						// stream under "file".
						byte[] uploadByte = Utils.compressImage(bitmap);

						params.put("file", new ByteArrayInputStream(uploadByte));
						HttpUtils.post(HttpUtils.PIC_UPLOAD, "", params, new MyJsonHttpResponseHandler() {
							public void onSuccess(int statusCode, org.apache.http.Header[] headers, org.json.JSONObject response) {
								LogUtils.d(TAG, " image file upload success = "+response);
								if(response.has("key")){
									String key = null;
									try {
										key = (String) response.get("key");
									} catch (JSONException e) {
										e.printStackTrace();
									}
									// The public URL is the base address constant followed by the
									// key that the upload service echoes back.
									String path = HttpUtils.QI_NIU_BASE+key;
									onUploadFinishListener.onSuccess(path);
								}else{
									onUploadFinishListener.onFailure("unknow");
									LogUtils.e(TAG, " image file upload failed = "+response);
								}
							};

							public void onFailure(org.json.JSONObject errorResponse, String responseString, String responseWithThrowable) {
								LogUtils.e(TAG, "upload image failed "+responseWithThrowable);
								onUploadFinishListener.onFailure(responseString);
							};
						});
					}else{
						// A token response with success false is reported as "unknow"; a
						// JSONException in this handler calls no listener method.
						onUploadFinishListener.onFailure("unknow");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};
			public void onFailure(org.json.JSONObject errorResponse, String responseString, String responseWithThrowable) {
				super.onFailure(errorResponse, responseString, responseWithThrowable);
				LogUtils.e(TAG, "upload image token failed "+responseWithThrowable);
				// Token request failures forward responseString to the listener, which marks the
				// message failed.
				onUploadFinishListener.onFailure(responseString);
			};
		});
	}

	//直接上传语音
	private void uploadVoiceFile(final MCVoiceMessage message,final OnUploadFinishListener onUploadFinishListener){
		// A voice file that fails the check is marked failed at once and never sent.
		final boolean isVoiceFileAvailable = Utils.isVoiceFileAvailable(message);
		LogUtils.d(TAG, "uploadVoiceFile file path = "+message.getLocalPath()+"           isVoiceFileAvailable = "+isVoiceFileAvailable);
		if(!isVoiceFileAvailable){
			message.setStatus("failure");				
			onUploadFinishListener.onFailure("voice file path is not available");
			return;
		}
		// The whole file is read into memory, and its byte count is part of both request paths.
		// For example a 2048-byte clip posts to "upload/2048?unitid=..." and then
		// "mkfile/2048?unitid=...".
		byte[] uoloadFileByte = Utils.getFileBytes(message.getLocalPath());
		HttpEntity entity = new ByteArrayEntity(uoloadFileByte);
		HttpUtils.post(context, HttpUtils.VOICE_UPLOAD+"upload/"+uoloadFileByte.length+"?unitid="+spManager.getUnitid(), entity, "application/octet-stream", new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(final int statusCode, final org.apache.http.Header[] headers, final byte[] responseBody) {
				try {
					String responseText = new String(responseBody, "UTF-8");
					JSONObject json = new JSONObject(responseText);
					// The first response carries a "ctx" value, which is posted as the body of the
					// mkfile request that completes the upload.
					String ctx = json.optString("ctx");//得到ctx
					HttpEntity entity = new ByteArrayEntity(ctx.getBytes());
					HttpUtils.post(context, HttpUtils.VOICE_UPLOAD+"mkfile/"+uoloadFileByte.length+"?unitid="+spManager.getUnitid(), entity, "application/octet-stream", new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {
							try {
								String json = new String(responseBody, "UTF-8");
								JSONObject jsonObj = new JSONObject(json);
								// optBoolean defaults to false, so a response without "success" is
								// treated as a failed upload.
								boolean isSuc = jsonObj.optBoolean("success",false);
								if(isSuc){
									String file = jsonObj.optString("file");
									// The stored file name from the response is appended to the
									// same base address as images to form the media URL.
									String path = HttpUtils.QI_NIU_BASE+file;
									onUploadFinishListener.onSuccess(path);
								}else{
									message.setStatus("failure");
									onUploadFinishListener.onFailure("voice file path is not available");
									LogUtils.d(TAG, "upload voice suc but catch exception else suc  ");
								}
							} catch (Exception e) {
								// An exception while reading the completion response is only
								// logged; the listener is not called.
								LogUtils.d(TAG, "upload voice suc but catch exception = "+e.toString());
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] responseBody, Throwable error) {

							// Only the in-memory status is changed here. The listener's onFailure
							// in the callers persists it and notifies the user of the API.
							message.setStatus("failure");
							onUploadFinishListener.onFailure("voice file path is not available");
							LogUtils.d(TAG, "upload voice fail responseBody =  "+responseBody);
							try {
								// responseBody may be null on a failure; the generic catch absorbs
								// the resulting exception.
								String responseText = new String(responseBody, "UTF-8");
								LogUtils.d(TAG, "upload voice fail  "+responseText);
							} catch (Exception e) {
								e.printStackTrace();
								LogUtils.d(TAG, "upload voice fail catch e   "+e.toString());
							}
						}
					},HttpUtils.getVoiceUploadHeaders());
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			
			}
			
			@Override
			public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] responseBody, Throwable error) {
				// The same failure text is used whether the first upload step or the completion
				// step fails.
				message.setStatus("failure");
				onUploadFinishListener.onFailure("voice file path is not available");
				try {
					String responseText = new String(responseBody, "UTF-8");
					LogUtils.d(TAG, "fail ctx1 = "+responseText);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}catch (Exception e) {
				}
			}
		},HttpUtils.getVoiceUploadHeaders());
	}
	
	/**
	 * 发送留言消息
	 * @param leaveMessage 留言消息
	 *@param onLeaveMessageCallback 异步回调事件
	 */
	public void sendLeaveMessage(final MCMessage leaveMessage, final OnLeaveMessageCallback onLeaveMessageCallback) {
		// Like sendMCMessage, it assigns a time-based local id and stores the message before any
		// checks, but it needs only a successful init, not a prior letUserOnline.
		if(leaveMessage.getId()==null){
			leaveMessage.setId(System.currentTimeMillis()+"");
		}
		MCMessageDBManager.getInstance().saveMCMessageForNoExist(leaveMessage);
		if(!isInitSuc){
			leaveMessage.setStatus("failure");
			onLeaveMessageCallback.onFailure(leaveMessage,"initialize SDK not success, please check the initialization");
			LogUtils.e(TAG, "sendLeaveMessage initialize SDK not success, please check the initialization");
			LogE.e(TAG,"sendLeaveMessage() initialize SDK not success, please check the initialization");
			return;
		}
		final Map<String, String> source = new HashMap<>();
		source.put("unitid", spManager.getUnitid());
		source.put("content", leaveMessage.getContent());
		// The referer is sent empty, and the contact field identifies the app by its name with an
		// "app:" prefix.
		source.put("referer", "");
		source.put("cookie", spManager.getCookie());
		source.put("contact", "app:"+Utils.getAppName(context));
		// Media leave messages go through the same uploadFile path as chat messages before being
		// sent.
		if(leaveMessage.getType()!=1&&leaveMessage.getType()!=2){
			sendLeaveMessage(leaveMessage,source,onLeaveMessageCallback);
		}else{
			OnUploadFinishListener onUploadFinishListener = new OnUploadFinishListener() {

				@Override
				public void onSuccess(String path) {
					source.put("path", path);
					source.put("mediaUrl", path);
					sendLeaveMessage(leaveMessage,source,onLeaveMessageCallback);
				}

				@Override
				public void onFailure(String failureString) {
					leaveMessage.setStatus("failure");
					MCMessageDBManager.getInstance().updateMCMessage(leaveMessage);
					onLeaveMessageCallback.onFailure(leaveMessage, failureString);
				}
			};
			uploadFile(leaveMessage,source,onUploadFinishListener);
		}
	}

	//发送留言消息
	private void sendLeaveMessage(final MCMessage leaveMessage,Map<String, String> source,final OnLeaveMessageCallback onLeaveMessageCallback) {
		RequestParams params = new RequestParams(source);
		// Leave messages go to unit/createleavemsg/ on BASE_URL rather than the chat base URL used
		// for live messages.
		HttpUtils.post(HttpUtils.BASE_URL, "unit/createleavemsg/", params, new MyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, org.apache.http.Header[] headers, org.json.JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				LogUtils.d(TAG, "sendLeaveMessage suc response = "+response);
				try {
					boolean isSuc = response.getBoolean("success");
					if(isSuc){
							// The arrived status is saved only when a callback is given, whereas
							// the failure branches below update the message without checking for
							// one.
							if(onLeaveMessageCallback != null){
								leaveMessage.setStatus("arrived");
								MCMessageDBManager.getInstance().updateMCMessage(leaveMessage);
								onLeaveMessageCallback.onSuccess(leaveMessage);
							}
					}else{
						leaveMessage.setStatus("failure");
						MCMessageDBManager.getInstance().updateMCMessage(leaveMessage);
						// The whole response JSON text is passed to the caller as the failure
						// reason.
						onLeaveMessageCallback.onFailure(leaveMessage,response.toString());
						LogUtils.e(TAG,response.toString());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};
			@Override
			public void onFailure(org.json.JSONObject errorResponse, String responseString, String responseWithThrowable) {
				super.onFailure(errorResponse, responseString, responseWithThrowable);
				LogUtils.d(TAG, "sendLeaveMessage failed = "+responseWithThrowable);
				leaveMessage.setStatus("failure");
				MCMessageDBManager.getInstance().updateMCMessage(leaveMessage);
				// Transport failures mark the message failed, persist it, and forward
				// responseString.
				onLeaveMessageCallback.onFailure(leaveMessage,responseString);
			};
		});
	}

	/**
	 * Connects uploadFile to the two send paths: onSuccess gets the remote media URL to send, and
	 * onFailure gets the error text for the failed message.
	 */
	private interface OnUploadFinishListener{
		void onSuccess(String path);
		void onFailure(String failureString);
	}
	
	/**
	 * Runs on the handler's thread after the delay set in sendMCMessage. It reads urspMsg when it
	 * fires, so the last scheduled text wins, and sendMCMessage and removeAutoResponse cancel it.
	 */
	private  Runnable autoResponse = new Runnable() {
		
		@Override
		public void run() {
			MCService mcService = MCService.getCurrentService();
			// The reply is shown only while an agent id is known, using that agent's name as the
			// sender.
			if(mcService.getUsid()!=null){
				LogUtils.d(TAG, "urspMsg = "+urspMsg);
				MCTextMessage chatMessage = new MCTextMessage(urspMsg);
				chatMessage.setId(System.currentTimeMillis()+"");
				chatMessage.setFromName(mcService.getUsname());
				chatMessage.setStatus("arrived");
				chatMessage.setDirection(1);
				chatMessage.setType(0);
				saveAndSendNormalMsgBroadCoast(chatMessage);
			}
		}
	};

	/**
	 * Cancels a pending auto-reply; it is protected, so other classes in this package can stop the
	 * reply.
	 */
	protected void removeAutoResponse(){
		handler.removeCallbacks(autoResponse);
	}

	
	private static void saveAndSendNormalMsgBroadCoast(MCMessage chatMessage){
		// The message is saved only if it is not already stored, then added to the in-memory
		// manager. Its id goes out in a broadcast under "msgId" so receivers can look it up.
		MCMessageDBManager.getInstance().saveMCMessageForNoExist(chatMessage);
        MCMessageManager.getInstance().addMessage(chatMessage);
        Intent newMessage = new Intent(MCMessageManager.getInstance().getNewMessageReceivedAction());
        newMessage.putExtra("msgId", chatMessage.getId());
        context.sendBroadcast(newMessage);
	}

	/**
	 * Deletes every locally stored message and event without contacting the server; it uses the
	 * manager fields set by the constructor.
	 */
	public void sysChats(){
		mcMessageDBManager.delAllMCMessages();
		mcEventDBManger.delAllMCEvents();
	}
}
