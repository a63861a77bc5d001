/*
 * Runs the SDK's public flow once against the local chat server and prints each outcome instead of
 * asserting it. The steps are init with the app key, bringing the visitor online under the name
 * Tom, sending one text, reading back what the server stored, and opening the conversation screen.
 * Every asynchronous call gets its own Recorder, and await drives the main looper until that call
 * answers, so each step starts only after the previous one has finished.
 */
package com.belralio.mechatlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.belralio.mechatlibrary.bean.MCMessage;
import com.belralio.mechatlibrary.bean.MCService;
import com.belralio.mechatlibrary.bean.MCTextMessage;
import com.belralio.mechatlibrary.ui.ConversationActivity;
import com.belralio.mechatlibrary.utils.MResource;
import com.belralio.mechatlibrary.utils.SpManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example, run here with Robolectric as the host app, against stubs/ChatServer.java:
 * mvn -q test -Dtest=ReadmeExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {

    @Test
    public void run() throws Exception {
        // Clears the SDK's statics and puts agent "Agent 1" of "Support" on duty, so the online
        // step below has an agent to be given.
        ServerHarness.reset();
        System.out.println("server: " + ServerHarness.url());
        Application context = RuntimeEnvironment.getApplication();

        Recorder init = new Recorder();
        MCClient.init(context, ServerHarness.APP_KEY, init);
        System.out.println("init: " + init.await());

        MCOnlineConfig config = new MCOnlineConfig();
        config.getConfig().put("name", "Tom");
        Recorder online = new Recorder();
        MCClient.getInstance().letUserOnline(online, config);
        // Recorder stores the service only when isVip is true. A false flag records Boolean.FALSE
        // and a failure records a String, so either one makes this cast throw and ends the run
        // here.
        MCService agent = (MCService) online.await();
        System.out.println("online: agent " + agent.getUsname() + " of " + agent.getUname());

        Recorder sent = new Recorder();
        MCClient.getInstance().sendMCMessage(new MCTextMessage("你好"), sent);
        MCMessage message = (MCMessage) sent.await();
        System.out.println("sent: " + message.getContent() + " " + message.getStatus());
        // The server files each visitor under the cookie the SDK sent, so the cookie the SDK saved
        // finds the same visitor record.
        String cookie = new SpManager(context).getCookie();
        System.out.println("the server holds: " + ServerHarness.visitor(cookie).getJSONArray("msgs"));

        MCClient.getInstance().startMCConversationActivity(config);
        // Robolectric records the started activity instead of launching it, and setup() then
        // builds that intent into a real screen.
        Intent intent = shadowOf(context).getNextStartedActivity();
        ConversationActivity screen = Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
        ListView list = screen.findViewById(MResource.getIdByName(screen, "id", "list"));
        // The adapter may still be null right after setup(), so the main looper is pumped until it
        // is set before getCount is read.
        ServerHarness.waitFor(() -> list.getAdapter() != null);
        TextView agentName = screen.findViewById(MResource.getTitleUsnameId(screen));
        System.out.println("screen: " + agentName.getText() + ", " + list.getAdapter().getCount() + " rows");
    }
}
