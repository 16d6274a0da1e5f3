// Stand-in for the SDK's API server (the real ad server can't be had here): a plain JDK HttpServer on
// 127.0.0.1 that answers every path the SDK calls with JSON computed from the request and from a
// campaign file (see examples/publisher/campaigns.json), keeps its state in memory and records every
// request it received so tests can read what the SDK sent.
package com.zenvitec.buzzscreen.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * The campaign file is JSON with "settings" (the allocation settings), "campaigns" (campaign JSON as
 * the SDK reads it) and an optional "server" object (update_period, activity_period,
 * activity_type_filter). In every string of settings and campaigns the server fills
 * {@value #BASE_URL_PLACEHOLDER} with {@link #getBaseUrl()}, and, per allocation request, the
 * URL-encoded {{device_id}}, {{ifa}}, {{unit_id}} of the request and {{campaign_id}},
 * {{campaign_type}}, {{campaign_name}}, {{campaign_owner_id}}, {{campaign_is_media}} of the campaign.
 */
public class ApiServer {
    public static final String BASE_URL_PLACEHOLDER = "{{base_url}}";

    /** One request as received: method, path relative to the base URL (e.g. "init/"), decoded params. */
    public static final class Received {
        public final String method;
        public final String path;
        /** Query and body params; for a JSON body, its top-level keys (non-strings as JSON text). */
        public final Map<String, String> params;
        public final String body;
        /** Whether the request's check hash matched; null where nothing was checked. */
        public final Boolean checkMatched;

        Received(String method, String path, Map<String, String> params, String body, Boolean checkMatched) {
            this.method = method;
            this.path = path;
            this.params = Collections.unmodifiableMap(params);
            this.body = body;
            this.checkMatched = checkMatched;
        }

        public String param(String key) {
            return params.get(key);
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    private static final String[] CLICK_HASH_KEYS = {"device_id", "ifa", "unit_device_token", "unit_id",
            "campaign_id", "campaign_type", "campaign_name", "campaign_owner_id", "campaign_is_media",
            "slot", "reward", "base_reward"};
    private static final String[] IMPRESSION_HASH_KEYS = {"device_id", "ifa", "unit_device_token", "unit_id",
            "click_campaign_id", "click_campaign_type", "click_campaign_name", "click_campaign_owner_id",
            "click_campaign_is_media", "slot", "reward", "base_reward"};

    private final Map<String, Object> file;
    private final List<Received> received = new ArrayList<>();
    private final Map<String, Integer> deviceIds = new HashMap<>();
    private final Map<String, Map<String, String>> contentConfigs = new HashMap<>();
    private final Set<String> videoSessions = new HashSet<>();
    private int nextDeviceId = 1;
    private int requestCount = 0;
    private int clickCount = 0;
    private HttpServer server;

    @SuppressWarnings("unchecked")
    public ApiServer(File campaignFile) throws IOException {
        file = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(campaignFile.toPath()), StandardCharsets.UTF_8));
    }

    public ApiServer(String campaignFile) throws IOException {
        this(new File(campaignFile));
    }

    /** Starts on 127.0.0.1:port, or on a free port when port is 0. */
    public synchronized ApiServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/api/";
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public List<Received> requests() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Requests to one path, e.g. "allocation/" (leading and trailing slashes don't matter). */
    public List<Received> requests(String path) {
        List<Received> result = new ArrayList<>();
        for (Received r : requests()) {
            if (trimSlashes(r.path).equals(trimSlashes(path))) result.add(r);
        }
        return result;
    }

    public Received lastRequest(String path) {
        List<Received> list = requests(path);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    public void clearRequests() {
        synchronized (received) {
            received.clear();
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: ApiServer CAMPAIGN_FILE [PORT]");
            System.exit(2);
        }
        ApiServer apiServer = new ApiServer(args[0]).start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Serving " + apiServer.getBaseUrl());
    }

    // ---- request handling ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String uriPath = ex.getRequestURI().getPath();
            String path = uriPath.startsWith("/api/") ? uriPath.substring(5) : uriPath;
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            if (body.trim().startsWith("{")) {
                for (Map.Entry<String, Object> e : asMap(Json.parse(body)).entrySet()) {
                    Object v = e.getValue();
                    params.put(e.getKey(), v instanceof String ? (String) v : Json.write(v));
                }
            } else {
                parseForm(body, params);
            }

            String route = trimSlashes(path);
            Boolean check = null;
            if (route.equals("impression")) {
                check = checkMatches(params, IMPRESSION_HASH_KEYS);
            } else if (route.equals("click") || route.equals("external/click_redirect")) {
                check = checkMatches(params, CLICK_HASH_KEYS);
            }
            synchronized (received) {
                received.add(new Received(method, path, params, body, check));
            }

            if (route.startsWith("img/")) {
                sendPng(ex, route.substring(4));
                return;
            }
            if (route.equals("external/click_redirect")) {
                String target = params.get("redirect_url");
                if (target == null || target.isEmpty()) {
                    sendJson(ex, 400, obj("code", 400, "error", "redirect_url missing"));
                } else {
                    ex.getResponseHeaders().set("Location", target);
                    sendJson(ex, 302, obj("code", 302, "redirect_url", target));
                }
                return;
            }
            Object answer = answer(method, route, params, check);
            if (answer == null) {
                sendJson(ex, 404, obj("error", "unknown path " + path));
            } else {
                sendJson(ex, 200, answer);
            }
        } catch (RuntimeException e) {
            sendJson(ex, 500, obj("error", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private synchronized Object answer(String method, String route, Map<String, String> p, Boolean check) {
        Map<String, Object> server = asMap(file.get("server"));
        switch (route) {
            case "init": {
                String key = p.getOrDefault("android_id", "") + "|" + p.getOrDefault("ifa", "");
                Integer id = deviceIds.get(key);
                if (id == null) {
                    id = nextDeviceId++;
                    deviceIds.put(key, id);
                }
                return obj("code", 200, "device", obj("id", id));
            }
            case "allocation":
                return allocation(p);
            case "impression": {
                int reward = Boolean.FALSE.equals(check) ? 0 : toInt(p.get("reward"));
                return obj("code", Boolean.FALSE.equals(check) ? 403 : 200, "reward_received", reward);
            }
            case "click":
                return click(p, check);
            case "event":
            case "report_campaign":
            case "track":
                return obj("code", 200);
            case "activity": {
                String gudid = p.getOrDefault("gudid", "");
                if (gudid.isEmpty()) {
                    gudid = UUID.nameUUIDFromBytes(("gudid:" + p.getOrDefault("android_id", "") + ":"
                            + p.getOrDefault("ifa", "")).getBytes(StandardCharsets.UTF_8)).toString();
                }
                return obj("code", 200, "period", server.getOrDefault("activity_period", 600L),
                        "type_filter", server.getOrDefault("activity_type_filter", "all"), "gudid", gudid);
            }
            case "update_installed_apps":
                return obj("code", 200, "update_period", server.getOrDefault("update_period", 86400L));
            case "delete_device": {
                String deviceId = p.getOrDefault("device_id", "");
                boolean known = deviceIds.values().removeIf(id -> Integer.toString(id).equals(deviceId));
                contentConfigs.remove(deviceId);
                return known ? obj("code", 200) : obj("code", 404, "msg", "unknown device " + deviceId);
            }
            case "content/config": {
                String deviceId = p.getOrDefault("device_id", "");
                Map<String, String> configs = contentConfigs.computeIfAbsent(deviceId, k -> new LinkedHashMap<>());
                if (method.equals("POST")) {
                    configs.put(p.getOrDefault("type", ""), p.getOrDefault("config", ""));
                    return obj("code", 200, "status", "success");
                }
                Map<String, Object> result = obj("status", "success");
                result.putAll(configs);
                return result;
            }
            case "content/channels": {
                Map<String, Object> known = new LinkedHashMap<>();
                for (Object c : asList(file.get("campaigns"))) {
                    Map<String, Object> channel = asMap(asMap(c).get("channel"));
                    if (channel.get("id") != null) {
                        known.put(String.valueOf(channel.get("id")), obj("name", channel.getOrDefault("name", "")));
                    }
                }
                String ids = p.get("ids");
                if (ids == null) return obj("status", "success", "channels", known);
                Map<String, Object> channels = new LinkedHashMap<>();
                for (String id : ids.split(",")) {
                    if (known.containsKey(id.trim())) channels.put(id.trim(), known.get(id.trim()));
                }
                return obj("status", "success", "channels", channels);
            }
            case "video/postback": {
                boolean ok = videoSessions.contains(p.getOrDefault("session_id", "") + "|" + p.getOrDefault("cpy_video_id", ""));
                return ok ? obj("status", "ok") : obj("status", "fail", "msg", "unknown session");
            }
            case "video/playtime":
                return obj("code", 200, "status", "ok");
            default:
                return null;
        }
    }

    private Map<String, Object> allocation(Map<String, String> p) {
        Set<String> filteredChannels = new HashSet<>(Arrays.asList(p.getOrDefault("filter_channel_ids", "").split(",")));
        filteredChannels.remove("");
        Map<String, String> common = new HashMap<>();
        common.put("{{device_id}}", urlEncode(p.getOrDefault("device_id", "")));
        common.put("{{ifa}}", urlEncode(p.getOrDefault("ifa", "")));
        common.put("{{unit_id}}", urlEncode(p.getOrDefault("unit_id", "")));

        Map<String, Object> settings = asMap(fill(file.get("settings"), common));
        String pageDisplayRatio = p.get("page_display_ratio");
        if (pageDisplayRatio != null && !pageDisplayRatio.isEmpty()) {
            settings.put("page_display_ratio", pageDisplayRatio);
        }

        List<Object> campaigns = new ArrayList<>();
        for (Object o : asList(file.get("campaigns"))) {
            Map<String, Object> c = asMap(o);
            Object channelId = asMap(c.get("channel")).get("id");
            if (channelId != null && filteredChannels.contains(String.valueOf(channelId))) continue;
            Map<String, String> values = new HashMap<>(common);
            long ownerId = toInt(String.valueOf(c.get("owner_id")));
            values.put("{{campaign_id}}", urlEncode(String.valueOf(c.get("id"))));
            values.put("{{campaign_type}}", urlEncode(String.valueOf(c.getOrDefault("type", ""))));
            values.put("{{campaign_name}}", urlEncode(String.valueOf(c.getOrDefault("name", ""))));
            values.put("{{campaign_owner_id}}", ownerId > 0 ? Long.toString(ownerId) : "");
            values.put("{{campaign_is_media}}", Boolean.TRUE.equals(c.get("is_media")) ? "1" : "0");
            Map<String, Object> filled = asMap(fill(c, values));
            filled.remove("click_result");
            campaigns.add(filled);
        }
        return obj("request_id", Integer.toString(++requestCount), "settings", settings, "campaigns", campaigns);
    }

    /** A click URL from the file; a VIDEO campaign also gets the click result the player reads. */
    private Map<String, Object> click(Map<String, String> p, Boolean check) {
        int reward = Boolean.FALSE.equals(check) ? 0 : toInt(p.get("reward"));
        Map<String, Object> result = obj("code", 200, "reward_received", reward);
        Map<String, Object> campaign = null;
        for (Object c : asList(file.get("campaigns"))) {
            if (String.valueOf(asMap(c).get("id")).equals(p.get("campaign_id"))) campaign = asMap(c);
        }
        if (campaign == null) {
            return obj("code", 404, "msg", "unknown campaign " + p.get("campaign_id"));
        }
        if ("VIDEO".equals(asMap(campaign.get("creative")).get("type"))) {
            Map<String, Object> given = asMap(fill(campaign.get("click_result"), new HashMap<>()));
            String clickId = Integer.toString(++clickCount);
            String videoId = String.valueOf(given.getOrDefault("videoId", campaign.get("id")));
            String sessionId = md5("session:" + p.get("device_id") + ":" + campaign.get("id") + ":" + clickId);
            videoSessions.add(sessionId + "|" + videoId);
            result.put("rawDataClickId", clickId);
            result.put("lineitemId", String.valueOf(campaign.get("id")));
            result.put("unitId", p.getOrDefault("unit_id", ""));
            result.put("playtimeUrl", getBaseUrl() + "video/playtime/");
            result.put("postbackUrl", getBaseUrl() + "video/postback/");
            result.put("landingUrl", given.getOrDefault("landingUrl", ""));
            result.put("videoId", videoId);
            result.put("sessionId", sessionId);
            result.put("minimumTime", given.getOrDefault("minimumTime", 0L));
            result.put("visible_final", given.getOrDefault("visible_final", false));
        }
        return result;
    }

    /** Null when a field or the check is missing (accepted), else whether md5("buz:" + fields) matches. */
    private static Boolean checkMatches(Map<String, String> p, String[] keys) {
        StringBuilder sb = new StringBuilder("buz");
        for (String key : keys) {
            if (!p.containsKey(key)) return null;
            sb.append(':').append(p.get(key));
        }
        String check = p.get("check");
        if (check == null) return null;
        return md5(sb.toString()).equals(check);
    }

    /** A deep copy with the base URL and the given placeholders filled in every string. */
    private Object fill(Object value, Map<String, String> values) {
        if (value instanceof String) {
            String s = ((String) value).replace(BASE_URL_PLACEHOLDER, getBaseUrl());
            for (Map.Entry<String, String> e : values.entrySet()) s = s.replace(e.getKey(), e.getValue());
            return s;
        } else if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : asMap(value).entrySet()) copy.put(e.getKey(), fill(e.getValue(), values));
            return copy;
        } else if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object o : asList(value)) copy.add(fill(o, values));
            return copy;
        }
        return value;
    }

    // ---- responses ----

    private static void sendJson(HttpExchange ex, int status, Object json) throws IOException {
        byte[] bytes = Json.write(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        send(ex, status, bytes);
    }

    /** A solid PNG whose colour follows from the file name, e.g. img/101.png. */
    private static void sendPng(HttpExchange ex, String name) throws IOException {
        BufferedImage image = new BufferedImage(360, 640, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.55f, 0.85f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        send(ex, 200, out.toByteArray());
    }

    private static void send(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    // ---- helpers ----

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static String urlEncode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String trimSlashes(String s) {
        int start = 0, end = s.length();
        while (start < end && s.charAt(start) == '/') start++;
        while (end > start && s.charAt(end - 1) == '/') end--;
        return s.substring(start, end);
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        return map;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    /** Tiny JSON reader and writer: objects are LinkedHashMaps, arrays Lists, numbers Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.i != text.length()) throw json.error("trailing text");
            return value;
        }

        private Object value() {
            space();
            if (i >= s.length()) throw error("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                space();
                if (peek('}')) return map;
                do {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    map.put(key, value());
                    space();
                } while (peek(','));
                expect('}');
                return map;
            } else if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                space();
                if (peek(']')) return list;
                do {
                    list.add(value());
                    space();
                } while (peek(','));
                expect(']');
                return list;
            } else if (c == '"') {
                return string();
            } else if (s.startsWith("true", i)) {
                i += 4;
                return Boolean.TRUE;
            } else if (s.startsWith("false", i)) {
                i += 5;
                return Boolean.FALSE;
            } else if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(start, i);
            if (num.isEmpty()) throw error("unexpected character");
            return num.matches("-?\\d+") ? (Object) Long.parseLong(num) : (Object) Double.parseDouble(num);
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw error("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(e);
                }
            }
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private boolean peek(char c) {
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) throw error("expected '" + c + "'");
        }

        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException("JSON: " + message + " at " + i);
        }

        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(v, sb);
            return sb.toString();
        }

        private static void write(Object v, StringBuilder sb) {
            if (v == null) {
                sb.append("null");
            } else if (v instanceof String) {
                sb.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            } else if (v instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    write(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                for (int k = 0; k < ((List<?>) v).size(); k++) {
                    if (k > 0) sb.append(',');
                    write(((List<?>) v).get(k), sb);
                }
                sb.append(']');
            } else {
                sb.append(v);
            }
        }
    }
}
