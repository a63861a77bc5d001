/*
 * Runs a customer chat screen. It brings the user online with an agent through MCClient, loads
 * message and event history, shows it in one shared list through ChatMsgAdapter, and sends text,
 * image and voice messages. When an agent is present, requestEventData and requestMessageData each
 * set a ready flag and call tyrInitDatas, which builds the adapter once both flags and the online
 * or offline condition hold. With no agent or no network, loadLeaveMsgData reads the local
 * database, and a 5 s handler chain keeps asking to go online. Broadcast receivers registered in
 * onCreate or onResume, and unregistered in onStop, deliver new messages, agent events and
 * connectivity changes. The inner VoiceRecordManager records voice clips and uploads them in
 * chunks; touch events, a popup and delayed runnables decide when a clip is sent or dropped.
 */
package com.belralio.mechatlibrary.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belralio.mechatlibrary.MCClient;
import com.belralio.mechatlibrary.MCMessageManager;
import com.belralio.mechatlibrary.MCOnlineConfig;
import com.belralio.mechatlibrary.MechatService;
import com.belralio.mechatlibrary.adapter.ChatMsgAdapter;
import com.belralio.mechatlibrary.bean.MCAllocationEvent;
import com.belralio.mechatlibrary.bean.MCEvent;
import com.belralio.mechatlibrary.bean.MCEventMessage;
import com.belralio.mechatlibrary.bean.MCImageMessage;
import com.belralio.mechatlibrary.bean.MCLeaveMessage;
import com.belralio.mechatlibrary.bean.MCMessage;
import com.belralio.mechatlibrary.bean.MCReAllocationEvent;
import com.belralio.mechatlibrary.bean.MCRedirectEvent;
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
import com.belralio.mechatlibrary.dao.MCEventDBManger;
import com.belralio.mechatlibrary.dao.MCMessageDBManager;
import com.belralio.mechatlibrary.utils.ChatSmileyParser;
import com.belralio.mechatlibrary.utils.HttpUtils;
import com.belralio.mechatlibrary.utils.JsonObjectUtils;
import com.belralio.mechatlibrary.utils.LogE;
import com.belralio.mechatlibrary.utils.LogUtils;
import com.belralio.mechatlibrary.utils.MResource;
import com.belralio.mechatlibrary.utils.SpManager;
import com.belralio.mechatlibrary.utils.TimeUtils;
import com.belralio.mechatlibrary.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the back, send or voice, smiley and camera buttons, and as the
 * item listener for the smiley grid; onClick and onItemClick tell these sources apart by comparing
 * view ids.
 */
