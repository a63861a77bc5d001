/*
 * Drives MCClient the way a host app would, against a local chat server that ServerHarness resets,
 * stops and restarts, and which tests steer through post calls to agent endpoints. Each test first
 * runs init, which must succeed before any other client call. Chat sends also need letUserOnline
 * to have succeeded, while leave messages do not. Outcomes are checked in three places: the value
 * each callback hands a Recorder, the server's visitor record read through visitor(cookie), and
 * local state (SpManager preferences, the message and event databases, and broadcasts Robolectric
 * recorded). MCClient and both database managers are reached through getInstance singletons, so a
 * second init in one test acts on the same client.
 */
package com.belralio.mechatlibrary;

import static com.belralio.mechatlibrary.ServerHarness.APP_KEY;
import static com.belralio.mechatlibrary.ServerHarness.post;
import static com.belralio.mechatlibrary.ServerHarness.visitor;
import static com.belralio.mechatlibrary.ServerHarness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.belralio.mechatlibrary.bean.MCEvent;
import com.belralio.mechatlibrary.bean.MCImageMessage;
import com.belralio.mechatlibrary.bean.MCLeaveMessage;
import com.belralio.mechatlibrary.bean.MCMessage;
import com.belralio.mechatlibrary.bean.MCReAllocationEvent;
import com.belralio.mechatlibrary.bean.MCRedirectEvent;
import com.belralio.mechatlibrary.bean.MCService;
import com.belralio.mechatlibrary.bean.MCTextMessage;
import com.belralio.mechatlibrary.bean.MCVoiceMessage;
import com.belralio.mechatlibrary.dao.MCEventDBManger;
import com.belralio.mechatlibrary.dao.MCMessageDBManager;
import com.belralio.mechatlibrary.utils.SpManager;

import java.io.File;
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
import org.robolectric.android.controller.ServiceController;

/**
 * The calls a host app makes on MCClient, against stubs/ChatServer.java.
 */
@RunWith(RobolectricTestRunner.class)
public class MCClientTest {

    /**
     * Exact text every client call is expected to hand its callback when init did not succeed; the
     * unknown-key test compares all seven results against it.
     */
    private static final String NOT_INITIALIZED = "failure: initialize SDK not success, please check the initialization";

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Clears server-side visitors, messages and agent settings left by a previous test; the
        // application comes from Robolectric, which gives each test a fresh one.
        ServerHarness.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Waits for the success text, then returns the cookie that init left in SpManager; that cookie
     * is the key tests pass to visitor and to the /agent endpoints to find this visitor on the
     * server.
     */
    private String init() throws Exception {
        Recorder recorder = new Recorder();
        MCClient.init(app, APP_KEY, recorder);
        assertEquals("initialize SDK success", recorder.await());
        return cookie();
    }

    /**
     * The callback result is cast to MCService, so this helper only suits tests where an agent is
     * online; when none is, the result is Boolean.FALSE and the cast would throw
     * ClassCastException.
     */
    private MCService online(MCOnlineConfig config) throws Exception {
        Recorder recorder = new Recorder();
        MCClient.getInstance().letUserOnline(recorder, config);
        return (MCService) recorder.await();
    }

    /**
     * Returns Object because the callback yields the sent MCMessage on success and a "failure:
     * ..." string otherwise.
     */
    private Object send(MCMessage message) throws Exception {
        Recorder recorder = new Recorder();
        MCClient.getInstance().sendMCMessage(message, recorder);
        return recorder.await();
    }

    private String cookie() {
        return new SpManager(app).getCookie();
    }

    /**
     * Scans every broadcast recorded for the app so far, so counts accumulate over the whole test;
     * assertions of exactly one broadcast therefore cover all earlier steps too.
     */
    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private File jpeg() throws Exception {
        // A 64x48 JPEG in the cache dir; the image test later checks that the uploaded picture
        // decodes to these same dimensions.
        return ServerHarness.jpeg(new File(app.getCacheDir(), "photo.jpg"), 64, 48);
    }

