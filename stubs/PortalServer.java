package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the training portal's REST server. The real portal can't be had, so this small
 * plain-JDK server (com.sun.net.httpserver) answers every URL in com.braravo.config.Endpoints
 * under the same relative path (resources/login, api/intern/school, refreshtoken, appversion, ...)
 * with the methods, parameters, headers and JSON shapes the app sends and parses.
 *
 * State lives in memory, seeded at start (see seed()); every answer is computed from that state
 * and the request. Parameters come form-urlencoded in the body (POST, PUT) or in the query string
 * (GET). Every api/* call needs a valid, unexpired X-token header, else HTTP 401
 * {"error":true,"message":"Expired token"}.
 *
 * Run: java stubs/PortalServer.java [port]    In tests: PortalServer.start(0) ... stop().
 * Token lifetimes: fields tokenLifetimeMillis / refreshLifetimeMillis, defaults read from the
 * system properties portal.tokenLifetimeMillis / portal.refreshLifetimeMillis.
 */
public class PortalServer {

    /** One portal account. Roles 1-3 are supervisors/admins, role 4 is an intern. */
    public static class User {
        public String username, password, fullName, email, faculty, department, phone;
        public int role;
        // intern only
        public String indexNumber, sessionId, region, supervisor;
        public boolean supervised;
        public String fcmKey;

        public User(String username, String password, int role, String fullName, String email,
                    String faculty, String department) {
            this.username = username;
            this.password = password;
            this.role = role;
            this.fullName = fullName;
            this.email = email;
            this.faculty = faculty;
            this.department = department;
        }

        public boolean isIntern() {
            return role == 4;
        }
    }

    private static class Token {
        final String username;
        final long expiresAt;

        Token(String username, long expiresAt) {
            this.username = username;
            this.expiresAt = expiresAt;
        }
    }

    public static final String INTERN = "5191040123";
    public static final String INTERN2 = "5191040124";
    public static final String SUPERVISOR = "supervisor1";
    public static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public long tokenLifetimeMillis = Long.getLong("portal.tokenLifetimeMillis", 60 * 60 * 1000L);
    public long refreshLifetimeMillis = Long.getLong("portal.refreshLifetimeMillis", 7 * 24 * 60 * 60 * 1000L);

    // State; keyed by username where per user. Reads and writes from tests should hold the
    // server's lock (the accessors below do).
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, String> sessions = new LinkedHashMap<>();             // id -> session_name
    public final Map<String, Map<String, String>> schools = new HashMap<>();
    public final Map<String, Map<String, String>> mentors = new HashMap<>();
    public final Map<String, Map<String, String>> headmasters = new HashMap<>();
    public final List<Map<String, Object>> notices = new ArrayList<>();
    public final Map<String, String[]> versions = new LinkedHashMap<>();           // name -> {status, message}
    public String regStart, regEnd;                                                // null: no period set

    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Token> refreshTokens = new HashMap<>();
    private int nextNoticeId = 1;
    private HttpServer http;

    public PortalServer() {
        seed();
    }

    private void seed() {
        User sup = new User(SUPERVISOR, "super123", 1, "Kwame Mensah", "k.mensah@portal.edu.gh",
                "Faculty of Science Education", "Mathematics Education");
        sup.phone = "0201112223";
        User intern = new User(INTERN, "intern123", 4, "Ama Serwaa Owusu", "ama.owusu@portal.edu.gh",
                "Faculty of Science Education", "Mathematics Education");
        intern.indexNumber = INTERN;
        intern.sessionId = "1";
        intern.region = "Bono East";
        intern.supervisor = SUPERVISOR;
        intern.phone = "0241234567";
        User intern2 = new User(INTERN2, "intern456", 4, "Yaw Boateng", "yaw.boateng@portal.edu.gh",
                "Faculty of Science Education", "Mathematics Education");
        intern2.indexNumber = INTERN2;
        intern2.sessionId = "1";
        intern2.region = "Greater Accra";
        intern2.supervisor = SUPERVISOR;
        intern2.phone = "0551234567";
        for (User u : new User[]{sup, intern, intern2}) users.put(u.username, u);

        sessions.put("1", "2023/2024");
        sessions.put("2", "2024/2025");

        LocalDateTime now = LocalDateTime.now().withNano(0);
        regStart = now.minusDays(1).format(TIME);
        regEnd = now.plusDays(30).format(TIME);

        versions.put("3.0.5", new String[]{"current", ""});
        versions.put("3.0.4", new String[]{"outdated", "A new version is available with bug fixes."});
        versions.put("2.0.0", new String[]{"DISCONTINUED", "This version is no longer supported."});
    }

