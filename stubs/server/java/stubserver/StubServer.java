/*
 * Stand-in for the app's web API, which can't be had here: the reader API (https://reader-api.example), the
 * https://<name>.example hosts that serve covers, avatars, book images, supplements and videos, and the one
 * Facebook Graph call (https://graph.facebook.com/{id}?fields=...&access_token=...). The app's setting
 * (system property studyspace.server) sends all of them here, path and query kept.
 *
 * An in-memory store, filled from a seed file at start and changed by the app's requests. Every API call
 * except sign-in, registration, Facebook sign-in, password reset, the Graph call and file downloads needs a
 * known X-AUTH-TOKEN (or auth_token) and is answered 401 otherwise; a path that it doesn't serve is answered
 * 404. Mail is not sent: password reset links and invitations to unknown addresses are printed on standard output.
 *
 * Seed file: {"files": {path: "base64:..." | "text:..."}, table: [rows]...}; each table's rows are stored as
 * given (see the list of tables below), and users get a fresh authentication token at every start.
 *
 * Run: java -cp <classes>:<org.json> stubserver.StubServer [port] [seed file]   (defaults 8080, stubs/server/seed.json)
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final int PAGE = 30;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern PARAGRAPH = Pattern.compile("<p[^>]*data-id=\"([^\"]+)\"[^>]*>(.*?)</p>", Pattern.DOTALL);

    private final HttpServer http;
    private boolean log;

    // tables of JSON rows by id: users, books, groups, organizations, memberships, org_admins, surveys, votes,
    // custom_answers, orders (with their items), comments, bookmarks, progresses, answers, messages, boxes,
    // invitations, feedback, device_tokens, facebook
    private final Map<String, Map<Integer, JSONObject>> db = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, Integer> resetTokens = new HashMap<>();
    private final Set<String> favorites = new LinkedHashSet<>();

    /** Thrown to answer with an error status and a JSON body. */
    private static class Fail extends RuntimeException {
        final int code;
        final Object body;

        Fail(int code, Object body) {
            super(String.valueOf(body), null, false, false);
            this.code = code;
            this.body = body;
        }
    }

    /** One request: method, path, the headers needed, query + form + multipart fields, uploaded files. */
    private static class Req {
        String method, path, host, token;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, byte[]> uploads = new HashMap<>();
        final Map<String, String> uploadNames = new HashMap<>();
        String[] m;
        boolean anonymous; // set where the routes that need a session begin, when the request has no known token

        String p(String k) {
            List<String> v = params.get(k);
            return v == null ? null : v.get(0);
        }

        String p(String k, String def) {
            String v = p(k);
            return v == null ? def : v;
        }

        void add(String k, String v) {
            params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }

        boolean is(String method, String regex) {
            if (!this.method.equals(method)) return false;
            Matcher x = Pattern.compile(regex).matcher(path);
            if (!x.matches()) return false;
            m = new String[x.groupCount() + 1];
            for (int i = 0; i <= x.groupCount(); i++) m[i] = x.group(i);
            if (anonymous) throw new Fail(401, err("You need to sign in or sign up before continuing."));
            return true;
        }

        int id(int i) {
            return Integer.parseInt(m[i]);
        }
    }

    private StubServer(int port, String seedPath) throws IOException {
        try {
            seed(new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException("Bad seed file " + seedPath, e);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public static StubServer start(int port, String seedPath) throws IOException {
        return new StubServer(port, seedPath);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "stubs/server/seed.json");
        s.log = true;
        System.out.println("Stand-in API server at " + s.baseUrl());
    }

    // ---------------------------------------------------------------- store

    private Map<Integer, JSONObject> t(String table) {
        return db.computeIfAbsent(table, k -> new LinkedHashMap<>());
    }

    private JSONObject add(String table, JSONObject row) throws JSONException {
        Map<Integer, JSONObject> rows = t(table);
        int id = row.optInt("id");
        if (id == 0) {
            for (int k : rows.keySet()) id = Math.max(id, k);
            id++;
        }
        row.put("id", id);
        rows.put(id, row);
        return row;
    }

    private List<JSONObject> all(String table, Predicate<JSONObject> f) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : t(table).values()) if (f.test(o)) out.add(o);
        return out;
    }

    private JSONObject first(String table, Predicate<JSONObject> f) {
        List<JSONObject> l = all(table, f);
        return l.isEmpty() ? null : l.get(0);
    }

    private JSONObject get(String table, int id) throws JSONException {
        JSONObject o = t(table).get(id);
        if (o == null) throw new Fail(404, err("Not found"));
        return o;
    }

    private static JSONObject o(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    private static JSONObject copy(JSONObject from, String keys) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : keys.split(",")) o.put(k, from.has(k) ? from.opt(k) : JSONObject.NULL);
        return o;
    }

    private static JSONObject err(Object e) {
        return o("error", e);
    }

    private static String now() {
        return TIME.format(Instant.now().truncatedTo(ChronoUnit.MILLIS));
    }

    private static String randomToken() {
        byte[] b = new byte[15];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private void seed(JSONObject s) throws JSONException {
        JSONObject f = s.optJSONObject("files");
        if (f != null) for (java.util.Iterator<String> it = f.keys(); it.hasNext(); ) {
            String path = it.next(), v = f.getString(path);
            files.put(path, v.startsWith("base64:") ? Base64.getDecoder().decode(v.substring(7))
                    : v.replaceFirst("^text:", "").getBytes(StandardCharsets.UTF_8));
        }
        for (java.util.Iterator<String> it = s.keys(); it.hasNext(); ) {
            String table = it.next();
            if (table.equals("files")) continue;
            JSONArray rows = s.getJSONArray(table);
            for (int i = 0; i < rows.length(); i++) add(table, rows.getJSONObject(i));
        }
        for (JSONObject u : t("users").values()) {
            u.put("authentication_token", randomToken());
            tokens.put(u.getString("authentication_token"), u.getInt("id"));
            if (!u.has("created_at")) u.put("created_at", now());
            String avatar = u.optString("link_to_avatar");
            if (files.containsKey(avatar)) files.put(avatar.replaceFirst("[^/]*$", "ios.jpg"), files.get(avatar));
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            Req r = read(ex);
            synchronized (this) {
                byte[] file = r.method.equals("GET") ? files.get(r.path) : null;
                out = file != null ? file : route(r).toString().getBytes(StandardCharsets.UTF_8);
                if (file != null) type = contentType(r.path);
            }
        } catch (Fail f) {
            code = f.code;
            out = f.body.toString().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException | JSONException e) {
            e.printStackTrace();
            code = e instanceof NumberFormatException || e instanceof JSONException ? 422 : 500;
            out = ("{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}").getBytes(StandardCharsets.UTF_8);
        }
        if (log) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String contentType(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".gif")) return "image/gif";
        if (p.endsWith(".pdf")) return "application/pdf";
        if (p.endsWith(".mp4")) return "video/mp4";
        if (p.endsWith(".mp3")) return "audio/mpeg";
        if (p.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    private Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
        r.host = ex.getRequestHeaders().getFirst("Host");
        if (r.host == null) r.host = "127.0.0.1:" + http.getAddress().getPort();
        r.token = ex.getRequestHeaders().getFirst("X-AUTH-TOKEN");
        form(r, ex.getRequestURI().getRawQuery());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        }
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.startsWith("multipart/form-data")) multipart(r, body.toByteArray(), ct);
        else if (body.size() > 0) form(r, new String(body.toByteArray(), StandardCharsets.UTF_8));
        return r;
    }

    private static void form(Req r, String s) {
        if (s == null) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            r.add(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | IOException e) {
            return s;
        }
    }

    /** multipart/form-data: text parts become fields, parts with a filename become uploads. */
    private static void multipart(Req r, byte[] body, String contentType) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!bm.find()) throw new Fail(400, err("multipart boundary missing"));
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the boundary
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            Matcher name = Pattern.compile("(?i)name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                if (file.find()) {
                    r.uploads.put(name.group(1), data);
                    r.uploadNames.put(name.group(1), file.group(1));
                } else {
                    r.add(name.group(1), new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Stores an upload under /uploads/{kind}/{id}/{n}/{file name} and returns that path, or null. */
    private String upload(Req r, String part, String kind, int id) throws JSONException {
        byte[] data = r.uploads.get(part);
        if (data == null || data.length == 0) return null;
        String name = r.uploadNames.get(part).replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.isEmpty() || !name.contains(".")) name = "picture.jpg";
        String dir = "/uploads/" + kind + "/" + id + "/" + (files.size() + 1) + "/";
        files.put(dir + name, data);
        files.put(dir + "ios.jpg", data); // the comment list asks for the avatar under this name
        return dir + name;
    }

    // ---------------------------------------------------------------- routes

    private Object route(Req r) throws JSONException {
        // ---- without a session
        if (r.is("POST", "/users/sign_in\\.json")) {
            JSONObject u = userByEmail(r.p("user[email]"));
            if (u == null || !u.optString("password").equals(r.p("user[password]")))
                throw new Fail(401, err("Invalid email or password."));
            return o("user", userJson(u));
        }
        if (r.is("POST", "/users\\.json")) return register(r);
        if (r.is("GET", "/users/auth/facebook/callback\\.json")) return facebookSignIn(r);
        if (r.is("POST", "/users/password\\.json")) {
            JSONObject u = userByEmail(r.p("user[email]"));
            if (u == null) throw new Fail(404, "{\"error\": \"Email not found\"}");
            String token = randomToken();
            resetTokens.put(token, u.getInt("id"));
            String target = "https://app.example/users/password/edit?reset_password_token=" + token;
            System.out.println("Mail to " + u.getString("email") + ": reset your password at https://mail.example/track?url="
                    + enc(target) + "&url_id=" + u.getInt("id"));
            return o("success", true);
        }
        if (r.is("PUT", "/users/password\\.json")) {
            Integer uid = resetTokens.get(nz(r.p("user[reset_password_token]")));
            if (uid == null) throw new Fail(422, err(o("reset_password_token", new JSONArray().put("is invalid"))));
            JSONArray pe = passwordErrors(r.p("user[password]"), r.p("user[password_confirmation]"));
            if (pe.length() > 0) throw new Fail(422, err(o("password", pe)));
            resetTokens.remove(r.p("user[reset_password_token]"));
            JSONObject u = get("users", uid);
            u.put("password", r.p("user[password]"));
            return o("user", userJson(u));
        }
        if (r.is("GET", "/([^/.]+)") && r.p("access_token") != null) return graph(r);

        // ---- with a session
        Integer me = tokens.get(r.token != null && !r.token.isEmpty() ? r.token : nz(r.p("auth_token")));
        r.anonymous = me == null;
        int uid = r.anonymous ? 0 : me;
        JSONObject user = t("users").get(uid);

        if (r.is("GET", "/users/(\\d+)\\.json")) {
            if (r.id(1) != uid) throw new Fail(404, err("Not found"));
            return o("user", userJson(user));
        }
        if (r.is("PUT", "/users\\.json")) return saveProfile(r, user);
        if (r.is("POST", "/users/set_device_token")) {
            if (empty(r.p("token"))) throw new Fail(422, o("success", false));
            t("device_tokens").values().removeIf(d -> d.optString("token").equals(r.p("token")));
            add("device_tokens", o("user_id", uid, "token", r.p("token"), "android", "true".equals(r.p("android"))));
            return o("success", true);
        }
        if (r.is("GET", "/users/(\\d+)/orders_history\\.json")) {
            if (r.id(1) != uid) throw new Fail(404, err("Not found"));
            JSONArray a = new JSONArray();
            for (JSONObject ord : all("orders", x -> x.optInt("user_id") == uid)) a.put(o("order", orderJson(ord)));
            return a;
        }

        // books
        if (r.is("GET", "/books\\.json")) {
            JSONArray a = new JSONArray();
            for (JSONObject b : t("books").values()) a.put(o("book", bookJson(b, uid, false, r)));
            return a;
        }
        if (r.is("GET", "/books/(\\d+)\\.json")) return o("book", bookJson(get("books", r.id(1)), uid, true, r));
        if (r.is("POST", "/books/(\\d+)/book_progresses\\.json")) return progress(r, uid, get("books", r.id(1)));
        if (r.is("GET", "/books/(\\d+)/bookmarks\\.json")) return bookmarks(get("books", r.id(1)).getInt("id"), uid);
        if (r.is("POST", "/books/(\\d+)/bookmarks\\.json")) return o("bookmark", postBookmark(r, uid, get("books", r.id(1))));
        if (r.is("DELETE", "/books/(\\d+)/bookmarks/(.+)\\.json")) {
            int bookId = r.id(1);
            String hash = r.m[2];
            JSONObject b = first("bookmarks", x -> x.optInt("book_id") == bookId && x.optInt("user_id") == uid && x.optString("hash").equals(hash));
            if (b == null) throw new Fail(404, err("Bookmark not found"));
            t("bookmarks").remove(b.getInt("id"));
            return b;
        }
        if (r.is("GET", "/books/(\\d+)/comments\\.json")) {
            int bookId = get("books", r.id(1)).getInt("id");
            JSONArray a = new JSONArray();
            for (JSONObject c : all("comments", x -> x.optInt("book_id") == bookId && canSee(x, uid)))
                a.put(o("comment", commentJson(c)));
            return a;
        }
        if (r.is("POST", "/books/(\\d+)/comments\\.json")) {
            JSONObject b = get("books", r.id(1));
            if (empty(r.p("comment[text]"))) throw new Fail(422, err(o("text", new JSONArray().put("can't be blank"))));
            if (paragraph(b, r.p("comment[paragraph_hash]")) == null) throw new Fail(422, err(o("paragraph_hash", new JSONArray().put("is invalid"))));
            JSONObject c = add("comments", o("book_id", b.getInt("id"), "author_id", uid, "text", r.p("comment[text]"),
                    "paragraph_hash", r.p("comment[paragraph_hash]"), "visibility", visibility(r), "created_at", now()));
            return o("comment", commentJson(c));
        }
        if (r.is("PUT", "/comments/(\\d+)\\.json")) {
            JSONObject c = ownComment(r.id(1), uid);
            if (r.p("comment[text]") != null) c.put("text", r.p("comment[text]"));
            if (r.p("comment[visibility]") != null) c.put("visibility", visibility(r));
            return o("comment", commentJson(c));
        }
        if (r.is("DELETE", "/comments/(\\d+)\\.json")) {
            JSONObject c = ownComment(r.id(1), uid);
            t("comments").remove(c.getInt("id"));
            return o("comment", commentJson(c));
        }
        if (r.is("GET", "/books/(\\d+)/book_questions\\.json")) {
            JSONObject b = get("books", r.id(1));
            JSONArray a = new JSONArray();
            JSONArray qs = b.optJSONArray("book_questions");
            for (int i = 0; qs != null && i < qs.length(); i++) a.put(o("book_question", questionJson(b, qs.getJSONObject(i), uid)));
            return a;
        }
        if (r.is("PUT", "/books/(\\d+)/book_questions/(\\d+)\\.json")) return answer(r, uid);
        if (r.is("DELETE", "/user_questions/(\\d+)\\.json")) {
            JSONObject a = get("answers", r.id(1));
            if (a.getInt("user_id") != uid) throw new Fail(404, o("success", false));
            t("answers").remove(a.getInt("id"));
            return o("success", true);
        }
        if (r.is("POST", "/books/(\\d+)/favorite")) {
            String key = uid + ":" + get("books", r.id(1)).getInt("id");
            boolean added = favorites.add(key);
            if (!added) favorites.remove(key);
            return o("success", true, "action", added ? "added" : "removed", "favorite", added);
        }

        // search
        if (r.is("GET", "/search\\.json")) return search(r, uid);
        if (r.is("GET", "/search/recipients\\.json")) {
            String term = nz(r.p("term")).toLowerCase();
            JSONArray a = new JSONArray();
            for (JSONObject u : all("users", x -> x.optInt("id") != uid && (name(x).toLowerCase().contains(term)
                    || x.optString("email").toLowerCase().contains(term))))
                a.put(o("id", u.getInt("id"), "name", name(u), "email", u.getString("email"), "image", avatar(u),
                        "image_ios", avatar(u).replaceFirst("[^/]*$", "ios.jpg"), "category", "Users"));
            for (JSONObject g : all("groups", x -> member(x.optInt("id"), uid) && x.optString("name").toLowerCase().contains(term)))
                a.put(o("id", g.getInt("id"), "name", g.getString("name"), "email", g.optString("email"),
                        "image", g.optString("picture"), "image_ios", g.optString("picture"), "category", "Groups"));
            return a;
        }

        // messages
        if (r.is("GET", "/messages/(inbox|sent|trash)\\.json")) {
            String box = r.m[1];
            List<JSONObject> l = all("boxes", e -> e.optInt("owner_id") == uid && !e.optBoolean("emptied")
                    && (box.equals("trash") ? e.has("deleted_at") : !e.has("deleted_at") && e.optString("box").equals(box)));
            java.util.Collections.reverse(l);
            int page = Math.max(1, Integer.parseInt(r.p("page", "1")));
            JSONArray a = new JSONArray();
            for (int i = (page - 1) * PAGE; i < Math.min(l.size(), page * PAGE); i++) a.put(o("message", messageJson(l.get(i))));
            return a;
        }
        if (r.is("GET", "/messages/empty_trash\\.json")) {
            for (JSONObject e : all("boxes", e -> e.optInt("owner_id") == uid && e.has("deleted_at"))) e.put("emptied", true);
            return o("success", true);
        }
        if (r.is("GET", "/messages/(\\d+)\\.json")) {
            JSONObject e = ownEntry(r.id(1), uid);
            e.put("read", true);
            return o("message", messageJson(e));
        }
        if (r.is("DELETE", "/messages/(\\d+)\\.json")) {
            JSONObject e = ownEntry(r.id(1), uid);
            if (e.has("deleted_at")) e.put("emptied", true);
            else e.put("deleted_at", now());
            return o("success", true);
        }
        if (r.is("DELETE", "/messages/(\\d+)/recovery\\.json")) {
            ownEntry(r.id(1), uid).remove("deleted_at");
            return o("success", true);
        }
        if (r.is("POST", "/messages\\.json")) {
            Set<Integer> users = new LinkedHashSet<>(), groups = new LinkedHashSet<>();
            for (String id : r.params.getOrDefault("message[recipient_ids][]", new ArrayList<>())) users.add(Integer.parseInt(id));
            for (String id : r.params.getOrDefault("message[group_ids][]", new ArrayList<>())) groups.add(Integer.parseInt(id));
            for (int g : groups) if (!member(get("groups", g).getInt("id"), uid)) throw new Fail(403, err("Not a member of that group"));
            for (int u : users) get("users", u);
            if (users.isEmpty() && groups.isEmpty()) throw new Fail(422, err(o("recipients", new JSONArray().put("can't be blank"))));
            return o("message", messageJson(send(uid, users, groups, r.p("message[subject]"), r.p("message[text]"), 0, 0)));
        }
        if (r.is("POST", "/messages/(\\d+)/reply\\.json")) {
            JSONObject e = ownEntry(r.id(1), uid);
            JSONObject m = get("messages", e.getInt("message_id"));
            Set<Integer> to = new LinkedHashSet<>();
            to.add(m.getInt("sender_id"));
            JSONObject sent = send(uid, to, new LinkedHashSet<>(), r.p("message[subject]"), r.p("message[text]"), 0, e.getInt("id"));
            e.put("replied_id", sent.getInt("id"));
            return o("message", messageJson(sent));
        }

        // invitations
        if (r.is("POST", "/invitations\\.json")) return invite(r, user);
        if (r.is("GET", "/invitation/([^/]+)\\.json") || r.is("GET", "/invitations/([^/]+)/decline\\.json")) {
            boolean accept = r.path.startsWith("/invitation/");
            JSONObject inv = first("invitations", x -> x.optString("ticket").equals(r.m[1]) && x.optString("state").equals("pending"));
            if (inv == null) throw new Fail(404, err("Invitation not found"));
            inv.put("state", accept ? "accepted" : "declined");
            if (accept && inv.optInt("group_id") > 0) join(get("groups", inv.getInt("group_id")).getInt("id"), uid, inv.getInt("leader") == 1, true);
            if (accept && inv.optInt("organization_id") > 0 && !admin(inv.getInt("organization_id"), uid))
                add("org_admins", o("organization_id", inv.getInt("organization_id"), "user_id", uid));
            return o("success", true);
        }

        // groups
        if (r.is("GET", "/groups\\.json")) {
            JSONArray groups = new JSONArray(), pending = new JSONArray();
            for (JSONObject g : t("groups").values()) {
                JSONObject ms = membership(g.getInt("id"), uid);
                if (ms != null) (ms.has("approved_at") ? groups : pending)
                        .put(o(ms.has("approved_at") ? "group" : "unapproved_group", groupJson(g, uid)));
            }
            return o("groups", groups, "unapproved_groups", pending);
        }
        if (r.is("GET", "/groups/(\\d+)\\.json")) return groupDetails(get("groups", r.id(1)), uid);
        if (r.is("GET", "/groups/(\\d+)/join\\.json")) {
            JSONObject g = get("groups", r.id(1));
            if (membership(g.getInt("id"), uid) == null) join(g.getInt("id"), uid, false, false);
            return groupDetails(g, uid);
        }
        if (r.is("GET", "/groups/(\\d+)/leave\\.json")) {
            JSONObject g = get("groups", r.id(1));
            JSONObject ms = membership(g.getInt("id"), uid);
            if (ms == null) throw new Fail(422, err("Not a member"));
            t("memberships").remove(ms.getInt("id"));
            return groupDetails(g, uid);
        }
        if (r.is("GET", "/groups/(\\d+)/(kick_member|approve|reject)\\.json")) {
            JSONObject g = get("groups", r.id(1));
            if (!leader(g.getInt("id"), uid)) throw new Fail(403, err("Only a leader can do that"));
            JSONObject ms = membership(g.getInt("id"), Integer.parseInt(r.p("user_id", "0")));
            boolean approved = ms != null && ms.has("approved_at");
            if (ms == null || approved != r.m[2].equals("kick_member")) throw new Fail(404, err("No such member or request"));
            if (r.m[2].equals("approve")) ms.put("approved_at", now()).put("approved_by", uid);
            else t("memberships").remove(ms.getInt("id"));
            return o("group", groupJson(g, uid));
        }
        if (r.is("POST", "/groups\\.json")) return saveGroup(r, uid, null, 0);
        if (r.is("POST", "/organizations/(\\d+)/groups\\.json")) {
            int org = get("organizations", r.id(1)).getInt("id");
            if (!admin(org, uid)) throw new Fail(403, err("Only an organization admin can do that"));
            return saveGroup(r, uid, null, org);
        }
        if (r.is("PUT", "/groups/(\\d+)\\.json")) {
            JSONObject g = get("groups", r.id(1));
            if (!leader(g.getInt("id"), uid)) throw new Fail(403, err("Only a leader can do that"));
            return saveGroup(r, uid, g, g.optInt("organization_id"));
        }
        if (r.is("DELETE", "/groups/(\\d+)\\.json")) {
            int id = get("groups", r.id(1)).getInt("id");
            if (!leader(id, uid)) throw new Fail(403, o("success", false));
            t("groups").remove(id);
            t("memberships").values().removeIf(x -> x.optInt("group_id") == id);
            t("surveys").values().removeIf(x -> x.optInt("group_id") == id);
            return o("success", true);
        }

        // organizations
        if (r.is("GET", "/organizations\\.json")) {
            JSONArray a = new JSONArray();
            for (JSONObject org : t("organizations").values()) {
                int id = org.getInt("id");
                if (admin(id, uid) || first("groups", g -> g.optInt("organization_id") == id && member(g.optInt("id"), uid)) != null)
                    a.put(o("organization", orgJson(org, uid)));
            }
            return a;
        }
        if (r.is("GET", "/organizations/(\\d+)\\.json")) return o("organization", orgDetails(get("organizations", r.id(1)), uid));
        if (r.is("POST", "/organizations\\.json")) return saveOrg(r, uid, null);
        if (r.is("PUT", "/organizations/(\\d+)\\.json")) {
            JSONObject org = get("organizations", r.id(1));
            if (!admin(org.getInt("id"), uid)) throw new Fail(403, err(new JSONArray().put("Only an organization admin can do that")));
            return saveOrg(r, uid, org);
        }

        // surveys
        if (r.is("GET", "/surveys\\.json")) {
            JSONArray a = new JSONArray();
            for (JSONObject s : all("surveys", s -> member(s.optInt("group_id"), uid))) a.put(o("survey", surveyJson(s, uid, false)));
            return a;
        }
        if (r.is("GET", "/surveys/(\\d+)\\.json")) {
            JSONObject s = get("surveys", r.id(1));
            if (!member(s.getInt("group_id"), uid)) throw new Fail(404, err("Not found"));
            return o("survey", surveyJson(s, uid, true));
        }
        if (r.is("POST", "/surveys/(\\d+)/vote\\.json")) return vote(r, uid, get("surveys", r.id(1)));

        if (r.is("POST", "/feedback\\.json")) {
            if (empty(r.p("feedback"))) throw new Fail(422, err(o("feedback", new JSONArray().put("can't be blank"))));
            add("feedback", o("user_id", uid, "feedback", r.p("feedback"), "feedback_type", Integer.parseInt(r.p("feedback_type", "0")), "created_at", now()));
            return o("success", true);
        }
        throw new Fail(404, err("No route for " + r.method + " " + r.path));
    }

    // ---------------------------------------------------------------- users

    private JSONObject userByEmail(String email) throws JSONException {
        return email == null ? null : first("users", u -> u.optString("email").equalsIgnoreCase(email.trim()));
    }

    private static String name(JSONObject u) {
        return (u.optString("first_name") + " " + u.optString("last_name")).trim();
    }

    private static String avatar(JSONObject u) {
        return u.optString("link_to_avatar");
    }

    private static JSONObject userJson(JSONObject u) throws JSONException {
        JSONObject j = copy(u, "id,email,first_name,last_name,gender,link_to_avatar,country,city,state,zipcode,address1,phone,authentication_token");
        return j.put("confirmation_token", JSONObject.NULL).put("confirmed_at", u.getString("created_at"));
    }

    private static JSONArray passwordErrors(String password, String confirmation) throws JSONException {
        JSONArray a = new JSONArray();
        if (password == null || password.length() < 6) a.put("is too short (minimum is 6 characters)");
        if (confirmation != null && !confirmation.equals(password)) a.put("doesn't match Password");
        return a;
    }

    private JSONObject newUser(String email, String password, String first, String last, String gender) throws JSONException {
        JSONObject u = add("users", o("email", email.trim(), "password", password, "first_name", nz(first), "last_name", nz(last),
                "gender", nz(gender), "link_to_avatar", "", "country", "", "city", null, "state", null, "zipcode", null,
                "address1", null, "phone", null, "created_at", now(), "authentication_token", randomToken()));
        tokens.put(u.getString("authentication_token"), u.getInt("id"));
        return u;
    }

    private Object register(Req r) throws JSONException {
        String email = nz(r.p("user[email]"));
        JSONObject errors = new JSONObject();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.put("email", new JSONArray().put("is invalid"));
        else if (userByEmail(email) != null) errors.put("email", new JSONArray().put("has already been taken"));
        JSONArray pe = passwordErrors(r.p("user[password]"), null);
        if (pe.length() > 0) errors.put("password", pe);
        if (!"on".equals(r.p("user[tos]")) && !"1".equals(r.p("user[tos]"))) errors.put("tos", new JSONArray().put("must be accepted"));
        if (errors.length() > 0) throw new Fail(422, err(errors));
        return o("user", userJson(newUser(email, r.p("user[password]"), r.p("user[first_name]"), r.p("user[last_name]"), null)));
    }

    private Object facebookSignIn(Req r) throws JSONException {
        String email = nz(r.p("email"));
        if (empty(email) || email.equals("null")) throw new Fail(422, err(o("email", new JSONArray().put("can't be blank"))));
        JSONObject u = userByEmail(email);
        if (u == null) {
            String first = r.p("first_name"), last = r.p("last_name"), gender = r.p("gender");
            u = newUser(email, randomToken(), "null".equals(first) ? "" : first, "null".equals(last) ? "" : last,
                    "null".equals(gender) ? "" : gender);
        }
        return o("user", userJson(u));
    }

    /** The Graph API's user lookup for the sign-in stand-in's accounts. */
    private Object graph(Req r) throws JSONException {
        JSONObject p = first("facebook", x -> x.optString("facebook_id").equals(r.m[1]));
        if (p == null || !p.getString("access_token").equals(r.p("access_token")))
            throw new Fail(400, err(o("message", "Invalid OAuth access token.", "type", "OAuthException", "code", 190)));
        JSONObject j = o("id", p.getString("facebook_id"));
        for (String f : r.p("fields", "email,first_name,last_name,gender").split(",")) if (p.has(f)) j.put(f, p.get(f));
        return j;
    }

    private Object saveProfile(Req r, JSONObject u) throws JSONException {
        JSONObject errors = new JSONObject();
        String password = r.p("user[password]");
        if (!empty(password)) {
            if (!u.optString("password").equals(r.p("user[current_password]"))) errors.put("current_password", new JSONArray().put("is invalid"));
            JSONArray pe = passwordErrors(password, r.p("user[password_confirmation]"));
            if (pe.length() > 0) errors.put("password", pe);
        }
        String zip = r.p("user[address_attributes[zipcode]]");
        if (zip != null && !zip.matches("\\d{0,9}")) errors.put("address.zipcode", new JSONArray().put("is invalid"));
        String email = r.p("user[email]");
        if (email != null && !email.equalsIgnoreCase(u.getString("email"))) {
            JSONObject other = userByEmail(email);
            if (other != null) errors.put("email", new JSONArray().put("has already been taken"));
            else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.put("email", new JSONArray().put("is invalid"));
        }
        if (errors.length() > 0) throw new Fail(422, err(errors));
        if (r.p("user[first_name]") != null) u.put("first_name", r.p("user[first_name]"));
        if (r.p("user[last_name]") != null) u.put("last_name", r.p("user[last_name]"));
        if (email != null) u.put("email", email.trim());
        String[][] optional = {{"user[phone]", "phone"}, {"user[address_attributes[country]]", "country"},
                {"user[address_attributes[zipcode]]", "zipcode"}, {"user[address_attributes[address1]]", "address1"},
                {"user[address_attributes[city]]", "city"}, {"user[address_attributes[state]]", "state"}};
        for (String[] f : optional) if (r.p(f[0]) != null) u.put(f[1], r.p(f[0]));
        if (!empty(password)) u.put("password", password);
        String pic = upload(r, "userpic", "users", u.getInt("id"));
        if (pic != null) u.put("link_to_avatar", pic);
        return o("user", userJson(u));
    }

    // ---------------------------------------------------------------- books

    private JSONObject bookJson(JSONObject b, int uid, boolean full, Req r) throws JSONException {
        int id = b.getInt("id");
        JSONObject j = copy(b, "id,title,description,price,google_product_id,created_at,updated_at,category_id,creator_id,"
                + "content_type_id,recommended,related_book_id,published_at,supplements_updated,leaders_material,link_to_avatar,"
                + "epub_filename,has_draft,creator_name,chargeable_book_id,is_demo,is_chargeable");
        j.put("favorite", favorites.contains(uid + ":" + id));
        JSONObject p = first("progresses", x -> x.optInt("book_id") == id && x.optInt("user_id") == uid);
        if (p != null) j.put("book_progress", p);
        if (!full) return j;
        JSONArray text = new JSONArray(), chapters = b.optJSONArray("chapters");
        for (int i = 0; chapters != null && i < chapters.length(); i++) {
            JSONObject c = chapters.getJSONObject(i);
            String html = c.getString("text").replace("{host}", r.host);
            int paragraphs = 0;
            for (Matcher m = PARAGRAPH.matcher(html); m.find(); ) paragraphs++;
            text.put(o("id", c.getString("id"), "index", i, "level", c.optInt("level"), "paragraph_count", paragraphs,
                    "title", c.getString("title"), "text", html, "has_questions", html.contains("#question")));
        }
        j.put("text", text);
        j.put("image_urls", b.optJSONArray("image_urls") == null ? new JSONArray() : b.getJSONArray("image_urls"));
        j.put("bookmarks", bookmarks(id, uid));
        JSONArray qs = new JSONArray(), questions = b.optJSONArray("book_questions");
        for (int i = 0; questions != null && i < questions.length(); i++) qs.put(o("book_question", questionJson(b, questions.getJSONObject(i), uid)));
        j.put("book_questions", qs);
        JSONArray sups = new JSONArray(), supplements = b.optJSONArray("suppliments");
        for (int i = 0; supplements != null && i < supplements.length(); i++) {
            JSONObject s = copy(supplements.getJSONObject(i), "id,position,category_id,content_type,filename,file_url,preview_url,base_content");
            s.put("book_id", id);
            for (String k : new String[]{"file_url", "preview_url"})
                if (s.optString(k).startsWith("/")) s.put(k, "http://" + r.host + s.getString(k));
            sups.put(o("suppliment", s));
        }
        j.put("suppliments", sups);
        return j;
    }

    /** {chapter id, chapter title, paragraph text, paragraph number (1-based in the whole book)} or null. */
    private static String[] paragraph(JSONObject book, String hash) throws JSONException {
        JSONArray chapters = book.optJSONArray("chapters");
        int n = 0;
        for (int i = 0; chapters != null && i < chapters.length(); i++) {
            JSONObject c = chapters.getJSONObject(i);
            for (Matcher m = PARAGRAPH.matcher(c.getString("text")); m.find(); ) {
                n++;
                if (m.group(1).equals(hash))
                    return new String[]{c.getString("id"), c.getString("title"), m.group(2).replaceAll("<[^>]*>", "").trim(), String.valueOf(n)};
            }
        }
        return null;
    }

    private Object progress(Req r, int uid, JSONObject b) throws JSONException {
        String hash = r.p("book_progress[current_hash]");
        String[] para = paragraph(b, hash);
        if (para == null) throw new Fail(422, err(o("current_hash", new JSONArray().put("is invalid"))));
        int bookId = b.getInt("id");
        JSONObject p = first("progresses", x -> x.optInt("book_id") == bookId && x.optInt("user_id") == uid);
        if (p == null) p = add("progresses", o("book_id", bookId, "user_id", uid, "created_at", now()));
        p.put("current_hash", hash).put("paragraph_num", Integer.parseInt(para[3])).put("updated_at", now());
        return o("book_progress", p);
    }

    private JSONArray bookmarks(int bookId, int uid) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject b : all("bookmarks", x -> x.optInt("book_id") == bookId && x.optInt("user_id") == uid)) a.put(o("bookmark", b));
        return a;
    }

    private JSONObject postBookmark(Req r, int uid, JSONObject b) throws JSONException {
        String hash = r.p("bookmark[hash]");
        String[] para = paragraph(b, hash);
        if (para == null) throw new Fail(422, err(o("hash", new JSONArray().put("is invalid"))));
        int bookId = b.getInt("id");
        JSONObject bm = first("bookmarks", x -> x.optInt("book_id") == bookId && x.optInt("user_id") == uid && x.optString("hash").equals(hash));
        if (bm == null) bm = add("bookmarks", o("book_id", bookId, "user_id", uid, "hash", hash, "created_at", now()));
        return bm.put("paragraph_number", Integer.parseInt(r.p("bookmark[paragraph_number]", para[3])))
                .put("text", r.p("bookmark[text]", para[2])).put("chapter_title", para[1]);
    }

    private int visibility(Req r) throws JSONException {
        int v = Integer.parseInt(r.p("comment[visibility]", "0"));
        if (v < 0 || v > 2) throw new Fail(422, err(o("visibility", new JSONArray().put("is invalid"))));
        return v;
    }

    /** Visibility 0 = everyone, 1 = people sharing a group with the author, 2 = the author only. */
    private boolean canSee(JSONObject c, int uid) {
        int author = c.optInt("author_id");
        if (author == uid || c.optInt("visibility") == 0) return true;
        if (c.optInt("visibility") == 2) return false;
        return first("groups", g -> member(g.optInt("id"), uid) && member(g.optInt("id"), author)) != null;
    }

    private JSONObject ownComment(int id, int uid) throws JSONException {
        JSONObject c = get("comments", id);
        if (c.getInt("author_id") != uid) throw new Fail(403, err("Not your comment"));
        return c;
    }

    private JSONObject commentJson(JSONObject c) throws JSONException {
        JSONObject author = t("users").get(c.getInt("author_id"));
        String[] para = paragraph(get("books", c.getInt("book_id")), c.getString("paragraph_hash"));
        return copy(c, "id,book_id,text,paragraph_hash,created_at,visibility,author_id")
                .put("paragraph_text", para == null ? "" : para[2])
                .put("full_name", author == null ? "" : name(author)).put("image", author == null ? "" : avatar(author))
                .put("chapter_id", para == null ? JSONObject.NULL : para[0]).put("chapter_title", para == null ? JSONObject.NULL : para[1]);
    }

    private JSONObject questionJson(JSONObject b, JSONObject q, int uid) throws JSONException {
        int qid = q.getInt("id");
        JSONObject j = copy(q, "id,text,heading").put("book_id", b.getInt("id"))
                .put("created_at", b.optString("created_at")).put("updated_at", b.optString("updated_at"));
        JSONArray mine = new JSONArray();
        for (JSONObject a : all("answers", x -> x.optInt("book_question_id") == qid && x.optInt("user_id") == uid)) mine.put(o("user_question", a));
        return j.put("user_questions", mine);
    }

    private Object answer(Req r, int uid) throws JSONException {
        JSONObject b = get("books", r.id(1));
        int qid = r.id(2);
        JSONArray qs = b.optJSONArray("book_questions");
        boolean found = false;
        for (int i = 0; qs != null && i < qs.length(); i++) found |= qs.getJSONObject(i).getInt("id") == qid;
        if (!found) throw new Fail(404, err("Question not found"));
        String text = r.p("book_question[user_questions_attributes[0][answer]]");
        if (empty(text)) throw new Fail(422, err(o("answer", new JSONArray().put("can't be blank"))));
        String id = r.p("book_question[user_questions_attributes[0][id]]");
        JSONObject a = id != null ? get("answers", Integer.parseInt(id))
                : first("answers", x -> x.optInt("book_question_id") == qid && x.optInt("user_id") == uid);
        if (a != null && a.getInt("user_id") != uid) throw new Fail(403, err("Not your answer"));
        if (a == null) a = add("answers", o("user_id", uid, "book_question_id", qid, "created_at", now()));
        a.put("answer", text).put("updated_at", now());
        return o("status", "ok", "id", a.getInt("id"), "user_question", a);
    }

    private JSONObject orderJson(JSONObject ord) throws JSONException {
        JSONArray items = new JSONArray(), src = ord.getJSONArray("items");
        for (int i = 0; i < src.length(); i++) {
            JSONObject it = src.getJSONObject(i);
            JSONObject b = t("books").get(it.getInt("book_id"));
            String title = b == null ? "" : b.getString("title");
            String created = it.optString("created_at", ord.getString("created_at"));
            items.put(o("order_item", o("id", ord.getInt("id") * 100 + i + 1, "order_id", ord.getInt("id"),
                    "licensable_id", it.getInt("book_id"), "licensable_type", "Book", "licensable_name", title,
                    "license_type_id", it.optInt("license_type_id", 1), "license_type_name", it.optString("license_type_name", "Personal"),
                    "productable_id", it.getInt("book_id"), "productable_type", "Book", "productable_name", title,
                    "expired_at", null, "price", it.optDouble("price", 0), "params", "", "created_at", created, "updated_at", created)));
        }
        return o("id", ord.getInt("id"), "created_at", ord.getString("created_at"), "order_items", items);
    }

    private Object search(Req r, int uid) throws JSONException {
        String q = nz(r.p("q")).toLowerCase();
        String type = nz(r.p("type"));
        Predicate<JSONObject> hit = x -> x.optString(x.has("title") ? "title" : "name").toLowerCase().contains(q)
                || x.optString("description").toLowerCase().contains(q);
        JSONArray a = new JSONArray();
        switch (type) {
            case "books":
                for (JSONObject b : all("books", hit)) a.put(o("book", bookJson(b, uid, false, r)));
                return o("books", a);
            case "groups":
                for (JSONObject g : all("groups", hit)) a.put(o("group", groupJson(g, uid)));
                return o("groups", a);
            case "organizations":
                for (JSONObject org : all("organizations", hit)) a.put(o("organization", orgJson(org, uid)));
                return o("organizations", a);
            default:
                throw new Fail(422, err("Unknown search type"));
        }
    }

    // ---------------------------------------------------------------- groups and organizations

    private JSONObject membership(int group, int uid) {
        return first("memberships", x -> x.optInt("group_id") == group && x.optInt("user_id") == uid);
    }

    private boolean member(int group, int uid) {
        JSONObject m = membership(group, uid);
        return m != null && m.has("approved_at");
    }

    private boolean leader(int group, int uid) {
        return member(group, uid) && membership(group, uid).optBoolean("leader");
    }

    private boolean admin(int org, int uid) {
        return first("org_admins", x -> x.optInt("organization_id") == org && x.optInt("user_id") == uid) != null;
    }

    private void join(int group, int uid, boolean asLeader, boolean approved) throws JSONException {
        JSONObject m = membership(group, uid);
        if (m == null) m = add("memberships", o("group_id", group, "user_id", uid, "leader", false));
        if (asLeader) m.put("leader", true);
        if (approved && !m.has("approved_at")) m.put("approved_at", now()).put("approved_by", uid);
    }

    private JSONObject groupJson(JSONObject g, int uid) throws JSONException {
        int id = g.getInt("id");
        List<JSONObject> ms = all("memberships", x -> x.optInt("group_id") == id);
        int members = 0, leaders = 0, requests = 0;
        for (JSONObject m : ms) {
            if (!m.has("approved_at")) requests++;
            else {
                members++;
                if (m.optBoolean("leader")) leaders++;
            }
        }
        JSONObject j = copy(g, "id,name,description,organization_id,email,created_at,updated_at,picture,zipcode,country");
        j.put("approved_at", g.getString("created_at")).put("approved_by", g.optInt("creator_id"));
        j.put("members_count", members).put("group_members_count", members).put("group_leaders_count", leaders).put("requests_count", requests);
        j.put("surveys_count", all("surveys", s -> s.optInt("group_id") == id).size());
        j.put("is_mine", g.optInt("creator_id") == uid ? 1 : 0);
        return j.put("is_approved", member(id, uid) ? "yes" : "no");
    }

    private JSONObject memberJson(JSONObject m) throws JSONException {
        JSONObject u = get("users", m.getInt("user_id"));
        return copy(m, "id,group_id,user_id,leader,approved_at,approved_by")
                .put("user_name", name(u)).put("email", u.getString("email")).put("link_to_avatar", avatar(u));
    }

    private JSONObject groupDetails(JSONObject g, int uid) throws JSONException {
        int id = g.getInt("id");
        JSONObject j = groupJson(g, uid);
        j.put("can_join", membership(id, uid) == null);
        String email = get("users", uid).getString("email");
        JSONObject inv = first("invitations", x -> x.optInt("group_id") == id && x.optString("state").equals("pending")
                && x.optString("email").equalsIgnoreCase(email));
        j.put("invitation_link", inv == null ? JSONObject.NULL : "https://app.example/invitation/" + inv.getString("ticket"));
        JSONArray members = new JSONArray(), pending = new JSONArray();
        for (JSONObject m : all("memberships", x -> x.optInt("group_id") == id)) {
            if (m.has("approved_at")) members.put(o("group_member", memberJson(m)));
            else if (leader(id, uid)) pending.put(o("unapproved_member", memberJson(m)));
        }
        return o("group", j.put("group_members", members).put("unapproved_members", pending));
    }

    private Object saveGroup(Req r, int uid, JSONObject g, int org) throws JSONException {
        String name = r.p("group[name]");
        if (g == null && empty(name) || g != null && name != null && empty(name)) throw new Fail(422, err(new JSONArray().put("Name can't be blank")));
        String zip = r.p("group[address_attributes][zipcode]");
        if (!empty(zip) && !zip.matches("\\d{1,9}")) throw new Fail(422, err(new JSONArray().put("Zipcode is invalid")));
        if (g == null) {
            g = add("groups", o("organization_id", org, "creator_id", uid, "email", get("users", uid).getString("email"),
                    "picture", "", "country", "", "zipcode", 0, "created_at", now()));
            join(g.getInt("id"), uid, true, true);
        }
        if (name != null) g.put("name", name);
        if (r.p("group[description]") != null) g.put("description", r.p("group[description]"));
        if (zip != null) g.put("zipcode", empty(zip) ? 0 : Integer.parseInt(zip));
        if (r.p("group[address_attributes][country]") != null) g.put("country", r.p("group[address_attributes][country]"));
        String pic = upload(r, "group_pic", "groups", g.getInt("id"));
        if (pic != null) g.put("picture", pic);
        g.put("updated_at", now());
        return groupDetails(g, uid);
    }

    private JSONObject orgJson(JSONObject org, int uid) throws JSONException {
        int id = org.getInt("id");
        Set<Integer> members = new LinkedHashSet<>();
        List<JSONObject> groups = all("groups", g -> g.optInt("organization_id") == id);
        for (JSONObject g : groups)
            for (JSONObject m : all("memberships", x -> x.optInt("group_id") == g.optInt("id") && x.has("approved_at"))) members.add(m.optInt("user_id"));
        JSONObject j = copy(org, "id,name,description,subdomain,email,created_at,updated_at,phone,website,book_creator,picture");
        j.put("approved_at", org.getString("created_at")).put("approved_by", org.optInt("creator_id"));
        return j.put("groups_count", groups.size()).put("members_count", members.size()).put("is_mine", admin(id, uid) ? 1 : 0);
    }

    private JSONObject orgDetails(JSONObject org, int uid) throws JSONException {
        int id = org.getInt("id");
        JSONObject j = orgJson(org, uid);
        for (String k : "address1,address2,city,state,zipcode,country".split(",")) j.put(k, org.has(k) ? org.get(k) : JSONObject.NULL);
        JSONArray users = new JSONArray(), groups = new JSONArray();
        for (JSONObject a : all("org_admins", x -> x.optInt("organization_id") == id)) {
            JSONObject u = get("users", a.getInt("user_id"));
            users.put(o("user", o("id", u.getInt("id"), "user_name", name(u), "link_to_avatar", avatar(u), "email", u.getString("email"))));
        }
        for (JSONObject g : all("groups", g -> g.optInt("organization_id") == id))
            groups.put(o("group", copy(groupJson(g, uid), "id,name,members_count,picture,group_members_count,requests_count")));
        return j.put("users", users).put("groups", groups);
    }

    private Object saveOrg(Req r, int uid, JSONObject edited) throws JSONException {
        JSONObject org = edited;
        String name = r.p("organization[name]"), sub = r.p("organization[subdomain]");
        JSONArray errors = new JSONArray();
        if (empty(name)) errors.put("Name can't be blank");
        if (empty(sub)) errors.put("Subdomain can't be blank");
        else if (!sub.matches("[a-z0-9-]+")) errors.put("Subdomain is invalid");
        else if (first("organizations", x -> x.optString("subdomain").equals(sub) && x != edited) != null) errors.put("Subdomain has already been taken");
        String zip = r.p("organization[address_attributes[zipcode]]");
        if (!empty(zip) && !zip.matches("\\d{1,9}")) errors.put("Zipcode is invalid");
        if (errors.length() > 0) throw new Fail(422, err(errors));
        if (org == null) {
            org = add("organizations", o("creator_id", uid, "book_creator", false, "picture", "", "created_at", now()));
            add("org_admins", o("organization_id", org.getInt("id"), "user_id", uid));
            String extra = r.p("organization[organization_admins_attributes][0][user_id]");
            if (!empty(extra) && Integer.parseInt(extra) != uid) {
                get("users", Integer.parseInt(extra));
                add("org_admins", o("organization_id", org.getInt("id"), "user_id", Integer.parseInt(extra)));
            }
        }
        for (String k : "name,description,email,phone,website,subdomain".split(","))
            if (r.p("organization[" + k + "]") != null) org.put(k, r.p("organization[" + k + "]"));
        for (String k : "address1,address2,city,state,country".split(","))
            if (r.p("organization[address_attributes[" + k + "]]") != null) org.put(k, r.p("organization[address_attributes[" + k + "]]"));
        if (zip != null) org.put("zipcode", empty(zip) ? 0 : Integer.parseInt(zip));
        String pic = upload(r, "organization_pic", "organizations", org.getInt("id"));
        if (pic != null) org.put("picture", pic);
        org.put("updated_at", now());
        return new JSONArray().put(o("organization", orgDetails(org, uid)));
    }

    private Object invite(Req r, JSONObject user) throws JSONException {
        int uid = user.getInt("id");
        String email = nz(r.p("email")).trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(422, err(o("email", new JSONArray().put("is invalid"))));
        int group = Integer.parseInt(r.p("group_id", "0")), org = Integer.parseInt(r.p("organization_id", "0"));
        String where;
        if (group > 0) {
            if (!leader(get("groups", group).getInt("id"), uid)) throw new Fail(403, err("Only a leader can invite"));
            where = "group " + get("groups", group).getString("name");
        } else {
            if (!admin(get("organizations", org).getInt("id"), uid)) throw new Fail(403, err("Only an organization admin can invite"));
            where = "organization " + get("organizations", org).getString("name");
        }
        int leaderFlag = "1".equals(r.p("leader")) ? 1 : 0;
        JSONObject inv = add("invitations", o("email", email, "group_id", group, "organization_id", org > 0 ? org : null,
                "leader", leaderFlag, "ticket", randomToken(), "state", "pending", "inviter_id", uid, "created_at", now()));
        String link = "https://app.example/invitation/" + inv.getString("ticket");
        JSONObject invitee = userByEmail(email);
        String text = name(user) + " invites you to join the " + where + ". Accept: " + link;
        if (invitee != null) {
            Set<Integer> to = new LinkedHashSet<>();
            to.add(invitee.getInt("id"));
            send(uid, to, new LinkedHashSet<>(), "Invitation to the " + where, text, inv.getInt("id"), 0);
        } else {
            System.out.println("Mail to " + email + ": " + text);
        }
        return o("invitation", invitationJson(inv));
    }

    private static JSONObject invitationJson(JSONObject inv) throws JSONException {
        return copy(inv, "id,group_id,ticket,leader,organization_id");
    }

    // ---------------------------------------------------------------- messages

    /** Stores a message, an inbox entry per recipient (users and the members of the groups) and a sent entry. */
    private JSONObject send(int from, Set<Integer> users, Set<Integer> groups, String subject, String text, int invitation, int repliedTo) throws JSONException {
        JSONObject m = add("messages", o("sender_id", from, "subject", nz(subject), "text", nz(text), "created_at", now(),
                "invitation_id", invitation > 0 ? invitation : null, "user_ids", new JSONArray(users), "group_ids", new JSONArray(groups)));
        Set<Integer> to = new LinkedHashSet<>(users);
        for (int g : groups) for (JSONObject ms : all("memberships", x -> x.optInt("group_id") == g && x.has("approved_at"))) to.add(ms.optInt("user_id"));
        to.remove(from);
        for (int u : to) add("boxes", o("owner_id", u, "message_id", m.getInt("id"), "box", "inbox", "read", false, "replied_id", 0));
        return add("boxes", o("owner_id", from, "message_id", m.getInt("id"), "box", "sent", "read", true, "replied_id", 0, "reply_to", repliedTo));
    }

    private JSONObject ownEntry(int id, int uid) throws JSONException {
        JSONObject e = get("boxes", id);
        if (e.getInt("owner_id") != uid || e.optBoolean("emptied")) throw new Fail(404, err("Message not found"));
        return e;
    }

    /** "from" marks the folder for the app: null inbox, 1 sent, 2 trash; "read" or "recipients" tells the origin. */
    private JSONObject messageJson(JSONObject e) throws JSONException {
        JSONObject m = get("messages", e.getInt("message_id"));
        JSONObject sender = get("users", m.getInt("sender_id"));
        JSONObject j = copy(m, "sender_id,subject,text,created_at,invitation_id").put("id", e.getInt("id"))
                .put("replied_id", e.optInt("replied_id")).put("message_type_id", m.isNull("invitation_id") ? "1" : "2")
                .put("deleted_at", e.has("deleted_at") ? e.get("deleted_at") : JSONObject.NULL).put("emptied_at", JSONObject.NULL)
                .put("sender_name", name(sender)).put("link_to_avatar", avatar(sender));
        if (!m.isNull("invitation_id")) {
            JSONObject inv = t("invitations").get(m.getInt("invitation_id"));
            if (inv != null) j.put("invited_user_to_group", invitationJson(inv));
        }
        boolean trash = e.has("deleted_at");
        if (e.getString("box").equals("inbox")) {
            j.put("read", e.optBoolean("read")).put("from", trash ? 2 : JSONObject.NULL);
        } else {
            JSONArray rs = new JSONArray();
            JSONArray ids = m.getJSONArray("user_ids"), gids = m.getJSONArray("group_ids");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject u = t("users").get(ids.getInt(i));
                if (u != null) rs.put(o("recipient", o("id", u.getInt("id"), "name", name(u), "email", u.getString("email"),
                        "image", avatar(u), "category", "Users")));
            }
            for (int i = 0; i < gids.length(); i++) {
                JSONObject g = t("groups").get(gids.getInt(i));
                if (g != null) rs.put(o("recipient", o("id", g.getInt("id"), "name", g.getString("name"), "email", g.optString("email"),
                        "image", g.optString("picture"), "category", "Groups")));
            }
            j.put("recipients", rs).put("from", trash ? 2 : 1);
        }
        return j;
    }

    // ---------------------------------------------------------------- surveys

    private boolean open(JSONObject s) throws JSONException {
        Instant now = Instant.now();
        return !now.isBefore(Instant.parse(s.getString("start_at"))) && now.isBefore(Instant.parse(s.getString("stop_at")));
    }

    private JSONObject surveyJson(JSONObject s, int uid, boolean full) throws JSONException {
        int id = s.getInt("id");
        JSONObject g = get("groups", s.getInt("group_id")), author = get("users", s.getInt("author_id"));
        JSONArray questions = s.getJSONArray("survey_questions");
        boolean voted = first("votes", v -> v.optInt("survey_id") == id && v.optInt("user_id") == uid) != null;
        boolean closed = !Instant.now().isBefore(Instant.parse(s.getString("stop_at")));
        JSONObject j = copy(s, "id,title,group_id,author_id,description,start_at,stop_at,created_at,updated_at")
                .put("group_name", g.getString("name")).put("author_name", name(author)).put("questions_count", questions.length())
                .put("voters_count", all("votes", v -> v.optInt("survey_id") == id).size())
                .put("available", open(s)).put("closed", closed).put("can_vote", open(s) && !voted && member(g.getInt("id"), uid));
        if (!full) return j;
        JSONArray qs = new JSONArray();
        for (int i = 0; i < questions.length(); i++) {
            JSONObject q = questions.getJSONObject(i);
            int qid = q.getInt("id");
            JSONArray answers = new JSONArray(), src = q.getJSONArray("survey_answers");
            for (int k = 0; k < src.length(); k++)
                answers.put(o("survey_answer", copy(src.getJSONObject(k), "id,content").put("survey_question_id", qid)
                        .put("voters_count", src.getJSONObject(k).optInt("voters_count"))));
            qs.put(o("survey_question", copy(q, "id,title,description,pattern").put("survey_id", id).put("answers_count", src.length())
                    .put("custom_answers_count", all("custom_answers", c -> c.optInt("question_id") == qid).size())
                    .put("answer_count", q.optInt("answer_count")).put("survey_answers", answers)));
        }
        JSONArray customs = new JSONArray();
        for (JSONObject c : all("custom_answers", c -> c.optInt("survey_id") == id))
            customs.put(o("custom_answer", copy(c, "id,user_id,question_id,custom,created_at")));
        return j.put("survey_questions", qs).put("custom_answers", customs);
    }

    /**
     * Fields: single choice survey[questions_attributes][Q]=A; multiple choice survey[questions_attributes][Q][A]=A;
     * free text survey[questions_attributes][Q][custom]=custom and survey[questions_attributes][custom][Q]=text.
     */
    private Object vote(Req r, int uid, JSONObject s) throws JSONException {
        int id = s.getInt("id");
        if (!member(s.getInt("group_id"), uid)) throw new Fail(403, err("Only group members can vote"));
        if (!open(s)) throw new Fail(422, err("This survey is closed"));
        if (first("votes", v -> v.optInt("survey_id") == id && v.optInt("user_id") == uid) != null) throw new Fail(422, err("You have already voted"));
        Map<Integer, Set<Integer>> chosen = new LinkedHashMap<>();
        Map<Integer, String> custom = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : r.params.entrySet()) {
            if (!e.getKey().startsWith("survey[questions_attributes][")) continue;
            List<String> seg = new ArrayList<>();
            for (Matcher m = Pattern.compile("\\[([^\\]]*)\\]").matcher(e.getKey()); m.find(); ) seg.add(m.group(1));
            if (seg.size() < 2) continue;
            if (seg.get(1).equals("custom") && seg.size() > 2) {
                if (!empty(e.getValue().get(0))) custom.put(Integer.parseInt(seg.get(2)), e.getValue().get(0));
            } else if (seg.size() == 2) {
                chosen.computeIfAbsent(Integer.parseInt(seg.get(1)), k -> new LinkedHashSet<>()).add(Integer.parseInt(e.getValue().get(0)));
            } else if (!seg.get(2).equals("custom")) {
                chosen.computeIfAbsent(Integer.parseInt(seg.get(1)), k -> new LinkedHashSet<>()).add(Integer.parseInt(seg.get(2)));
            }
        }
        if (chosen.isEmpty() && custom.isEmpty()) throw new Fail(422, err("No answers given"));
        JSONArray questions = s.getJSONArray("survey_questions");
        Map<Integer, JSONObject> byId = new HashMap<>();
        for (int i = 0; i < questions.length(); i++) byId.put(questions.getJSONObject(i).getInt("id"), questions.getJSONObject(i));
        Set<Integer> answered = new LinkedHashSet<>(chosen.keySet());
        answered.addAll(custom.keySet());
        for (int qid : answered) {
            JSONObject q = byId.get(qid);
            if (q == null) throw new Fail(422, err("Unknown question " + qid));
            int pattern = q.optInt("pattern");
            Set<Integer> picks = chosen.getOrDefault(qid, new LinkedHashSet<>());
            if (custom.containsKey(qid) && pattern != 2 && pattern != 4) throw new Fail(422, err("Question " + qid + " takes no own answer"));
            if (pattern >= 3 && picks.size() + (custom.containsKey(qid) ? 1 : 0) > 1) throw new Fail(422, err("Question " + qid + " takes one answer"));
            JSONArray src = q.getJSONArray("survey_answers");
            for (int a : picks) {
                boolean ok = false;
                for (int k = 0; k < src.length(); k++) ok |= src.getJSONObject(k).getInt("id") == a;
                if (!ok) throw new Fail(422, err("Unknown answer " + a));
            }
        }
        for (int qid : answered) {
            JSONObject q = byId.get(qid);
            JSONArray src = q.getJSONArray("survey_answers");
            for (int k = 0; k < src.length(); k++)
                if (chosen.getOrDefault(qid, new LinkedHashSet<>()).contains(src.getJSONObject(k).getInt("id")))
                    src.getJSONObject(k).put("voters_count", src.getJSONObject(k).optInt("voters_count") + 1);
            q.put("answer_count", q.optInt("answer_count") + 1);
            if (custom.containsKey(qid))
                add("custom_answers", o("user_id", uid, "question_id", qid, "survey_id", id, "custom", custom.get(qid), "created_at", now()));
        }
        add("votes", o("survey_id", id, "user_id", uid, "created_at", now()));
        return o("success", true, "message", "Thank you, your vote has been counted.");
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
