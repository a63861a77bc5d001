/*
 * Starts the chat server as a child JVM and talks to it over HTTP, both as the agent side and to
 * check what it stored. It also puts the SDK's static fields back to their starting values. The
 * server's URL and Process live in system properties rather than fields, so every test in the JVM
 * shares one server. A test calls reset first, which also starts the server on first use, then
 * waits for asynchronous results with waitFor, which pumps the Robolectric main looper.
 */
package com.belralio.mechatlibrary;

import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.belralio.mechatlibrary.bean.MCService;
import com.belralio.mechatlibrary.ui.ConversationActivity;
import com.belralio.mechatlibrary.utils.ChatSmileyParser;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts stubs/ChatServer.java once per test JVM on a loopback port and points the SDK at it
 * (-Dmechat.server), acts as the agent side, and clears the SDK's static state between tests.
 */
public final class ServerHarness {

    public static final String APP_KEY = "test-key";
    private static final String PROCESS = "mechat.server.process";

    private ServerHarness() {
    }

    public static String url() {
        // The first caller starts the server on a free port; later calls only read the property.
        if (System.getProperty("mechat.server") == null) {
            start(0);
        }
        return System.getProperty("mechat.server");
    }

    /** Starts the server on the port (0: a free one) and sets -Dmechat.server. */
    public static void start(int port) {
        try {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            // Uses the running JDK's single-file source launcher with the port and then the app
            // key as arguments. The relative path resolves against the working directory, so the
            // tests must run from the project root.
            Process process = new ProcessBuilder(java, "stubs/ChatServer.java", String.valueOf(port), APP_KEY)
                    .redirectErrorStream(true).start();
            // Blocks until the child prints its first line. Because stderr is merged in, an early
            // error message becomes this line and fails the check below.
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            if (line == null || !line.contains("http://127.0.0.1:")) {
                throw new IllegalStateException("ChatServer did not start: " + line);
            }
            System.setProperty("mechat.server", line.substring(line.indexOf("http://")));
            System.getProperties().put(PROCESS, process);
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stops the server; start(port()) brings it back on the same port. */
    public static void stop() throws InterruptedException {
        // Needs an earlier start, or process is null. The mechat.server property stays set, so
        // url() will not restart the server; callers bring it back with start(port()).
        Process process = (Process) System.getProperties().get(PROCESS);
        process.destroy();
        process.waitFor();
    }

    public static int port() {
        String url = url();
        return Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
    }

    /** A POST to the server (the agent side, or a check of what reached it). */
    public static JSONObject post(String path, String... keysAndValues) throws Exception {
        // Arguments alternate key and value, so an odd count indexes past the end, and only values
        // are URL-encoded. For example, ("online", "true", "usid", "s1") becomes
        // "online=true&usid=s1", and no arguments send an empty body.
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url() + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        // HttpURLConnection throws here on an error status, and a body that is not a JSON object
        // fails to parse, so either one ends the test with an exception.
        return new JSONObject(new String(read(connection.getInputStream()), "UTF-8"));
    }

    /** What the server holds for the visitor with this cookie. */
    public static JSONObject visitor(String cookie) throws Exception {
        return post("/agent/visitor", "cookie", cookie);
    }

    public static byte[] download(String url) throws Exception {
        return read(new URL(url).openStream());
    }

    /** Writes a one-colour picture of this size as a JPEG, as a camera or gallery would. */
    public static File jpeg(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        in.close();
        return out.toByteArray();
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round runs the tasks queued on the main looper, checks the condition, then sleeps
        // 10 ms so other threads can progress. After 20 s of wall-clock time, fail throws an
        // AssertionError.
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met in time");
    }

    /** The SDK keeps its state in statics; each test starts from a new host app. */
    public static void reset() throws Exception {
        url();
        set(MCClient.class, "instance", null);
        set(MCClient.class, "context", null);
        set(MCClient.class, "isInitSuc", false);
        set(MCClient.class, "isHasLetUserOnlineSuc", false);
        set(MCClient.class, "spManager", null);
        set(MCClient.class, "dbHelper", null);
        set(MCClient.class, "retryNum", 3);
        set(com.belralio.mechatlibrary.dao.MCMessageDBManager.class, "mInstance", null);
        set(com.belralio.mechatlibrary.dao.MCEventDBManger.class, "mInstance", null);
        set(MCMessageManager.class, "instance", null);
        set(ChatSmileyParser.class, "instance", null);
        MCService.setCurrentService(new MCService());
        ConversationActivity.isHasService = false;
        // Destroying the loader lets the next test call init again on a clean instance.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        // Restores the on-duty agent. The empty autoreply post clears the auto-reply message and
        // its delay, since the server takes both from parameters that are now absent.
        post("/agent/online", "online", "true", "usid", "s1", "usname", "Agent 1", "uname", "Support");
        post("/agent/autoreply");
    }

    /**
     * Handles static fields only, so null is the target. Primitive fields such as isInitSuc get
     * the boxed value unboxed by Field.set, and a misspelt name throws NoSuchFieldException.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
