/*
 * Stand-in for the servers the app talks to, which cannot be had here: the icpooch backend
 * (APIv1Client.BASE_URL, OAuth tokens, users, devices, treat drops, video sessions, minutes,
 * reset e-mail), the market-version service of AndroidQuery, the BlinkUp set-up cloud and the
 * device that claims its token, and the conference service that the SDK stand-in uses
 * (authorize, login, rooms). One small HTTP server on 127.0.0.1 with its state in memory;
 * every answer is computed from the requests it had. It logs each request in one line.
 *
 *   java standin.StandInServer PORT [ACCESS_TOKEN_LIFETIME_SECONDS] [MARKET_VERSION]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    private static final Pattern DEVICE_PATH =
            Pattern.compile("/api/v1/device/([^/]+)/(drop\\.json|video\\.json|video/([^/]+)\\.json|minutes/(-?\\d+))");

    private final HttpServer server;
    private volatile long tokenLifetimeMillis;
    private final String marketVersion;
    private final PrintStream log;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, JSONObject> users = new LinkedHashMap<>();          // e-mail -> user
    private final Map<String, String[]> accessTokens = new HashMap<>();           // token -> {e-mail, expiry}
    private final Map<String, String> refreshTokens = new HashMap<>();            // token -> e-mail
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();        // guid -> device
    private final Map<String, JSONObject> sessions = new LinkedHashMap<>();       // conference id -> session
    private final Map<String, JSONObject> setupTokens = new HashMap<>();          // BlinkUp token -> status
    private final Map<String, List<String>> rooms = new HashMap<>();              // room -> participants
    private final Map<String, String> sdkTokens = new HashMap<>();                // conference session -> user
    private final Map<String, JSONObject> frames = new HashMap<>();               // room/user -> latest frame

    public StandInServer(int port, long tokenLifetimeSeconds, String marketVersion, PrintStream log) throws IOException {
        this.tokenLifetimeMillis = tokenLifetimeSeconds * 1000;
        this.marketVersion = marketVersion;
        this.log = log;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        long lifetime = args.length > 1 ? Long.parseLong(args[1]) : 3600;
        String version = args.length > 2 ? args[2] : "1.0";
        new StandInServer(port, lifetime, version, System.out);
        System.out.println("[standin] listening on http://127.0.0.1:" + port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** How long the access tokens given from now on last. */
    public void setTokenLifetime(long seconds) {
        tokenLifetimeMillis = seconds * 1000;
    }

    public void stop() {
        server.stop(0);
    }

    /** An answer: the HTTP status and the JSON body. */
    private static final class Reply {
        final int code;
        final Object body;

        Reply(int code, Object body) {
            this.code = code;
            this.body = body;
        }
    }

    private static Reply ok(Object body) throws JSONException {
        return new Reply(200, body);
    }

    private static Reply error(int code, String message) throws JSONException {
        return new Reply(code, new JSONObject().put("errors", new JSONArray().put(message)));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        parseForm(readBody(exchange.getRequestBody()), params);
        Reply reply;
        try {
            synchronized (this) {
                reply = route(method, path, params, exchange.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (JSONException | RuntimeException e) {
            reply = new Reply(400, "{\"errors\":[" + JSONObject.quote("Bad request: " + e.getMessage()) + "]}");
        }
        byte[] body = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        log.println("[standin] " + method + " " + path + " " + reply.code + " " + reply.body);
    }

    private Reply route(String method, String path, Map<String, String> p, String authorization) throws JSONException {
        if (method.equals("POST") && path.equals("/oauth/token")) return token(p);
        if (method.equals("POST") && path.equals("/api/v1/register.json")) return register(p);
        if (method.equals("GET") && path.equals("/api/v1/reset.json")) return reset(p.get("username"));
        if (method.equals("GET") && path.equals("/api/market")) return ok(new JSONObject().put("version", marketVersion));
        if (path.startsWith("/blinkup/")) return blinkup(method, path, p);
        if (path.startsWith("/conference/")) return conference(method, path, p);

        String email = authenticate(authorization);
        if (email == null) return error(401, "Not authorized");
        if (method.equals("GET") && path.equals("/api/v1/user.json")) return ok(publicUser(users.get(email)));
        if (path.equals("/api/v1/devices.json")) {
            if (method.equals("GET")) return deviceList(email);
            if (method.equals("POST")) return createDevice(email, p);
        }
        Matcher m = DEVICE_PATH.matcher(path);
        if (m.matches()) {
            JSONObject device = devices.get(m.group(1));
            if (device == null || !device.getString("owner").equals(email)) return error(404, "Unknown device");
            String action = m.group(2);
            if (action.equals("drop.json") && method.equals("POST")) {
                device.put("drops", device.getInt("drops") + 1);
                log.println("[standin] treat dropped by " + device.getString("nickname") + ": " + device.getInt("drops") + " in all");
                return ok(new JSONObject().put("guid", device.getString("guid")).put("drops", device.getInt("drops")));
            }
            if (action.equals("video.json") && method.equals("POST")) return startSession(device);
            if (action.equals("video.json") && method.equals("GET")) return waitingSession(device);
            if (m.group(3) != null && method.equals("PATCH")) return updateSession(device, m.group(3), p);
            if (m.group(4) != null && method.equals("POST")) {
                device.put("minutes", device.getInt("minutes") + Integer.parseInt(m.group(4)));
                return ok(new JSONObject().put("guid", device.getString("guid")).put("minutes", device.getInt("minutes")));
            }
        }
        return error(404, "No such path: " + method + " " + path);
    }

    // ---- accounts and tokens ----

    private Reply register(Map<String, String> p) throws JSONException {
        String email = p.getOrDefault("user[email]", "").trim().toLowerCase(Locale.US);
        String password = p.getOrDefault("user[new_password][password]", "");
        List<String> errors = new ArrayList<>();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.add("Email is invalid");
        else if (users.containsKey(email)) errors.add("Email has already been taken");
        if (p.getOrDefault("user[fname]", "").isEmpty()) errors.add("First name can't be blank");
        if (p.getOrDefault("user[lname]", "").isEmpty()) errors.add("Last name can't be blank");
        if (password.isEmpty()) errors.add("Password can't be blank");
        if (!password.equals(p.get("user[new_password][confirm_password]"))) errors.add("Password confirmation doesn't match");
        if (!errors.isEmpty()) return new Reply(422, new JSONObject().put("errors", new JSONArray(errors)));
        JSONObject user = new JSONObject()
                .put("id", String.valueOf(users.size() + 1))
                .put("email", email)
                .put("fname", p.get("user[fname]"))
                .put("lname", p.get("user[lname]"))
                .put("password", password);
        users.put(email, user);
        return ok(publicUser(user));
    }

    private static JSONObject publicUser(JSONObject user) throws JSONException {
        return new JSONObject().put("id", user.get("id")).put("email", user.get("email"))
                .put("fname", user.get("fname")).put("lname", user.get("lname"));
    }

    private Reply token(Map<String, String> p) throws JSONException {
        String email;
        if ("password".equals(p.get("grant_type"))) {
            email = p.getOrDefault("username", "").trim().toLowerCase(Locale.US);
            JSONObject user = users.get(email);
            if (user == null || !user.getString("password").equals(p.get("password")))
                return oauthError("Invalid e-mail or password");
        } else if ("refresh_token".equals(p.get("grant_type"))) {
            email = refreshTokens.remove(p.getOrDefault("refresh_token", ""));
            if (email == null) return oauthError("The refresh token is invalid");
        } else {
            return oauthError("Unsupported grant type");
        }
        log.println("[standin] token grant " + p.get("grant_type") + " for " + email);
        String access = newId(32);
        String refresh = newId(32);
        accessTokens.put(access, new String[] {email, String.valueOf(System.currentTimeMillis() + tokenLifetimeMillis)});
        refreshTokens.put(refresh, email);
        return ok(new JSONObject().put("access_token", access).put("refresh_token", refresh)
                .put("token_type", "bearer").put("expires_in", tokenLifetimeMillis / 1000));
    }

    private static Reply oauthError(String description) throws JSONException {
        return new Reply(401, new JSONObject().put("error", "invalid_grant").put("error_description", description)
                .put("errors", new JSONArray().put(description)));
    }

    private String authenticate(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        String[] token = accessTokens.get(authorization.substring(7));
        if (token == null || Long.parseLong(token[1]) < System.currentTimeMillis()) return null;
        return token[0];
    }

    private Reply reset(String email) throws JSONException {
        email = email == null ? "" : email.trim().toLowerCase(Locale.US);
        if (!users.containsKey(email)) return error(404, "No account for " + email);
        log.println("[standin] reset e-mail sent to " + email);
        return ok(new JSONObject().put("message", "Password reset instructions were sent to " + email));
    }

    // ---- devices and video sessions ----

    private Reply deviceList(String email) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject device : devices.values()) {
            if (device.getString("owner").equals(email)) list.put(publicDevice(device));
        }
        return ok(new JSONObject().put("devices", list));
    }

    private Reply createDevice(String email, Map<String, String> p) throws JSONException {
        String nickname = p.getOrDefault("device[nickname]", "").trim();
        String agentUrl = p.getOrDefault("device[metadata][electric_imp_agent_url]", "");
        if (nickname.isEmpty()) return error(422, "Nickname can't be blank");
        if (agentUrl.isEmpty()) return error(422, "Agent url can't be blank");
        JSONObject device = new JSONObject()
                .put("id", String.valueOf(devices.size() + 1))
                .put("guid", newId(16))
                .put("nickname", nickname)
                .put("agent_url", agentUrl)
                .put("impee_id", p.getOrDefault("device[metadata][electric_imp_impee_id]", ""))
                .put("plan_id", p.getOrDefault("device[metadata][plan_id]", ""))
                .put("owner", email)
                .put("drops", 0)
                .put("minutes", 0);
        devices.put(device.getString("guid"), device);
        return ok(publicDevice(device));
    }

    private static JSONObject publicDevice(JSONObject device) throws JSONException {
        JSONObject copy = new JSONObject(device.toString());
        copy.remove("owner");
        return copy;
    }

    private Reply startSession(JSONObject device) throws JSONException {
        String conferenceId = device.getString("guid") + "-" + newId(8);
        JSONObject session = new JSONObject()
                .put("elviria_conference_id", conferenceId)
                .put("guid", device.getString("guid"))
                .put("status", "WAITING");
        sessions.put(conferenceId, session);
        return ok(session);
    }

    /** Hands a session that a caller started to the polling device, once. */
    private Reply waitingSession(JSONObject device) throws JSONException {
        for (JSONObject session : sessions.values()) {
            if (session.getString("guid").equals(device.getString("guid")) && session.getString("status").equals("WAITING")) {
                session.put("status", "ANSWERED");
                return ok(session);
            }
        }
        return error(404, "No video session waiting");
    }

    private Reply updateSession(JSONObject device, String conferenceId, Map<String, String> p) throws JSONException {
        JSONObject session = sessions.get(conferenceId);
        if (session == null || !session.getString("guid").equals(device.getString("guid")))
            return error(404, "Unknown video session");
        session.put("status", p.getOrDefault("video[status]", session.getString("status")));
        session.put("status_message", p.getOrDefault("video[status_message]", ""));
        for (String time : new String[] {"started_at", "ended_at"}) {
            if (p.containsKey("video[" + time + "]")) session.put(time, p.get("video[" + time + "]"));
        }
        return ok(session);
    }

    // ---- BlinkUp cloud and the device ----

    private Reply blinkup(String method, String path, Map<String, String> p) throws JSONException {
        if (method.equals("POST") && path.equals("/blinkup/tokens")) {
            // Any api_key that is not blank gets a set-up token here, whereas the real BlinkUp
            // cloud issues tokens only for API keys it has given out and rejects all others.
            if (p.getOrDefault("api_key", "").trim().isEmpty()) return error(401, "Invalid API key");
            String token = newId(16);
            setupTokens.put(token, new JSONObject().put("token", token));
            return ok(setupTokens.get(token));
        }
        if (method.equals("GET") && path.startsWith("/blinkup/tokens/")) {
            JSONObject status = setupTokens.get(path.substring("/blinkup/tokens/".length()));
            return status == null ? error(404, "Unknown set-up token") : ok(status);
        }
        if (method.equals("POST") && path.equals("/blinkup/flash")) {
            // the device sees the flash: with a network to join, it claims the token
            JSONObject status = setupTokens.get(p.getOrDefault("token", ""));
            if (status == null) return error(404, "Unknown set-up token");
            // Here the token is claimed as soon as the ssid is not empty: no network is joined and
            // no other field of the flash is checked. A real device claims its token only after it
            // has joined the flashed network and reached the cloud, so Wi-Fi details that would
            // fail on a real device still end in a claimed token here.
            if (p.getOrDefault("ssid", "").isEmpty()) return error(422, "The flash held no network");
            String impeeId = newId(12);
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            status.put("claimed_at", iso.format(new Date()))
                    .put("impee_id", impeeId)
                    .put("agent_url", url() + "/agent/" + impeeId)
                    .put("plan_id", "plan-" + newId(6))
                    .put("ssid", p.get("ssid"));
            return ok(status);
        }
        return error(404, "No such path: " + method + " " + path);
    }

    // ---- conference service ----

    private Reply conference(String method, String path, Map<String, String> p) throws JSONException {
        if (path.equals("/conference/authorize")) {
            if (p.getOrDefault("app_token", "").trim().isEmpty()) return error(401, "Invalid application token");
            log.println("[standin] SDK authorized: app " + p.get("app_version") + " on " + p.get("device"));
            return ok(new JSONObject().put("authorized", true));
        }
        if (path.equals("/conference/login")) {
            String user = p.getOrDefault("user", "");
            if (user.isEmpty()) return error(401, "No user name");
            String session = newId(16);
            sdkTokens.put(session, user);
            return ok(new JSONObject().put("id", user).put("session", session));
        }
        String[] parts = path.split("/");  // "", "conference", room[, action]
        if (parts.length < 3) return error(404, "No room named");
        List<String> room = rooms.computeIfAbsent(parts[2], k -> new ArrayList<>());
        if (parts.length == 4 && parts[3].equals("frame") && method.equals("GET")) {
            JSONObject frame = frames.get(parts[2] + "/" + p.get("user"));
            return frame == null ? error(404, "No video from " + p.get("user")) : ok(frame);
        }
        if (parts.length == 4) {
            String user = sdkTokens.get(p.getOrDefault("session", ""));
            if (user == null) return error(401, "Not logged in");
            if (parts[3].equals("join") && !room.contains(user)) room.add(user);
            if (parts[3].equals("leave")) room.remove(user);
            if (parts[3].equals("frame")) {
                // the latest video frame that a participant sent
                frames.put(parts[2] + "/" + user, new JSONObject().put("width", Integer.parseInt(p.get("width")))
                        .put("height", Integer.parseInt(p.get("height"))).put("pixels", p.get("pixels")));
            }
        }
        return ok(new JSONObject().put("room", parts[2]).put("participants", new JSONArray(room)));
    }

    // ---- helpers ----

    private String newId(int length) {
        StringBuilder id = new StringBuilder();
        while (id.length() < length) id.append(Integer.toHexString(random.nextInt(16)));
        return id.toString();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }
}