    // ---------------------------------------------------------------- lifecycle

    public static PortalServer start(int port) throws IOException {
        PortalServer server = new PortalServer();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Base URL the app should use, e.g. "http://127.0.0.1:8099/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        PortalServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("Portal stand-in listening on " + server.baseUrl());
        for (User u : server.users.values()) {
            System.out.println("  role " + u.role + "  username " + u.username + "  password " + u.password
                    + (u.isIntern() ? "  (index " + u.indexNumber + ", session " + u.sessionId
                    + ", region " + u.region + ", supervisor " + u.supervisor + ")" : ""));
        }
    }

    // ---------------------------------------------------------------- test accessors

    public synchronized User user(String username) {
        return users.get(username);
    }

    public synchronized String fcmKey(String username) {
        return users.get(username).fcmKey;
    }

    public synchronized boolean isSupervised(String indexNumber) {
        return users.get(indexNumber).supervised;
    }

    public synchronized void setVersionStatus(String version, String status, String message) {
        versions.put(version, new String[]{status, message == null ? "" : message});
    }

    /** Dates as "yyyy-MM-dd HH:mm:ss". */
    public synchronized void setRegistrationPeriod(String start, String end) {
        regStart = start;
        regEnd = end;
    }

    public synchronized void clearRegistrationPeriod() {
        regStart = null;
        regEnd = null;
    }

    public synchronized Map<String, String> school(String username) {
        return schools.get(username);
    }

    public synchronized Map<String, String> mentor(String username) {
        return mentors.get(username);
    }

    public synchronized Map<String, String> headmaster(String username) {
        return headmasters.get(username);
    }

    public synchronized List<Map<String, Object>> notices() {
        return new ArrayList<>(notices);
    }

    /** Makes every access token issued so far expired (refresh tokens stay valid). */
    public synchronized void expireAccessTokens() {
        accessTokens.replaceAll((k, t) -> new Token(t.username, 0));
    }

    /** Makes every refresh token issued so far expired. */
    public synchronized void expireRefreshTokens() {
        refreshTokens.replaceAll((k, t) -> new Token(t.username, 0));
    }

    // ---------------------------------------------------------------- HTTP

    private static final String[] ROUTES = {
            "resources/login", "refreshtoken", "appversion", "api/fcm", "api/regduration",
            "api/admin/password", "api/intern/password", "api/intern", "api/admin/own",
            "api/intern/mentor", "api/intern/headmaster", "api/intern/school", "api/intern/supervisor",
            "api/session", "api/intern/supervised", "api/supervisor/interns", "api/notices"};

    /** Thrown to answer early with a status and a JSON body. */
    private static class Reply extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final Object body;