    private File amr() throws Exception {
        File file = new File(app.getCacheDir(), "voice.amr");
        // A 6-byte header followed by 20 blocks of 13 bytes, so data.length is 6 + 260 = 266.
        byte[] data = new byte[6 + 13 * 20];
        System.arraycopy("#!AMR\n".getBytes("US-ASCII"), 0, data, 0, 6);
        // Starts right after the header and steps one block at a time, setting the first byte of
        // each block to 0x04 and leaving the rest zero; i takes 6, 19, ..., 253 and stops at 266.
        for (int i = 6; i < data.length; i += 13) {
            data[i] = 0x04;
        }
        // Overwrites any earlier voice.amr, so calling amr() more than once in a test reuses the
        // same path.
        Files.write(file.toPath(), data);
        return file;
    }

    private MCImageMessage imageMessage(String path) {
        // Only the local path is set, so sending it goes through the upload step; the image test
        // also sends a message with only picUrl set.
        MCImageMessage message = new MCImageMessage();
        message.setLocalPath(path);
        return message;
    }

    private MCVoiceMessage voiceMessage(String path) {
        MCVoiceMessage message = new MCVoiceMessage();
        message.setLocalPath(path);
        return message;
    }

    @Test
    public void initGetsUnitIdReportsVisitAndCreatesTables() throws Exception {
        String cookie = init();
        SpManager spManager = new SpManager(app);
        JSONObject visitor = visitor(cookie);
        // Init alone must report a visit: the server marks the visitor visited under the same unit
        // id stored locally, and SpManager records the visit for this cookie.
        assertTrue(visitor.getBoolean("visited"));
        assertEquals(spManager.getUnitid(), visitor.getString("unitid"));
        assertTrue(spManager.isHasVisit(cookie));

        MCClient.getInstance();
        // Reading back the saved message shows the message table exists for this unit after init.
        MCMessageDBManager.getInstance().saveMCMessageForNoExist(new MCTextMessage("kept"));
        assertEquals("kept", MCMessageDBManager.getInstance().getRecentMCMessages(5).get(0).getContent());
    }

    @Test
    public void platformInnerNameSwitchesToItsOwnUnitAndTables() throws Exception {
        init();
        String firstUnit = new SpManager(app).getUnitid();
        MCMessage first = new MCTextMessage("first user");
        first.setId("first");
        MCClient.getInstance();
        MCMessageDBManager.getInstance().saveMCMessageForNoExist(first);

        // A second init with an inner name must move to a different unit, the one the server
        // returns for appkey "APP_KEY:bob", remember it per inner name, and no longer show the
        // message saved under the first unit.
        MCClient.getInstance().setPlatformInnerName("bob");
        init();
        String unit = new SpManager(app).getUnitid();
        assertNotEquals(firstUnit, unit);
        assertEquals(post("/sdk/getunitid/", "appkey", APP_KEY + ":bob").getString("unitid"), unit);
        assertEquals(unit, new SpManager(app).getUnitIdByInnerName("bob"));
        assertTrue(MCMessageDBManager.getInstance().getRecentMCMessages(5).isEmpty());
    }

