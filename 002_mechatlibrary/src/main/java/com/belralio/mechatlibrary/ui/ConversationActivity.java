/*
 * Runs a customer-service chat screen that works in one of two modes: a live chat with an online
 * agent, or a leave-message mode used when no agent is online or there is no network. onCreate
 * wires up the views and broadcast receivers. It then either asks MCClient to put the user online,
 * which fetches recent events and messages side by side and merges them in tyrInitDatas, or reads
 * the same kinds of data from the local database. Everything shown lives in chatMessageList:
 * messages, plus events converted to MCEventMessage, sorted by created time, with repeated
 * allocation events removed and time items added. Scrolling to the top pages older entries from
 * the database. Sending goes through sendMCMessage, and the two receivers append pushed messages
 * and events or react to connectivity changes. onStop takes the user offline and unregisters both
 * receivers, and onResume registers them again after a stop.
 */
package com.belralio.mechatlibrary.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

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
import com.belralio.mechatlibrary.callback.OnGetEventsCallback;
import com.belralio.mechatlibrary.callback.OnGetMessagesCallback;
import com.belralio.mechatlibrary.callback.OnLeaveMessageCallback;
import com.belralio.mechatlibrary.callback.OnMessageSendStateCallback;
import com.belralio.mechatlibrary.callback.UserOnlineCallback;
import com.belralio.mechatlibrary.dao.MCEventDBManger;
import com.belralio.mechatlibrary.dao.MCMessageDBManager;
import com.belralio.mechatlibrary.utils.ChatSmileyParser;
import com.belralio.mechatlibrary.utils.HttpUtils;
import com.belralio.mechatlibrary.utils.LogUtils;
import com.belralio.mechatlibrary.utils.MResource;
import com.belralio.mechatlibrary.utils.TimeUtils;
import com.belralio.mechatlibrary.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Serves as its own click listener for the back, smiley, send and camera buttons, and as the item
 * listener for the smiley grid, telling them apart by the resource ids resolved in initIds.
 */