        Reply(int status, Object body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object body;
        try {
            String method = ex.getRequestMethod().toUpperCase();
            Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
            params.putAll(parseForm(readBody(ex.getRequestBody())));
            body = route(routeOf(ex.getRequestURI().getPath()), method, params, ex);
        } catch (Reply r) {
            status = r.status;
            body = r.body;
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            body = fail(String.valueOf(e));
        }
        byte[] bytes = json(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The route for a path; leading segments are dropped, so a base path like /app/v1/ also works. */
    private static String routeOf(String path) {
        String p = path.replaceAll("^/+|/+$", "");
        while (true) {
            for (String r : ROUTES) if (r.equals(p)) return r;
            int slash = p.indexOf('/');
            if (slash < 0) return "";
            p = p.substring(slash + 1);
        }
    }

    private Object route(String route, String method, Map<String, String> p, HttpExchange ex) {
        switch (route) {
            case "resources/login": allow(method, "POST"); return login(p, ex);
            case "refreshtoken": allow(method, "POST"); return refresh(ex);
            case "appversion": allow(method, "GET"); return appVersion(p);
            case "": throw new Reply(404, fail("Not found"));
        }
        User u = authenticate(ex);
        switch (route + " " + method) {
            case "api/fcm POST": return fcm(u, p);
            case "api/regduration GET": return regDuration();
            case "api/session GET": return sessionList();
            case "api/intern PUT": return updateProfile(need(u, true), p);
            case "api/admin/own PUT": return updateProfile(need(u, false), p);
            case "api/intern/password POST": return changePassword(need(u, true), p);
            case "api/admin/password POST": return changePassword(need(u, false), p);
            case "api/intern/school POST": return store(schools, need(u, true), p, "School details saved successfully",
                    "phone", "region", "district", "town", "school", "locationcoord?");
            case "api/intern/mentor POST": return store(mentors, need(u, true), p, "Mentor details saved successfully",
                    "full_name", "address", "phone", "qualification", "mentor_status", "bank_name", "bank_branch?", "bank_acc_number");
            case "api/intern/headmaster POST": return store(headmasters, need(u, true), p, "Headmaster details saved successfully",
                    "full_name", "address", "phone", "qualification", "bank_name", "bank_branch?", "bank_acc_number", "head_status?");
            case "api/intern/school GET": return details(schools, need(u, true), "No school registered yet");
            case "api/intern/mentor GET": return details(mentors, need(u, true), "No mentor registered yet");
            case "api/intern/headmaster GET": return details(headmasters, need(u, true), "No headmaster registered yet");
            case "api/intern/supervisor GET": return schoolAndSupervisor(need(u, true));
            case "api/supervisor/interns GET": return supervisedInterns(need(u, false), p);
            case "api/intern/supervised POST": return toggleSupervised(need(u, false), p);
            case "api/notices POST": return postNotice(need(u, false), p);
            case "api/notices GET": return noticesOf(u);
        }
        throw new Reply(405, fail("Method not allowed"));
    }

    private static void allow(String actual, String expected) {
        if (!actual.equals(expected)) throw new Reply(405, fail("Method not allowed"));
    }

    private User authenticate(HttpExchange ex) {
        Token t = accessTokens.get(ex.getRequestHeaders().getFirst("X-token"));
        if (t == null || t.expiresAt < System.currentTimeMillis() || !users.containsKey(t.username)) {
            throw new Reply(401, fail("Expired token"));
        }
        return users.get(t.username);
    }

    private static User need(User u, boolean intern) {
        if (u.isIntern() != intern) {
            throw new Reply(403, fail(intern ? "Only interns can do this" : "Only supervisors can do this"));
        }
        return u;
    }

    private String newToken(Map<String, Token> tokens, String username, long lifetime) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, new Token(username, System.currentTimeMillis() + lifetime));
        return token;
    }

    // ---------------------------------------------------------------- handlers

    private Object login(Map<String, String> p, HttpExchange ex) {
        User u = users.get(p.getOrDefault("username", ""));
        if (u == null || !u.password.equals(p.get("password"))) {
            return fail("Invalid username or password");
        }
        ex.getResponseHeaders().set("X-token", newToken(accessTokens, u.username, tokenLifetimeMillis));
        ex.getResponseHeaders().set("refresh-token", newToken(refreshTokens, u.username, refreshLifetimeMillis));
        List<Object> roles = new ArrayList<>();
        roles.add(obj("role", u.role));
        return ok("Login successful", obj("full_name", u.fullName, "email", u.email, "faculty", u.faculty,
                "department", u.department, "roles", roles));
    }