    @Test
    public void letUserOnlineGetsAgentSavesAllocationAndStartsService() throws Exception {
        String cookie = init();
        MCOnlineConfig config = new MCOnlineConfig();
        config.getConfig().put("name", "Tom");
        // Both maps reach the server's visitor config; extraParams arrives as a JSON string inside
        // it, hence the second JSONObject parse below.
        config.getExtraParams().put("level", "gold");
        MCService service = online(config);

        assertEquals("Agent 1", service.getUsname());
        assertEquals("Support", MCService.getCurrentService().getUname());
        List<MCEvent> events = MCEventDBManger.getInstance().getRecentMCEvents(5);
        // Going online stores exactly one local event, the alloc_us allocation.
        assertEquals(1, events.size());
        assertEquals("alloc_us", events.get(0).getType());
        // The client starts MechatService once an agent is allocated.
        assertEquals(MechatService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        JSONObject serverConfig = visitor(cookie).getJSONObject("config");
        assertEquals("Tom", serverConfig.getString("name"));
        assertEquals("gold", new JSONObject(serverConfig.getString("extraParams")).getString("level"));
    }

    @Test
    public void sendTextArrivesWithServerIdThenAutoReplyAndReallocation() throws Exception {
        // Sets up a server auto-reply with a one-second delay before anything else runs.
        post("/agent/autoreply", "msg", "请稍等", "seconds", "1");
        String cookie = init();
        online(null);

        MCMessage sent = (MCMessage) send(new MCTextMessage("你好"));
        assertEquals("arrived", sent.getStatus());
        JSONObject stored = visitor(cookie).getJSONArray("msgs").getJSONObject(0);
        assertEquals("你好", stored.getString("content"));
        MCMessage saved = MCMessageDBManager.getInstance().getRecentMCMessages(5).get(0);
        // The local copy takes the server's msgid as its id and keeps the arrived status.
        assertEquals(stored.getString("msgid"), saved.getId());
        assertEquals("arrived", saved.getStatus());

        // Advances the main looper clock by the one-second auto-reply delay, after which exactly
        // one new-message broadcast must exist.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<Intent> received = broadcasts(MCMessageManager.getInstance().getNewMessageReceivedAction());
        assertEquals(1, received.size());
        MCMessage autoReply = MCMessageManager.getInstance().getMessage(received.get(0).getStringExtra("msgId"));
        assertEquals("请稍等", autoReply.getContent());
        // Direction 1 marks an incoming agent message; the visitor's own messages have 0, as the
        // history test shows.
        assertEquals(1, autoReply.getDirection());

        // Switching the online agent to Agent 2 makes the next send produce a reallocation event,
        // a broadcast for it, and a new current service.
        post("/agent/online", "online", "true", "usid", "s2", "usname", "Agent 2");
        send(new MCTextMessage("还在吗"));
        List<Intent> reallocations = broadcasts(MCMessageManager.getInstance().getReAllocationEventAction());
        assertEquals(1, reallocations.size());
        MCReAllocationEvent event = (MCReAllocationEvent) MCMessageManager.getInstance().getEvent(reallocations.get(0).getStringExtra("eventId"));
        assertEquals("Agent 2", event.getUsname());
        assertEquals("Agent 2", MCService.getCurrentService().getUsname());
        // Recent events come oldest first, so index 1 is the event after the initial allocation.
        assertEquals("re_alloc_us", MCEventDBManger.getInstance().getRecentMCEvents(5).get(1).getType());
    }

    @Test
    public void sendImageUploadsThePictureThenSendsItsUrl() throws Exception {
        String cookie = init();
        online(null);
        MCMessage sent = (MCMessage) send(imageMessage(jpeg().getPath()));

        assertEquals("arrived", sent.getStatus());
        JSONObject stored = visitor(cookie).getJSONArray("msgs").getJSONObject(0);
        // The server stores image messages with type 1 and voice messages with type 2, for chat
        // and leave messages alike.
        assertEquals(1, stored.getInt("type"));
        String url = stored.getString("picUrl");
        // The uploaded picture must be served from the harness base URL under a name ending in
        // ".a.jpg"; only its decoded size is compared, not its bytes.
        assertTrue(url, url.startsWith(ServerHarness.url() + "/") && url.endsWith(".a.jpg"));
        byte[] picture = ServerHarness.download(url);
        Bitmap uploaded = BitmapFactory.decodeByteArray(picture, 0, picture.length);
        assertEquals(64, uploaded.getWidth());
        assertEquals(48, uploaded.getHeight());

        MCImageMessage uploadedBefore = new MCImageMessage();
        // With picUrl set and no local path, the message is sent without uploading, and the server
        // stores the same URL as the second message.
        uploadedBefore.setPicUrl(url);
        assertEquals("arrived", ((MCMessage) send(uploadedBefore)).getStatus());
        assertEquals(url, visitor(cookie).getJSONArray("msgs").getJSONObject(1).getString("picUrl"));
    }

    @Test
    public void sendVoiceUploadsTheRecordingThenSendsItsUrl() throws Exception {
        String cookie = init();
        online(null);
        File recording = amr();
        MCMessage sent = (MCMessage) send(voiceMessage(recording.getPath()));

        assertEquals("arrived", sent.getStatus());
        JSONObject stored = visitor(cookie).getJSONArray("msgs").getJSONObject(0);
        assertEquals(2, stored.getInt("type"));
        // The voice file must come back byte-for-byte, so it is uploaded unchanged.
        assertArrayEquals(Files.readAllBytes(recording.toPath()), ServerHarness.download(stored.getString("voiceUrl")));
    }

    @Test
    public void leaveMessagesOfEachKindReachTheServer() throws Exception {
        String cookie = init();
        // Leave messages are sent without letUserOnline.
        MCClient client = MCClient.getInstance();
        MCMessage text = new MCLeaveMessage("我想退货");
        MCMessage image = imageMessage(jpeg().getPath());
        MCMessage voice = voiceMessage(amr().getPath());
        for (MCMessage message : new MCMessage[]{text, image, voice}) {
            Recorder recorder = new Recorder();
            client.sendLeaveMessage(message, recorder);
            // The callback hands back the same instance, whose status the client sets to arrived.
            assertEquals(message, recorder.await());
            assertEquals("arrived", message.getStatus());
        }

        JSONArray leaveMsgs = visitor(cookie).getJSONArray("leaveMsgs");
        assertEquals(3, leaveMsgs.length());
        assertEquals("我想退货", leaveMsgs.getJSONObject(0).getString("content"));
        // The client fills the contact field with a value starting "app:".
        assertTrue(leaveMsgs.getJSONObject(0).getString("contact").startsWith("app:"));
        assertEquals(1, leaveMsgs.getJSONObject(1).getInt("type"));
        assertEquals(2, leaveMsgs.getJSONObject(2).getInt("type"));
        assertTrue(leaveMsgs.getJSONObject(2).getString("voiceUrl").startsWith(ServerHarness.url()));
        // All three leave messages are also stored locally.
        assertEquals(3, MCMessageDBManager.getInstance().getRecentMCMessages(5).size());
    }

    @Test
    public void serviceReceivesAgentMessageTypingAndRedirect() throws Exception {
        String cookie = init();
        online(null);
        // Creates and starts MechatService directly so it picks up the agent actions posted next.
        ServiceController<MechatService> service = Robolectric.buildService(MechatService.class).create().startCommand(0, 1);
        MCMessageManager manager = MCMessageManager.getInstance();

        String msgid = post("/agent/send", "cookie", cookie, "content", "在吗").getString("msgid");
        post("/agent/inputting", "cookie", cookie);
        post("/agent/redirect", "cookie", cookie, "usid", "s3", "usname", "Agent 3", "uname", "Support");
        // Waits only for the redirect broadcast, the last action posted, and then expects the
        // message and typing broadcasts to be present already.
        waitFor(() -> !broadcasts(manager.getUserIsRedirectedEventAction()).isEmpty());

        Intent message = broadcasts(manager.getNewMessageReceivedAction()).get(0);
        assertEquals(msgid, message.getStringExtra("msgId"));
        assertEquals("在吗", manager.getMessage(msgid).getContent());
        assertEquals("在吗", MCMessageDBManager.getInstance().getRecentMCMessages(5).get(0).getContent());
        assertEquals(1, broadcasts(manager.getServiceInputtingAction()).size());
        String eventId = broadcasts(manager.getUserIsRedirectedEventAction()).get(0).getStringExtra("eventId");
        MCRedirectEvent redirect = (MCRedirectEvent) manager.getEvent(eventId);
        // The redirect event keeps both the previous agent and the new one, and the current
        // service switches to the new agent.
        assertEquals("Agent 1", redirect.getUsname());
        assertEquals("Agent 3", redirect.getRedirectUsname());
        assertEquals("Agent 3", MCService.getCurrentService().getUsname());
        // Index 1 again follows the alloc_us event stored when going online.
        assertEquals(eventId, MCEventDBManger.getInstance().getRecentMCEvents(5).get(1).getId());
        service.destroy();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void messageHistoryComesFromServerWhenNothingIsStoredThenPagesLocally() throws Exception {
        String cookie = init();
        online(null);
        send(new MCTextMessage("one"));
        post("/agent/send", "cookie", cookie, "content", "two");
        // Empties local storage so getRecentMessages finds nothing stored and has to fetch both
        // messages from the server, oldest first.
        MCClient.getInstance().sysChats();

        Recorder recorder = new Recorder();
        MCClient.getInstance().getRecentMessages(10, recorder);
        List<MCMessage> recent = (List<MCMessage>) recorder.await();
        assertEquals(2, recent.size());
        assertEquals("one", recent.get(0).getContent());
        assertEquals(0, recent.get(0).getDirection());
        assertEquals("two", recent.get(1).getContent());
        assertEquals(1, recent.get(1).getDirection());

        Recorder older = new Recorder();
        // Paging from the id of "two" returns only messages older than it, so the given id itself
        // is excluded.
        MCClient.getInstance().getMCMessages(recent.get(1).getId(), 10, older);
        List<MCMessage> page = (List<MCMessage>) older.await();
        assertEquals(1, page.size());
        assertEquals("one", page.get(0).getContent());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void eventHistoryComesFromServerWhenAtMostOneIsStoredThenPagesLocally() throws Exception {
        String cookie = init();
        online(null);
        // The redirect post answers with the id the server gave the event, used below to check
        // ordering and as the paging anchor.
        String redirectId = post("/agent/redirect", "cookie", cookie, "usid", "s3", "usname", "Agent 3").getString("id");

        // Only the allocation that going online stored is here; the server's copy of it is dropped.
        Recorder recorder = new Recorder();
        MCClient.getInstance().getRecentEvents(10, recorder.events());
        List<MCEvent> recent = (List<MCEvent>) recorder.await();
        assertEquals(2, recent.size());
        assertEquals("alloc_us", recent.get(0).getType());
        assertEquals(redirectId, recent.get(1).getId());
        assertEquals("Agent 3", ((MCRedirectEvent) recent.get(1)).getRedirectUsname());

        Recorder older = new Recorder();
        // Paging from the redirect id returns only the older allocation event.
        MCClient.getInstance().getEvents(redirectId, 10, older.events());
        List<MCEvent> page = (List<MCEvent>) older.await();
        assertEquals(1, page.size());
        assertEquals("alloc_us", page.get(0).getType());
    }

    @Test
    public void letUserOfflineStopsServiceAndTellsServer() throws Exception {
        // The phone-state permission is granted before init, so the client runs with it available.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        String cookie = init();
        online(null);
        assertTrue(visitor(cookie).getBoolean("online"));

        MCClient.getInstance().letUserOffline();
        // Stopping the service is checked at once, while the server's online flag is cleared
        // later, hence the waitFor.
        assertEquals(MechatService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        waitFor(() -> !visitor(cookie).getBoolean("online"));
    }

    @Test
    public void sysChatsEmptiesStoredMessagesAndEvents() throws Exception {
        init();
        online(null);
        send(new MCTextMessage("one"));
        send(new MCTextMessage("two"));
        assertEquals(2, MCMessageDBManager.getInstance().getRecentMCMessages(5).size());

        MCClient.getInstance().sysChats();
        // Both tables end empty, including the alloc_us event that going online stored.
        assertTrue(MCMessageDBManager.getInstance().getRecentMCMessages(5).isEmpty());
        assertTrue(MCEventDBManger.getInstance().getRecentMCEvents(5).isEmpty());
    }

    @Test
    public void unknownKeyFailsInitAndEveryCallBeforeInitFails() throws Exception {
        Recorder recorder = new Recorder();
        // An app key the server does not know makes init fail with its own message instead of the
        // generic failure.
        MCClient.init(app, "unknown-key", recorder);
        assertEquals("failure: appKey is unavailable", recorder.await());

        MCClient client = MCClient.getInstance();
        Recorder calls = new Recorder();
        // All seven calls share one Recorder; events() adapts it to event callbacks, so every
        // result lands in calls.results.
        client.letUserOnline(calls, null);
        client.sendMCMessage(new MCTextMessage("hi"), calls);
        client.sendLeaveMessage(new MCLeaveMessage("hi"), calls);
        client.getRecentMessages(5, calls);
        client.getMCMessages("1", 5, calls);
        client.getRecentEvents(5, calls.events());
        client.getEvents("1", 5, calls.events());
        assertEquals(7, calls.results.size());
        for (Object result : calls.results) {
            assertEquals(NOT_INITIALIZED, result);
        }
    }

    @Test
    public void noServerFailsInitWithThreeRetriesAndSendingAsUnknown() throws Exception {
        // With no server, init is expected to fail four times, an attempt plus three retries.
        ServerHarness.stop();
        try {
            Recorder recorder = new Recorder();
            MCClient.init(app, APP_KEY, recorder);
            long end = System.currentTimeMillis() + 60000;
            // Idles the main looper every 20 ms until four results arrive or 60 seconds pass.
            while (recorder.results.size() < 4 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // A further half-second wait and idle gives any fifth result time to arrive, so the
            // count of exactly four is meaningful.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(4, recorder.results.size());
            for (Object result : recorder.results) {
                assertEquals("failure: unknow", result);
            }
        } finally {
            // Restarts on the same port so the init below reaches the server again.
            ServerHarness.start(ServerHarness.port());
        }

        init();
        online(null);
        ServerHarness.stop();
        try {
            MCMessage message = new MCTextMessage("hi");
            assertEquals("failure: unknow", send(message));
            // The message is stored before sending and marked failure when the send cannot reach
            // the server.
            assertEquals("failure", MCMessageDBManager.getInstance().getRecentMCMessages(5).get(0).getStatus());
        } finally {
            ServerHarness.start(ServerHarness.port());
        }
    }

    @Test
    public void noAgentOnlineAnswersFalseAndSendingFails() throws Exception {
        // Taking every agent offline before init makes letUserOnline answer Boolean.FALSE.
        post("/agent/online", "online", "false");
        init();
        Recorder recorder = new Recorder();
        MCClient.getInstance().letUserOnline(recorder, null);
        assertEquals(Boolean.FALSE, recorder.await());
        // No allocation event is stored when no agent was found.
        assertTrue(MCEventDBManger.getInstance().getRecentMCEvents(5).isEmpty());

        MCMessage message = new MCTextMessage("有人吗");
        assertEquals("failure: no service online", send(message));
        // A send with no agent still stores the message, with status failure.
        assertEquals("failure", MCMessageDBManager.getInstance().getRecentMCMessages(5).get(0).getStatus());
    }

    @Test
    public void failedUploadsMarkTheMessageFailed() throws Exception {
        init();
        online(null);
        String missing = new File(app.getCacheDir(), "missing").getPath();
        // A missing file gives a different failure text for images and for voice.
        assertEquals("failure: image file is null", send(imageMessage(missing)));
        assertEquals("failure: voice file path is not available", send(voiceMessage(missing)));
        // A restarted server no longer knows the unit, and refuses the upload token.
        ServerHarness.stop();
        ServerHarness.start(ServerHarness.port());
        assertEquals("failure: unknow", send(imageMessage(jpeg().getPath())));
        // All three failed sends are stored, each with status failure.
        for (MCMessage stored : MCMessageDBManager.getInstance().getRecentMCMessages(5)) {
            assertEquals("failure", stored.getStatus());
        }
    }
}
