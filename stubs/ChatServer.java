/*
 * ChatServer: a stand-in for the SDK's customer-service back end, which no machine here can reach.
 * It is not that back end: it is a small working replacement, written from what the SDK's code
 * sends and reads, that keeps its state in memory and listens on 127.0.0.1.
 *
 *   java stubs/ChatServer.java <port> <appKey>...     (port 0 picks a free one)
 *
 * It prints "ChatServer listening on http://127.0.0.1:<port>"; point the SDK at it with
 * -Dmechat.server=http://127.0.0.1:<port> (see HttpUtils). Every answer is a JSON object with
 * "success" unless said otherwise; a key whose value is unknown is left out, never sent as null.
 *
 * Visitor side (the SDK), by path:
 *   GET  /sdk/getunitid/        appkey ("key" or "key:name")  -> unitid; success false for an unknown key
 *   POST /sdk/visit             cookie, unitid
 *   POST /mobile/online         unitid, cookie, appkey, appUser, config fields, extraParams
 *                               -> agent fields, timestamp, urspmsg, ursptime (s); success false: no agent online
 *   POST /mobile/keeponline     unitid, cookie, ...                 (the visitor goes offline)
 *   GET  /mobile/getEvents      mobileid (the cookie), unitid, length -> events, oldest first
 *   POST /mobile/getMsgs        cookie, unitid, length              -> msgs, oldest first
 *   POST /mobile/received       cookie, unitid, msgids ("m3,m2,")
 *   POST /mobile/sendMsg        usid, cookie, unitid, content, type (image|voice), mediaUrl
 *                               -> msgid, createdTime; usname, usid, usavatar when another agent took over
 *   POST /mobile/inputting      unitid, usid, cookie, content
 *   POST /mobile/poll           unitid, cookie -> events: what the agent side did since the last poll
 *                               (held open up to 20 s until there is something)
 *   POST /unit/createleavemsg/  unitid, content, referer, cookie, contact, type, mediaUrl
 *   GET  /qiniu/image/uptoken/  unitid -> token; success false for an unknown unitid
 *   POST /                      multipart: token, key, file -> {"key"}; a bad token gives 401
 *   POST /upload/<length>       the block's bytes -> ctx
 *   POST /mkfile/<length>       "ctx1,ctx2" -> file (the blocks joined, <length> bytes in all)
 *   GET  /<key or file>         the uploaded bytes, unchanged (the display URL)
 *
 * Agent side, for runs and tests:
 *   POST /agent/send       cookie, content | type (1 picture, 2 recording) and url -> msgid
 *   POST /agent/inputting  cookie
 *   POST /agent/redirect   cookie, usid, usname, usavatar, uname
 *   POST /agent/online     online (true|false); usid, usname, usavatar, uname make that the agent on duty
 *   POST /agent/autoreply  msg, seconds (handed out by online)
 *   GET  /agent/visitor    cookie -> what the server holds for the visitor
 *
 * JSON shapes shared with JsonObjectUtils:
 *   agent    {"usid", "usname", "usavatar", "uname"}
 *   message  {"msgid", "type": 0 text | 1 picture | 2 recording, "content", "createdTime" (ms),
 *             "fromName", "status": "arrived", "direction": 0 sent by the visitor | 1 received,
 *             "picUrl" | "voiceUrl"}
 *   event    {"id", "type": "alloc_us" | "re_alloc_us" | "redirect", "createdTime" (ms), "usname",
 *             "usid", "avatarUrl", and for a redirect "redirectUsname", "redirectUsid", "redirectAvatarUrl"}
 *   poll     {"success", "events": [{"event": "message", "msg": message} | {"event": "inputting"}
 *             | {"event": "redirect", "id", "createdTime", "service": agent}]}
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

public class ChatServer {

    private static final long POLL_HOLD_TIME = 20000;

    private final Set<String> appKeys;
    private final Map<String, String> unitIds = new HashMap<>();
    private final Map<String, Visitor> visitors = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, byte[]> blocks = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private Map<String, Object> onDuty = agent("s1", "Agent 1", null, "Support");
    private boolean agentOnline = true;
    private String autoReply;
    private String autoReplySeconds;
    private int counter = 0;

    private static class Visitor {
        String cookie;
        String unitid;
        boolean visited;
        boolean online;
        Map<String, Object> agent;
        String inputting;
        Map<String, String> config;
        final List<Object> msgs = new ArrayList<>();
        final List<Object> events = new ArrayList<>();
        final List<Object> leaveMsgs = new ArrayList<>();
        final List<Object> received = new ArrayList<>();
        final List<Object> pending = new ArrayList<>();
    }

    ChatServer(List<String> appKeys) {
        this.appKeys = new HashSet<>(appKeys);
    }

    public static void main(String[] args) throws IOException {
        ChatServer chatServer = new ChatServer(Arrays.asList(args).subList(1, args.length));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 50);
        http.createContext("/", chatServer::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.out.println("ChatServer listening on http://127.0.0.1:" + http.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            Map<String, byte[]> parts = new HashMap<>();
            if (contentType.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            } else if (contentType.startsWith("multipart/form-data")) {
                parts = parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9));
                for (Map.Entry<String, byte[]> part : parts.entrySet()) {
                    params.put(part.getKey(), new String(part.getValue(), StandardCharsets.UTF_8));
                }
            }
            Object answer;
            if (path.equals("/mobile/poll")) {
                answer = poll(params);
            } else {
                synchronized (this) {
                    answer = route(path, params, body, parts);
                }
            }
            if (answer instanceof byte[]) {
                send(exchange, 200, "application/octet-stream", (byte[]) answer);
            } else if (answer == null) {
                send(exchange, 404, "application/json", json(map("success", false, "error", "not found")));
            } else if (answer instanceof Integer) {
                send(exchange, (Integer) answer, "application/json", json(map("error", "refused")));
            } else {
                send(exchange, 200, "application/json; charset=utf-8", json(answer));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "application/json", json(map("success", false, "error", String.valueOf(e))));
        }
    }

    private Object route(String path, Map<String, String> p, byte[] body, Map<String, byte[]> parts) {
        switch (path) {
            case "/sdk/getunitid/": {
                String appkey = String.valueOf(p.get("appkey"));
                if (!appKeys.contains(appkey.split(":", 2)[0])) {
                    return map("success", false);
                }
                return map("success", true, "unitid", unitIds.computeIfAbsent(appkey, k -> "u" + (unitIds.size() + 1)));
            }
            case "/sdk/visit": {
                if (!unitIds.containsValue(p.get("unitid"))) {
                    return map("success", false);
                }
                visitor(p.get("cookie"), p.get("unitid")).visited = true;
                return map("success", true);
            }
            case "/mobile/online": {
                if (!unitIds.containsValue(p.get("unitid")) || !agentOnline) {
                    return map("success", false);
                }
                Visitor v = visitor(p.get("cookie"), p.get("unitid"));
                v.online = true;
                v.agent = onDuty;
                v.config = p;
                Map<String, Object> event = event("alloc_us", onDuty);
                v.events.add(event);
                Map<String, Object> answer = new LinkedHashMap<>(onDuty);
                answer.put("success", true);
                answer.put("timestamp", event.get("createdTime"));
                answer.put("urspmsg", autoReply);
                answer.put("ursptime", autoReplySeconds);
                return answer;
            }
            case "/mobile/keeponline": {
                visitor(p.get("cookie"), p.get("unitid")).online = false;
                return map("success", true);
            }
            case "/mobile/getEvents":
                return map("success", true, "events", last(visitor(p.get("mobileid"), p.get("unitid")).events, p.get("length")));
            case "/mobile/getMsgs":
                return map("success", true, "msgs", last(visitor(p.get("cookie"), p.get("unitid")).msgs, p.get("length")));
            case "/mobile/received": {
                Visitor v = visitor(p.get("cookie"), p.get("unitid"));
                for (String id : String.valueOf(p.get("msgids")).split(",")) {
                    if (!id.isEmpty()) {
                        v.received.add(id);
                    }
                }
                return map("success", true);
            }
            case "/mobile/sendMsg": {
                Visitor v = visitor(p.get("cookie"), p.get("unitid"));
                if (v.agent == null || !agentOnline) {
                    return map("success", false);
                }
                if (v.agent != onDuty) {
                    v.agent = onDuty;
                    v.events.add(event("re_alloc_us", onDuty));
                }
                Map<String, Object> msg = message(mediaType(p.get("type")), p.get("content"), p.get("mediaUrl"), 0, null);
                msg.put("status", "arrived");
                v.msgs.add(msg);
                Map<String, Object> answer = map("success", true, "msgid", msg.get("msgid"), "createdTime", msg.get("createdTime"));
                if (!String.valueOf(v.agent.get("usid")).equals(p.get("usid"))) {
                    answer.put("usname", v.agent.get("usname"));
                    answer.put("usid", v.agent.get("usid"));
                    answer.put("usavatar", v.agent.get("usavatar"));
                }
                return answer;
            }
            case "/mobile/inputting": {
                visitor(p.get("cookie"), p.get("unitid")).inputting = p.get("content");
                return map("success", true);
            }
            case "/unit/createleavemsg/": {
                if (!unitIds.containsValue(p.get("unitid"))) {
                    return map("success", false);
                }
                Map<String, Object> msg = message(mediaType(p.get("type")), p.get("content"), p.get("mediaUrl"), 0, null);
                msg.put("contact", p.get("contact"));
                visitor(p.get("cookie"), p.get("unitid")).leaveMsgs.add(msg);
                return map("success", true, "msgid", msg.get("msgid"));
            }
            case "/qiniu/image/uptoken/": {
                if (!unitIds.containsValue(p.get("unitid"))) {
                    return map("success", false);
                }
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                return map("success", true, "token", token);
            }
            case "/": {
                // Any token this process handed out is accepted for any key for as long as the
                // process runs, whereas a Qiniu upload token is signed and carries its own
                // deadline and bucket scope.
                if (!tokens.contains(p.get("token")) || parts.get("file") == null) {
                    return 401;
                }
                // A form with no key part stores the bytes under a null key here, whereas Qiniu
                // names a file sent without a key after its hash.
                files.put(p.get("key"), parts.get("file"));
                // The answer carries only the key, whereas Qiniu's default form-upload answer also
                // carries the file's hash.
                return map("key", p.get("key"));
            }
            case "/agent/send": {
                Visitor v = visitors.get(p.get("cookie"));
                if (v == null || v.agent == null) {
                    return map("success", false);
                }
                Map<String, Object> msg = message(Integer.parseInt(p.getOrDefault("type", "0")), p.get("content"), p.get("url"), 1, (String) v.agent.get("usname"));
                msg.put("status", "arrived");
                v.msgs.add(msg);
                return push(v, map("event", "message", "msg", msg), map("success", true, "msgid", msg.get("msgid")));
            }
            case "/agent/inputting": {
                Visitor v = visitors.get(p.get("cookie"));
                return v == null ? map("success", false) : push(v, map("event", "inputting"), map("success", true));
            }
            case "/agent/redirect": {
                Visitor v = visitors.get(p.get("cookie"));
                if (v == null || v.agent == null) {
                    return map("success", false);
                }
                Map<String, Object> to = agent(p.get("usid"), p.get("usname"), p.get("usavatar"), p.get("uname"));
                Map<String, Object> event = event("redirect", v.agent);
                event.put("redirectUsname", to.get("usname"));
                event.put("redirectUsid", to.get("usid"));
                event.put("redirectAvatarUrl", to.get("usavatar"));
                v.events.add(event);
                v.agent = to;
                return push(v, map("event", "redirect", "id", event.get("id"), "createdTime", event.get("createdTime"), "service", to),
                        map("success", true, "id", event.get("id")));
            }
            case "/agent/online": {
                agentOnline = Boolean.parseBoolean(p.get("online"));
                if (p.get("usid") != null) {
                    onDuty = agent(p.get("usid"), p.get("usname"), p.get("usavatar"), p.get("uname"));
                }
                return map("success", true);
            }
            case "/agent/autoreply": {
                autoReply = p.get("msg");
                autoReplySeconds = p.get("seconds");
                return map("success", true);
            }
            case "/agent/visitor": {
                Visitor v = visitors.get(p.get("cookie"));
                if (v == null) {
                    return map("success", false);
                }
                return map("success", true, "unitid", v.unitid, "visited", v.visited, "online", v.online, "agent", v.agent,
                        "config", v.config, "inputting", v.inputting, "msgs", v.msgs, "events", v.events,
                        "leaveMsgs", v.leaveMsgs, "received", v.received);
            }
            default:
                if (path.startsWith("/upload/")) {
                    if (body.length != Integer.parseInt(path.substring(8))) {
                        return map("success", false);
                    }
                    String ctx = "c" + (++counter);
                    blocks.put(ctx, body);
                    return map("success", true, "ctx", ctx);
                }
                if (path.startsWith("/mkfile/")) {
                    ByteArrayOutputStream file = new ByteArrayOutputStream();
                    for (String ctx : new String(body, StandardCharsets.UTF_8).split(",")) {
                        byte[] block = blocks.get(ctx);
                        if (block == null) {
                            return map("success", false);
                        }
                        file.writeBytes(block);
                    }
                    if (file.size() != Integer.parseInt(path.substring(8))) {
                        return map("success", false);
                    }
                    String name = "voice-" + (++counter) + ".amr";
                    files.put(name, file.toByteArray());
                    return map("success", true, "file", name);
                }
                return files.get(path.substring(1));
        }
    }

    //长轮询：有新内容或超时后返回
    private Object poll(Map<String, String> p) throws InterruptedException {
        long deadline = System.currentTimeMillis() + POLL_HOLD_TIME;
        synchronized (this) {
            Visitor v = visitor(p.get("cookie"), p.get("unitid"));
            while (v.pending.isEmpty() && System.currentTimeMillis() < deadline) {
                wait(Math.max(1, deadline - System.currentTimeMillis()));
            }
            List<Object> events = new ArrayList<>(v.pending);
            v.pending.clear();
            return map("success", true, "events", events);
        }
    }

    private Object push(Visitor v, Map<String, Object> item, Object answer) {
        v.pending.add(item);
        notifyAll();
        return answer;
    }

    private Visitor visitor(String cookie, String unitid) {
        Visitor v = visitors.computeIfAbsent(String.valueOf(cookie), c -> new Visitor());
        v.cookie = cookie;
        if (unitid != null) {
            v.unitid = unitid;
        }
        return v;
    }

    private static Map<String, Object> agent(String usid, String usname, String usavatar, String uname) {
        return map("usid", usid, "usname", usname, "usavatar", usavatar, "uname", uname);
    }

    private Map<String, Object> event(String type, Map<String, Object> agent) {
        return map("id", "e" + (++counter), "type", type, "createdTime", System.currentTimeMillis(),
                "usname", agent.get("usname"), "usid", agent.get("usid"), "avatarUrl", agent.get("usavatar"));
    }

    private Map<String, Object> message(int type, String content, String url, int direction, String fromName) {
        return map("msgid", "m" + (++counter), "type", type, "content", content, "createdTime", System.currentTimeMillis(),
                "fromName", fromName, "direction", direction, type == 1 ? "picUrl" : "voiceUrl", type == 0 ? null : url);
    }

    private static int mediaType(String type) {
        return "image".equals(type) ? 1 : "voice".equals(type) ? 2 : 0;
    }

    private static List<Object> last(List<Object> list, String length) {
        long n = Math.min(list.size(), Long.parseLong(length == null ? "20" : length));
        return new ArrayList<>(list.subList((int) (list.size() - n), list.size()));
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] delimiter = ("--" + boundary.replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("name=\"") + 6;
            String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
            parts.put(name, Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] json(Object value) {
        StringBuilder out = new StringBuilder();
        writeJson(out, value);
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void writeJson(StringBuilder out, Object value) {
        if (value instanceof Map) {
            out.append('{');
            String comma = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (e.getValue() != null) {
                    out.append(comma);
                    writeJson(out, e.getKey());
                    out.append(':');
                    writeJson(out, e.getValue());
                    comma = ",";
                }
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            String comma = "";
            for (Object item : (List<?>) value) {
                out.append(comma);
                writeJson(out, item);
                comma = ",";
            }
            out.append(']');
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else {
            out.append('"');
            for (char c : String.valueOf(value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