    private Object refresh(HttpExchange ex) {
        Token t = refreshTokens.get(ex.getRequestHeaders().getFirst("X-token"));
        if (t == null || t.expiresAt < System.currentTimeMillis() || !users.containsKey(t.username)) {
            throw new Reply(401, fail("Expired token"));
        }
        ex.getResponseHeaders().set("X-token", newToken(accessTokens, t.username, tokenLifetimeMillis));
        return obj("error", false, "message", "Token refreshed");
    }

    private Object appVersion(Map<String, String> p) {
        String[] v = versions.get(p.getOrDefault("version_name", ""));
        return obj("error", false, "data", v == null ? null : obj("version_status", v[0], "update_message", v[1]));
    }

    private Object fcm(User u, Map<String, String> p) {
        String key = p.getOrDefault("fcm_key", "").trim();
        if (key.isEmpty()) return fail("fcm_key is required");
        u.fcmKey = key;
        return obj("error", false, "message", "FCM key updated");
    }

    private Object regDuration() {
        List<Object> data = new ArrayList<>();
        if (regStart != null && regEnd != null) data.add(obj("start_date", regStart, "end_date", regEnd));
        return obj("error", false, "data", data);
    }

    private Object sessionList() {
        List<Object> data = new ArrayList<>();
        sessions.forEach((id, name) -> data.add(obj("id", id, "session_name", name)));
        return obj("error", false, "data", data);
    }

    private Object updateProfile(User u, Map<String, String> p) {
        String email = p.getOrDefault("email", "").trim();
        String name = p.getOrDefault("full_name", "").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("A valid email is required");
        if (name.isEmpty()) return fail("Full name is required");
        u.email = email;
        u.fullName = name;
        return obj("error", false, "message", "Profile updated successfully");
    }

    private Object changePassword(User u, Map<String, String> p) {
        String newPassword = p.getOrDefault("new_password", "");
        if (!u.password.equals(p.get("old_password"))) return fail("Old password is incorrect");
        if (newPassword.isEmpty()) return fail("New password is required");
        u.password = newPassword;
        return obj("error", false, "message", "Password changed successfully");
    }

    /** Stores the listed form fields for the intern; a name ending in "?" is optional. */
    private Object store(Map<String, Map<String, String>> table, User u, Map<String, String> p,
                         String message, String... fields) {
        Map<String, String> row = new LinkedHashMap<>();
        for (String f : fields) {
            boolean optional = f.endsWith("?");
            String key = optional ? f.substring(0, f.length() - 1) : f;
            String value = p.getOrDefault(key, "").trim();
            if (value.isEmpty() && !optional) return fail("All fields are required (" + key + " missing)");
            row.put(key, value);
        }
        // the app reads "null" as "no location"; a headmaster's status is set by the portal, not the form
        if ("".equals(row.get("locationcoord"))) row.put("locationcoord", "null");
        if ("".equals(row.get("head_status"))) row.put("head_status", "Pending");
        table.put(u.username, row);
        return obj("error", false, "message", message);
    }

    private Object details(Map<String, Map<String, String>> table, User u, String missing) {
        Map<String, String> row = table.get(u.username);
        if (row == null) return fail(missing);
        return obj("error", false, "data", new LinkedHashMap<String, Object>(row));
    }

    /** The intern's school row joined with the intern's own record; unposted school fields are null. */
    private Map<String, Object> internRow(User i) {
        Map<String, String> s = schools.getOrDefault(i.username, new HashMap<>());
        return obj("index_number", i.indexNumber, "full_name", i.fullName, "sessionId", i.sessionId,
                "region", s.getOrDefault("region", i.region), "district", s.get("district"),
                "school", s.get("school"), "town", s.get("town"), "phone", s.getOrDefault("phone", i.phone),
                "locationcoord", s.get("locationcoord"), "supervised", i.supervised ? "1" : "0",
                "fcm_key", i.fcmKey);
    }

