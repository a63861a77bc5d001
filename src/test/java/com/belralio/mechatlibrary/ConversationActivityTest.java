/*
 * Drives ConversationActivity end to end under Robolectric: each test resets the ServerHarness
 * server, inits MCClient, opens the screen the way a host app does, and then plays the user, the
 * agent and the device. Agent actions are HTTP posts to the harness, and the server's record of
 * the visitor is read back through visitor(cookie). MechatService is started by hand when a test
 * needs pushed messages. Answers arrive on other threads, so checks go through waitFor, while idle
 * moves the paused main looper through timed steps such as retries and the typing notice.
 */
package com.belralio.mechatlibrary;

import static com.belralio.mechatlibrary.ServerHarness.APP_KEY;
import static com.belralio.mechatlibrary.ServerHarness.post;
import static com.belralio.mechatlibrary.ServerHarness.visitor;
import static com.belralio.mechatlibrary.ServerHarness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belralio.mechatlibrary.adapter.ChatMsgAdapter;
import com.belralio.mechatlibrary.bean.MCImageMessage;
import com.belralio.mechatlibrary.bean.MCReAllocationEvent;
import com.belralio.mechatlibrary.bean.MCRedirectEvent;
import com.belralio.mechatlibrary.bean.MCService;
import com.belralio.mechatlibrary.bean.MCTextMessage;
import com.belralio.mechatlibrary.callback.LifecycleCallback;
import com.belralio.mechatlibrary.dao.MCEventDBManger;
import com.belralio.mechatlibrary.dao.MCMessageDBManager;
import com.belralio.mechatlibrary.ui.ConversationActivity;
import com.belralio.mechatlibrary.ui.ZoomImageActivity;
import com.belralio.mechatlibrary.utils.MResource;
import com.belralio.mechatlibrary.utils.SpManager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The conversation screen, opened as a host app opens it, against
 * stubs/ChatServer.java. The test plays the device: the camera, the gallery, the recorder.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationActivityTest {

    private Application app;
    private ActivityController<ConversationActivity> controller;
    private ConversationActivity activity;
    /**
     * Filled by LifecycleRecorder in call order, so tests can check both which callbacks ran and
     * in what order.
     */
    private final List<String> lifecycle = new ArrayList<>();
    /**
     * Every MediaPlayer the code creates, gathered by the create listener so a test can look for
     * the one that is playing.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Reset first, so no visitor or agent state carries over from an earlier test.
        ServerHarness.reset();
        app = RuntimeEnvironment.getApplication();
        // Makes external storage appear available, so the screens store photos and recordings on
        // the external path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports a duration of 2000 ms, so any length read through MediaPlayer
        // is shown as 2 seconds.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // setDataSource with a null path throws, so playing a voice message that has no local file
        // fails instead of playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource((String) null), new NullPointerException("no file"));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * Blocks on await, so the test goes on only after init has called back.
     */
    private void init() throws Exception {
        Recorder recorder = new Recorder();
        MCClient.init(app, APP_KEY, recorder);
        recorder.await();
    }

    /** The host app inits and opens the screen; waits until its history is shown. */
    private void open() throws Exception {
        init();
        // startMCConversationActivity only asks the application to start the screen; the test
        // takes that intent and builds the activity from it, which is how the config and callback
        // extras reach the screen.
        MCClient.getInstance().startMCConversationActivity(new MCOnlineConfig(), new LifecycleRecorder());
        Intent intent = shadowOf(app).getNextStartedActivity();
        controller = Robolectric.buildActivity(ConversationActivity.class, intent).setup();
        activity = controller.get();
        // The adapter is set only once history has loaded, so a non-null adapter marks the screen
        // as ready.
        waitFor(() -> list().getAdapter() != null);
    }

    private String cookie() {
        return new SpManager(app).getCookie();
    }

    /** The service the SDK started, run as the system runs it. */
    private void startService() {
        // Robolectric does not run a started service on its own, so it is built here; the start
        // command begins the poll loop.
        Robolectric.buildService(MechatService.class).create().startCommand(0, 1);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(View parent, String name) {
        // Ids are resolved by name at run time through MResource.
        return (T) parent.findViewById(MResource.getIdByName(app, "id", name));
    }

    private <T extends View> T view(String name) {
        return view(activity.getWindow().getDecorView(), name);
    }

    private ListView list() {
        return view("list");
    }

    /** The row the list shows at this position. */
    private View row(int position) {
        // Builds a fresh row view from the adapter instead of reading the one on screen, so it
        // reflects the adapter's current data even for rows that are off screen.
        return list().getAdapter().getView(position, null, list());
    }

    private int count() {
        return list().getAdapter().getCount();
    }

    private String text(String name) {
        return ((TextView) view(name)).getText().toString();
    }

    private JSONArray serverMsgs() throws Exception {
        return visitor(cookie()).getJSONArray("msgs");
    }

    private void idle(long millis) {
        // Runs the main looper's tasks due within this many milliseconds and moves its clock on,
        // which is what postDelayed work needs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void touch(View view, int action, float y) {
        // An event at x 10 and the given y; later in the same gesture, a larger y means the finger
        // has moved down.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0);
        event.setLocation(10, y);
        view.dispatchTouchEvent(event);
    }

    private Object field(Object owner, String name) throws Exception {
        // Reflection reaches private objects the screen does not expose, such as its SoundPool and
        // its recorder.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void opensWithAgentHistoryAndEventRowsShowsNewMessageAndRedirectThenGoesOfflineOnStop() throws Exception {
        init();
        // Stored an hour in the past before the screen opens, so history starts with it and a time
        // row separates it from today's rows.
        MCTextMessage earlier = new MCTextMessage("上次的消息");
        earlier.setId("earlier");
        earlier.setDirection(1);
        earlier.setStatus("arrived");
        earlier.setCreatedTime(String.valueOf(System.currentTimeMillis() - 3600 * 1000));
        MCClient.getInstance();
        MCMessageDBManager.getInstance().saveMCMessageForNoExist(earlier);
        open();

        assertEquals("Agent 1", text("usname_tv"));
        assertEquals("Support", text("uname_tv"));
        // Three rows: the stored message, a time row for today, and the event row announcing Agent
        // 1.
        assertEquals(3, count());
        assertEquals("上次的消息", ((TextView) view(row(0), "content_text")).getText().toString());
        assertTrue(((TextView) view(row(1), "timeTv")).getText().toString().startsWith("今天 "));
        assertEquals("Agent 1 加入了对话", ((TextView) view(row(2), "text")).getText().toString());
        // onFinishLoadData comes after the three activity callbacks, so the one LifecycleCallback
        // also receives the screen's activity lifecycle.
        assertEquals(List.of("onActivityCreated", "onActivityStarted", "onActivityResumed", "onFinishLoadData"), lifecycle);

        // With the poll loop running, an agent message arrives through the broadcast and becomes
        // the fourth row.
        startService();
        post("/agent/send", "cookie", cookie(), "content", "您好，请问有什么可以帮您");
        waitFor(() -> count() == 4);
        assertEquals("您好，请问有什么可以帮您", ((TextView) view(row(3), "content_text")).getText().toString());
        SoundPool soundPool = (SoundPool) field(activity, "soundPool");
        // The new-message sound is played when it arrives.
        assertTrue(shadowOf(soundPool).wasResourcePlayed(MResource.getMessageSoundId(app)));

        // A redirect renames the title and adds a row naming both agents; MechatService builds
        // that row from the agent it held before.
        post("/agent/redirect", "cookie", cookie(), "usid", "s3", "usname", "Agent 3", "uname", "Support");
        waitFor(() -> count() == 5);
        assertEquals("Agent 3", text("usname_tv"));
        View redirect = row(4);
        assertEquals("Agent 1", ((TextView) view(redirect, "avatar1_name")).getText().toString());
        assertEquals("Agent 3", ((TextView) view(redirect, "avatar2_name")).getText().toString());
        assertEquals(View.VISIBLE, view(redirect, "event_redirect").getVisibility());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        controller.pause().stop();
        // subList(4, 6) skips the four entries recorded while the screen was opening.
        assertEquals(List.of("onActivityPaused", "onActivityStopped"), lifecycle.subList(4, 6));
        // After the stop, the server's record of the visitor turns offline.
        waitFor(() -> !visitor(cookie()).getBoolean("online"));
    }

    @Test
    public void typedTextWithEmojiIsSentAndShown() throws Exception {
        open();
        EditText input = view("chat_edit");
        // The first text is sent at once; with new text in the field, the same button reads 发送.
        input.setText("在吗");
        view("voice_or_send").performClick();
        input.setText("你好");
        assertEquals("发送", ((TextView) view("voice_or_send")).getText().toString());

        view("chat_expression_btn").performClick();
        GridView panel = view("expression_panel");
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Tapping the first emoji appends its [smile] code together with an ImageSpan that draws
        // it.
        panel.performItemClick(null, 0, 0);
        assertEquals("你好[smile]", input.getText().toString());
        assertEquals(1, input.getText().getSpans(0, input.length(), ImageSpan.class).length);

        // Sending clears the field; the server receives the code text, not a picture, in the order
        // the messages were sent.
        view("voice_or_send").performClick();
        assertEquals("", input.getText().toString());
        waitFor(() -> serverMsgs().length() == 2);
        assertEquals("在吗", serverMsgs().getJSONObject(0).getString("content"));
        assertEquals("你好[smile]", serverMsgs().getJSONObject(1).getString("content"));
        assertEquals("在吗", ((TextView) view(row(count() - 2), "content_text")).getText().toString());
        TextView shown = view(row(count() - 1), "content_text");
        assertEquals("你好[smile]", shown.getText().toString());
        // The shown row turns the code back into a single image span.
        assertEquals(1, ((Spanned) shown.getText()).getSpans(0, shown.length(), ImageSpan.class).length);
    }

    @Test
    public void photoFromCameraAndGalleryIsSentShownAndOpensImageScreen() throws Exception {
        open();
        view("camera_btn").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("拍照", shadowOf(dialog).getItems()[0].toString());
        // Item 0 is the camera; the test answers the capture intent by writing a JPEG to its
        // EXTRA_OUTPUT path, as a camera app does.
        shadowOf(dialog).clickOnItem(0);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ServerHarness.jpeg(new File(output.getPath()), 80, 60);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());

        view("camera_btn").performClick();
        // Item 1 is the gallery; its result carries the picked file's Uri as data.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File picked = ServerHarness.jpeg(new File(app.getCacheDir(), "picked.jpg"), 80, 60);
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        waitFor(() -> serverMsgs().length() == 2);
        // Both pictures reach the server as type 1 with a picUrl that can be downloaded.
        for (int i = 0; i < 2; i++) {
            JSONObject sent = serverMsgs().getJSONObject(i);
            assertEquals(1, sent.getInt("type"));
            assertTrue(ServerHarness.download(sent.getString("picUrl")).length > 0);
        }
        View pictureRow = row(count() - 1);
        View picture = view(pictureRow, "content_pic");
        assertEquals(View.VISIBLE, view(pictureRow, "content_pic_rl").getVisibility());
        // The tap waits until the picture view has a click listener.
        waitFor(picture::hasOnClickListeners);
        picture.performClick();
        Intent zoom = shadowOf(activity).getNextStartedActivity();
        assertEquals(ZoomImageActivity.class.getName(), zoom.getComponent().getClassName());
        // The zoom screen receives the local file as a file Uri string, not the server's url.
        assertEquals("file://" + picked.getPath(), zoom.getStringExtra("picUrl"));

        // The system recreates the screen while the camera is in front, here with no network, so
        // init never calls back; the photo still reaches the screen, which refuses to send it.
        view("camera_btn").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent again = shadowOf(activity).getNextStartedActivityForResult().intent;
        ServerHarness.jpeg(new File(((Uri) again.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 80, 60);
        // Saving the state and building a new screen with setup(saved) stands for the system
        // destroying and rebuilding the activity; the result then goes to the new instance, which
        // can only know the photo path from what the first instance saved.
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ConversationActivity recreated = Robolectric.buildActivity(ConversationActivity.class, activity.getIntent()).setup(saved).get();
        recreated.onActivityResult(0, Activity.RESULT_OK, new Intent());
        // With no network the photo is not sent and the no-network toast shows instead.
        assertEquals(app.getString(MResource.getNoNetToastString(app)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void heldRecordingIsSentSlideAwayCancelsAndTapPlaysReceivedVoice() throws Exception {
        open();
        // With the field empty the button switches to voice mode and shows the hold area.
        view("voice_or_send").performClick();
        View hold = view("voice_hold_view");
        assertEquals(View.VISIBLE, hold.getVisibility());

        touch(hold, MotionEvent.ACTION_DOWN, 100);
        // The shadow recorder records nothing, so the test writes a file with the #!AMR header and
        // zeros to the path the recorder chose on press.
        MediaRecorder recorder = (MediaRecorder) field(field(activity, "voiceRecordManager"), "mediaRecorder");
        byte[] amr = new byte[6 + 13 * 30];
        System.arraycopy("#!AMR\n".getBytes("US-ASCII"), 0, amr, 0, 6);
        Files.write(new File(shadowOf(recorder).getOutputPath()).toPath(), amr);
        // Held for over a second, so the recording is not refused as too short.
        Thread.sleep(1100);
        touch(hold, MotionEvent.ACTION_UP, 100);
        // Lets the main looper run what the release posted.
        idle(300);
        waitFor(() -> serverMsgs().length() == 1);
        JSONObject sent = serverMsgs().getJSONObject(0);
        assertEquals(2, sent.getInt("type"));
        // The uploaded bytes equal the file written, so the recording is sent unchanged.
        assertArrayEquals(amr, ServerHarness.download(sent.getString("voiceUrl")));
        // A sent voice row puts its padding before the seconds; the received row checked later
        // puts it after them.
        assertEquals("         2\"", ((TextView) view(row(count() - 1), "content_voice")).getText().toString());

        Thread.sleep(1100);
        touch(hold, MotionEvent.ACTION_DOWN, 100);
        // Moving the held finger down to y 400 before release cancels the recording, so the server
        // still has one message.
        touch(hold, MotionEvent.ACTION_MOVE, 400);
        Thread.sleep(1100);
        touch(hold, MotionEvent.ACTION_UP, 400);
        idle(300);
        assertEquals(1, serverMsgs().length());

        startService();
        // The agent sends the same url back as a voice message with no duration, so the row has to
        // learn its length from the downloaded file.
        post("/agent/send", "cookie", cookie(), "type", "2", "url", sent.getString("voiceUrl"));
        // View type 1 marks a received row, the same test that received() uses.
        waitFor(() -> viewType(count() - 1) == 1);
        // The first tap downloads the recording, and the toast reports when it is done.
        view(row(count() - 1), "content_voice_rl").performClick();
        waitFor(() -> "语音下载完成".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        View voice = row(count() - 1);
        // The 2 seconds come from the 2000 ms that the media info provider reports.
        assertEquals("2\"         ", ((TextView) view(voice, "content_voice")).getText().toString());
        // The second tap plays it; any created player counts, since the test does not know which
        // one the adapter uses.
        view(voice, "content_voice_rl").performClick();
        boolean playing = false;
        for (MediaPlayer player : players) {
            playing |= player.isPlaying();
        }
        assertTrue(playing);
    }

    private int viewType(int position) {
        return list().getAdapter().getItemViewType(position);
    }

    @Test
    public void recordingTooShortIsRefused() throws Exception {
        open();
        view("voice_or_send").performClick();
        View hold = view("voice_hold_view");
        touch(hold, MotionEvent.ACTION_DOWN, 100);
        // Releasing at once stays under the shortest length allowed.
        touch(hold, MotionEvent.ACTION_UP, 100);
        idle(300);
        assertEquals("说话时间太短", ShadowToast.getTextOfLatestToast());
        // Another second of idle shows that nothing is uploaded late.
        idle(1000);
        assertEquals(0, serverMsgs().length());
    }

    @Test
    public void noAgentGivesLeaveMessageModeWithNewerHistoryUntilAnAgentComes() throws Exception {
        init();
        Recorder online = new Recorder();
        // The user goes online and sends one message before the screen exists, so there is history
        // on the server.
        MCClient.getInstance().letUserOnline(online, null);
        online.await();
        Recorder sent = new Recorder();
        MCClient.getInstance().sendMCMessage(new MCTextMessage("上次的问题"), sent);
        sent.await();
        // The reply's id is kept to check later that opening the screen reports it as received.
        String reply = post("/agent/send", "cookie", cookie(), "content", "已处理").getString("msgid");
        // The agent then goes offline, so the screen opens without an agent and in leave-message
        // mode.
        post("/agent/online", "online", "false");
        open();
        assertEquals("留言", text("leave_title_tv"));
        // History still loads in this mode; the agent's reply is the last of the three rows.
        waitFor(() -> count() == 3);
        assertEquals("已处理", ((TextView) view(row(2), "content_text")).getText().toString());
        // The server records two ids as received, and the reply's comes first.
        waitFor(() -> visitor(cookie()).getJSONArray("received").length() == 2);
        assertEquals(reply, visitor(cookie()).getJSONArray("received").getString(0));
        assertEquals("客服不在线，请留言", text("leave_msg_tip"));
        assertEquals(View.VISIBLE, view("leave_msg_tip").getVisibility());

        for (String text : new String[]{"请回电", "电话 123"}) {
            ((EditText) view("chat_edit")).setText(text);
            // In this mode the send button posts leave messages: they reach leaveMsgs, while msgs
            // stays at two.
            view("voice_or_send").performClick();
        }
        waitFor(() -> visitor(cookie()).getJSONArray("leaveMsgs").length() == 2);
        assertEquals("请回电", visitor(cookie()).getJSONArray("leaveMsgs").getJSONObject(0).getString("content"));
        assertEquals("电话 123", ((TextView) view(row(count() - 1), "content_text")).getText().toString());
        assertEquals(2, serverMsgs().length());

        // Once an agent is online again, idle gives the screen time to notice; it leaves the mode,
        // shows the agent's title and sets isHasService.
        post("/agent/online", "online", "true");
        idle(5000);
        waitFor(() -> "Agent 1".equals(text("usname_tv")));
        assertEquals(View.VISIBLE, view("chat_title").getVisibility());
        assertTrue(ConversationActivity.isHasService);
    }

    @Test
    public void noNetworkShowsItsBanner() throws Exception {
        // No active network, so Utils.isNetWork is false before the screen opens.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open();
        assertEquals("网络连接不可用，请检查网络", text("leave_msg_tip"));
        assertEquals("网络不可用", text("leave_title_tv"));
        // The banner takes the red colour that MResource names.
        assertEquals(app.getResources().getColor(MResource.getLeaveMsgTipColorRed(app)),
                ((ColorDrawable) view("leave_msg_tip").getBackground()).getColor());
    }

    @Test
    public void failedMessageIsResentOnTapAndLongPressCopies() throws Exception {
        open();
        ((EditText) view("chat_edit")).setText("第一条");
        view("voice_or_send").performClick();
        waitFor(() -> serverMsgs().length() == 1);
        // With the agent offline the next send fails: the row shows its failure mark and the
        // banner switches to leave messages.
        post("/agent/online", "online", "false");
        ((EditText) view("chat_edit")).setText("在吗");
        view("voice_or_send").performClick();
        waitFor(() -> view(row(count() - 1), "send_state").getVisibility() == View.VISIBLE);
        assertEquals("客服不在线，请留言", text("leave_msg_tip"));
        // Position of the failed row, kept for after the agent returns.
        int failed = count() - 1;

        // The agent comes back; idle lets the screen's timed work run until the title is visible
        // again.
        post("/agent/online", "online", "true", "usid", "s1", "usname", "Agent 1", "uname", "Support");
        idle(5000);
        waitFor(() -> view("chat_title").getVisibility() == View.VISIBLE);
        assertEquals("Agent 1", text("usname_tv"));
        // Tapping the mark sends the same text as a normal message, not a leave message, and the
        // mark is then hidden.
        view(row(failed), "send_state").performClick();
        waitFor(() -> serverMsgs().length() == 2);
        waitFor(() -> view(row(failed), "send_state").getVisibility() == View.GONE);
        assertEquals("在吗", serverMsgs().getJSONObject(1).getString("content"));
        assertEquals(0, visitor(cookie()).getJSONArray("leaveMsgs").length());

        // The long-press listener is called directly; it copies the row's text to the clipboard
        // and confirms with a toast.
        list().getOnItemLongClickListener().onItemLongClick(list(), row(failed), failed, 0);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("在吗", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reachingTheTopLoadsOlderMessagesAndTypingIsTold() throws Exception {
        init();
        Recorder online = new Recorder();
        MCClient.getInstance().letUserOnline(online, null);
        online.await();
        // Thirty-five agent messages wait on the server before the screen opens.
        for (int i = 1; i <= 35; i++) {
            post("/agent/send", "cookie", cookie(), "content", "消息 " + i);
        }
        open();
        // Only the newest 30 are loaded at first.
        assertEquals(30, received());

        // Scrolling to the top loads the remaining 5.
        list().setSelection(0);
        idle(100);
        waitFor(() -> received() == 35);

        ((EditText) view("chat_edit")).setText("我在输入");
        // Typing in the field is sent to the server as the inputting text.
        waitFor(() -> "我在输入".equals(visitor(cookie()).optString("inputting")));
        startService();
        // The agent's inputting event replaces the subtitle; two seconds of idle later it shows
        // the company name again.
        post("/agent/inputting", "cookie", cookie());
        waitFor(() -> "对方正在输入…".equals(text("uname_tv")));
        idle(2000);
        assertEquals("Support", text("uname_tv"));
    }

    @Test
    public void failedPictureResentWhileNoAgentShowsItsMarkAgain() throws Exception {
        init();
        // A failed picture with a local file, stored an hour back, so it opens as the first row
        // with its failure mark.
        MCImageMessage picture = new MCImageMessage();
        picture.setId("picture");
        picture.setStatus("failure");
        picture.setCreatedTime(String.valueOf(System.currentTimeMillis() - 3600 * 1000));
        picture.setLocalPath(ServerHarness.jpeg(new File(app.getCacheDir(), "failed.jpg"), 80, 60).getPath());
        MCClient.getInstance();
        MCMessageDBManager.getInstance().saveMCMessageForNoExist(picture);
        open();
        // The agent goes offline after opening, so the resend fails.
        post("/agent/online", "online", "false");

        // The tap shows the progress bar, then the failure mark returns, the bar hides, and
        // nothing reaches the server.
        view(shown(0), "send_state").performClick();
        waitFor(() -> shown(0).findViewById(MResource.getProgressBarId(app)).getVisibility() == View.VISIBLE);
        waitFor(() -> view(shown(0), "send_state").getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, shown(0).findViewById(MResource.getProgressBarId(app)).getVisibility());
        assertEquals(0, serverMsgs().length());
    }

    /** The row the list has on screen at this position, after the next frame. */
    private View shown(int position) {
        // The row actually on screen: idle lets a frame lay out first, and the position is made
        // relative to the first visible row because ListView recycles its children.
        idle(20);
        return list().getChildAt(position - list().getFirstVisiblePosition());
    }

    @Test
    public void reachingTheTopLoadsOlderEventsWhenNoOlderMessagesRemain() throws Exception {
        init();
        long hourAgo = System.currentTimeMillis() - 3600 * 1000;
        MCTextMessage earlier = new MCTextMessage("上次的消息");
        earlier.setId("earlier");
        earlier.setDirection(1);
        earlier.setStatus("arrived");
        earlier.setCreatedTime(String.valueOf(hourAgo));
        MCClient.getInstance();
        MCMessageDBManager.getInstance().saveMCMessageForNoExist(earlier);
        // Forty reallocation events, one second apart and all newer than the stored message.
        for (int i = 1; i <= 40; i++) {
            MCReAllocationEvent event = new MCReAllocationEvent();
            event.setId("r" + i);
            event.setUsname("客服 " + i);
            event.setCreatedTime(String.valueOf(hourAgo + i * 1000));
            MCEventDBManger.getInstance().saveMCEvent(event);
        }
        open();
        // Of the 40 stored events and Agent 1's event from opening, the first load shows 30.
        assertEquals(30, eventRows().size());

        // At the top the older events still load although no older message is left; all 41 then
        // read oldest first, with Agent 1's event last.
        list().setSelection(0);
        idle(100);
        waitFor(() -> eventRows().size() == 41);
        assertEquals("客服 1 加入了对话", eventRows().get(0));
        assertEquals("Agent 1 加入了对话", eventRows().get(40));
        assertEquals("Agent 1 加入了对话", ((TextView) view(row(count() - 1), "text")).getText().toString());
    }

    private List<String> eventRows() {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < count(); i++) {
            // TYPE_EVENT marks the event rows.
            if (viewType(i) == ChatMsgAdapter.TYPE_EVENT) {
                texts.add(((TextView) view(row(i), "text")).getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void historyThatCannotBeFetchedStillBuildsTheListAndAnEarlyRedirectRenamesTheAgent() throws Exception {
        // The screen is saved and destroyed and the harness server stopped, so its port is free
        // for a socket that accepts connections but never answers.
        open();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Bundle saved = new Bundle();
        controller.pause().saveInstanceState(saved).stop().destroy();
        ServerHarness.stop();
        try {
            // The server takes the recreated screen's history requests, never answers, and goes.
            try (ServerSocket silent = new ServerSocket(ServerHarness.port(), 50, InetAddress.getLoopbackAddress())) {
                controller = Robolectric.buildActivity(ConversationActivity.class, activity.getIntent()).setup(saved);
                activity = controller.get();
                // MechatService's broadcast of a redirect, before the history has come.
                MCRedirectEvent redirect = new MCRedirectEvent();
                redirect.setId("early");
                redirect.setUsname("Agent 1");
                redirect.setRedirectUsname("Agent 3");
                // MechatService sets the new agent before it broadcasts, and the test does the
                // same here by hand.
                MCService.getCurrentService().setUsname("Agent 3");
                MCMessageManager.getInstance().addEvent(redirect);
                app.sendBroadcast(new Intent(MCMessageManager.getInstance().getUserIsRedirectedEventAction()).putExtra("eventId", "early"));
                idle(100);
                // The title follows the redirect even though the list has no adapter yet.
                assertEquals("Agent 3", text("usname_tv"));
                assertNull(list().getAdapter());
            }
            // Once the socket closes the history requests fail, yet the list is still built and
            // the spinner hidden.
            waitFor(() -> list().getAdapter() != null);
            assertEquals(View.GONE, view("progressbar").getVisibility());
        } finally {
            // The harness is started again on the same port for the tests that follow.
            ServerHarness.start(ServerHarness.port());
        }
    }

    /**
     * Counts the rows of view type 1, the received messages.
     */
    private int received() {
        int received = 0;
        ListAdapter adapter = list().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            received += adapter.getItemViewType(i) == 1 ? 1 : 0;
        }
        return received;
    }

    /**
     * Records each callback's name, so tests can compare the exact sequence.
     */
    private class LifecycleRecorder implements LifecycleCallback {
        @Override
        public void onFinishLoadData(ConversationActivity activity) {
            lifecycle.add("onFinishLoadData");
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            lifecycle.add("onActivityCreated");
        }

        @Override
        public void onActivityStarted(Activity activity) {
            lifecycle.add("onActivityStarted");
        }

        @Override
        public void onActivityResumed(Activity activity) {
            lifecycle.add("onActivityResumed");
        }

        @Override
        public void onActivityPaused(Activity activity) {
            lifecycle.add("onActivityPaused");
        }

        @Override
        public void onActivityStopped(Activity activity) {
            lifecycle.add("onActivityStopped");
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            lifecycle.add("onActivitySaveInstanceState");
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            lifecycle.add("onActivityDestroyed");
        }
    }
}