public class ConversationActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = "ConversationActivity";
	
	/**
	 * Passed in through the launching intent's "onlineConfig" extra, and handed to every
	 * letUserOnline call.
	 */
	private MCOnlineConfig onlineConfig;
	/**
	 * View ids are looked up by resource name through MResource at runtime, and onClick compares
	 * against these same values.
	 */
	private int backBtnId;
	private int listId;
	private int inputEtId;
	private int expressionBtnId;
	private int expressionPanelId;
	private int voidceOrSendBtnId;
	private int cameraBtnId;
	private int loadProgressBarId;
	
	private View backBtn;
	private TextView uName, usName;
	private View chatTitle;// 正常的对话窗口上面显示两行 uname usname 的 title
	private View leaveTitle;// 留言时的单行title
	private TextView singleLineTitleTv;// 留言时的单行title的tv
	private ListView listView;
	private EditText inputEt;
	private Button expressionBtn;
	private GridView expressionPanel;
	private Button voiceOrSendBtn;
	private Button cameraBtn;
	private ProgressBar loadProgressBar; // 初始化加载数据时的progressbar
	private ProgressBar loadMoreProgressBar;// 加载更多时的progressbar
	private TextView leaveMsgTipView;
	private SharedPreferences sp;
	
	private static final int REQUEST_CODE_CAMERA = 0;
	private static final int REQUEST_CODE_PHOTO = 1;
	/**
	 * Tip kinds for changeTipUI. ATTENTION_LEAVE_MSG_TIP also switches the screen into
	 * leave-message mode.
	 */
	private static final int ATTENTION_LEAVE_MSG_TIP = 0;// 留言提示
	/**
	 * Message code for MyHandler that restores the agent name after the "inputting" title.
	 */
	private static final int BACK_TITLE_FROM_INPUTTING = 2;
	private static final int ATTENTION_NET_WORK = 3;
	private static final int VOICE_STATE = 1;
	private static final int SEND_STATE = 1;
	/**
	 * onClick sends text only when this equals SEND_STATE. onCreate and the text watcher both set
	 * it to that value.
	 */
	private int voiceOrSendBtnState = VOICE_STATE;
	
	private InputMethodManager mInputMethodManager;
	
	/**
	 * Backs the list adapter directly, so list positions index into it. It holds messages,
	 * converted events and time items.
	 */
	private List<MCMessage> chatMessageList;
	private MCMessageDBManager mcMessageDBManager;
	private MCEventDBManger mcEventDBManger;
	/**
	 * Set once letUserOnline has answered with success, or with the "unknow" failure that is
	 * treated as online without an agent. It gates adding and sending messages.
	 */
	private boolean isOnlineSuc = false;
	/**
	 * The two ready flags are set by the event and message fetches, including on failure.
	 * tyrInitDatas builds the list only when both are true.
	 */
	private boolean isEventDataReady = false;
	private boolean isChatDataReady = false;
	/**
	 * True only while an agent is assigned. Text sends create MCTextMessage when it is true and
	 * MCLeaveMessage otherwise, and image sends are refused without it.
	 */
	private boolean isHasService = false;
	/**
	 * Last known connectivity. sendMCMessage refuses to send while it is false, and tyrInitDatas
	 * may build the list offline.
	 */
	private boolean isNetWork = false;
	
	// 用于分页加载显示的数据
	private static final int START_LOAD_MESSAGE_COUNT = 30;
	/**
	 * Page size for each older page that loadMoreData pulls from the database. The first load uses
	 * START_LOAD_MESSAGE_COUNT.
	 */
	private static final int LOAD_MESSAGE_COUNT = 30;
	/**
	 * Paging cursors: the id of the first entry of the last page read. A null value stops further
	 * paging from that source.
	 */
	private String lastMsgId;
	private String lastEventId;
	private ChatMsgAdapter chatMsgAdapter;
	private int currentMessagePosition;
	private boolean isLoadingMore;
	private MessageReceiver messageReceiver;
	private MyNetworkChangeReceiver myNetworkChangeReceiver;
	private MyHandler myHandler;
	private SoundPool soundPool;
	/**
	 * Starts true and is false only between onResume/onCreate and onPause. The new-message sound
	 * plays only while it is false.
	 */
	private boolean isPause = true;
	/**
	 * Set by onStop so that onResume knows the receivers were unregistered and must be registered
	 * again.
	 */
	private boolean isStop = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the capture path written in onSaveInstanceState, so onActivityResult can still
		// find the photo after a recreate.
		if (savedInstanceState != null) {
			cameraPicPath = savedInstanceState.getString("cameraPicPath");
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LogUtils.d(TAG, "kkkkkkkk  id = " + MResource.getIdByName(this, "layout", "mc_conversation_activity"));
		
		setContentView(MResource.getIdByName(this, "layout", "mc_conversation_activity"));
		
		LogUtils.d(TAG, "kkkkkkkk  after id = " + MResource.getIdByName(this, "layout", "mc_conversation_activity"));
		
		isPause = false;
		isStop = false;
		ChatSmileyParser.getInstance(this);
		mcMessageDBManager = MCMessageDBManager.init(this);
		mcEventDBManger = MCEventDBManger.init(this);
		onlineConfig = (MCOnlineConfig) getIntent().getSerializableExtra("onlineConfig");
		//ImageLoader 
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(options)
				.build();
		
		// Initializes the shared ImageLoader singleton with memory and disk caching as its default
		// display options.
		ImageLoader.getInstance().init(config);
		
		sp = PreferenceManager.getDefaultSharedPreferences(ConversationActivity.this);
		// This first reading decides whether onCreate goes online or falls straight back to local
		// data.
		isNetWork = Utils.isNetWork(ConversationActivity.this);
		
		// 初始化 控件的 id
		initIds();
		findViews();
		setListeners();
		
		initSmiley();
		
		voiceOrSendBtn.setText(getResources().getString(MResource.getSendString(this)));
		voiceOrSendBtnState = SEND_STATE;
		
		uName.setText(MCService.getCurrentService().getUname());
		usName.setText(MCService.getCurrentService().getUsname());
		
		mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		
		myHandler = new MyHandler();
		
		// One stream on the music stream. The loaded sample is what MessageReceiver plays when a
		// message arrives.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 5);
		soundPool.load(this, MResource.getMessageSoundId(this), 1);
		
		messageReceiver = new MessageReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MCMessageManager.getInstance().getNewMessageReceivedAction());
		intentFilter.addAction(MCMessageManager.getInstance().getReAllocationEventAction());
		intentFilter.addAction(MCMessageManager.getInstance().getServiceInputtingAction());
		intentFilter.addAction(MCMessageManager.getInstance().getUserIsRedirectedEventAction());
		// This registration is undone in onStop, so every path through the lifecycle keeps
		// registering and unregistering in pairs.
		registerReceiver(messageReceiver, intentFilter);
		
		myNetworkChangeReceiver = new MyNetworkChangeReceiver();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(myNetworkChangeReceiver, mFilter);
		
		// 默认留言的标题
		chatTitle.setVisibility(View.GONE);
		leaveTitle.setVisibility(View.VISIBLE);
		// The screen starts with the single-line title showing the allocation text. It switches to
		// the two-line agent title only once an agent is known.
		singleLineTitleTv.setText(getResources().getString(MResource.getAllocationUsString(this)));
		if (chatMessageList == null) {
			chatMessageList = new ArrayList<MCMessage>();
		}
		// With a network the data arrives through requestUserOnline's callbacks. Without one, the
		// offline tip is shown and local database rows are loaded at once.
		if (isNetWork) {
			requestUserOnline();
		} else {// 如果没网络的话直接，就去取出数据显示
			changeTipUI(ATTENTION_NET_WORK, true);
			loadLeaveMsgData();
		}
		LogUtils.i(TAG, "onCreate");
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		isPause = false;
		LogUtils.i(TAG, "onResume");
		// Runs only after onStop, which unregistered both receivers. The first onResume after
		// onCreate skips it because onCreate already registered them.
		if (isStop) {
			isStop = false;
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
			
			// MechatService is restarted only when the user is online with an agent, matching the
			// stopService in onStop.
			if (isOnlineSuc && isHasService) {
				Intent mechatService = new Intent(this, MechatService.class);
				startService(mechatService);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		isPause = true;
		LogUtils.i(TAG, "onPause");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		isStop = true;
		LogUtils.i(TAG, "onStop");
		// Every stop ends the online session, stops the service and drops both receivers. onResume
		// relies on isStop to undo this.
		MCClient.getInstance().letUserOffline();
		Intent mechatService = new Intent(this, MechatService.class);
		stopService(mechatService);
		unregisterReceiver(messageReceiver);
		unregisterReceiver(myNetworkChangeReceiver);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the sound pool created in onCreate. Nothing may play after this point.
		soundPool.release();
		LogUtils.i(TAG, "onDestroy");
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The system may recreate this activity while the camera app is in front.
		outState.putString("cameraPicPath", cameraPicPath);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Resolves each control id by name from the library's layout resources. findViews and onClick
	 * both depend on these values.
	 */
	private void initIds() {
		backBtnId = MResource.getIdByName(this, "id", "chat_back");
		listId = MResource.getIdByName(this, "id", "list");
		inputEtId = MResource.getIdByName(this, "id", "chat_edit");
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
		expressionBtn = (Button) findViewById(expressionBtnId);
		
		expressionPanel = (GridView) findViewById(expressionPanelId);
		voiceOrSendBtn = (Button) findViewById(voidceOrSendBtnId);
		cameraBtn = (Button) findViewById(cameraBtnId);
		loadProgressBar = (ProgressBar) findViewById(loadProgressBarId);
		loadMoreProgressBar = (ProgressBar) findViewById(MResource.getProgressBarId(this));
		
		uName = (TextView) findViewById(MResource.getTitleUnameId(this));
		usName = (TextView) findViewById(MResource.getTitleUsnameId(this));
		chatTitle = findViewById(MResource.getTitleChatTitleId(this));
		leaveTitle = findViewById(MResource.getTitleLeaveTitleId(this));
		singleLineTitleTv = (TextView) findViewById(MResource.getTitleLeaveTitleTvId(this));
		leaveMsgTipView = (TextView) findViewById(MResource.getLeaveMsgTipViewId(this));
	}
	
	private void setListeners() {
		backBtn.setOnClickListener(this);
		voiceOrSendBtn.setOnClickListener(this);
		cameraBtn.setOnClickListener(this);
		inputEt.addTextChangedListener(watcher);
		
		// Touching the input hides the smiley panel and clears the hint when the field is empty.
		// Returning false lets the EditText still take focus and place the cursor.
		inputEt.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				expressionPanel.setVisibility(View.GONE);
				if (inputEt.getText() != null && inputEt.getText().toString().equals("")) {
					inputEt.setHint("");
				}
				return false;
			}
		});
		
		// Gives gray press feedback on the send button. Returning false keeps the normal click, so
		// onClick still fires.
		voiceOrSendBtn.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				switch (motionEvent.getAction()) {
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
		
		expressionBtn.setOnClickListener(this);
		expressionPanel.setOnItemClickListener(this);
		
		// Touching the list hides the keyboard and the smiley panel. Returning false lets
		// scrolling and item clicks go on as usual.
		listView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hindSoftKeyboard(v);
				expressionPanel.setVisibility(View.GONE);
				return false;
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes chatMessageList, the same list the adapter shows. An item whose
				// content is null copies nothing.
				String content = chatMessageList.get(position).getContent();
				if (content != null) {
					ClipboardManager mClipboard = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
					mClipboard.setText(content);
					Toast.makeText(ConversationActivity.this, MResource.getCopySucString(ConversationActivity.this), Toast.LENGTH_SHORT).show();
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
				if (chatMessageList != null && chatMsgAdapter != null) {
					// This fires on every scroll callback while the top row is visible, so the
					// isLoadding guard is what keeps pages from being requested again and again.
					if (firstVisibleItem == 0) {
						loadMoreData();
					}
				}
			}
		});
	}
	
	/**
	 * Switches to the single-line title and shows or hides the tip bar. When isShow is false, it
	 * restores the two-line title only if the tip is visible.
	 */
	private void changeTipUI(int tipType, boolean isShow) {
		switch (tipType) {
			// Besides the tip, this clears isHasService, so later text sends become leave messages
			// sent through sendLeaveMessage.
			case ATTENTION_LEAVE_MSG_TIP:
				leaveMsgTipView.setText(getResources().getString(MResource.getLeaveMsgTipString(this)));
				leaveMsgTipView.setBackgroundColor(getResources().getColor(MResource.getLeaveMsgTipColorYellow(this)));
				leaveMsgTipView.setVisibility(View.VISIBLE);
				isHasService = false;
				singleLineTitleTv.setText(getResources().getString(MResource.getLeaveMsgTitleString(this)));
				loadProgressBar.setVisibility(View.GONE);
				cameraBtn.setVisibility(View.GONE);
				break;
			case ATTENTION_NET_WORK:
				singleLineTitleTv.setText(getResources().getString(MResource.getNoNetTitleString(this)));
				leaveMsgTipView.setText(getResources().getString(MResource.getNoNetToastString(this)));
				leaveMsgTipView.setBackgroundColor(getResources().getColor(MResource.getLeaveMsgTipColorRed(this)));
				// 隐藏原有的progressbar
				loadProgressBar.setVisibility(View.GONE);
				break;
			default:
				break;
		}
		
		// Both tip kinds first force the single-line title. The hide branch below switches back to
		// the chat title.
		chatTitle.setVisibility(View.GONE);
		leaveTitle.setVisibility(View.VISIBLE);
		
		if (isShow) {
			// The tip starts 100 px above its place and slides down over 600 ms.
			TranslateAnimation animation = new TranslateAnimation(0, 0, -100, 0);
			animation.setDuration(600);
			leaveMsgTipView.setVisibility(View.VISIBLE);
			leaveMsgTipView.startAnimation(animation);
		} else {
			// When hiding, the tip stays visible during the 600 ms upward slide and is set GONE
			// only when the animation ends.
			if (leaveMsgTipView.isShown()) {
				chatTitle.setVisibility(View.VISIBLE);
				leaveTitle.setVisibility(View.GONE);
				
				TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -100);
				animation.setDuration(600);
				leaveMsgTipView.startAnimation(animation);
				animation.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						leaveMsgTipView.setVisibility(View.GONE);
					}
				});
			}
		}
	}
	
	/**
	 * Builds the list from the local database when there is no network or no agent: up to 30
	 * messages and 30 events, sorted, with allocation duplicates removed and time items added.
	 */
	private void loadLeaveMsgData() {
		List<MCMessage> msgList = mcMessageDBManager.getRecentMCMessages(START_LOAD_MESSAGE_COUNT);
		chatMessageList.addAll(msgList);
		List<MCEvent> eventList = mcEventDBManger.getRecentMCEvents(START_LOAD_MESSAGE_COUNT);
		chatMessageList.addAll(transEventListToMessageList(eventList));
		
		// The first entry of each list becomes the paging cursor for loadMoreData. An empty list
		// leaves the cursor null, so no paging happens from that source.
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
		
		chatMsgAdapter = new ChatMsgAdapter(this, chatMessageList, listView, mcMessageDBManager);
		listView.setAdapter(chatMsgAdapter);
		
		// 将listview定位到最后一个item
		listView.setSelection(chatMsgAdapter.getCount() - 1);
		
	}
	
	/**
	 * Guards loadMoreData against running again while a page is already being added.
	 */
	private boolean isLoadding = false;
	
	/**
	 * Pulls the next page of messages and events through the stored cursors, then merges and
	 * resorts the whole list and rebuilds the adapter.
	 */
	private void loadMoreData() {
		if (!isLoadding) {
			isLoadding = true;
			
			// This holds the size before loading. If the size has not grown afterwards, nothing is
			// merged or redrawn.
			int position = chatMessageList.size();
			int loadMessageListSize = 0;
			
			if (lastMsgId != null) {
				// Each page advances its cursor to the id of the page's first entry. An empty page
				// sets the cursor to null, which stops queries to that source.
				List<MCMessage> loadMessageList = mcMessageDBManager.getMessageList(lastMsgId, LOAD_MESSAGE_COUNT);
				loadMessageListSize = loadMessageList.size();
				if (loadMessageListSize > 0) {
					lastMsgId = loadMessageList.get(0).getId();
				} else {
					lastMsgId = null;
				}
				
				chatMessageList.addAll(loadMessageList);
			}
			
			if (lastEventId != null) {
				List<MCEvent> loadEventList = mcEventDBManger.getMCEvents(lastEventId, LOAD_MESSAGE_COUNT);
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
				// The selection becomes the number of rows added plus one, counted after
				// refreshTimeItem, so the view stays near the rows that were on top. For example,
				// a size of 30 that grows to 55 gives position 26.
				position = chatMessageList.size() - position + 1;
				
				// A new adapter is set on each page instead of notifying the old one, so
				// setSelection can then place the view.
				chatMsgAdapter = new ChatMsgAdapter(this, chatMessageList, listView, mcMessageDBManager);
				listView.setAdapter(chatMsgAdapter);
				listView.setSelection(position);
				LogUtils.i(TAG, "position = " + position);
				// The guard is released only after a page that returned messages or events.
				isLoadding = false;
			}
		}
	}
	
	/**
	 * 找客服
	 */
	private void requestUserOnline() {
		// On the first call, the user is put online and the result picks the mode. Later calls
		// only fetch data again.
		if (!isOnlineSuc) {
			LogUtils.i(TAG, "start letUserOnline  ");
			MCClient.getInstance().letUserOnline(new UserOnlineCallback() {
				@Override
				public void onSuccess(boolean hasOnlineService, MCService serviceInfo) {
					
					LogUtils.i(TAG, "letUserOnline ok");
					isOnlineSuc = true;
					isNetWork = true;
					
					// With no agent online, the screen enters leave-message mode and shows local
					// history. The server fetches are skipped.
					if (!hasOnlineService) {
						changeTipUI(ATTENTION_LEAVE_MSG_TIP, true);
						loadLeaveMsgData();
						return;
					}
					
					isHasService = true;
					
					chatTitle.setVisibility(View.VISIBLE);
					leaveTitle.setVisibility(View.GONE);
					
					requestEventData();
					requestMessageData();
				}
				
				@Override
				public void onFailure(String responseString) {
					isOnlineSuc = false;
					LogUtils.i(TAG, "letUserOnline failed " + responseString);
					// "timed out" is treated as having no network, while "unknow" is treated as
					// online with no agent. Any other failure only leaves isOnlineSuc false.
					if (responseString.equals("timed out")) {
						isNetWork = false;
						changeTipUI(ATTENTION_NET_WORK, true);
						loadLeaveMsgData();
					}
					if (responseString.equals("unknow")) {
						isOnlineSuc = true;
						isHasService = false;
						changeTipUI(ATTENTION_LEAVE_MSG_TIP, true);
						loadLeaveMsgData();
					}
				}
			}, onlineConfig);
		} else {
			// Already online: the two request methods below skip the fetches whose ready flag is
			// set and go straight to tyrInitDatas.
			requestEventData();
			requestMessageData();
		}
		
	}
	
	/**
	 * 获取事件列表
	 */
	private void requestEventData() {
		// The event and message fetches run side by side. Each sets its ready flag and calls
		// tyrInitDatas, so whichever finishes second builds the list. A failure sets its flag too,
		// so the list is built without that part.
		if (!isEventDataReady) {
			MCClient.getInstance().getRecentEvents(START_LOAD_MESSAGE_COUNT, new OnGetEventsCallback() {
				
				@Override
				public void onSuccess(List<MCEvent> eventList) {
					if (eventList.size() > 0) {
						// The id of the first event received becomes loadMoreData's cursor for
						// paging events.
						lastEventId = eventList.get(0).getId();
					}
					LogUtils.d(TAG, "kkkkkkkkkkkkkkkk = " + eventList.size());
					chatMessageList.addAll(transEventListToMessageList(eventList));
					isEventDataReady = true;
					tyrInitDatas();
					LogUtils.i(TAG, "requestEventData ok");
				}
				
				@Override
				public void onFailure(String responseString) {
					LogUtils.i(TAG, "requestEventData failed = " + responseString);
					isEventDataReady = true;
					tyrInitDatas();
				}
			});
		} else {
			// Events were already fetched, so only the merge is tried again.
			tyrInitDatas();
			LogUtils.i(TAG, "requestEventData is ok and try");
		}
		
	}
	
	/**
	 * 获取消息列表
	 */
	private void requestMessageData() {
		if (!isChatDataReady) {
			MCClient.getInstance().getRecentMessages(START_LOAD_MESSAGE_COUNT, new OnGetMessagesCallback() {
				
				@Override
				public void onSuccess(List<MCMessage> messageList) {
					// The id of the first message received becomes loadMoreData's cursor for
					// paging messages.
					if (messageList.size() > 0) {
						lastMsgId = messageList.get(0).getId();
					}
					chatMessageList.addAll(messageList);
					isChatDataReady = true;
					tyrInitDatas();
					LogUtils.i(TAG, "requestMessageData ok");
				}
				
				@Override
				public void onFailure(String responseString) {
					isChatDataReady = true;
					tyrInitDatas();
				}
			});
		} else {
			tyrInitDatas();
		}
	}
	
	/**
	 * Wraps each event as an MCEventMessage so that events sort and show alongside ordinary
	 * messages.
	 */
	private List<MCMessage> transEventListToMessageList(List<MCEvent> eventList) {
		List<MCMessage> messageList = new ArrayList<MCMessage>();
		for (MCEvent mcEvent : eventList) {
			messageList.add(transEventToMessage(mcEvent));
		}
		return messageList;
	}
	
	private MCMessage transEventToMessage(MCEvent mcEvent) {
		MCEventMessage eventMessage = new MCEventMessage();
		eventMessage.setId(mcEvent.getId());
		eventMessage.setCreatedTime(mcEvent.getCreatedTime());
		eventMessage.setEventType(mcEvent.getType());
		String type = mcEvent.getType();
		// Each known type string is cast to its matching event subclass, so a type that does not
		// match its class throws ClassCastException. Any other type keeps only the id, time and
		// type.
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
	 * Builds the list once both fetches have reported. For example, if messages arrive first,
	 * nothing happens; when events then arrive and isOnlineSuc is true, the list is sorted,
	 * cleaned and shown scrolled to the last row.
	 */
	private void tyrInitDatas() {
		if ((isChatDataReady && isEventDataReady && isOnlineSuc) || (isChatDataReady && isEventDataReady && !isNetWork)) {
			LogUtils.d(TAG, "tyrInitDatas suc");
			
			uName.setText(MCService.getCurrentService().getUname());
			usName.setText(MCService.getCurrentService().getUsname());
			
			sortList(chatMessageList);
			cleanDuplicateEvent(chatMessageList);
			
			TimeUtils.addTimeItem(chatMessageList);
			loadProgressBar.setVisibility(View.GONE);
			
			chatMsgAdapter = new ChatMsgAdapter(this, chatMessageList, listView, mcMessageDBManager);
			listView.setAdapter(chatMsgAdapter);
			listView.setSelection(chatMsgAdapter.getCount() - 1);
		}
	}
	
	/**
	 * 初始化expression
	 */
	private void initSmiley() {
		// Fills the smiley grid from getTmpSmileyIds. onItemClick relies on the grid position
		// matching the index in getTmpSmileyTexts.
		ArrayList<HashMap<String, Object>> imageDataList = new ArrayList<HashMap<String, Object>>();
		List<Integer> imageIdList = ChatSmileyParser.getInstance(this).getTmpSmileyIds();
		for (int i = 0; i < imageIdList.size(); i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("image", imageIdList.get(i));
			imageDataList.add(map);
		}
		
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, imageDataList, MResource.getSmileyItemId(this), new String[] { "image" },
				new int[] { MResource.getSmileyItemImageViewId(this) });
		expressionPanel.setAdapter(simpleAdapter);
	}
	
	/**
	 * 点击事件的监听器
	 */
	@Override
	public void onClick(View view) {
		// The list, input and smiley-panel branches do nothing. Those controls have their own
		// listeners.
		int id = view.getId();
		if (id == backBtnId) {
			finish();
		} else if (id == listId) {
		} else if (id == inputEtId) {
		} else if (id == expressionBtnId) {
			// Toggles between the smiley panel and the soft keyboard, so only one of them is shown
			// at a time.
			if (expressionPanel.isShown()) {
				expressionPanel.setVisibility(View.GONE);
				showSoftKeyboard();
				LogUtils.i(TAG, "SHOW_FORCED");
			} else {
				
				hindSoftKeyboard(view);
				expressionPanel.setSelection(0);
				expressionPanel.setVisibility(View.VISIBLE);
			}
		} else if (id == expressionPanelId) {
			
		} else if (id == voidceOrSendBtnId) {
			if (voiceOrSendBtnState == SEND_STATE) {
				createAndSendTextMessage();
			}
		} else if (id == cameraBtnId) {
			// Dialog item 0 opens the camera and item 1 opens the gallery. Both come back through
			// onActivityResult.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String[] choice = { getString(MResource.getDialogCameraString(this)), getString(MResource.getDialogPhotoString(this)), };
			builder.setItems(choice, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case 0:// 相机
							Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							File file = new File(Utils.getPicStorePath(ConversationActivity.this));
							file.mkdirs();
							// The file name is the current time in milliseconds, under the
							// directory created just above.
							String path = Utils.getPicStorePath(ConversationActivity.this) + "/" + System.currentTimeMillis() + ".jpg";
							File imageFile = new File(path);
							camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
							// The path must be stored before launching, because the camera returns
							// no path. onActivityResult reads it back from this field.
							cameraPicPath = path;
							try {
								// If no app can handle the request, a toast is shown instead of
								// crashing.
								startActivityForResult(camera, REQUEST_CODE_CAMERA);
							} catch (Exception e) {
								Toast.makeText(ConversationActivity.this, MResource.getPhotoNotSupportToastString(ConversationActivity.this), Toast.LENGTH_SHORT).show();
							}
							break;
						case 1:// 照片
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
	 * 创建并发送文字消息
	 */
	private void createAndSendTextMessage() {
		
		// Empty input sends nothing.
		if (inputEt.getText().toString().equals("")) {
			return;
		}
		
		MCMessage message = null;
		if (isHasService) {
			message = new MCTextMessage(inputEt.getText().toString());
		} else {
			message = new MCLeaveMessage(inputEt.getText().toString());
		}
		sendMCMessage(message);
	}
	
	// 如果是照相得到的图片需要此变量
	private String cameraPicPath;
	
	/**
	 * 创建并发送图片消息
	 * 
	 * @param msgId
	 * @param imageFile
	 */
	private void createAndSendImageMessage(String msgId, File imageFile) {
		// Decodes at full size first. On OutOfMemoryError it decodes again, downsampled by the
		// scale from Utils.getImageScale.
		Bitmap image = null;
		try {
			image = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
		} catch (OutOfMemoryError oom) {
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inSampleSize = Utils.getImageScale(imageFile.getAbsolutePath());
			image = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), option);
		}
		image = Utils.compressBitmap(image);
		// 先存起来
		Utils.saveBitmap(this, msgId + ".jpg", image);
		
		MCImageMessage imageMessage = new MCImageMessage();
		imageMessage.setImage(Utils.compressBitmap(image));
		imageMessage.setPicUrl("file://" + Utils.getPicStorePath(this) + "/" + msgId + ".jpg");
		
		sendMCMessage(imageMessage);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A camera result is used only when external storage is mounted and the file written to
		// cameraPicPath exists.
		if (requestCode == REQUEST_CODE_CAMERA && resultCode == RESULT_OK) {
			
			String sdState = Environment.getExternalStorageState();
			if (!sdState.equals(Environment.MEDIA_MOUNTED)) {
				return;
			}
			// 如果是照相返回到此处
			File imageFile = new File(cameraPicPath);
			if (imageFile.exists()) {
				String msgId = System.currentTimeMillis() + "";
				createAndSendImageMessage(msgId, imageFile);
			}
		}
		
		// For a gallery pick, the file path is read from the MediaStore DATA column of the
		// returned Uri.
		if (requestCode == REQUEST_CODE_PHOTO && resultCode == RESULT_OK && data != null) {
			// 如果是选择图片返回到此处
			Uri selectedImage = data.getData();
			String[] filePathColumns = { MediaStore.Images.Media.DATA };
			Cursor c = getContentResolver().query(selectedImage, filePathColumns, null, null, null);
			// A provider may give no cursor, no row or no file path; the result is then ignored.
			String picturePath = null;
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						int columnIndex = c.getColumnIndex(filePathColumns[0]);
						picturePath = c.getString(columnIndex);
					}
				} finally {
					c.close();
				}
			}
			LogUtils.i(TAG, "picturePath = " + picturePath);
			if (picturePath == null) {
				return;
			}
			File imageFile = new File(picturePath);
			if (imageFile.exists()) {
				String msgId = System.currentTimeMillis() + "";
				createAndSendImageMessage(msgId, imageFile);
			}
		}
	}
	
	@Override
	public void startActivity(Intent intent) {
		// Intents whose text contains "mailto" are started only if some activity resolves them.
		// Otherwise they are dropped quietly instead of throwing ActivityNotFoundException.
		if (intent.toString().indexOf("mailto") != -1) {
			PackageManager pm = getPackageManager();
			List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
			if ((activities == null) || (activities.size() == 0)) {
				return;
			}
		}
		super.startActivity(intent);
	}
	
	/**
	 * 表情点击事件的监听器
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Appends the smiley's text code, then resets the whole text with spans rebuilt from plain
		// text and moves the cursor to the end. The setText call also fires the text watcher.
		ChatSmileyParser chatSmileyParser = ChatSmileyParser.getInstance(this);
		inputEt.append(chatSmileyParser.getTmpSmileyTexts()[position]);
		inputEt.setText(chatSmileyParser.addSmileySpans(inputEt.getText().toString()));
		inputEt.setSelection(inputEt.getText().toString().length());
	}
	
	/**
	 * 软键盘显示
	 */
	private void showSoftKeyboard() {
		// SHOW_FORCED is used here to bring the keyboard back after the smiley panel is closed.
		mInputMethodManager.showSoftInput(inputEt, InputMethodManager.SHOW_FORCED);
	}
	
	/**
	 * 软件盘隐藏
	 */
	private void hindSoftKeyboard(View view) {
		// Hides the keyboard through the given view's window token. The input then drops and takes
		// focus again, so it keeps focus without the keyboard.
		mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		inputEt.clearFocus();
		inputEt.requestFocus();
	}
	
	/**
	 * 将新消息添加到消息队列
	 */
	private void addMessageIntoList(MCMessage message) {
		// A message is added only when online. Clearing the input fires the text watcher, which
		// posts an inputting notice with empty content.
		if (isOnlineSuc) {
			chatMessageList.add(message);
			TimeUtils.refreshTimeItem(chatMessageList);
			chatMsgAdapter.notifyDataSetChanged();
			inputEt.setText("");
		}
	}
	
	/**
	 * 判断输入是否合法
	 */
	private boolean isInputValid(MCMessage message) {
		// Type 0 (text) needs non-empty input. Type 1 (image) needs an agent and a decoded bitmap.
		// Every other type is rejected.
		if (message.getType() == 0) {
			LogUtils.i(TAG, "TYPE_TEXT");
			return !inputEt.getText().toString().equals("");
		} else if (1 == message.getType()) {
			LogUtils.i(TAG, "TYPE_IMAGE");
			LogUtils.i(TAG, "isOnline = " + isOnlineSuc);
			if (!isHasService) {
				return false;
			}
			return ((MCImageMessage) message).getImage() != null;
		} else {
			return false;
		}
	}
	
	private void sendMCMessage(final MCMessage message) {
		LogUtils.d(TAG, "sendMCMessage");
		// Refused while offline, with a toast. The message is neither shown nor sent.
		if (!isNetWork) {
			Toast.makeText(this, MResource.getNoNetToastString(this), Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (!isInputValid(message)) {
			return;
		}
		// The message is added to the list before the server answers, so it appears at once. The
		// callbacks only refresh the rows.
		addMessageIntoList(message);
		
		if (isOnlineSuc) {
			if (isHasService) {
				MCClient.getInstance().sendMCMessage(message, new OnMessageSendStateCallback() {
					
					@Override
					public void onSuccess(MCMessage mcMmessage) {
						chatMsgAdapter.notifyDataSetChanged();
					}
					
					@Override
					public void onFailure(MCMessage failureMessage, String response) {
						if (response.equals("timed out")) {
							
						}
						if (response.equals("unknow")) {
							
						}
						// "no service online" marks the message arrived and switches to
						// leave-message mode. Because that mode clears isHasService, the next text
						// goes through sendLeaveMessage.
						if ("no service online".equals(response)) {
							message.setStatus("arrived");
							chatMsgAdapter.notifyDataSetChanged();
							changeTipUI(ATTENTION_LEAVE_MSG_TIP, true);
						} else {
							chatMsgAdapter.notifyDataSetChanged();
						}
					}
				});
				
			} else {
				// Online with no agent: the text is sent as a leave message.
				sendLeaveMessage(message);
			}
			listView.setSelection(listView.getBottom());
		}
	}
	
	/**
	 * 用于发送留言
	 */
	private void sendLeaveMessage(final MCMessage message) {
		// The status is set on the captured message, which is the object already in
		// chatMessageList, not on the message the callback passes back.
		MCClient.getInstance().sendLeaveMessage(message, new OnLeaveMessageCallback() {
			
			@Override
			public void onSuccess(MCMessage leaveMessage) {
				message.setStatus("arrived");
				chatMsgAdapter.notifyDataSetChanged();
				listView.setSelection(listView.getBottom());
			}
			
			@Override
			public void onFailure(MCMessage failureMessage, String response) {
				message.setStatus("failure");
				chatMsgAdapter.notifyDataSetChanged();
				listView.setSelection(listView.getBottom());
			}
		});
	}
	
	/**
	 * 输入框监听事件
	 */
	private TextWatcher watcher = new TextWatcher() {
		// Every text change posts an inputting notice and keeps the button in send state. The
		// checked exceptions are only printed.
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try {
				inputting();
				voiceOrSendBtn.setText(getResources().getString(MResource.getSendString(ConversationActivity.this)));
				voiceOrSendBtnState = SEND_STATE;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
	
	/**
	 * 声明正在输入
	 * 
	 * @throws UnsupportedEncodingException
	 * @throws JSONException
	 */
	public void inputting() throws UnsupportedEncodingException, JSONException {
		// Sends the unit id and cookie from shared preferences, the current agent's usid and the
		// full input text. Missing preferences are sent as null.
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("unitid", getUnitid());
		paramMap.put("usid", MCService.getCurrentService().getUsid());
		paramMap.put("cookie", getCookie());
		paramMap.put("content", inputEt.getText().toString());
		
		RequestParams params = new RequestParams(paramMap);
		
		// The default JsonHttpResponseHandler is used, so the reply is not acted on.
		HttpUtils.post("https://chat.meiqia.com/", "mobile/inputting", params, new JsonHttpResponseHandler());
		
	}
	
	private String getUnitid() {
		// Returns null when the key has never been stored.
		return sp.getString("mechat_unitid", null);
	}
	
	public String getCookie() {
		return sp.getString("mechat_cookie", null);
	}
	
	private void sortList(List<MCMessage> list) {
		// Orders the list by ascending created time, using ComparatorValues.
		Collections.sort(list, new ComparatorValues());
	}
	
	private void cleanDuplicateEvent(List<MCMessage> list) {
		LogUtils.d(TAG, "cleanDuplicateEvent");
		// Walks backward over neighbouring pairs and drops the earlier of two adjacent "alloc_us"
		// events, so a run keeps only its last one. For example, [A, B, C] with all three as
		// alloc_us becomes [A, C] and then [C].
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
	 * Parses created times as longs, so a non-numeric time throws NumberFormatException. For
	 * example, "1000" against "2000" gives -1, and equal times give 0.
	 */
	public static final class ComparatorValues implements Comparator<MCMessage> {
		@Override
		public int compare(MCMessage object1, MCMessage object2) {
			long m1 = Long.parseLong(object1.getCreatedTime());
			long m2 = Long.parseLong(object2.getCreatedTime());
			int result = 0;
			if (m1 > m2)
				result = 1;
			if (m1 < m2)
				result = -1;
			
			return result;
		}
	}
	
	/**
	 * Restores the agent name that the inputting broadcast replaced.
	 */
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
				case BACK_TITLE_FROM_INPUTTING:
					uName.setText(MCService.getCurrentService().getUname());
					break;
			}
		}
	}
	
	/**
	 * Handles pushed broadcasts: new messages, agent-inputting notices, redirects and
	 * reallocations. Each carries an id that is looked up in MCMessageManager.
	 */
	private class MessageReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if (MCMessageManager.getInstance().getNewMessageReceivedAction().equals(action)) {
				LogUtils.d(TAG, "receive msg from broadcast");
				String msgId = intent.getStringExtra("msgId");
				MCMessage message = MCMessageManager.getInstance().getMessage(msgId);
				// Before the list is built, or when the id is unknown, the message is dropped.
				if (chatMsgAdapter == null || message == null) {
					return;
				}
				
				chatMessageList.add(message);
				TimeUtils.refreshTimeItem(chatMessageList);
				chatMsgAdapter.notifyDataSetChanged();
				
				int lastVisiblePosition = listView.getLastVisiblePosition();
				// Scrolls only if the user was already at the bottom. For example, with 40 rows
				// and row 39 visible, the count becomes 41, 39 equals 41 - 2, so the list moves to
				// row 40.
				if (lastVisiblePosition == chatMsgAdapter.getCount() - 2) {
					listView.setSelection(chatMsgAdapter.getCount() - 1);
				}
				
				// Android 手机，当处于静音模式即不震动状态时，系统会屏蔽播放预设的各种铃声，
				// 我们可以用代码获取静音和震动模式，如果是静音模式则不会播放铃声。
				
				if (!isPause) {
					AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					if (mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
						// Plays sound id 1 at full left and right volume, priority 0, with no loop
						// and at normal rate.
						soundPool.play(1, 1, 1, 0, 0, 1);
					}
				}
			} else if (MCMessageManager.getInstance().getServiceInputtingAction().equals(action)) {
				uName.setText(getResources().getString(MResource.getInputtingTitleString(ConversationActivity.this)));
				// Shows the inputting title and puts the name back after 2000 ms. Each broadcast
				// queues its own restore.
				myHandler.sendEmptyMessageDelayed(BACK_TITLE_FROM_INPUTTING, 2 * 1000);
			} else if (MCMessageManager.getInstance().getUserIsRedirectedEventAction().equals(action)) {
				String eventId = intent.getStringExtra("eventId");
				MCEvent mcEvent = MCMessageManager.getInstance().getEvent(eventId);
				
				// Redirect and reallocation only append an event row and refresh the agent name;
				// the list is not re-sorted, and before it is built only the name changes.
				if (mcEvent != null) {
					usName.setText(MCService.getCurrentService().getUsname());
					LogUtils.i(TAG, "onUserIsRedirected set usName");
					if (chatMsgAdapter == null) {
						return;
					}
					
					MCMessage redirectEvent = transEventToMessage(mcEvent);
					chatMessageList.add(redirectEvent);
					TimeUtils.refreshTimeItem(chatMessageList);
					chatMsgAdapter.notifyDataSetChanged();
				}
			} else if (MCMessageManager.getInstance().getReAllocationEventAction().equals(action)) {
				// Handled the same way as a redirect: the agent name is refreshed and an event row
				// is appended without resorting.
				String eventId = intent.getStringExtra("eventId");
				MCEvent mcEvent = MCMessageManager.getInstance().getEvent(eventId);
				if (mcEvent != null) {
					usName.setText(MCService.getCurrentService().getUsname());
					if (chatMsgAdapter == null) {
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
	
	/**
	 * Tracks connectivity changes to show or hide the offline tip, and tries to go online again
	 * once the network returns.
	 */
	private class MyNetworkChangeReceiver extends BroadcastReceiver {
		
		private ConnectivityManager connectivityManager;
		private NetworkInfo info;
		/**
		 * The last state this receiver saw. It starts as true, so the first loss shows the tip and
		 * only a return after a loss hides it.
		 */
		private boolean isNetAvaliable = true;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				info = connectivityManager.getActiveNetworkInfo();
				if (info != null && info.isAvailable()) {
					
					if (!isNetAvaliable) {
						changeTipUI(ATTENTION_NET_WORK, false);
					}
					// Online with no agent: the leave-message tip is shown again, because hiding
					// the network tip restored the chat title.
					if (!isHasService && isOnlineSuc) {
						changeTipUI(ATTENTION_LEAVE_MSG_TIP, true);
					}
					// Tries letUserOnline again only if the user has never come online. On success
					// only the titles and mode change; the lists are not fetched here.
					if (!isNetWork && !isOnlineSuc) {
						MCClient.getInstance().letUserOnline(new UserOnlineCallback() {
							@Override
							public void onSuccess(boolean hasOnlineService, MCService serviceInfo) {
								LogUtils.i(TAG, "letUserOnline ok");
								isOnlineSuc = true;
								isNetWork = true;
								if (!hasOnlineService) {
									changeTipUI(ATTENTION_LEAVE_MSG_TIP, true);
									return;
								}
								isHasService = true;
								
								if (hasOnlineService) {
									chatTitle.setVisibility(View.VISIBLE);
									leaveTitle.setVisibility(View.GONE);
									
									uName.setText(MCService.getCurrentService().getUname());
									usName.setText(MCService.getCurrentService().getUsname());
								}
								
							}
							
							@Override
							public void onFailure(String responseString) {
								isOnlineSuc = false;
								LogUtils.i(TAG, "letUserOnline failed " + responseString);
								if (responseString.equals("timed out")) {
									isNetWork = false;
									changeTipUI(ATTENTION_NET_WORK, true);
								}
							}
						}, onlineConfig);
					}
					isNetAvaliable = true;
				} else {
					// The offline tip is shown only on the change from available to unavailable,
					// not on every repeated broadcast.
					if (isNetAvaliable) {
						changeTipUI(ATTENTION_NET_WORK, true);
					}
					isNetAvaliable = false;
				}
				
			}
		}
	}
}