public class ConversationActivity extends Activity implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "ConversationActivity";

    /**
     * Number of rows asked for in each first load, from the server or the local database. It is
     * used once for messages and once for events, so a first screen can hold up to 30 + 30 rows
     * before time rows are added.
     */
    private static int START_LOAD_MESSAGE_COUNT = 30;

    /**
     * Also used as the item positions in the camera dialog: the dialog's which index is switched
     * against these codes, so the choice array must keep camera first and photo second.
     */
    private final static int REQUEST_CODE_CAMERA = 0;
    private final static int REQUEST_CODE_PHOTO = 1;

    /**
     * Tip modes for changeTipUI. The leave-message tip also drives isHasService and the online
     * polling; the network tip resets input to text mode.
     */
    private static final int ATTENTION_LEAVE_MSG_TIP = 0;
    private static final int ATTENTION_NET_WORK = 3;

    /**
     * Minimum gap between two "inputting" posts to the server; inputting() posts inputtingReady
     * after this delay to reopen the window.
     */
    private static final long INPUTTING_TIME_LIMIT = 1000;
    /**
     * Delay of each retry of requestUserOnline while no agent is online; detectServiceState posts
     * the retry.
     */
    private static final long DETECT_SERVICE_INTERNAL_TIME = 5000;

    /**
     * Values passed to changeTitleState to pick between the two-line agent title and the one-line
     * status titles.
     */
    private static final int TITLE_STATE_AGENT = 0;
    private static final int TITLE_STATE_LEAVE_MSG = 1;
    private static final int TITLE_STATE_NET_ERROR = 2;
    private static final int TITLE_STATE_ALLOCATING_AGENT = 3;

    /**
     * Values for changeInputState: text field with voice or send button, hold-to-record mode, or
     * send mode when the field has text.
     */
    private static final int INPUT_STATE_TEXT_OR_VOICE = 0;
    private static final int INPUT_STATE_RECORD = 1;
    private static final int INPUT_STATE_SEND = 2;

    private View backBtn;
    private View twoLineTitle;
    private TextView uName;
    private TextView usName;
    private View singleLineTitle;
    private TextView singleLineTitleTv;
    private ListView listView;
    private EditText inputEt;
    private View voiceHoldView;
    private View voiceMicIv;
    private Button expressionBtn;
    private GridView expressionPanel;
    private Button voiceOrSendBtn;
    private Button cameraBtn;
    private ProgressBar loadProgressBar;
    private TextView titleTipView;


    private int backBtnId;
    private int listId;
    private int inputEtId;
    private int voiceHoldViewId;
    private int voiceMicIvId;
    private int expressionBtnId;
    private int expressionPanelId;
    private int voidceOrSendBtnId;
    private int cameraBtnId;
    private int loadProgressBarId;

    /**
     * Values stored in voiceOrSendBtnState; onClick reads them to decide whether the shared button
     * sends, switches to recording, or switches back to the keyboard.
     */
    private static final int VOICE_STATE = 0;
    private static final int SEND_STATE = 1;
    private static final int KEYBOARD_STATE = 3;

    private int voiceOrSendBtnState;

    /**
     * Single list shared with every ChatMsgAdapter built here. Messages, events converted to
     * MCEventMessage and the time rows from TimeUtils all live in it, so code that changes it must
     * call notifyDataSetChanged on the adapter afterwards.
     */
    private List<MCMessage> chatMessageList;
    private ChatMsgAdapter chatMsgAdapter;

    private MCOnlineConfig onlineConfig;
    private SpManager spManager;

    /**
     * Both receivers are registered in onCreate, unregistered in onStop, and replaced with new
     * instances in onResume after a stop.
     */
    private MessageReceiver messageReceiver;
    private MyNetworkChangeReceiver myNetworkChangeReceiver;


    private InputMethodManager mInputMethodManager;
    /**
     * Set true when letUserOnline succeeds or when a restored state already has an agent, and
     * false on failure. tyrInitDatas needs it, unless the network is down.
     */
    private boolean isOnlineSuc = false;

    /**
     * Each is set true once its first fetch ends, on success or failure; the event flag is also
     * set when events are hidden by config.
     */
    private boolean isEventDataReady = false;
    private boolean isChatDataReady = false;

    /**
     * Decides whether a typed message goes out as a chat message or as a leave message. It is
     * static, so it is shared across instances and saved and restored through onSaveInstanceState.
     */
    public static boolean isHasService = false;
    private boolean isNetWork = false;
    /**
     * Defaults to true so a fresh start calls letUserOnline. onSaveInstanceState always stores
     * false, so a recreated activity reuses the current service instead, unless that service has
     * no usname yet.
     */
    private boolean isNeedOnline = true;

    /**
     * True once an adapter has been built from the first data. It stops later online callbacks
     * from loading again and is required by sendMCMessage.
     */
    private boolean hasLoadData = false;

    /**
     * Paging cursors for loadMoreData: the ids of the oldest loaded message and event. Loaded
     * lists are oldest first, so element 0 supplies the cursor, and null means no older page is
     * left.
     */
    private String lastMsgId;
    private String lastEventId;
    private Handler myHandler;
    private SoundPool soundPool;

    private MCMessageDBManager mcMessageDBManager;
    private MCEventDBManger mcEventDBManger;

    /**
     * isPause stops the new-message sound while the screen is in the background; isStop tells
     * onResume that onStop unregistered the receivers and they must be registered again.
     */
    private boolean isPause = true;
    private boolean isStop = false;

    private VoiceRecordManager voiceRecordManager;
    /**
     * Id of the current recording, set from the current time in milliseconds on each accepted
     * press. It also names the voice file through Utils.getVoiceStorePath. The starting value only
     * gives the first stopRecord call a key.
     */
    private String currentVoiceId = "1";
    /**
     * Raw screen Y of the press on the hold-to-talk view; ACTION_MOVE compares it with the
     * finger's Y to detect the 40 dp slide that cancels the recording.
     */
    private float voidHoldViewPressY;
    private boolean isCancelRecord;

    /**
     * Time of the last press that started a recording; -1 means none yet. A new press within
     * PRESS_MINI_TIME of it only resets the flags and starts nothing.
     */
    private long pressTime = -1;
    /**
     * Flags for one press: the 60 s limit fired and already sent, the finger is up, and the
     * countdown owns the popup text.
     */
    private boolean isRecordTimeUp;
    private boolean isTouchUp;
    private boolean isRecordCount;

    /**
     * Serves both as the debounce between presses and as the shortest recording kept:
     * popHindContent drops a clip whose popup was shown for 1000 ms or less.
     */
    private static final long PRESS_MINI_TIME = 1000;
    /**
     * The auto-send fires at 60.2 s. The countdown starts at 50.2 s showing 10 and drops by one
     * each second, so it shows 0 at about 60.2 s, as the auto-send fires.
     */
    private static final long RECORD_TIME_UP_LIMIT_TIME = 60200;// 匹配60s显示
    private static final long RECORD_COUNTDOWN_START_TIME = 50200;// 匹配60s显示
    private long popRecordShowStartTime;
    /**
     * Voice messages indexed by id, from press-down until they are sent, so the recorder, the
     * upload code and popHindContent can find them by voice id. requestMessageData also adds voice
     * messages from history.
     */
    private List<MCMessage> voicePreSendList;

    /**
     * Observer supplied by the host through MCClient. It may be null, which is why each lifecycle
     * method checks it before forwarding.
     */
    private LifecycleCallback lifecycleCallback;

    /**
     * Builds the screen and its helpers, starts client init when a network is seen, and registers
     * the two receivers. What is shown first depends on init and online results that arrive later
     * through callbacks.
     */
    @SuppressWarnings("ResourceType")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera's result can arrive before init calls back, or with init skipped for want of
        // a network, so its path is restored at once.
        if (savedInstanceState != null) {
            cameraPicPath = savedInstanceState.getString("cameraPicPath");
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Layout and view ids are looked up by resource name through MResource, not through
        // generated R constants.
        setContentView(MResource.getIdByName(this, "layout", "mc_conversation_activity"));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        isPause = false;
        isStop = false;

        spManager = new SpManager(ConversationActivity.this);

        ChatSmileyParser.getInstance(this);// 在主线程中预加载图片

        // The message manager and both database managers are set up before any method that reads
        // history from them runs.
        MCMessageManager.init(this);

        mcMessageDBManager = MCMessageDBManager.init(this);
        mcEventDBManger = MCEventDBManger.init(this);

        // Gives TimeUtils the format strings it uses when addTimeItem and refreshTimeItem insert
        // date rows between messages.
        TimeUtils.init(getResources().getString(MResource.getIdByName(this, "string", "mc_formattersStr")), getResources()
                .getString(MResource.getIdByName(this, "string", "mc_today")), getResources().getString(MResource.getIdByName(this, "string", "mc_tomorrow")));

        // Passed to letUserOnline in requestUserOnline; the launching intent must carry it as a
        // Serializable extra.
        onlineConfig = (MCOnlineConfig) getIntent().getSerializableExtra("onlineConfig");
        // Snapshot of connectivity that decides whether client init is tried at all; later it is
        // kept current by MyNetworkChangeReceiver and by the online callbacks.
        isNetWork = Utils.isNetWork(this);

        // Sets up the global image loader with memory and disk caching as the default for every
        // display call.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(
                this).defaultDisplayImageOptions(options).build();
        ImageLoader.getInstance().init(configuration);

        lifecycleCallback = MCClient.getInstance().getLifecycleCallback();
        // Order matters: ids must be resolved before findViews, and the views must exist before
        // listeners, the smiley grid and changeInputState touch them.
        initIds();
        findViews();
        setListeners();
        initSmiley();

        // Starting UI: text or voice input, and the "allocating agent" single-line title, until an
        // online result arrives.
        changeInputState(INPUT_STATE_TEXT_OR_VOICE);
        changeTitleState(TITLE_STATE_ALLOCATING_AGENT);

        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        myHandler = new Handler();

        // One stream at a time for the new-message sound that receiveNewMsg plays while the screen
        // is in the foreground.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 5);
        soundPool.load(this, MResource.getMessageSoundId(this), 1);

        voiceRecordManager = new VoiceRecordManager();

        if (chatMessageList == null) {
            chatMessageList = new ArrayList<>();
        }
        if (voicePreSendList == null) {
            voicePreSendList = new ArrayList<>();
        }
        // Client init needs the network. Without one the screen goes straight to offline mode: it
        // shows the network tip and reads history from the database.
        if (isNetWork) {
            MCClient.init(getApplicationContext(),
                    spManager.getAppKey(), new OnInitCallback() {

                        @Override
                        public void onSuccess(String successMessage) {

                            // The rest of the saved state is read only inside the init success
                            // callback, so it is skipped when there is no network or init fails.
                            if (savedInstanceState != null) {// 恢复被杀死后的数据
                                isNeedOnline = savedInstanceState.getBoolean("isNeedOnline", true);
                                isHasService = savedInstanceState.getBoolean("isHasService", false);
                                orientation = savedInstanceState.getInt("orientation");
                                setRequestedOrientation(orientation);
                            }
                            // Otherwise the restored state is reused: with an agent, history is
                            // fetched at once; without one, the leave-message tip starts polling
                            // and history comes from the database.
                            if (isNeedOnline || MCService.getCurrentService().getUsname() == null) {// 第一次进入 这个字段是从未赋值的
                                requestUserOnline();
                            } else {
                                if (isHasService) {
                                    // Marks the user as online so tyrInitDatas can build the list
                                    // once both fetches finish.
                                    isOnlineSuc = true;
                                    changeTitleState(TITLE_STATE_AGENT);

                                    requestEventData();
                                    requestMessageData();
                                } else {
                                    changeTipUI(ATTENTION_LEAVE_MSG_TIP, true);
                                    loadLeaveMsgData();
                                }
                            }
                        }

                        @Override
                        public void onFailed(String responseString) {
                            LogUtils.i(TAG, "onCreate() letUserOnline failed " + responseString);
                            isOnlineSuc = false;
                            // Only these two failure strings count as a lost network. Any other
                            // init failure leaves the screen in its allocating state with no data
                            // loaded.
                            if (responseString.equals("unknow") || responseString.equals("timed out")) {
                                isNetWork = false;
                                changeTipUI(ATTENTION_NET_WORK, true);
                                loadLeaveMsgData();
                            }
                        }
                    });
        } else {
            changeTipUI(ATTENTION_NET_WORK, true);
            loadLeaveMsgData();
        }

        messageReceiver = new MessageReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Four actions are handled by MessageReceiver: new message, reallocation, agent typing and
        // redirect.
        intentFilter.addAction(MCMessageManager.getInstance().getNewMessageReceivedAction());
        intentFilter.addAction(MCMessageManager.getInstance().getReAllocationEventAction());
        intentFilter.addAction(MCMessageManager.getInstance().getServiceInputtingAction());
        intentFilter.addAction(MCMessageManager.getInstance().getUserIsRedirectedEventAction());
        registerReceiver(messageReceiver, intentFilter);

        myNetworkChangeReceiver = new MyNetworkChangeReceiver();
        IntentFilter mFilter = new IntentFilter();
        // Connectivity broadcast action; MyNetworkChangeReceiver ignores the first delivery after
        // each registration.
        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(myNetworkChangeReceiver, mFilter);

        LogUtils.i(TAG, "onCreate");
        if (Build.VERSION.SDK_INT >= 18) {

        }

        if (lifecycleCallback != null) {
            lifecycleCallback.onActivityCreated(this, savedInstanceState);
        }
    }

    /**
     * Only forwards the start to the lifecycle observer.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (lifecycleCallback != null) {
            lifecycleCallback.onActivityStarted(this);
        }
    }

    /**
     * Re-registers the receivers after onStop, restarts the service when an agent session exists,
     * and redraws the list.
     */
    @Override
    protected void onResume() {
        LogUtils.i(TAG, "onResume");
        super.onResume();
        isPause = false;

        // Runs only after onStop, because onStop unregistered both receivers. The new network
        // receiver again skips its first broadcast.
        if (isStop) {
            messageReceiver = new MessageReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(MCMessageManager.getInstance().getNewMessageReceivedAction());
            intentFilter.addAction(MCMessageManager.getInstance().getReAllocationEventAction());
            intentFilter.addAction(MCMessageManager.getInstance().getServiceInputtingAction());
            intentFilter.addAction(MCMessageManager.getInstance().getUserIsRedirectedEventAction());
            registerReceiver(messageReceiver, intentFilter);

            myNetworkChangeReceiver = new MyNetworkChangeReceiver();
            IntentFilter mFilter = new IntentFilter();
            mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(myNetworkChangeReceiver, mFilter);

            // The service is started only for a live agent session, matching the stopService call
            // in onStop.
            if (isOnlineSuc && isHasService) {
                Intent mechatService = new Intent(this, MechatService.class);
                startService(mechatService);
            }

            if (chatMsgAdapter != null) {
                chatMsgAdapter.notifyDataSetChanged();
            }
            isStop = false;
        }

        if (lifecycleCallback != null) {
            lifecycleCallback.onActivityResumed(this);
        }
    }// onResume

    /**
     * Clears the agent-side typing indicator and stops the online polling chain while the screen
     * is hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isPause = true;
        // Sends empty "inputting" content, so the agent no longer sees the user typing after the
        // screen leaves the foreground.
        cleanInputting();

        myHandler.removeCallbacks(requesUserOnline);

        LogUtils.i(TAG, "onPause");
        if (lifecycleCallback != null) {
            lifecycleCallback.onActivityPaused(this);
        }
    }

    /**
     * Each stop sends the user offline, stops MechatService, unregisters both receivers and stops
     * voice playback. onResume undoes these steps when isStop is set.
     */
    @Override
    protected void onStop() {
        super.onStop();

        isStop = true;
        LogUtils.i(TAG, "onStop");
        MCClient.getInstance().letUserOffline();

        Intent mechatService = new Intent(this, MechatService.class);
        stopService(mechatService);
        // These calls must stay paired with the registrations in onCreate and onResume;
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        this.unregisterReceiver(messageReceiver);
        this.unregisterReceiver(myNetworkChangeReceiver);

        if (chatMsgAdapter != null) {
            chatMsgAdapter.stopPlayVoice();
        }

        if (lifecycleCallback != null) {
            lifecycleCallback.onActivityStopped(this);
        }
    }

    /**
     * Releases the recorder, sound pool and player. isActivityDestory makes a late finishing
     * upload response mark the clip as failed instead of updating the message.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (voiceRecordManager != null) {
            voiceRecordManager.releaseVoiceRes();
            voiceRecordManager.isActivityDestory = true;
        }
        soundPool.release();
        if (chatMsgAdapter != null) {
            chatMsgAdapter.releasePlayer();
        }
        LogUtils.i(TAG, "onDestroy");
        if (lifecycleCallback != null) {
            lifecycleCallback.onActivityDestroyed(this);
        }
    }

    /**
     * Saves the state onCreate reads back. isNeedOnline is always false and orientation is always
     * portrait; cameraPicPath survives process death while the camera app is open.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isNeedOnline", false);
        outState.putBoolean("isHasService", isHasService);
        outState.putString("cameraPicPath", cameraPicPath);
        outState.putInt("orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onSaveInstanceState(outState);
        if (lifecycleCallback != null) {
            lifecycleCallback.onActivitySaveInstanceState(this, outState);
        }
    }

    /**
     * Resolves each view id by name; onClick compares clicked view ids against these fields.
     */
    private void initIds() {
        backBtnId = MResource.getIdByName(this, "id", "chat_back");
        listId = MResource.getIdByName(this, "id", "list");
        inputEtId = MResource.getIdByName(this, "id", "chat_edit");
        voiceHoldViewId = MResource.getIdByName(this, "id", "voice_hold_view");
        voiceMicIvId = MResource.getIdByName(this, "id", "voice_mic_iv");
        expressionBtnId = MResource.getIdByName(this, "id", "chat_expression_btn");
        expressionPanelId = MResource.getIdByName(this, "id", "expression_panel");
        voidceOrSendBtnId = MResource.getIdByName(this, "id", "voice_or_send");
        cameraBtnId = MResource.getIdByName(this, "id", "camera_btn");
        loadProgressBarId = MResource.getIdByName(this, "id", "progressbar");
    }

    private void findViews() {
        backBtn = findViewById(backBtnId);
        listView = (ListView) findViewById(listId);
        inputEt = (EditText) findViewById(inputEtId);
        voiceHoldView = findViewById(voiceHoldViewId);
        voiceMicIv = findViewById(voiceMicIvId);
        expressionBtn = (Button) findViewById(expressionBtnId);
        expressionPanel = (GridView) findViewById(expressionPanelId);
        voiceOrSendBtn = (Button) findViewById(voidceOrSendBtnId);
        cameraBtn = (Button) findViewById(cameraBtnId);
        loadProgressBar = (ProgressBar) findViewById(loadProgressBarId);
        uName = (TextView) findViewById(MResource.getTitleUnameId(this));
        usName = (TextView) findViewById(MResource.getTitleUsnameId(this));
        twoLineTitle = findViewById(MResource.getTitleChatTitleId(this));
        singleLineTitle = findViewById(MResource.getTitleLeaveTitleId(this));
        singleLineTitleTv = (TextView) findViewById(MResource.getTitleLeaveTitleTvId(this));
        titleTipView = (TextView) findViewById(MResource.getLeaveMsgTipViewId(this));
    }

    /**
     * Wires the input field, the send or voice button, the hold-to-talk view, the smiley grid and
     * the list. Most touch listeners return false so the view's own handling still runs.
     */
    private void setListeners() {
        backBtn.setOnClickListener(this);
        voiceOrSendBtn.setOnClickListener(this);
        cameraBtn.setOnClickListener(this);
        inputEt.addTextChangedListener(watcher);

        inputEt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the field hides the smiley panel; returning false below lets the
                // EditText still take focus and place the cursor.
                expressionPanel.setVisibility(View.GONE);

                if (inputEt.getText() != null && inputEt.getText().toString().equals("")) {
                    inputEt.setHint("");
                }

                return false;
            }
        });

        // Gives color feedback on press and release only; returning false lets the click reach
        // onClick.
        voiceOrSendBtn.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("NewApi")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        voiceOrSendBtn.setTextColor(Color.rgb(178, 178, 178));
                        break;

                    case MotionEvent.ACTION_UP:
                        voiceOrSendBtn.setTextColor(Color.rgb(89, 89, 89));
                        break;
                }

                return false;
            }
        });

        // Drives recording: press-down starts a recorder, moving by more than 40 dp switches to
        // cancel mode, and release schedules popHindContent to cancel, drop or send the clip.
        voiceHoldView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("NewApi")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        LogUtils.d(TAG, "onTouch record press down");
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                            voiceHoldView.setAlpha(0.8f);
                        }
                        isRecordTimeUp = false;
                        isCancelRecord = false;
                        isTouchUp = false;
                        isRecordCount = false;
                        voidHoldViewPressY = event.getRawY();
                        // A second press within 1 s of the last accepted one only resets the
                        // flags, so fast taps cannot start overlapping recorders.
                        if (pressTime != -1 && System.currentTimeMillis() - pressTime <= PRESS_MINI_TIME) {
                            break;
                        }
                        pressTime = System.currentTimeMillis();
                        // Stops any recorder still tied to the old id before a new id and recorder
                        // are made.
                        voiceRecordManager.stopRecord(currentVoiceId);
                        currentVoiceId = System.currentTimeMillis() + "";
                        voiceRecordManager.startRecord(currentVoiceId);
                        break;

                    case MotionEvent.ACTION_UP:
                        LogUtils.d(TAG, "onTouch record press up");
                        isTouchUp = true;
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                            voiceHoldView.setAlpha(1f);
                        }
                        // Release cancels the pending 60 s auto-send and the countdown, then
                        // decides 300 ms later, through popHindContent, whether to send or drop
                        // the clip.
                        myHandler.removeCallbacks(recordTimeUpAndSend);
                        myHandler.removeCallbacks(recordCountdown);
                        myHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                popHindContent();
                            }
                        }, 300);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // The finger's distance from the press point is checked on each move, so
                        // sliding back within 40 dp leaves cancel mode again.
                        if (Math.abs(voidHoldViewPressY - event.getRawY()) > ChatSmileyParser.dip2px(ConversationActivity.this, 40)) {
                            isCancelRecord = true;
                            popCancelContent();
                        } else {
                            isCancelRecord = false;
                            popRecordUpThenCancelContent();
                        }
                        break;
                }
                return true;// 这里的返回式是控制是否可以滚动传递
            }
        });

        expressionBtn.setOnClickListener(this);
        expressionPanel.setOnItemClickListener(this);

        // 点击listview  弹出键盘布局消失
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN hides the keyboard and smiley panel; returning false keeps list
                // scrolling and item clicks working.
                if (MotionEvent.ACTION_DOWN == event.getAction()) {
                    hindSoftKeyboard();
                    expressionPanel.setVisibility(View.GONE);
                }
                return false;
            }
        });

        // Copies a row's text to the clipboard through the legacy text ClipboardManager; rows with
        // null content, such as image rows, copy nothing.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @SuppressLint("NewApi")
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                String content = chatMessageList.get(position).getContent();
                if (content != null) {
                    ClipboardManager mClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    mClipboard.setText(content);
                    Toast.makeText(ConversationActivity.this, MResource.getCopySucString(ConversationActivity.this),
                            Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // onScroll fires on layout as well as on scroll, so whenever row 0 is visible it
                // calls loadMoreData; that method's reentry flag keeps it from loading twice.
                if (chatMessageList != null && chatMsgAdapter != null) {
                    if (firstVisibleItem == 0) {
                        loadMoreData();
                    }
                }
            }
        });
    }

    /**
     * The agent state fills the two-line title from the current MCService; the other states show
     * one line of resource text.
     */
    private void changeTitleState(int titleState) {
        switch (titleState) {
            case TITLE_STATE_AGENT:
                LogUtils.d(TAG, "changeTitleState() TITLE_STATE_AGENT");
                twoLineTitle.setVisibility(View.VISIBLE);
                singleLineTitle.setVisibility(View.GONE);

                uName.setText(MCService.getCurrentService().getUname());
                usName.setText(MCService.getCurrentService().getUsname());
                break;
            case TITLE_STATE_LEAVE_MSG:
                LogUtils.d(TAG, "changeTitleState() TITLE_STATE_LEAVE_MSG");
                twoLineTitle.setVisibility(View.GONE);
                singleLineTitle.setVisibility(View.VISIBLE);
                singleLineTitleTv.setText(getResources().getString(MResource.getLeaveMsgTitleString(this)));
                break;
            case TITLE_STATE_NET_ERROR:
                LogUtils.d(TAG, "changeTitleState() TITLE_STATE_NET_ERROR");
                twoLineTitle.setVisibility(View.GONE);
                singleLineTitle.setVisibility(View.VISIBLE);

                singleLineTitleTv.setText(getResources().getString(MResource.getNoNetTitleString(this)));

                break;

            case TITLE_STATE_ALLOCATING_AGENT:
                LogUtils.d(TAG, "changeTitleState() TITLE_STATE_ALLOCATING_AGENT");
                twoLineTitle.setVisibility(View.GONE);
                singleLineTitle.setVisibility(View.VISIBLE);
                singleLineTitleTv.setText(getResources().getString(MResource.getAllocationUsString(this)));
                break;
        }
    }

    /**
     * Shows or hides the yellow leave-message tip or the red network tip with a slide animation,
     * always hiding the load spinner first. For the leave tip, isShow true means no agent is
     * online.
     */
    private void changeTipUI(int tipModel, boolean isShow) {
        loadProgressBar.setVisibility(View.GONE);
        switch (tipModel) {
            case ATTENTION_LEAVE_MSG_TIP:
                isHasService = !isShow;
                if (isShow) {// true 不在线   false 在线
                    // Removes any pending poll before posting a new one, so only one 5 s chain
                    // runs. detectServiceState posts only while isHasService is false, which the
                    // assignment above has just made so.
                    myHandler.removeCallbacks(requesUserOnline);
                    detectServiceState();
                }
                titleTipView.setText(getResources().getString(MResource.getLeaveMsgTipString(this)));
                titleTipView.setBackgroundColor(getResources().getColor(MResource.getLeaveMsgTipColorYellow(this)));

                singleLineTitleTv.setText(getResources().getString(MResource.getLeaveMsgTitleString(this)));

                LogUtils.e(TAG, "ATTENTION_LEAVE_MSG_TIP changeToTextModel(true)");
                break;
            case ATTENTION_NET_WORK:
                // No network means no recording, so the input returns to text or voice mode.
                changeInputState(INPUT_STATE_TEXT_OR_VOICE);
                titleTipView.setText(getResources().getString(MResource.getNoNetToastString(this)));
                titleTipView.setBackgroundColor(getResources().getColor(MResource.getLeaveMsgTipColorRed(this)));

                singleLineTitleTv.setText(getResources().getString(MResource.getNoNetTitleString(this)));

                LogUtils.e(TAG, "ATTENTION_NET_WORK " + isShow);
                break;
        }

        if (isShow && !titleTipView.isShown()) {// 通过isShow判断是启动动画还是关闭动画
            // Slides the tip down from above its own height over 600 ms. The isShown check keeps
            // repeated calls from restarting the animation.
            TranslateAnimation animation = new TranslateAnimation(0,
                    0, -titleTipView.getHeight(), 0);
            animation.setDuration(600);
            titleTipView.setVisibility(View.VISIBLE);
            titleTipView.startAnimation(animation);

            twoLineTitle.setVisibility(View.GONE);
            singleLineTitle.setVisibility(View.VISIBLE);

        } else if (!isShow && titleTipView.isShown()) {// 通过isShow判断是启动动画还是关闭动画
            // Hiding the tip also restores the two-line agent title; the view is set GONE only
            // when the slide-up ends, so it stays visible during the animation.
            changeTitleState(TITLE_STATE_AGENT);

            TranslateAnimation animation = new TranslateAnimation(0,
                    0, 0, -titleTipView.getHeight());
            animation.setDuration(600);
            titleTipView.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    titleTipView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Sets which input views show and what the shared button means, through voiceOrSendBtnState.
     * onClick, the text watcher, sending and the network tip all call it.
     */
    private void changeInputState(int state) {
        switch (state) {
            case INPUT_STATE_TEXT_OR_VOICE:
                LogUtils.d(TAG, "changeInputState()  INPUT_STATE_TEXT_OR_VOICE");
                inputEt.setVisibility(View.VISIBLE);
                expressionBtn.setVisibility(View.VISIBLE);
                voiceHoldView.setVisibility(View.GONE);
                voiceMicIv.setVisibility(View.GONE);

                // Config decides whether the idle button is a voice button or a plain send button.
                if (spManager.getShowVoiceMessage()) {
                    voiceOrSendBtn.setBackgroundResource(MResource.getIdByName(this, "drawable", "mc_voice_background"));
                    voiceOrSendBtn.setText("");
                    voiceOrSendBtnState = VOICE_STATE;// Voice
                } else {
                    voiceOrSendBtn.setBackgroundColor(android.R.color.transparent);
                    voiceOrSendBtn.setText(getResources().getString(MResource.getSendString(this)));
                    voiceOrSendBtnState = SEND_STATE;// Send
                }

                // With text still in the field, the idle state moves on to send mode, so the
                // button never offers voice while there is text to send.
                if (!TextUtils.isEmpty(inputEt.getText().toString())) {
                    changeInputState(INPUT_STATE_SEND);
                }
                break;

            case INPUT_STATE_RECORD:
                LogUtils.d(TAG, "changeInputState()  INPUT_STATE_RECORD");
                inputEt.setVisibility(View.GONE);
                expressionBtn.setVisibility(View.GONE);

                voiceOrSendBtn.setBackgroundResource(MResource.getIdByName(this, "drawable", "mc_keyboard_background"));
                voiceOrSendBtn.setText("");
                voiceHoldView.setVisibility(View.VISIBLE);
                voiceMicIv.setVisibility(View.VISIBLE);

                voiceOrSendBtnState = KEYBOARD_STATE;// KEYBOARD

                hindSoftKeyboard();
                expressionPanel.setVisibility(View.GONE);
                break;

            case INPUT_STATE_SEND:
                LogUtils.d(TAG, "changeInputState()  INPUT_STATE_SEND");
                inputEt.setVisibility(View.VISIBLE);
                expressionBtn.setVisibility(View.VISIBLE);
                voiceHoldView.setVisibility(View.GONE);
                voiceMicIv.setVisibility(View.GONE);

                voiceOrSendBtn.setBackgroundColor(android.R.color.transparent);
                voiceOrSendBtn.setText(getResources().getString(MResource.getSendString(this)));
                voiceOrSendBtnState = SEND_STATE;// Send
                break;
        }
    }

    /**
     * Offline or leave-message load: reads 30 recent messages and 30 recent events from the
     * database, merges, sorts, drops back-to-back allocation events, adds time rows and builds the
     * adapter scrolled to the end. It then asks the server for anything newer than the newest
     * local message.
     */
    private void loadLeaveMsgData() {
        List<MCMessage> msgList = mcMessageDBManager.getRecentMCMessages(START_LOAD_MESSAGE_COUNT);
        chatMessageList.addAll(msgList);

        List<MCEvent> eventList = mcEventDBManger.getRecentMCEvents(START_LOAD_MESSAGE_COUNT);
        chatMessageList.addAll(transEventListToMessageList(eventList));

        // Element 0 is the oldest row and becomes the paging cursor for loadMoreData.
        if (msgList.size() > 0) {
            lastMsgId = msgList.get(0).getId();
        }
        if (eventList.size() > 0) {
            lastEventId = eventList.get(0).getId();
        }

        sortList(chatMessageList);
        cleanDuplicateEvent(chatMessageList);

        TimeUtils.addTimeItem(chatMessageList);

        loadProgressBar.setVisibility(View.GONE);

        chatMsgAdapter = new ChatMsgAdapter(ConversationActivity.this, chatMessageList, listView, mcMessageDBManager);
        listView.setAdapter(chatMsgAdapter);
        listView.setSelection(chatMsgAdapter.getCount() - 1);
        hasLoadData = true;

        if (msgList.size() > 0) {
            // The last row is the newest local message; requestRecentMessage keeps only server
            // messages after it.
            requestRecentMessage(msgList.get(msgList.size() - 1));
        }
    }

    /**
     * Fetches the 20 latest messages from the server, acknowledges them, and appends and saves
     * those newer than latestMessage.
     */
    private void requestRecentMessage(final MCMessage latestMessage) {
        LogUtils.d(TAG, "latestMessage = " + latestMessage.getId() + " content = " + latestMessage.getContent());
        Map<String, String> source = new HashMap<>();
        source.put("cookie", spManager.getCookie());
        source.put("unitid", spManager.getUnitid());
        source.put("length", "20");

        RequestParams params = new RequestParams(source);
        HttpUtils.post(HttpUtils.CHAT_BASE_URL, "mobile/getMsgs", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getBoolean("success")) {
                        LogUtils.d(TAG, "getMessageFromNet suc response = " + response);
                        List<MCMessage> recentList = new ArrayList<>();
                        String ids = "";
                        JSONArray jsonArray = response.getJSONArray("msgs");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject msgObject = jsonArray.getJSONObject(i);
                            MCMessage msg = JsonObjectUtils.getMCMessageFromJsonObject(msgObject);
                            recentList.add(msg);
                            if (msg != null) {
                                // Ids are prepended, so messages a, b, c give "c,b,a," with a
                                // trailing comma.
                                ids = msg.getId() + "," + ids;
                            }
                        }

                        // Sends the receipt for every fetched id before any filtering, so messages
                        // already stored locally are acknowledged too.
                        confirmRecentMessage(ids);

                        sortList(recentList);
                        List<MCMessage> readyToSaveList = new ArrayList<>();
                        for (int i = 0; i < recentList.size(); i++) {
                            // Keeps the messages after the local newest one. If local newest is m5
                            // and the sorted server list is m3, m4, m5, m6, m7, then m6 and m7 are
                            // saved. With no match the whole list is saved; an empty list saves
                            // nothing.
                            if (latestMessage.getId().equals(recentList.get(i).getId())) {
                                readyToSaveList = recentList.subList(i + 1, recentList.size());
                                LogUtils.d(TAG, "break i = " + i + " id = " + recentList.get(i).getId() + " content = " + recentList.get(i).getContent());
                                break;
                            } else {
                                readyToSaveList = recentList;
                            }
                        }

                        for (MCMessage mcMessage : recentList) {
                            LogUtils.d(TAG, "mcMessage.getContent() = " + mcMessage.getContent());
                        }

                        mcMessageDBManager.saveMCMessageList(readyToSaveList);
                        // Appended at the end without a new sort or time rows, then redrawn.
                        chatMessageList.addAll(readyToSaveList);
                        chatMsgAdapter.notifyDataSetChanged();
                    } else {
                        LogUtils.e(TAG, "getMessageFromNet failed response = " + response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtils.e(TAG, "getMessageFromNet failed catch exception response = " + response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

                LogUtils.d(TAG, "getMessageFromNet fail response = " + responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                LogUtils.d(TAG, "getMessageFromNet fail response = " + errorResponse);
            }
        });
    }

    /**
     * Posts the comma-joined ids to the received endpoint; the result is only logged.
     */
    private void confirmRecentMessage(String ids) {
        LogUtils.d(TAG, "confirmRecentMessage = ids = " + ids);
        Map<String, String> source = new HashMap<>();
        source.put("cookie", spManager.getCookie());
        source.put("unitid", spManager.getUnitid());
        source.put("msgids", ids);

        RequestParams params = new RequestParams(source);
        HttpUtils.post(HttpUtils.CHAT_BASE_URL, "mobile/received", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getBoolean("success")) {
                        LogUtils.d(TAG, "confirmRecentMessage = " + response);
                    } else {
                        LogUtils.e(TAG, "confirmRecentMessage = " + response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtils.e(TAG, "confirmRecentMessage failed catch exception response = " + response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

                LogUtils.d(TAG, "confirmRecentMessage fail response = " + responseString + " throwable = " + throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                LogUtils.d(TAG, "confirmRecentMessage fail response = " + errorResponse + " throwable = " + throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                LogUtils.d(TAG, "confirmRecentMessage fail response = " + errorResponse + " throwable = " + throwable);
            }
        });
    }

    private boolean isLoadding = false;

    private void loadMoreData() {

        // Called from every scroll callback while the first row is visible, so this flag blocks
        // reentry. It is reset only when a page brought messages or events. After an empty page,
        // later calls return at once.
        if (isLoadding) {
            return;
        } else {
            LogUtils.d(TAG, "loadMoreData() load more");
            isLoadding = true;
        }

        // Row count before the page is added; used to test whether anything was loaded and to keep
        // the scroll position.
        int position = chatMessageList.size();
        int loadMessageListSize = 0;

        if (lastMsgId != null) {
            // Asks for the page older than lastMsgId. Element 0 of the result becomes the new
            // cursor, and an empty page sets it to null, which ends message paging.
            List<MCMessage> loadMessageList = mcMessageDBManager.getMessageList(lastMsgId, spManager.getPageLoadLength());

            if (!spManager.getShowVoiceMessage()) {
                cleanVoiceMessage(loadMessageList);
            }

            loadMessageListSize = loadMessageList.size();
            if (loadMessageListSize > 0) {
                lastMsgId = loadMessageList.get(0).getId();
            } else {
                lastMsgId = null;
            }
            chatMessageList.addAll(loadMessageList);
        }

        if (lastEventId != null) {
            List<MCEvent> loadEventList = mcEventDBManger.getMCEvents(lastEventId, spManager.getPageLoadLength());

            if (loadEventList.size() > 0) {
                lastEventId = loadEventList.get(0).getId();
            } else {
                lastEventId = null;
            }
            chatMessageList.addAll(transEventListToMessageList(loadEventList));
        }

        if (chatMessageList.size() > position) {
            sortList(chatMessageList);
            cleanDuplicateEvent(chatMessageList);
            TimeUtils.refreshTimeItem(chatMessageList);
            LogUtils.i(TAG, "loadMoreData");
            // Keeps the view near the row that was on top. With 40 rows before and 65 after, the
            // selection is 26, close to where the old top row now sits, so the list does not jump
            // to the top.
            position = chatMessageList.size() - position + 1;
            // A new adapter is built for each page, then the saved position is restored with
            // setSelection.
            chatMsgAdapter = new ChatMsgAdapter(ConversationActivity.this, chatMessageList, listView, mcMessageDBManager);

            listView.setAdapter(chatMsgAdapter);
            listView.setSelection(position);
            LogUtils.i(TAG, "position = " + position);

            isLoadding = false;
        }
    }

    /**
     * Asks the server to bring the user online. The result picks agent mode, leave-message mode
     * with polling, or offline mode; detectServiceState and the network receiver call it again.
     */
    private void requestUserOnline() {
        LogUtils.i(TAG, "start letUserOnline  ");
        MCClient.getInstance().letUserOnline(new UserOnlineCallback() {
            @Override
            public void onSuccess(boolean hasOnlineService, MCService onlineService) {
                LogUtils.i(TAG, "letUserOnline ok hasOnlineService = " + hasOnlineService);
                isOnlineSuc = true;

                isNetWork = true;
                isHasService = hasOnlineService;
                if (!hasOnlineService) {//false  不在线
                    // No agent: the leave tip also posts the next 5 s retry, and history comes
                    // from the database only the first time.
                    changeTipUI(ATTENTION_LEAVE_MSG_TIP, true);
                    if (!hasLoadData) {
                        loadLeaveMsgData();
                    }
                } else {// 在线
                    // An agent appeared: the poll stops, the tip hides, and history is fetched
                    // unless a list is already built.
                    myHandler.removeCallbacks(requesUserOnline);
                    changeTipUI(ATTENTION_LEAVE_MSG_TIP, false);

                    if (!hasLoadData) {
                        requestEventData();
                        requestMessageData();
                    }

                    changeTitleState(TITLE_STATE_AGENT);
                }
            }

            @Override
            public void onFailure(String responseString) {
                isOnlineSuc = false;
                LogUtils.i(TAG, "letUserOnline failed " + responseString);
                // Offline mode is entered only if nothing is loaded yet, so a failed retry does
                // not replace a built list.
                if (responseString.equals("unknow") || responseString.equals("timed out")) {
                    if (!hasLoadData) {
                        isNetWork = false;
                        changeTipUI(ATTENTION_NET_WORK, true);
                        loadLeaveMsgData();
                    }
                }

            }
        }, onlineConfig);
    }

    /**
     * Marks leave messages as read on the server. The ids are joined with commas and the last
     * comma is cut, so idList must not be empty, or substring throws. On failure it calls itself
     * again with the same list.
     */
    private void confirmReadLeaveMsg(final List<String> idList) {
        LogUtils.d(TAG, "confirmReadLeaveMsg()");
        RequestParams params = new RequestParams();
        params.add("cookie", getCookie());
        params.add("unitid", getUnitid());

        String ids = "";
        for (String id : idList) {
            ids += id + ",";
        }
        ids = ids.substring(0, ids.length() - 1);
        params.add("msgsid", ids);

        HttpUtils.post("https://android.service.example/",
                "/mobile/waitReadLvemsg/", params,
                new MyJsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFailure(JSONObject errorResponse,
                            String throwable, String headerThrowable) {
                        super.onFailure(errorResponse, throwable, headerThrowable);

                        confirmReadLeaveMsg(idList);
                    }
                });
    }

    /**
     * Loads the 30 latest events for the first build, or just retries the build when they are
     * already in.
     */
    private void requestEventData() {
        if (!spManager.getShowEvent()) {
            // Returns without calling tyrInitDatas; the build then waits on requestMessageData,
            // which callers run after this method.
            isEventDataReady = true;
            return;
        }
        if (!isEventDataReady) {// 第一次获取事件
            MCClient.getInstance().getRecentEvents(START_LOAD_MESSAGE_COUNT, new OnGetEventsCallback() {
                @Override
                public void onSuccess(List<MCEvent> eventList) {
                    if (eventList.size() > 0) {
                        // Element 0 is the oldest event and becomes the event paging cursor.
                        lastEventId = eventList.get(0).getId();
                    }
                    chatMessageList.addAll(transEventListToMessageList(eventList));

                    isEventDataReady = true;
                    tyrInitDatas();
                    LogUtils.i(TAG, "requestEventData ok");
                }

                @Override
                public void onFailure(String responseString) {
                    LogUtils.i(TAG, "requestEventData failed = " + responseString);
                    // The list is built without the events rather than not at all.
                    isEventDataReady = true;
                    tyrInitDatas();
                }
            });
        } else {// 之前已经赋值过 直接取出数据
            tyrInitDatas();
            LogUtils.i(TAG, "requestEventData is ok and try");
        }
    }


    /**
     * Loads the 30 latest messages for the first build, or retries the build when they are already
     * in.
     */
    private void requestMessageData() {
        if (!isChatDataReady) {// 第一次获取消息
            MCClient.getInstance().getRecentMessages(START_LOAD_MESSAGE_COUNT, new OnGetMessagesCallback() {
                @Override
                public void onSuccess(List<MCMessage> messageList) {
                    if (messageList.size() > 0) {
                        lastMsgId = messageList.get(0).getId();
                        LogUtils.d(TAG, "messageList.size() = " + messageList.size());
                        LogUtils.d(TAG, "first msg id = " + lastMsgId);
                    }

                    if (!spManager.getShowVoiceMessage()) {
                        cleanVoiceMessage(messageList);
                    }

                    // Messages of type 2, the type cleanVoiceMessage drops when voice is hidden,
                    // are indexed in voicePreSendList for lookup by id. Any left in "sending" from
                    // an earlier session are shown as failed.
                    for (MCMessage msg : messageList) {
                        if (msg.getType() == 2) {
                            voicePreSendList.add(msg);
                            if (msg.getStatus().equals("sending")) {
                                msg.setStatus("failure");
                            }
                        }
                    }

                    chatMessageList.addAll(messageList);

                    isChatDataReady = true;
                    tyrInitDatas();
                    LogUtils.i(TAG, "requestMessageData ok");
                }

                @Override
                public void onFailure(String responseString) {
                    // The list is built without the history rather than not at all.
                    isChatDataReady = true;
                    tyrInitDatas();
                }
            });
        } else {// 之前已经赋值过 直接取出数据
            tyrInitDatas();
        }
    }

    /**
     * Converts each event to a message row in the same order; an empty list gives an empty result.
     */
    private List<MCMessage> transEventListToMessageList(List<MCEvent> eventList) {
        List<MCMessage> messageList = new ArrayList<>();
        for (MCEvent mcEvent : eventList) {
            messageList.add(transEventToMessage(mcEvent));
        }

        return messageList;
    }

    /**
     * Builds a message row from an event, copying id, time and type, plus names and avatars for
     * the three known event types. Any other type keeps only the base fields. A type string that
     * does not match its class fails the cast with ClassCastException.
     */
    private MCMessage transEventToMessage(MCEvent mcEvent) {
        MCEventMessage eventMessage = new MCEventMessage();
        eventMessage.setId(mcEvent.getId());
        eventMessage.setCreatedTime(mcEvent.getCreatedTime());
        eventMessage.setEventType(mcEvent.getType());

        String type = mcEvent.getType();
        if ("alloc_us".equals(type)) {
            eventMessage.setUsname(((MCAllocationEvent) mcEvent).getUsname());
            eventMessage.setAvatarUrl(((MCAllocationEvent) mcEvent).getAvatarUrl());
        } else if ("redirect".equals(type)) {
            eventMessage.setUsname(((MCRedirectEvent) mcEvent).getUsname());
            eventMessage.setAvatarUrl(((MCRedirectEvent) mcEvent).getAvatarUrl());
            eventMessage.setRedirectUsname(((MCRedirectEvent) mcEvent).getRedirectUsname());
            eventMessage.setRedirectAvatarUrl(((MCRedirectEvent) mcEvent).getRedirectAvatarUrl());
        } else if ("re_alloc_us".equals(type)) {
            eventMessage.setUsname(((MCReAllocationEvent) mcEvent).getUsname());
            eventMessage.setAvatarUrl(((MCReAllocationEvent) mcEvent).getAvatarUrl());
        }

        return eventMessage;
    }

    /**
     * Builds the list only once messages and events are both in, and the user is either online or
     * offline through network loss. Whichever request finishes second gets past this check. A
     * request that fails still sets its flag, so the list is built without its part.
     */
    private void tyrInitDatas() {
        if ((isChatDataReady && isEventDataReady && isOnlineSuc)
                || (isChatDataReady && isEventDataReady && !isNetWork)) {

            LogUtils.d(TAG, "tyrInitDatas suc");
            changeTitleState(TITLE_STATE_AGENT);

            sortList(chatMessageList);
            cleanDuplicateEvent(chatMessageList);
            TimeUtils.addTimeItem(chatMessageList);

            loadProgressBar.setVisibility(View.GONE);

            // Messages still "sending" at build time are shown as arrived; voice messages were
            // already switched to failure in requestMessageData.
            for (MCMessage mcMessage : chatMessageList) {
                if ("sending".equals(mcMessage.getStatus())) {
                    mcMessage.setStatus("arrived");
                }
            }
            chatMsgAdapter = new ChatMsgAdapter(ConversationActivity.this, chatMessageList, listView, mcMessageDBManager);
            listView.setAdapter(chatMsgAdapter);

            // Scrolls to the newest row.
            listView.setSelection(chatMsgAdapter.getCount() - 1);

            hasLoadData = true;
            if (lifecycleCallback != null) {
                lifecycleCallback.onFinishLoadData(ConversationActivity.this);
            }
        }
    }

    /**
     * Fills the smiley grid with drawable ids in the parser's order; onItemClick depends on
     * position i here matching text i in getTmpSmileyTexts.
     */
    private void initSmiley() {
        ArrayList<HashMap<String, Object>> imageDataList = new ArrayList<>();
        List<Integer> imageIdList = ChatSmileyParser.getInstance(this).getTmpSmileyIds();
        for (int i = 0; i < imageIdList.size(); i++) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("image", imageIdList.get(i));
            imageDataList.add(map);
        }
        SimpleAdapter simpleAdapter = new SimpleAdapter(this, imageDataList,
                MResource.getSmileyItemId(this),
                new String[]{"image"},
                new int[]{MResource.getSmileyItemImageViewId(this)});
        expressionPanel.setAdapter(simpleAdapter);
    }


    private String cameraPicPath;
    private int orientation;

    /**
     * Routes clicks by view id. The send or voice button acts on voiceOrSendBtnState, and the
     * camera button opens a dialog whose item index doubles as the request code.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == backBtnId) {
            finish();
        } else if (id == listId || id == inputEtId) {
        } else if (id == expressionBtnId) {
            // Toggles between the smiley panel and the soft keyboard, so both never show at once.
            if (expressionPanel.isShown()) {
                expressionPanel.setVisibility(View.GONE);
                showSoftKeyboard();
            } else {
                hindSoftKeyboard();
                expressionPanel.setSelection(0);
                expressionPanel.setVisibility(View.VISIBLE);
            }
        } else if (id == expressionPanelId) {
        } else if (id == voidceOrSendBtnId) {// 发送或则语音
            LogUtils.d(TAG, "voidceOrSendBtnId onClick() state = " + voiceOrSendBtnState);
            if (voiceOrSendBtnState == SEND_STATE) {// Send
                // Sends first, then resets the input state; preSend has already cleared the field,
                // so the state falls back to text or voice.
                createAndSendTextMessage();
                changeInputState(INPUT_STATE_TEXT_OR_VOICE);
            } else if (voiceOrSendBtnState == VOICE_STATE) {// Voice
                changeInputState(INPUT_STATE_RECORD);
                hindSoftKeyboard();
            } else if (voiceOrSendBtnState == KEYBOARD_STATE) {// KEYBOARD
                changeInputState(INPUT_STATE_TEXT_OR_VOICE);
                showSoftKeyboard();
            }
        } else if (id == cameraBtnId) {
            hindSoftKeyboard();
            AlertDialog.Builder builder = new AlertDialog.Builder(ConversationActivity.this);
            String[] choice = {
                    getString(MResource.getDialogCameraString(this)),
                    getString(MResource.getDialogPhotoString(this))
            };
            builder.setItems(choice, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case REQUEST_CODE_CAMERA:
                            LogUtils.d(TAG, "cccccccccccc  =  camera");
                            Intent camera = new Intent(
                                    MediaStore.ACTION_IMAGE_CAPTURE);
                            // Makes sure the picture folder exists, then hands the camera a
                            // time-stamped file path. The path is kept in cameraPicPath because
                            // the result intent carries no file.
                            File file = new File(Utils.getPicStorePath(ConversationActivity.this));
                            file.mkdirs();
                            String path = Utils.getPicStorePath(ConversationActivity.this)
                                    + "/" + System.currentTimeMillis() + ".jpg";
                            File imageFile = new File(path);
                            camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
                            cameraPicPath = path;
                            LogUtils.d(TAG, "cccccccccccc = " + cameraPicPath);
                            try {
                                // A device with no camera app throws here; the toast replaces a
                                // crash.
                                startActivityForResult(camera, REQUEST_CODE_CAMERA);
                            } catch (Exception e) {
                                Toast.makeText(ConversationActivity.this, MResource.getPhotoNotSupportToastString(ConversationActivity.this), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case REQUEST_CODE_PHOTO:
                            LogUtils.d(TAG, "cccccccccccc  =  photo");
                            Intent picture = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            try {
                                startActivityForResult(picture, REQUEST_CODE_PHOTO);
                            } catch (Exception e) {
                                Toast.makeText(ConversationActivity.this, MResource.getPhotoNotSupportToastString(ConversationActivity.this), Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.setTitle(getString(MResource.getDialogTitleString(this)));
            alertDialog.show();
        }
    }

    /**
     * Sends the field's text. Blank input, such as spaces only, is cleared and nothing is sent.
     * The message class follows isHasService, and preSend must succeed before the network send.
     */
    private void createAndSendTextMessage() {
        if (inputEt.getText().toString().trim().equals("")) {
            inputEt.setText("");
            return;
        }

        MCMessage message;
        if (isHasService) {
            message = new MCTextMessage(inputEt.getText().toString());
        } else {
            message = new MCLeaveMessage(inputEt.getText().toString());
        }

        boolean isPreSendSuc = preSend(message);
        if (isPreSendSuc) {
            sendMessage(message);
        }
    }

    /**
     * Decodes and compresses the picture and saves a copy as msgId.jpg through Utils. The message
     * keeps the chosen file's own path as its local path.
     */
    private void createAndSendImageMessage(String msgId, File imageFile) {
        Bitmap image = Utils.decodeImageFile(imageFile.getAbsolutePath());

        image = Utils.compressBitmap(image);

        Utils.saveBitmap(this, msgId + ".jpg", image);

        MCImageMessage imageMessage = new MCImageMessage();
        imageMessage.setLocalPath(imageFile.getAbsolutePath());

        boolean isPreSendSuc = preSend(imageMessage);
        if (isPreSendSuc) {
            sendMessage(imageMessage);
        }
    }

    /**
     * Registers a voice message in "sending" state under the recording's id; it reaches the chat
     * list only when stopRecord adds it.
     */
    private void createAndPreSendVoiceMessage(String voiceId) {
        MCVoiceMessage voiceMessage = new MCVoiceMessage();
        voiceMessage.setStatus("sending");
        voiceMessage.setId(voiceId);

        voicePreSendList.add(voiceMessage);
    }

    /**
     * Handles the camera and gallery results. A file is sent only if it exists, and the input
     * state is reset after either request whatever the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CAMERA && resultCode == Activity.RESULT_OK) {
            String sdState = Environment.getExternalStorageState();
            // The camera writes to external storage, so nothing is read unless it is mounted.
            if (!sdState.equals(Environment.MEDIA_MOUNTED)) {
                return;
            }
            orientation = getRequestedOrientation();
            String path = cameraPicPath;
            LogUtils.d(TAG, "cccccccccccc path = " + path);
            File imageFile = new File(path);
            if (imageFile.exists()) {
                String msgId = System.currentTimeMillis() + "";
                createAndSendImageMessage(msgId, imageFile);
            }
        }
        if (requestCode == REQUEST_CODE_PHOTO && resultCode == Activity.RESULT_OK
                && null != data) {
            String picturePath;
            Cursor c = null;
            try {
                Uri selectedImage = data.getData();
                String[] filePathColumns = {MediaStore.Images.Media.DATA};
                // Asks the media store for the file path behind the content uri; a failed query
                // falls back to the uri's own path.
                c = getContentResolver().query(selectedImage, filePathColumns, null, null, null);
                c.moveToFirst();
                int columnIndex = c.getColumnIndex(filePathColumns[0]);
                picturePath = c.getString(columnIndex);
            } catch (Exception e) {
                picturePath = data.getData().getPath();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            // So does a row with no file path.
            if (picturePath == null) {
                picturePath = data.getData().getPath();
            }

            LogUtils.i(TAG, "picturePath = " + picturePath);
            File imageFile = new File(picturePath);

            if (imageFile.exists()) {
                String msgId = System.currentTimeMillis() + "";
                createAndSendImageMessage(msgId, imageFile);
            }
        }

        if (requestCode == REQUEST_CODE_CAMERA || requestCode == REQUEST_CODE_PHOTO) {
            changeInputState(INPUT_STATE_TEXT_OR_VOICE);
        }
    }

    /**
     * mailto 链接只在有可处理的应用时才启动
     */
    @Override
    public void startActivity(Intent intent) {
        if (intent.toString().indexOf("mailto") != -1) {
            PackageManager pm = this.getPackageManager();
            List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
            if (activities != null && activities.size() != 0) {
                super.startActivity(intent);
            }
        } else {
            super.startActivity(intent);
        }
    }

    /**
     * Appends the smiley's text code, then re-sets the whole text with smiley spans and moves the
     * cursor to the end. The setText also fires the text watcher.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {

        ChatSmileyParser chatSmileyParser = ChatSmileyParser.getInstance(ConversationActivity.this);

        inputEt.append(chatSmileyParser.getTmpSmileyTexts()[position]);

        inputEt.setText(chatSmileyParser.addSmileySpans(inputEt.getText().toString()));

        inputEt.setSelection(inputEt.getText().toString().length());
    }

    /**
     * Toggles the input method only while the field is visible, so record mode does not pop up a
     * keyboard.
     */
    private void showSoftKeyboard() {
        if (inputEt.isShown()) {
            mInputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            inputEt.requestFocus();
            LogUtils.d(TAG, "showSoftKeyboard()");
        }
    }

    /**
     * Uses the back button's window token as a token of this window; clearing and requesting focus
     * keeps focus on the field with the keyboard hidden.
     */
    private void hindSoftKeyboard() {
        if (backBtn.isShown()) {
            mInputMethodManager.hideSoftInputFromWindow(backBtn.getWindowToken(), 0);
            inputEt.clearFocus();
            inputEt.requestFocus();
            LogUtils.d(TAG, "hindSoftKeyboard()");
        }
    }

    // /////////////// send message /////////////////////

    private boolean preSend(MCMessage message) {
        // Adds an outgoing message to the list. It returns false, and nothing is shown, when there
        // is no network (with a toast) or before any adapter exists. Clearing the field fires the
        // watcher, which clears the typing indicator.
        LogUtils.d(TAG, "preSend() isNetWork = " + isNetWork);
        if (!isNetWork) {
            Toast toast = Toast.makeText(this, MResource.getNoNetToastString(this), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return false;
        }

        if (chatMsgAdapter == null) {
            return false;
        }

        chatMessageList.add(message);
        inputEt.setText("");

        TimeUtils.refreshTimeItem(chatMessageList);
        chatMsgAdapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Sends through the agent channel when one is online, or as a leave message. An agent send
     * that fails with "no service online" switches the screen to leave-message mode, so later
     * messages go as leave messages.
     */
    private void sendMessage(MCMessage message) {

        LogUtils.d(TAG, "sendMCMessage isHasService = " + isHasService);
        LogUtils.i(TAG, "sendCookie set = " + !TextUtils.isEmpty(getCookie()));
        if (isHasService) {
            MCClient.getInstance().sendMCMessage(message,
                    new OnMessageSendStateCallback() {

                        @Override
                        public void onSuccess(MCMessage message) {
                            // The client updates the message object itself, so a redraw is enough
                            // to show its new state.
                            chatMsgAdapter.notifyDataSetChanged();
                            LogUtils.e(TAG, "send msg suc");
                        }

                        @Override
                        public void onFailure(MCMessage message, String response) {
                            chatMsgAdapter.notifyDataSetChanged();
                            if (response.equals("timed out")) {
                            }
                            if (response.equals("unknow")) {
                            }

                            if ("no service online".equals(response)) {
                                changeTipUI(ATTENTION_LEAVE_MSG_TIP, true);
                                changeInputState(INPUT_STATE_TEXT_OR_VOICE);
                            }
                        }
                    });
        } else {
            sendLeaveMessage(message);
        }

        listView.setSelection(listView.getBottom());
    }

    /**
     * Public entry for sending a prepared message from outside; it only acts once an agent is
     * online and the list is built, and otherwise only logs.
     */
    public void sendMCMessage(MCMessage message) {
        if (isHasService && hasLoadData) {
            boolean isPreSendSuc = preSend(message);
            if (isPreSendSuc) {
                sendMessage(message);
            }
        } else {
            LogE.e(TAG, "sendMessage error.  isHasService = " + isHasService + "    hasLoadData = " + hasLoadData);
        }
    }

    /**
     * Updates the status on the same object already in the list and redraws to show it.
     */
    private void sendLeaveMessage(final MCMessage message) {
        MCClient.getInstance().sendLeaveMessage(message, new OnLeaveMessageCallback() {
            @Override
            public void onSuccess(MCMessage leaveMessage) {
                message.setStatus("arrived");
                chatMsgAdapter.notifyDataSetChanged();
                listView.setSelection(listView.getBottom());
            }

            @Override
            public void onFailure(MCMessage failureMessage, String errorMessage) {
                message.setStatus("failure");
                chatMsgAdapter.notifyDataSetChanged();
                listView.setSelection(listView.getBottom());
                LogUtils.e(TAG, errorMessage);
            }
        });
    }

    /**
     * Handles the four chat broadcasts. Messages and events are looked up by the id in the intent
     * extras; unknown ids yield null and are ignored.
     */
    private class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (MCMessageManager.getInstance().getNewMessageReceivedAction().equals(action)) {
                LogUtils.d(TAG, "receive msg from broadcast");
                String msgId = intent.getStringExtra("msgId");
                MCMessage message = MCMessageManager.getInstance().getMessage(msgId);
                receiveNewMsg(message);
            } else if (MCMessageManager.getInstance().getServiceInputtingAction().equals(action)) {
                // Shows the typing text in place of the agent name and restores the name 2 s
                // later; each broadcast posts its own restore.
                uName.setText(getResources().getString(MResource.getInputtingTitleString(ConversationActivity.this)));
                myHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backTitleFromInputting();
                    }
                }, 2000);
            } else if (MCMessageManager.getInstance().getUserIsRedirectedEventAction().equals(action)) {
                String eventId = intent.getStringExtra("eventId");
                MCEvent mcEvent = MCMessageManager.getInstance().getEvent(eventId);
                if (mcEvent != null) {
                    usName.setText(MCService.getCurrentService().getUsname());
                    // The agent name is updated even when events are hidden or the list is not
                    // built yet; only the event row is skipped.
                    if (!spManager.getShowEvent() || chatMsgAdapter == null) {
                        return;
                    }
                    LogUtils.i(TAG, "onUserIsRedirected set usName");
                    MCMessage redirectEvent = transEventToMessage(mcEvent);
                    chatMessageList.add(redirectEvent);
                    TimeUtils.refreshTimeItem(chatMessageList);
                    chatMsgAdapter.notifyDataSetChanged();
                }
            } else if (MCMessageManager.getInstance().getReAllocationEventAction().equals(action)) {
                String eventId = intent.getStringExtra("eventId");
                MCEvent mcEvent = MCMessageManager.getInstance().getEvent(eventId);
                if (mcEvent != null) {
                    // As with redirects, the name updates even when the event row is skipped.
                    usName.setText(MCService.getCurrentService().getUsname());
                    if (!spManager.getShowEvent() || chatMsgAdapter == null) {
                        return;
                    }
                    MCMessage reAllocationEvent = transEventToMessage(mcEvent);
                    chatMessageList.add(reAllocationEvent);
                    TimeUtils.refreshTimeItem(chatMessageList);
                    chatMsgAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void backTitleFromInputting() {
        uName.setText(MCService.getCurrentService().getUname());
    }

    /**
     * Appends an incoming message, scrolls only if the user was at the bottom, and plays the sound
     * while in the foreground. It ignores messages that arrive before the list is built.
     */
    private void receiveNewMsg(MCMessage message) {
        if (chatMsgAdapter == null || message == null) {
            return;
        }

        chatMessageList.add(message);

        TimeUtils.refreshTimeItem(chatMessageList);
        chatMsgAdapter.notifyDataSetChanged();
        int lastVisiblePosition = listView.getLastVisiblePosition();
        // Checks whether the previous last row was the last visible one. With 20 rows before and
        // 21 after, a last visible position of 19 equals 21 - 2, so the list follows the new row.
        if (lastVisiblePosition == chatMsgAdapter.getCount() - 2) {
            listView.setSelection(chatMsgAdapter.getCount() - 1);
        }

        if (!isPause) {// 播放声音
            AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                soundPool.play(1, 1, 1, 0, 0, 1);
            }
        }
    }

    /**
     * Keeps the typing indicator and the button state in step with the field on each change: empty
     * text schedules a clear and shows voice or send, non-empty text reports typing and shows
     * send.
     */
    private TextWatcher watcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if (TextUtils.isEmpty(s)) {
                    preClearInputting();
                    changeInputState(INPUT_STATE_TEXT_OR_VOICE);
                } else {
                    inputting();
                    changeInputState(INPUT_STATE_SEND);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Typing throttle state: the previous post returned, the 1 s window has passed, and the field
     * was emptied while a post was in flight.
     */
    private boolean isInputtingFinish = true;
    private boolean isInputtingReady = true;
    private boolean preCleanInputting;

    /**
     * Reports the field's content at most once per second and only after the previous post
     * returned. Typing "a", "ab", "abc" within 300 ms sends only "a".
     */
    private void inputting() throws JSONException, UnsupportedEncodingException {
        preCleanInputting = false;
        if (isInputtingFinish && isInputtingReady) {
            isInputtingFinish = false;
            isInputtingReady = false;
            myHandler.removeCallbacks(inputtingReady);
            myHandler.postDelayed(inputtingReady, INPUTTING_TIME_LIMIT);
            HashMap<String, String> paramMap = new HashMap<>();
            paramMap.put("unitid", getUnitid());
            paramMap.put("usid", MCService.getCurrentService().getUsid());
            paramMap.put("cookie", getCookie());
            paramMap.put("content", inputEt.getText().toString());
            LogUtils.d(TAG, " inputting content = " + inputEt.getText().toString());

            RequestParams params = new RequestParams(paramMap);
            HttpUtils.post(HttpUtils.CHAT_BASE_URL, "mobile/inputting", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    isInputtingFinish = true;
                    LogUtils.d(TAG, " inputting finish preCleanInputting = " + preCleanInputting);
                    // The field was emptied while this post was in flight, so the clear is sent
                    // now and the agent does not keep the stale text.
                    if (preCleanInputting) {
                        LogUtils.d(TAG, " cleanInputting");
                        cleanInputting();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    isInputtingFinish = true;
                }
            });
        }
    }

    /**
     * Sends the clear at once unless a typing post is in flight; that post's success handler then
     * sends it.
     */
    private void preClearInputting() {
        preCleanInputting = true;
        if (isInputtingFinish) {
            cleanInputting();
        }
    }

    /**
     * Posts empty content to clear the agent's typing indicator; the response is ignored.
     */
    private void cleanInputting() {
        LogUtils.d(TAG, " clearInputting ");
        HashMap<String, String> paramMap = new HashMap<>();
        paramMap.put("unitid", getUnitid());
        paramMap.put("usid", MCService.getCurrentService().getUsid());
        paramMap.put("cookie", getCookie());
        paramMap.put("content", "");

        RequestParams params = new RequestParams(paramMap);
        HttpUtils.post(HttpUtils.CHAT_BASE_URL, "mobile/inputting", params, new JsonHttpResponseHandler());
    }

    private String getUnitid() {
        return spManager.getUnitid();
    }

    private String getCookie() {
        return spManager.getCookie();
    }

    /**
     * Orders by creation time, oldest first. Collections.sort is stable, so rows with equal times
     * keep their order.
     */
    private void sortList(List<MCMessage> list) {
        Collections.sort(list, new ComparatorValues());
    }

    public static final class ComparatorValues implements Comparator<MCMessage> {
        @Override
        public int compare(MCMessage ob1, MCMessage ob2) {
            // createdTime must be a numeric string, or parseLong throws NumberFormatException.
            long m1 = Long.parseLong(ob1.getCreatedTime());
            long m2 = Long.parseLong(ob2.getCreatedTime());
            int result = 0;
            // Returns -1, 0 or 1 from comparisons, not a subtraction, so large time gaps cannot
            // overflow int.
            if (m1 > m2)
                result = 1;
            if (m1 < m2)
                result = -1;
            return result;
        }
    }

    /**
     * Drops back-to-back "alloc_us" event rows, keeping the later one. [msg, A, B] becomes [msg,
     * B]; [A, B, C] becomes [C]. It depends on the list already being sorted.
     */
    private void cleanDuplicateEvent(List<MCMessage> list) {
        LogUtils.d(TAG, "cleanDuplicateEvent");
        for (int i = list.size(); i > 1; i--) {
            MCMessage message = list.get(i - 1);
            MCMessage preMessage = list.get(i - 2);
            if (message instanceof MCEventMessage && preMessage instanceof MCEventMessage) {
                String type = ((MCEventMessage) message).getEventType();
                String preType = ((MCEventMessage) preMessage).getEventType();
                if (type.equals(preType) && type.equals("alloc_us")) {
                    list.remove(i - 2);
                }
            }
        }
    }

    /**
     * Returns the newest entry with this id, since the search runs from the end, or null. voiceId
     * must not be null, and the match is cast to MCVoiceMessage.
     */
    private MCVoiceMessage getMCVoiceMessageById(String voiceId) {
        if (voicePreSendList.size() > 0) {
            for (int i = voicePreSendList.size() - 1; i >= 0; i--) {
                MCMessage mcMessage = voicePreSendList.get(i);
                if (voiceId.equals(mcMessage.getId())) {
                    return (MCVoiceMessage) mcMessage;
                }
            }
        }
        return null;
    }

    /**
     * Removes only the newest match; a null id or an empty list changes nothing.
     */
    private void removeMCVoiceMessageById(String voiceId) {
        if (voiceId == null || voicePreSendList.size() == 0) {
            return;
        } else {
            for (int i = voicePreSendList.size() - 1; i >= 0; i--) {
                MCMessage mcMessage = voicePreSendList.get(i);
                if (voiceId.equals(mcMessage.getId())) {
                    voicePreSendList.remove(i);
                    LogUtils.d(TAG, "removeMCVoiceMessageById = " + voiceId);
                    return;
                }
            }
        }
    }

    /**
     * Removes type 2 rows in place, back to front so the indexes still to visit stay valid.
     */
    private void cleanVoiceMessage(List<MCMessage> messageList) {
        if (!spManager.getShowVoiceMessage() && messageList.size() > 0) {
            for (int i = messageList.size() - 1; i >= 0; i--) {
                MCMessage message = messageList.get(i);
                if (2 == message.getType()) {
                    messageList.remove(i);
                }
            }
        }
    }

    /**
     * Created on the first call to popShowContent; the pop helpers test these fields for null
     * because they do not exist before then.
     */
    private PopupWindow voicePop;
    private ImageView popVoiceMicIv;
    private TextView popVoiceTipTv;

    /**
     * Shows the recording popup, registers the pending voice message and schedules the 60 s
     * auto-send and the countdown. It does nothing if the popup is already up or the finger has
     * already lifted.
     */
    private void popShowContent(String voiceId) {
        if (voicePop == null) {
            View view = LayoutInflater.from(this).inflate(MResource.getIdByName(this, "layout", "mc_voice_pop"), null);
            popVoiceMicIv = (ImageView) view.findViewById(MResource.getIdByName(this, "id", "mc_voice_pop_iv"));
            popVoiceTipTv = (TextView) view.findViewById(MResource.getIdByName(this, "id", "mc_voice_pop_tv"));

            // Popup size of 180 x 190 dp.
            voicePop = new PopupWindow(view, ChatSmileyParser.dip2px(this, 180), ChatSmileyParser.dip2px(this, 190));
            voicePop.setAnimationStyle(android.R.style.Animation_Dialog);
        }
        if (!voicePop.isShowing() && !isTouchUp) {
            popVoiceMicIv.setBackgroundResource(MResource.getIdByName(this, "drawable", "mc_voice_pop_mic_0"));
            popVoiceTipTv.setText(MResource.getIdByName(this, "string", "mc_record_up_and_cancel"));
            voicePop.showAtLocation(listView, Gravity.CENTER, 0, 0);

            updateMicStatus();

            createAndPreSendVoiceMessage(voiceId);

            // 录音超时自动发送，并在最后 10 秒开始倒计时
            myHandler.postDelayed(recordTimeUpAndSend, RECORD_TIME_UP_LIMIT_TIME);
            leaveSecond = 10;
            myHandler.postDelayed(recordCountdown, RECORD_COUNTDOWN_START_TIME);
            // Start of the clip as popHindContent measures it for the too-short check.
            popRecordShowStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Decides the outcome of a finished press: a cancel slide drops the clip, a popup shown for 1
     * s or less drops it with a toast, and otherwise the clip is sent unless the 60 s auto-send
     * already sent it.
     */
    private void popHindContent() {
        try {
            // No popup exists yet when the first recording failed to start.
            if (voicePop != null) {
                voicePop.dismiss();
            }
        } catch (IllegalArgumentException e) {
            LogUtils.e(TAG, "POP_HIND_CONTENT = " + e.toString());
        }
        if (isCancelRecord) {
            voiceRecordManager.stopRecord(currentVoiceId);
            removeMCVoiceMessageById(currentVoiceId);
        } else {
            boolean isRecordTooShort = (System.currentTimeMillis() - popRecordShowStartTime <= PRESS_MINI_TIME);
            if (isRecordTooShort) {// 弹出时立马按下UP
                voiceRecordManager.stopRecord(currentVoiceId);
                removeMCVoiceMessageById(currentVoiceId);
                Toast.makeText(this, MResource.getIdByName(this, "string", "mc_record_record_time_is_short"), Toast.LENGTH_SHORT).show();
            } else if (!isRecordTimeUp && !isCancelRecord && !isRecordTooShort) {
                stopRecord(currentVoiceId);
            }
        }
    }

    /**
     * Restores the default hint unless the countdown owns the text.
     */
    private void popRecordUpThenCancelContent() {
        if (popVoiceTipTv != null && !isRecordCount) {
            popVoiceTipTv.setText(getString(MResource.getIdByName(this, "string", "mc_record_up_and_cancel")));
        }
    }

    /**
     * Called every 200 ms by updateMicStatus's own repost while the popup shows.
     */
    private void popUpdateContent() {
        if (popVoiceMicIv != null && popVoiceTipTv != null) {
            updateMicStatus();
        }
    }

    private void popCancelContent() {
        if (popVoiceMicIv != null && popVoiceTipTv != null) {
            popVoiceMicIv.setBackgroundResource(MResource.getIdByName(this, "drawable", "mc_voice_pop_cancel"));
            popVoiceTipTv.setText(getString(MResource.getIdByName(this, "string", "mc_record_cancel")));
        }
    }

    /**
     * Sends a voice message found by id once its upload has finished.
     */
    private void sendVoiceMessage(String sendVoiceId) {
        chatMsgAdapter.notifyDataSetChanged();

        sendMessage(getMCVoiceMessageById(sendVoiceId));
    }

    /**
     * Stops the recorder, gives the pending voice message its file and duration, saves it if new,
     * shows it and sends it. Duration is whole seconds rounded down with 0 raised to 1: 800 ms
     * gives 1 and 59.9 s gives 59.
     */
    private void stopRecord(String voiceId) {
        LogUtils.d(TAG, "handler STOP_RECORD voiceId = " + voiceId);
        voiceRecordManager.stopRecord(voiceId);
        MCVoiceMessage voiceMsg = getMCVoiceMessageById(voiceId);
        if (voiceMsg != null) {
            try {
                String localPath = Utils.getVoiceStorePath(this, voiceId);
                voiceMsg.setLocalPath(localPath);
                LogUtils.d(TAG, "handler STOP_RECORD localPath = " + localPath);
                // MediaPlayer.create returns null for a file it cannot open; the exception path
                // then clears the local path, and the clip is neither shown nor sent.
                MediaPlayer mp = MediaPlayer.create(this,
                        Uri.parse(localPath));

                int duration = mp.getDuration() / 1000;
                mp.release();
                if (duration == 0) {
                    duration = 1;
                }
                voiceMsg.setDuration(duration);
                LogUtils.d(TAG, "first save id = " + voiceMsg.getId());
                mcMessageDBManager.saveMCMessageForNoExist(voiceMsg);

                chatMessageList.add(voiceMsg);
                chatMsgAdapter.notifyDataSetChanged();
                sendMessage(voiceMsg);
            } catch (Exception e) {
                voiceMsg.setLocalPath(null);
                LogUtils.e(TAG, "handler STOP_RECORD " + e.toString());
            }
        }
    }

    /**
     * The flag is set before sending, so the later touch-up's popHindContent does not send the
     * clip a second time.
     */
    private void recordTimeUpAndSend(String voiceId) {
        isRecordTimeUp = true;
        stopRecord(voiceId);
        try {
            voicePop.dismiss();
        } catch (IllegalArgumentException e) {
            LogUtils.e(TAG, "POP_HIND_CONTENT = " + e.toString());
        }
    }

    private Runnable recordTimeUpAndSend = new Runnable() {
        @Override
        public void run() {
            recordTimeUpAndSend(currentVoiceId);
        }
    };

    private int leaveSecond;

    /**
     * Shows the seconds left and reposts itself each second while the popup shows. The cancel hint
     * keeps the text while the finger is in the cancel zone. With no resource it falls back to a
     * built-in text with the number.
     */
    private void recordCountdown() {
        if (voicePop.isShowing() && popVoiceMicIv != null && popVoiceTipTv != null) {
            isRecordCount = true;
            int resId = MResource.getIdByName(this, "string", "mc_record_count_down");
            String str;
            if (resId == 0) {
                str = "还可以再说 " + leaveSecond + " 秒";
            } else {
                str = getResources().getString(resId);
                str = String.format(str, leaveSecond);
            }
            if (!isCancelRecord) {
                popVoiceTipTv.setText(str);
            }
            leaveSecond--;
            myHandler.postDelayed(recordCountdown, 1000);
            LogUtils.d(TAG, "RECORD_COUNTDOWN");

        }

    }

    private Runnable recordCountdown = new Runnable() {
        @Override
        public void run() {
            recordCountdown();
        }
    };

    /**
     * Shown when the recorder cannot start. It drops the pending voice entry for the current id
     * and redraws.
     */
    private void toastPopNoPermission() {
        Toast.makeText(this, MResource.getIdByName(this, "string", "mc_record_no_permission"), Toast.LENGTH_SHORT).show();
        removeMCVoiceMessageById(currentVoiceId);
        chatMsgAdapter.notifyDataSetChanged();
    }

    private Runnable inputtingReady = new Runnable() {
        @Override
        public void run() {
            isInputtingReady = true;
        }
    };

    /**
     * Posts one retry of requestUserOnline after 5 s while there is no agent. The chain goes on
     * because the no-agent result calls changeTipUI, which calls this again.
     */
    private void detectServiceState() {
        if (!isHasService) {
            myHandler.postDelayed(requesUserOnline,
                    DETECT_SERVICE_INTERNAL_TIME);
        }
    }

    private Runnable requesUserOnline = new Runnable() {
        @Override
        public void run() {
            requestUserOnline();
        }
    };


    /**
     * BASE divides the raw amplitude before the decibel step; SPACE is the refresh period of the
     * mic level.
     */
    private int BASE = 500;
    private int SPACE = 200;// 间隔取样时间

    /**
     * Maps the recorder's peak amplitude since the last call to one of nine mic images: db = 20 *
     * log10(amplitude / 500), level = db / 4. Amplitude 8000 gives ratio 16, db 24 and level 6;
     * 32767 gives db 36 and level 9, which the default case shows as image 8.
     */
    private void updateMicStatus() {
        if (voiceRecordManager.mediaRecorder != null && popVoiceMicIv != null) {
            int ratio = voiceRecordManager.mediaRecorder.getMaxAmplitude() / BASE;
            int db = 0;// 分贝
            if (ratio > 1) {
                db = (int) (20 * Math.log10(ratio));
            }

            if (!isCancelRecord) {
                switch (db / 4) {
                    case 0:
                        popVoiceMicIv.setBackgroundResource(MResource.getIdByName(this, "drawable", "mc_voice_pop_mic_0"));
                        break;
                    case 1:
                        popVoiceMicIv.setBackgroundResource(MResource.getIdByName(this, "drawable", "mc_voice_pop_mic_1"));
                        break;
                    case 2:
                        popVoiceMicIv.setBackgroundResource(MResource.getIdByName(this, "drawable", "mc_voice_pop_mic_2"));
                        break;
                    case 3:
                        popVoiceMicIv.setBackgroundResource(MResource.getIdByName(this, "drawable", "mc_voice_pop_mic_3"));
                        break;
                    case 4:
                        popVoiceMicIv.setBackgroundResource(MResource.getIdByName(this, "drawable", "mc_voice_pop_mic_4"));
                        break;
                    case 5:
                        popVoiceMicIv.setBackgroundResource(MResource.getIdByName(this, "drawable", "mc_voice_pop_mic_5"));
                        break;
                    case 6:
                        popVoiceMicIv.setBackgroundResource(MResource.getIdByName(this, "drawable", "mc_voice_pop_mic_6"));
                        break;
                    case 7:
                        popVoiceMicIv.setBackgroundResource(MResource.getIdByName(this, "drawable", "mc_voice_pop_mic_7"));
                        break;
                    case 8:
                        popVoiceMicIv.setBackgroundResource(MResource.getIdByName(this, "drawable", "mc_voice_pop_mic_8"));
                        break;
                    default:
                        popVoiceMicIv.setBackgroundResource(MResource.getIdByName(this, "drawable", "mc_voice_pop_mic_8"));
                        break;
                }
            }
            // Repeats every 200 ms while the popup shows; dismissing the popup ends the chain.
            if (voicePop.isShowing()) {
                myHandler.postDelayed(new Runnable() {
                    public void run() {
                        popUpdateContent();
                    }
                }, SPACE);
            }
        }
    }

    // 网络状态改变广播
    private class MyNetworkChangeReceiver extends BroadcastReceiver {
        private ConnectivityManager connectivityManager;
        private NetworkInfo info;

        /**
         * The first broadcast after each registration is the current connectivity state, delivered
         * at once; this flag makes it be ignored, so only real changes act.
         */
        private boolean isNotFirstChanged = false;
        private boolean isNetAvailable = true;

        /**
         * On reconnect it hides the network tip, shows the leave tip again when online with no
         * agent (which restarts polling), and retries going online if that never succeeded. On
         * loss it shows the network tip and marks the network down.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                info = connectivityManager.getActiveNetworkInfo();
                if (isNotFirstChanged) {
                    if (info != null && info.isAvailable()) {
                        LogUtils.e(TAG, "Recever isNetWork = true");
                        if (!isHasService && isOnlineSuc && isNetWork) {
                            changeTipUI(ATTENTION_LEAVE_MSG_TIP, true);
                            LogUtils.e(TAG, "changeTipUI(ATTENTION_LEAVE_MSG_TIP, true)");
                        }
                        if (!isNetWork) {
                            changeTipUI(ATTENTION_NET_WORK, false);
                        }
                        isNetWork = true;
                        isNetAvailable = true;

                        if (!isOnlineSuc) {
                            requestUserOnline();
                            // Set at once so that repeated broadcasts do not start more requests;
                            // the request's callback then sets the real result.
                            isOnlineSuc = true;
                        }
                    } else {
                        changeTipUI(ATTENTION_NET_WORK, true);
                        isNetAvailable = false;
                        isNetWork = false;
                        LogUtils.e(TAG, "Recever isNetWork = false");
                    }
                } else {
                    isNotFirstChanged = true;
                }
            }
        }
    }


    /**
     * Upload state per voice id: created in startRecord, marked as not recording in stopRecord,
     * and removed in updateChatList.
     */
    private Map<String, VoiceRecordManager.RecordThreadState> threadStateMap = new HashMap<>();

    /**
     * Owns the MediaRecorder and the chunked upload of voice files: chunks go up while recording,
     * and a final call joins the returned context strings into one file.
     */
    private class VoiceRecordManager {

        /**
         * Pause between chunk uploads, and the delay before StartVoiceRecordThread starts the
         * chunk loop.
         */
        private static final long RECORD_PAUSE_TIME = 5000;

        private boolean isRecording;

        public boolean isActivityDestory;

        public MediaRecorder mediaRecorder;

        /**
         * Creates a new recorder for each clip and sets microphone, AMR narrowband and the default
         * encoder, in the order MediaRecorder requires. SDK versions below 10 are reported as
         * unsupported.
         */
        public void initVoiceRes() {
            try {
                mediaRecorder = new MediaRecorder();
            } catch (Exception e) {
                recordNotSupport();
                return;
            }
            if (Build.VERSION.SDK_INT < 10) {
                recordNotSupport();
                return;
            }
            try {
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder
                        .setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            } catch (NullPointerException e) {
                LogUtils.e(TAG, "initVoiceRes NullPointerException");
            } catch (IllegalStateException e) {
                LogUtils.e(TAG, "initVoiceRes IllegalStateException");
            }
        }
        /**
         * Shows the not-supported toast and leaves record mode.
         */
        private void recordNotSupport() {
            Toast.makeText(ConversationActivity.this,
                    MResource.getIdByName(ConversationActivity.this, "string", "mc_record_not_support"),
                    Toast.LENGTH_SHORT).show();
            changeInputState(INPUT_STATE_TEXT_OR_VOICE);
        }

        /**
         * Stops and releases the recorder, then drops the reference so later checks see null.
         */
        public void releaseVoiceRes() {
            if (mediaRecorder != null) {
                mediaRecorder.stop();
                mediaRecorder.release();
                mediaRecorder = null;
            }
        }

        /**
         * Records one clip under voiceId into its file path. On success the popup shows. Every
         * failure path releases the recorder and sets it to null, so stopRecord skips stop for it.
         */
        public void startRecord(String voiceId) {
            RecordThreadState recordThreadState = new RecordThreadState();
            threadStateMap.put(voiceId, recordThreadState);
            LogUtils.d(TAG, "startRecord threadStateMap add = " + voiceId);

            ConversationActivity.this.voiceRecordManager.initVoiceRes();

            String voiceOutputPath = Utils.getVoiceStorePath(ConversationActivity.this, voiceId);
            if (voiceOutputPath == null) {
                LogUtils.e(TAG, "startRecord() voiceOutputPath == null 情况出现，注意。。");
            }
            // The output file must be set before prepare is called.
            mediaRecorder.setOutputFile(voiceOutputPath);

            try {
                mediaRecorder.prepare();
                mediaRecorder.start();
                popShowContent(voiceId);
                popRecordUpThenCancelContent();
                LogUtils.e(TAG, "finish init");
            } catch (IllegalStateException e) {
                if (mediaRecorder != null) {
                    mediaRecorder.release();
                }
                mediaRecorder = null;
                LogUtils.e(TAG, "StartVoiceRecordThread IllegalStateException");
                e.printStackTrace();
            } catch (IOException e) {
                toastPopNoPermission();
                if (mediaRecorder != null) {
                    mediaRecorder.release();
                }
                mediaRecorder = null;
                LogUtils.e(TAG, "StartVoiceRecordThread IOException");
                e.printStackTrace();
            } catch (NullPointerException e) {
                toastPopNoPermission();
                if (mediaRecorder != null) {
                    mediaRecorder.release();
                }
                mediaRecorder = null;
                LogUtils.e(TAG, "StartVoiceRecordThread IOException");
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
                if (mediaRecorder != null) {
                    mediaRecorder.release();
                }
                mediaRecorder = null;
                LogUtils.e(TAG, "StartVoiceRecordThread RuntimeException");
            }
            isRecording = true;
        }

        /**
         * Stops the recorder, ignoring the exceptions stop throws, for example when almost no
         * audio was captured. The finally block always clears the recorder and marks the clip's
         * upload state as finished, which the chunk loop reads to send its last chunk.
         */
        public void stopRecord(String voiceId) {
            try {
                if (mediaRecorder != null) {
                    mediaRecorder.stop();
                    mediaRecorder.release();
                }
            } catch (IllegalStateException illegalStateException) {
                LogUtils.e(TAG, "stopRecord IllegalStateException");
            } catch (RuntimeException e) {
                LogUtils.e(TAG, "stopRecord RuntimeException");
            } finally {
                mediaRecorder = null;
                isRecording = false;
                RecordThreadState recordThreadState = threadStateMap.get(voiceId);
                if (recordThreadState != null) {
                    recordThreadState.setIsRecording(false);
                    LogUtils.d(TAG, "stopRecord and setIsRecording(false) " + voiceId);
                }
            }
            LogUtils.e(TAG, "stopRecord = " + voiceId);
        }

        /**
         * Posts raw bytes with their length and unit id. A true success flag stores the returned
         * context string in upload order and calls the callback. A false flag or a transport
         * failure calls uploadFailed. JSON errors are only logged and the callback is not called.
         */
        public void uploadVoiceFileBlock(final String voiceId, byte[] uoloadFileByte,
                final OnUploadFinishCallback onUploadFinishCallback) {
            HttpEntity entity = new ByteArrayEntity(uoloadFileByte);
            LogUtils.d(TAG, "uploadVoiceFileBlock size = " + uoloadFileByte.length);
            HttpUtils.postSysc(ConversationActivity.this, "https://voiceupload.service.example/upload/"
                    + uoloadFileByte.length + "?unitid=" + getUnitid(), entity,
                    "application/octet-stream", new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                            try {
                                String jsonStr = new String(responseBody, "UTF-8");
                                JSONObject json = new JSONObject(jsonStr);
                                boolean isSuc = json.optBoolean("success", false);
                                if (!isSuc) {
                                    uploadFailed(voiceId);
                                    return;
                                }

                                String ctx = json.optString("ctx");
                                threadStateMap.get(voiceId).addCtxString(ctx);

                                LogUtils.d(TAG, "suc1 = " + jsonStr);
                                if (onUploadFinishCallback != null) {
                                    onUploadFinishCallback.onUploadFinish();
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            LogUtils.d(TAG, "uploadVoiceFileBlock failed = " + error);
                            try {
                                String responseText = new String(responseBody, "UTF-8");
                                LogUtils.d(TAG, "fail = " + responseText);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                            } finally {
                                uploadFailed(voiceId);
                            }
                        }
                    }, HttpUtils.getVoiceUploadHeaders());
        }

        /**
         * Uploads the last chunk, then posts the comma-joined context strings with the full file
         * size to build the file. The returned file name becomes the message's voice URL, and
         * uploadSuc sends it. After onDestroy, the clip is marked failed instead.
         */
        public void finishUploadVoiceFile(final String voiceId, byte[] uploadFileByte) {
            LogUtils.d(TAG, "start finishUploadVoiceFile()");
            uploadVoiceFileBlock(voiceId, uploadFileByte, new OnUploadFinishCallback() {
                @Override
                public void onUploadFinish() {
                    String ctxStrings = threadStateMap.get(voiceId).getCtxString();

                    HttpEntity entity = new ByteArrayEntity(ctxStrings.getBytes());

                    String voiceOutputPath = Utils.getVoiceStorePath(ConversationActivity.this, voiceId);

                    if (voiceOutputPath == null) {
                        LogUtils.d(TAG, "finish upload falied  ");
                        uploadFailed(voiceId);
                        return;
                    }

                    int size = Utils.getFileBytes(voiceOutputPath).length;
                    LogUtils.d(TAG, "finish upload = " + ctxStrings + "             size = " + size);
                    HttpUtils.postSysc(ConversationActivity.this,
                            "https://voiceupload.service.example/mkfile/" + size + "?unitid=" + getUnitid(),
                            entity, "application/octet-stream", new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    try {
                                        String json = new String(responseBody, "UTF-8");
                                        LogUtils.d(TAG, "suc2 = " + json);

                                        JSONObject jsonObj = new JSONObject(json);

                                        boolean isSuc = jsonObj.optBoolean("success", false);
                                        if (!isSuc || isActivityDestory) {
                                            uploadFailed(voiceId);
                                            return;
                                        }
                                        String file = jsonObj.optString("file");

                                        MCVoiceMessage voiceMessage = getMCVoiceMessageById(voiceId);
                                        voiceMessage.setVoiceUrl("https://voicefiles.service.example/" + file);

                                        uploadSuc(voiceId);
                                    } catch (UnsupportedEncodingException e1) {
                                        e1.printStackTrace();
                                        LogUtils.e(TAG, "finish error = " + e1.toString());
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                        LogUtils.e(TAG, "finish error = " + e1.toString());
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers,
                                        byte[] responseBody, Throwable error) {
                                    uploadFailed(voiceId);
                                    try {
                                        String responseText = new String(responseBody, "UTF-8");
                                        LogUtils.d(TAG, "fail = " + responseText);
                                    } catch (UnsupportedEncodingException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            }, HttpUtils.getVoiceUploadHeaders()
                    );
                }
            });
        }
        /**
         * Marks the pending voice message as failed, persists that status, and finishes the clip
         * in updateChatList.
         */
        public void uploadFailed(String voiceId) {
            MCMessage message = getMCVoiceMessageById(currentVoiceId);
            if (message != null) {
                message.setStatus("failure");
                mcMessageDBManager.updateMCMessage(message);
                LogUtils.d(TAG, "uploadFailed set STATUS_FAILURE");
            }
            updateChatList(voiceId, false);
            LogUtils.d(TAG, "uploadFailed");
        }

        public void uploadSuc(String voiceId) {
            updateChatList(voiceId, true);
        }

        /**
         * Drops the clip's upload state, then sends the message on success or shows it as failed.
         */
        private void updateChatList(String voiceId, boolean isSuc) {
            threadStateMap.remove(voiceId);
            MCMessage message = getMCVoiceMessageById(voiceId);
            LogUtils.e(TAG, "updateChatList message = " + message);
            if (message != null) {
                if (isSuc) {
                    LogUtils.d(TAG, "updateChatList    isStop = " + isStop);
                    sendVoiceMessage(voiceId);
                } else {
                    message.setStatus("failure");
                    chatMsgAdapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * After the 5 s pause, starts the chunk loop on a new thread, but only if the voice
         * message is still pending and was not cancelled.
         */
        private class StartVoiceRecordThread implements Runnable {

            private String voiceId;

            public StartVoiceRecordThread(String voiceId) {
                this.voiceId = voiceId;
            }

            @Override
            public void run() {
                LogUtils.d(TAG, "start init");
                String voiceOutputPath = Utils.getVoiceStorePath(ConversationActivity.this, voiceId);
                try {
                    Thread.sleep(RECORD_PAUSE_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (getMCVoiceMessageById(voiceId) != null) {
                    new Thread(new CaculateSizeFromVoiceFile(voiceId, voiceOutputPath)).start();
                } else {
                    LogUtils.e(TAG, "StartVoiceRecordThread getMCVoiceMessageById(voiceId) = null");
                }
            }
        }

        /**
         * Each run reads the whole file and uploads only the bytes added since the last run: 3000
         * bytes, then 7000, uploads 0 to 3000, then 3000 to 7000. While recording it waits up to 5
         * s after each upload and runs again, at most 14 runs. Once recording stops, the last
         * bytes go through finishUploadVoiceFile.
         */
        private class CaculateSizeFromVoiceFile implements Runnable {

            private String voiceId;
            private String voiceOutputPath;

            public CaculateSizeFromVoiceFile(String voiceId, String voiceOutputPath) {
                this.voiceId = voiceId;
                this.voiceOutputPath = voiceOutputPath;
            }

            /**
             * Offset already uploaded, size at this run, and the run count that caps the loop.
             */
            private int startFileSize = 0;
            private int lastFileSize = 0;
            private int runTimeLimt = 0;

            @Override
            public void run() {
                runTimeLimt++;
                byte[] lastFileByte = Utils.getFileBytes(voiceOutputPath);
                lastFileSize = lastFileByte.length;

                // 将差值曾上传
                byte[] uploadFileByte = subBytes(lastFileByte,
                        startFileSize, (lastFileSize - startFileSize));
                startFileSize = lastFileSize;
                LogUtils.d(TAG, "isRecording = " + isRecording + "       voiceid = " + voiceId);
                final long startTime = System.currentTimeMillis();
                RecordThreadState recordThreadState = threadStateMap.get(voiceId);
                if (recordThreadState == null) {
                    return;
                }
                // No new bytes means no upload and no further run.
                if (uploadFileByte.length != 0) {
                    if (recordThreadState.isRecording()) {
                        uploadVoiceFileBlock(voiceId, uploadFileByte, new OnUploadFinishCallback() {
                            @Override
                            public void onUploadFinish() {
                                long endTime = System.currentTimeMillis();
                                if ((endTime - startTime) < RECORD_PAUSE_TIME) {
                                    try {
                                        Thread.sleep(RECORD_PAUSE_TIME);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (runTimeLimt < 14) {
                                    run();
                                }
                            }
                        });
                    } else {
                        finishUploadVoiceFile(voiceId, uploadFileByte);
                    }
                }
            }
        }

        /**
         * Copies count bytes starting at begin; a count of 0 gives an empty array.
         */
        private byte[] subBytes(byte[] src, int begin, int count) {
            byte[] bs = new byte[count];
            for (int i = begin; i < begin + count; i++) {
                bs[i - begin] = src[i];
            }
            return bs;
        }

        public void removeAllThread() {
            threadStateMap.clear();
        }

        /**
         * One clip's upload state: recording from creation until stopRecord, plus the context
         * strings returned by each chunk, in order.
         */
        private class RecordThreadState {
            private boolean isRecording;
            private List<String> ctxList;

            public RecordThreadState() {
                isRecording = true;
                ctxList = new ArrayList<>();
            }

            public boolean isRecording() {
                return isRecording;
            }

            public void setIsRecording(boolean state) {
                isRecording = state;
            }

            public void addCtxString(String ctxString) {
                ctxList.add(ctxString);
            }

            /**
             * Joins with commas and no trailing comma: ["a", "b"] gives "a,b", and an empty list
             * gives "".
             */
            public String getCtxString() {
                String ctxStrings = "";
                for (int i = 0; i < ctxList.size(); i++) {
                    if (i == ctxList.size() - 1) {
                        ctxStrings += ctxList.get(i);
                    } else {
                        ctxStrings += ctxList.get(i) + ",";
                    }
                }
                return ctxStrings;
            }
        }
    }

    /**
     * Called by uploadVoiceFileBlock only after a chunk response with a true success flag.
     */
    interface OnUploadFinishCallback {
        void onUploadFinish();
    }
}