    private Object schoolAndSupervisor(User u) {
        Map<String, Object> data = internRow(u);
        User sup = u.supervisor == null ? null : users.get(u.supervisor);
        data.put("supervisor_name", sup == null ? null : sup.fullName);
        return obj("error", false, "data", data);
    }

    private static String regionKey(String region) {
        return region == null ? "" : region.replace('-', ' ').trim().replaceAll("\\s+", " ").toLowerCase();
    }

    private static boolean noRegion(String region) {
        String k = regionKey(region);
        return k.isEmpty() || k.equals("null") || k.equals("select region");
    }

    /** The supervisor's interns, all sessions (the app filters by sessionId itself), by region if given. */
    private Object supervisedInterns(User sup, Map<String, String> p) {
        String region = p.get("region");
        List<Object> data = new ArrayList<>();
        for (User i : users.values()) {
            if (!i.isIntern() || !sup.username.equals(i.supervisor)) continue;
            Map<String, Object> row = internRow(i);
            if (noRegion(region) || regionKey(region).equals(regionKey((String) row.get("region")))) data.add(row);
        }
        return obj("error", false, "data", data);
    }

    private Object toggleSupervised(User sup, Map<String, String> p) {
        User i = users.get(p.getOrDefault("index_number", ""));
        if (i == null || !i.isIntern()) return fail("Intern not found");
        if (!sup.username.equals(i.supervisor)) return fail("Intern is not assigned to you");
        i.supervised = !i.supervised;
        return obj("error", false, "message", i.fullName + (i.supervised ? " marked as supervised" : " marked as not supervised"));
    }

    private Object postNotice(User sender, Map<String, String> p) {
        String type = p.getOrDefault("type", "");
        String receiver = p.getOrDefault("receiver", "").trim();
        String message = p.getOrDefault("message", "").trim();
        if (!type.equals("region") && !type.equals("intern")) return fail("Notice type must be region or intern");
        if (receiver.isEmpty() || receiver.equals("null")) return fail("Receiver is required");
        if (message.isEmpty()) return fail("Message is required");
        notices.add(obj("id", nextNoticeId++, "type", type, "sender", sender.username,
                "full_name", p.getOrDefault("full_name", sender.fullName), "receiver", receiver,
                "message", message, "sessionId", p.getOrDefault("sessionId", "0"),
                "created_at", LocalDateTime.now().format(TIME)));
        return obj("error", false, "message", "Message sent successfully");
    }

    /** An intern gets notices to its index number or region; a supervisor gets the ones it sent. Newest first. */
    private Object noticesOf(User u) {
        String region = u.isIntern() ? (String) internRow(u).get("region") : null;
        List<Object> data = new ArrayList<>();
        for (int k = notices.size() - 1; k >= 0; k--) {
            Map<String, Object> n = notices.get(k);
            String receiver = (String) n.get("receiver");
            boolean mine = u.isIntern()
                    ? ("intern".equals(n.get("type")) && receiver.equals(u.indexNumber))
                      || ("region".equals(n.get("type")) && regionKey(receiver).equals(regionKey(region)))
                    : u.username.equals(n.get("sender"));
            if (mine) data.add(n);
        }
        return obj("error", false, "data", data);
    }

    // ---------------------------------------------------------------- JSON and forms

    private static Map<String, Object> ok(String message, Object data) {
        return obj("error", false, "message", message, "data", data);
    }

    private static Map<String, Object> fail(String message) {
        return obj("error", true, "message", message);
    }

    /** An ordered JSON object from key, value pairs. */
    public static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    public static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        if (o instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (sb.length() > 1) sb.append(',');
                sb.append(quote(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (o instanceof Collection) {
            StringBuilder sb = new StringBuilder("[");
            for (Object item : (Collection<?>) o) {
                if (sb.length() > 1) sb.append(',');
                sb.append(json(item));
            }
            return sb.append(']').toString();
        }
        return quote(o.toString());
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Decodes "a=1&b=2" (query string or form body); the first value of a repeated name wins. */
    private static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            m.putIfAbsent(k, v);
        }
        return m;
    }
}
