/*
 * Stand-in for the app's server at https://buildermarket.example, which can't be had here: the
 * JDK's HttpServer on 127.0.0.1 with in-memory state, seeded at start. It keeps sessions by cookie,
 * issues and checks the CSRF token, and answers the native-api.php ops, the sale and donation
 * checkout APIs, the release manifest, the install report and the media files from that state.
 * The payment provider is not rebuilt: orders stay pending unless test code calls markPaid.
 * ServerRoute sends the app's https requests here.
 */
package org.garlevik.buildermarket;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every request goes through handle under one lock on this object. Static files, the release
 * manifest and the install report are answered first. Then the session is found or made from the
 * bm_session cookie, and checkout paths go to commerce. native-api.php requests are parsed from
 * query and form fields, or take a raw octet-stream body, and are logged in received. They are
 * checked for a Bearer remember token and, on POST, for the session's CSRF token before api picks
 * the op. A Failure becomes a JSON error with its status.
 */
final class StandInServer {
    static final String EMAIL = "maya@builders.example", PASSWORD = "market-pass-1";
    static final String SECOND_EMAIL = "tomas@builders.example", SECOND_PASSWORD = "timber-pass-2";
    static final int MAYA = 1, TOMAS = 2, CHIFUNDO = 3, TIMBER = 4;
    private static final SecureRandom random = new SecureRandom();

    static final class Session { int user; String csrf = hex(16); }
    static final class Message { int id, sender; String body, createdAt, nonce; }
    static final class Conversation { int id, a, b, requester; String state = "primary"; final List<Message> messages = new ArrayList<>(); }
    static final class Upload { String id, nonce, title; int user; long bytes; boolean published; String status = "uploading"; int postId; final ByteArrayOutputStream data = new ByteArrayOutputStream(); }
    static final class Order { String reference, key, type, status = "pending", checkoutUrl; long total; JSONObject body; }

    private HttpServer http;
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Integer> rememberTokens = new HashMap<>();
    final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    /** Every post, feed item and upload, by id; ads are kept apart. */
    final Map<Integer, JSONObject> posts = new LinkedHashMap<>();
    final List<JSONObject> ads = new ArrayList<>();
    final Map<Integer, List<JSONObject>> comments = new HashMap<>();
    final Map<Integer, Set<Integer>> likes = new HashMap<>(), reposts = new HashMap<>(), follows = new HashMap<>();
    final Map<Integer, JSONObject> products = new LinkedHashMap<>();
    final Map<Integer, Conversation> conversations = new LinkedHashMap<>();
    final Map<Integer, List<JSONObject>> notifications = new HashMap<>();
    final List<JSONObject> campaigns = new ArrayList<>();
    final Map<String, Upload> uploads = new LinkedHashMap<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final List<JSONObject> sounds = new ArrayList<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Set<String> nonces = new HashSet<>();
    final Map<Integer, String> pushTokens = new HashMap<>();
    /** Each request as {op, fields}, in arrival order. */
    final List<JSONObject> received = new ArrayList<>();
    boolean boostsEnabled = true;
    /** The release manifest android-app.php serves; null answers 404. */
    JSONObject release;
    int installStatus = 204;
    /** How many upload_chunk requests to drop with a 503, as a lost connection would. */
    int dropChunks;
    private int nextId = 100;

    synchronized void start() throws Exception {
        if (http != null) return;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> { try { handle(exchange); } catch (Exception e) { e.printStackTrace(); } finally { exchange.close(); } });
        http.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        http.start();
        seed();
    }

    int port() { return http.getAddress().getPort(); }

    /** Back to the seeded state, so each test starts from the same data. */
    synchronized void seed() throws Exception {
        sessions.clear(); rememberTokens.clear(); users.clear(); posts.clear(); ads.clear(); comments.clear(); likes.clear(); reposts.clear(); follows.clear();
        products.clear(); conversations.clear(); notifications.clear(); campaigns.clear(); uploads.clear(); orders.clear(); sounds.clear(); files.clear();
        nonces.clear(); pushTokens.clear(); received.clear(); boostsEnabled = true; release = null; installStatus = 204; dropChunks = 0; nextId = 100;
        user(MAYA, "Maya Phiri", EMAIL, PASSWORD, true); user(TOMAS, "Tomas Banda", SECOND_EMAIL, SECOND_PASSWORD, false);
        user(CHIFUNDO, "Chifundo Crafts", "", "", true); user(TIMBER, "Lilongwe Timber", "", "", false);
        post(11, "community", CHIFUNDO, "New carved stools", "Fresh from the workshop this week.", "photo").put("linked_item", new JSONObject().put("label", "Online Store").put("title", "Chifundo shop").put("url", "/b/3/shop").put("kind", "shop"));
        post(21, "post", TIMBER, "Shelf build", "Pine shelf, oiled.", "photo").put("_placement", "sponsored").put("_placement_key", "cmp-21");
        post(12, "community", MAYA, "My brick oven", "Finished the dome today.", "photo");
        post(22, "post", CHIFUNDO, "Workshop tour", "A walk through the carving shed.", "video");
        post(13, "community", TOMAS, "Roof trusses", "Measured twice.", "photo");
        post(23, "post", MAYA, "Garden bench", "Reclaimed timber.", "photo");
        post(24, "post", MAYA, "Tiled step", "", "photo").put("public", false);
        post(25, "community", MAYA, "Open for orders", "Ovens on request.", "text");
        post(26, "post", MAYA, "Clay pots", "Glazed and fired.", "photo");
        ads.add(new JSONObject().put("kind", "admin_ad").put("id", 31).put("name", "Builder Market").put("title", "Meet the makers").put("body", "Visit a verified workshop near you.").put("media_type", "text")
                .put("actions", new JSONArray().put(new JSONObject().put("label", "See profile").put("type", "profile").put("value", CHIFUNDO)).put(new JSONObject().put("label", "Message").put("type", "message").put("value", TIMBER))));
        comment(11, TOMAS, "Beautiful grain."); comment(11, MAYA, "How long did it take?");
        follows.computeIfAbsent(MAYA, k -> new HashSet<>()).add(CHIFUNDO);
        products.put(5, new JSONObject().put("id", 5).put("builder_id", CHIFUNDO).put("title", "Hand-carved stool").put("description", "Mahogany, oiled.").put("price_minor", 2500000L).put("delivery_minor", 300000L)
                .put("fulfilment_method", "courier_delivery").put("delivery_details", "Courier within Lilongwe.").put("listing_type", "product").put("image_url", "https://buildermarket.example/media/photo/5.png"));
        files.put("/media/photo/5.png", png(5));
        products.put(6, new JSONObject().put("id", 6).put("builder_id", TIMBER).put("title", "Pine shelf").put("description", "Wall shelf.").put("price_minor", 900000L).put("delivery_minor", 0L)
                .put("fulfilment_method", "collection").put("delivery_details", "Collect at the yard.").put("listing_type", "product").put("image_url", ""));
        Conversation chat = conversation(1, MAYA, CHIFUNDO);
        String[] lines = {"Hello Maya!", "Hi, is the stool still available?", "Yes, one left.", "Can you deliver on Friday?", "Friday works."};
        for (int i = 0; i < lines.length; i++) message(chat, i % 2 == 0 ? CHIFUNDO : MAYA, lines[i], "2026-12-0" + (i + 1) + " 10:00:00");
        Conversation request = conversation(2, TOMAS, MAYA); request.state = "pending"; request.requester = TOMAS; message(request, TOMAS, "Could you quote a bench?", "2026-12-10 09:00:00");
        notify(MAYA, new JSONObject().put("text", "Chifundo Crafts sent you a message").put("conversation_id", 1).put("type", "message"));
        notify(MAYA, new JSONObject().put("text", "Tomas Banda commented on your post").put("type", "comment").put("post_id", 12));
        notify(MAYA, new JSONObject().put("text", "Lilongwe Timber started following you").put("type", "follow"));
        campaigns.add(new JSONObject().put("id", 1).put("user", MAYA).put("kind", "community").put("post", 12).put("status", "approved").put("payment_status", "pending").put("days", 7).put("quoted_minor", 350000L));
        campaigns.add(new JSONObject().put("id", 2).put("user", MAYA).put("kind", "post").put("post", 23).put("status", "active").put("payment_status", "paid").put("days", 3).put("quoted_minor", 150000L).put("reach", 40).put("impressions", 88).put("clicks", 5).put("ends_at", "2026-12-30 12:00:00"));
        sound(1, "Workshop Morning", "Kalulu Band", "calm"); sound(2, "Hammer Groove", "Tiyeni", "upbeat");
    }

    private void user(int id, String name, String email, String password, boolean verified) throws Exception {
        users.put(id, new JSONObject().put("id", id).put("name", name).put("email", email).put("password", password).put("verified", verified));
    }

    private JSONObject post(int id, String kind, int builder, String title, String body, String media) throws Exception {
        JSONObject post = new JSONObject().put("kind", kind).put("id", id).put("builder_id", builder).put("title", title).put("body", body).put("media_type", media).put("public", true).put("views", 3).put("tag", "");
        if (media.equals("photo")) files.put("/media/photo/" + id + ".png", png(id));
        posts.put(id, post);
        return post;
    }

    private void comment(int post, int author, String body) throws Exception {
        comments.computeIfAbsent(post, k -> new ArrayList<>()).add(new JSONObject().put("name", users.get(author).optString("name")).put("verified", users.get(author).optBoolean("verified")).put("body", body));
    }

    private Conversation conversation(int id, int a, int b) { Conversation c = new Conversation(); c.id = id; c.a = a; c.b = b; conversations.put(id, c); return c; }

    synchronized Message message(Conversation c, int sender, String body, String at) {
        Message m = new Message(); m.id = ++nextId; m.sender = sender; m.body = body; m.createdAt = at; c.messages.add(m); return m;
    }

    private void notify(int user, JSONObject item) throws Exception { notifications.computeIfAbsent(user, k -> new ArrayList<>()).add(item.put("created_at", "2026-12-1" + notifications.getOrDefault(user, List.of()).size() + " 08:00:00")); }

    private void sound(int id, String title, String artist, String mood) throws Exception {
        byte[] bytes = new byte[2048 + id * 512]; new Random(id).nextBytes(bytes);
        files.put("/media/sound/" + id + ".mp3", bytes);
        sounds.add(new JSONObject().put("id", id).put("title", title).put("artist", artist).put("mood", mood).put("license", "CC BY 4.0").put("source", "https://buildermarket.example/sounds/" + id)
                .put("url", "https://buildermarket.example/media/sound/" + id + ".mp3").put("sha256", sha256(bytes)).put("bytes", bytes.length));
    }

    /** A paid order, as the payment provider would report it; only test code calls this. */
    synchronized void markPaid(String reference) throws Exception { orders.get(reference).status = "paid"; }

    /** Gives every session a new CSRF token, as the real server does when its tokens expire. */
    synchronized void expireCsrf() { for (Session s : sessions.values()) s.csrf = hex(16); }

    synchronized List<JSONObject> received(String op) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject r : received) if (r.optString("op").equals(op)) found.add(r.optJSONObject("fields"));
        return found;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        synchronized (this) {
            if (files.containsKey(path) && exchange.getRequestMethod().equals("GET")) { sendBytes(exchange, 200, files.get(path), path.endsWith(".png") ? "image/png" : "application/octet-stream"); return; }
            if (path.equals("/builder/android-app.php")) { if (release == null) send(exchange, 404, new JSONObject().put("error", "No release")); else send(exchange, 200, release); return; }
            if (path.equals("/builder/android-install.php")) { received.add(new JSONObject().put("op", "install").put("fields", new JSONObject(new String(body, StandardCharsets.UTF_8)))); sendBytes(exchange, installStatus, new byte[0], "text/plain"); return; }
            Session session = session(exchange);
            if (path.equals("/builder/sale-api.php") || path.equals("/builder/donation-api.php")) { commerce(exchange, session, path.contains("sale") ? "sale" : "donation", body); return; }
            if (!path.equals("/builder/community2/native-api.php")) { send(exchange, 404, new JSONObject().put("error", "Not found")); return; }
            Map<String, String> fields = form(exchange.getRequestURI().getRawQuery());
            String op = fields.remove("op"); boolean post = exchange.getRequestMethod().equals("POST");
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] raw = null;
            if (post && type != null && type.startsWith("application/octet-stream")) raw = body; else if (post) fields.putAll(form(new String(body, StandardCharsets.UTF_8)));
            received.add(new JSONObject().put("op", op).put("fields", new JSONObject(fields)));
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("Bearer ")) {
                Integer remembered = rememberTokens.get(auth.substring(7));
                if (remembered == null && !"login".equals(op)) { send(exchange, 401, new JSONObject().put("error", "Session expired. Sign in again.")); return; }
                if (remembered != null && session.user == 0) session.user = remembered;
            }
            if (post) {
                String token = raw != null ? exchange.getRequestHeaders().getFirst("X-CSRF-Token") : fields.remove("csrf");
                if (!session.csrf.equals(token)) { send(exchange, 403, new JSONObject().put("error", "Your session expired. Please try again.").put("code", "csrf_expired")); return; }
            }
            JSONObject reply;
            try { reply = api(exchange, session, op, fields, raw); }
            catch (Failure f) { send(exchange, f.status, new JSONObject().put("error", f.getMessage())); return; }
            send(exchange, 200, reply);
        }
    }

    static final class Failure extends Exception { final int status; Failure(int status, String message) { super(message); this.status = status; } }

    private Session session(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) for (String part : cookies.split(";\\s*")) if (part.startsWith("bm_session=") && sessions.containsKey(part.substring(11))) return sessions.get(part.substring(11));
        String id = hex(16); Session s = new Session(); sessions.put(id, s);
        exchange.getResponseHeaders().add("Set-Cookie", "bm_session=" + id + "; Path=/; Secure; HttpOnly");
        return s;
    }

    private JSONObject api(HttpExchange exchange, Session session, String op, Map<String, String> f, byte[] raw) throws Exception {
        int me = session.user;
        switch (op == null ? "" : op) {
            case "session": return account(session);
            case "login": {
                for (JSONObject u : users.values()) if (!u.optString("email").isEmpty() && u.optString("email").equalsIgnoreCase(f.getOrDefault("email", "")) && u.optString("password").equals(f.get("password"))) {
                    session.user = u.getInt("id"); session.csrf = hex(16); String token = hex(24); rememberTokens.put(token, session.user);
                    return account(session).put("remember_token", token);
                }
                throw new Failure(401, "That email and password do not match.");
            }
            case "logout": rememberTokens.values().removeIf(v -> v == me); session.user = 0; session.csrf = hex(16); return account(session);
            case "market_feed": {
                List<JSONObject> all = new ArrayList<>();
                for (JSONObject p : posts.values()) if (p.optBoolean("public") && (!"following".equals(f.get("view")) || follows.getOrDefault(me, Set.of()).contains(p.optInt("builder_id")))) all.add(item(p, me));
                if (!"following".equals(f.get("view"))) all.addAll(Math.min(3, all.size()), ads);
                return page(all, f, 3);
            }
            case "post": { JSONObject p = find(f); return new JSONObject().put("post", item(p, me).put("image_url", source(p))); }
            case "photos": case "videos": case "profile_media": {
                List<JSONObject> all = new ArrayList<>();
                for (JSONObject p : posts.values()) if (p.optBoolean("public") && (op.equals("photos") ? p.optString("media_type").equals("photo") && p.optString("kind").equals("community") : op.equals("videos") ? p.optString("media_type").equals("video") : p.optInt("builder_id") == num(f, "id") && !p.optString("media_type").equals("text"))) all.add(item(p, me));
                return page(all, f, 10);
            }
            case "market_comments": {
                List<JSONObject> list = comments.getOrDefault(find(f).getInt("id"), List.of());
                int after = num(f, "after"), end = Math.min(list.size(), after + 10);
                return new JSONObject().put("items", new JSONArray(list.subList(Math.min(after, end), end))).put("next", end < list.size() ? end : 0);
            }
            case "profile": {
                int id = num(f, "id"); JSONObject u = users.get(id); if (u == null) throw new Failure(404, "Builder not found.");
                JSONArray list = new JSONArray(); for (JSONObject p : products.values()) if (p.optInt("builder_id") == id) list.put(p);
                return new JSONObject().put("profile", new JSONObject().put("id", id).put("name", u.optString("name")).put("verified", u.optBoolean("verified")).put("follow", follow(me, id)).put("products", list));
            }
            case "commerce_product": { JSONObject p = products.get(num(f, "id")); if (p == null) throw new Failure(404, "Listing not found."); return new JSONObject().put("product", new JSONObject(p.toString()).put("name", users.get(p.optInt("builder_id")).optString("name"))); }
            case "sounds": return new JSONObject().put("items", new JSONArray(sounds));
        }
        if (me == 0) throw new Failure(401, "Sign in to continue.");
        switch (op) {
            case "market_comment": {
                JSONObject p = find(f); String body = f.getOrDefault("body", "").trim();
                if (body.isEmpty()) throw new Failure(422, "Write a comment first.");
                if (nonces.add("comment:" + f.get("nonce"))) comment(p.getInt("id"), me, body);
                return new JSONObject().put("ok", true);
            }
            case "market_repost": {
                Set<Integer> set = reposts.computeIfAbsent(find(f).getInt("id"), k -> new HashSet<>());
                if ("1".equals(f.get("active"))) set.add(me); else set.remove(me);
                return new JSONObject().put("reposted", set.contains(me)).put("reposts", set.size());
            }
            case "action": {
                if ("block".equals(f.get("action"))) return new JSONObject().put("ok", true);
                Set<Integer> set = likes.computeIfAbsent(num(f, "id"), k -> new HashSet<>());
                if ("1".equals(f.get("active"))) set.add(me); else set.remove(me);
                return new JSONObject().put("ok", true).put("likes", set.size());
            }
            case "video_like": {
                JSONObject p = find(f); if (p.optInt("builder_id") == me) throw new Failure(422, "This is your post.");
                Set<Integer> set = likes.computeIfAbsent(p.getInt("id"), k -> new HashSet<>()); set.add(me);
                return new JSONObject().put("liked", true).put("likes", set.size());
            }
            case "media_view": { JSONObject p = posts.get(num(f, "id")); if (p == null) return new JSONObject().put("views", 0); p.put("views", p.optInt("views") + 1); return new JSONObject().put("views", p.optInt("views")); }
            case "campaign_event": case "report_content": case "push_register":
                if (op.equals("push_register")) pushTokens.put(me, f.get("token"));
                return new JSONObject().put("ok", true);
            case "follow": {
                int target = num(f, "target"); Set<Integer> set = follows.computeIfAbsent(me, k -> new HashSet<>());
                if ("1".equals(f.get("active"))) set.add(target); else set.remove(target);
                return follow(me, target);
            }
            case "messages": return messages(me, f, raw == null && exchange.getRequestMethod().equals("POST"));
            case "workspace_action": return workspace(me, f);
            case "notifications": {
                List<JSONObject> all = new ArrayList<>();
                for (JSONObject n : notifications.getOrDefault(me, List.of())) { JSONObject copy = new JSONObject(n.toString()); if (n.has("post_id")) copy.put("post", item(posts.get(n.getInt("post_id")), me)); all.add(copy); }
                return page(all, f, 2);
            }
            case "community_post": {
                String body = f.getOrDefault("body", "").trim(); if (body.isEmpty()) throw new Failure(422, "Write your update first.");
                String key = "community:" + me + ":" + f.get("nonce");
                if (nonces.add(key)) post(++nextId, "community", me, body, body, "text").put("public", "0".equals(f.get("audience"))).put("audience", num(f, "audience")).put("nonce_key", key);
                for (JSONObject p : posts.values()) if (key.equals(p.optString("nonce_key"))) return new JSONObject().put("post", item(p, me));
                throw new Failure(500, "Lost post.");
            }
            case "my_content": {
                String q = f.getOrDefault("q", "").toLowerCase(Locale.ROOT); List<JSONObject> mine = new ArrayList<>();
                for (JSONObject p : posts.values()) if (p.optInt("builder_id") == me && p.optString("title").toLowerCase(Locale.ROOT).contains(q)) mine.add(content(p));
                JSONObject tags = new JSONObject().put("shop", "My shop"); for (JSONObject p : products.values()) if (p.optInt("builder_id") == me) tags.put("product:" + p.optInt("id"), p.optString("title"));
                return page(mine, f, 2).put("tags", tags);
            }
            case "my_content_action": {
                JSONObject p = posts.get(num(f, "id")); if (p == null || p.optInt("builder_id") != me) throw new Failure(404, "Post not found.");
                switch (f.getOrDefault("action", "")) {
                    case "caption": p.put("title", f.getOrDefault("caption", "").trim()); break;
                    case "publish": p.put("public", true); break;
                    case "hide": p.put("public", false); break;
                    case "tag": p.put("tag", f.getOrDefault("tag", "")); break;
                    case "delete": if (!"1".equals(f.get("confirm_delete"))) throw new Failure(422, "Confirm the delete."); posts.remove(p.getInt("id")); break;
                    default: throw new Failure(422, "Unknown action.");
                }
                return new JSONObject().put("ok", true);
            }
            case "boosts": {
                JSONArray items = new JSONArray(), mine = new JSONArray();
                for (JSONObject p : posts.values()) if (p.optInt("builder_id") == me && p.optBoolean("public")) items.put(new JSONObject().put("kind", p.optString("media_type").equals("video") ? "post" : "community").put("id", p.getInt("id")).put("title", p.optString("title")));
                for (JSONObject c : campaigns) if (c.optInt("user") == me) mine.put(c);
                return new JSONObject().put("enabled", boostsEnabled).put("items", items).put("durations", new JSONArray().put(3).put(7).put(14)).put("daily_minor", 50000L).put("payment_note", "Pay online after approval.").put("campaigns", mine);
            }
            case "boost_request": {
                if (!boostsEnabled) throw new Failure(422, "Boosting is not open yet.");
                int days = num(f, "days"); if (days != 3 && days != 7 && days != 14) throw new Failure(422, "Choose a listed duration.");
                if (nonces.add("boost:" + f.get("nonce"))) campaigns.add(new JSONObject().put("id", ++nextId).put("user", me).put("kind", f.get("kind")).put("post", num(f, "id")).put("status", "pending_review").put("payment_status", "unpaid").put("days", days).put("quoted_minor", days * 50000L));
                return new JSONObject().put("ok", true);
            }
            // The checkout link is built from the campaign id and flagged as sandbox. No payment
            // provider is called, and nothing here changes the campaign's payment_status.
            case "boost_checkout": { JSONObject c = campaign(me, f); return new JSONObject().put("checkout_url", "https://pay.onekhusa.com/boost/" + c.getInt("id")).put("sandbox", true); }
            case "boost_pause": { JSONObject c = campaign(me, f); if (!c.optString("status").equals("active")) throw new Failure(422, "Only an active boost can be paused."); c.put("status", "paused"); return new JSONObject().put("ok", true); }
            case "link_options": {
                JSONArray items = new JSONArray(); for (JSONObject p : products.values()) if (p.optInt("builder_id") == me) items.put(new JSONObject().put("kind", "product").put("id", p.getInt("id")).put("title", p.optString("title")));
                return new JSONObject().put("items", items.put(new JSONObject().put("kind", "work").put("id", me).put("title", "My services")));
            }
            case "upload_init": {
                for (Upload u : uploads.values()) if (u.user == me && u.nonce.equals(f.get("nonce"))) return new JSONObject().put("upload", u.id);
                Upload u = new Upload(); u.id = hex(8); u.user = me; u.nonce = f.get("nonce"); u.title = f.get("title"); u.bytes = Long.parseLong(f.getOrDefault("bytes", "0")); u.published = "1".equals(f.get("published"));
                if (u.bytes <= 0 || u.title == null || u.title.isBlank()) throw new Failure(422, "Add a title and media.");
                uploads.put(u.id, u); return new JSONObject().put("upload", u.id);
            }
            // safety_status is a fixed approved for every upload, whatever bytes it holds.
            case "upload_status": { Upload u = upload(me, f.get("upload")); return new JSONObject().put("status", u.status).put("offset", u.data.size()).put("video_id", u.postId).put("safety_status", "approved"); }
            case "upload_chunk": {
                Upload u = upload(me, f.get("upload")); long offset = Long.parseLong(f.getOrDefault("offset", "-1"));
                if (dropChunks > 0) { dropChunks--; throw new Failure(503, "Connection lost."); }
                if (!u.status.equals("uploading") || offset < 0 || offset > u.data.size() || offset + raw.length > u.bytes) throw new Failure(422, "Chunk does not fit this upload.");
                byte[] kept = java.util.Arrays.copyOf(u.data.toByteArray(), (int) offset); u.data.reset(); u.data.write(kept); u.data.write(raw);
                return new JSONObject().put("offset", u.data.size());
            }
            case "upload_finish": {
                Upload u = upload(me, f.get("upload")); if (u.data.size() != u.bytes) throw new Failure(422, "Upload is incomplete.");
                // The upload counts as a photo only when it starts with the JPEG marker bytes FF
                // D8; anything else is filed as a video. Both kinds are stored under the .png
                // photo path.
                byte[] data = u.data.toByteArray(); boolean photo = data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
                if (u.postId == 0) { u.postId = ++nextId; post(u.postId, "post", me, u.title, u.title, photo ? "photo" : "video").put("public", u.published); files.put("/media/photo/" + u.postId + ".png", data); }
                u.status = "complete";
                return new JSONObject().put("video_id", u.postId).put("media_type", photo ? "photo" : "video").put("status", u.published ? "published" : "private");
            }
            case "upload_cancel": { Upload u = upload(me, f.get("upload")); if (u.status.equals("uploading")) u.status = "cancelled"; return new JSONObject().put("status", u.status); }
        }
        throw new Failure(404, "Unknown operation.");
    }

    private JSONObject account(Session session) throws Exception {
        JSONObject u = users.get(session.user);
        return new JSONObject().put("csrf", session.csrf).put("user", u == null ? JSONObject.NULL : new JSONObject().put("id", u.getInt("id")).put("name", u.optString("name")).put("verified", u.optBoolean("verified")));
    }

    private JSONObject find(Map<String, String> f) throws Failure {
        JSONObject p = posts.get(num(f, "id")); if (p == null) throw new Failure(404, "Post not found."); return p;
    }

    private JSONObject campaign(int me, Map<String, String> f) throws Failure {
        for (JSONObject c : campaigns) if (c.optInt("id") == num(f, "id") && c.optInt("user") == me) return c;
        throw new Failure(404, "Boost not found.");
    }

    private Upload upload(int me, String id) throws Failure {
        Upload u = uploads.get(id); if (u == null || u.user != me) throw new Failure(404, "Upload not found."); return u;
    }

    private JSONObject follow(int me, int builder) throws Exception {
        boolean following = follows.getOrDefault(me, Set.of()).contains(builder);
        return new JSONObject().put("following", following).put("follow_label", following ? "Following" : "Follow");
    }

    private String source(JSONObject p) throws Exception {
        String media = p.optString("media_type");
        return media.equals("photo") ? "https://buildermarket.example/media/photo/" + p.optInt("id") + ".png" : media.equals("video") ? "https://buildermarket.example/media/video/" + p.optInt("id") + ".mp4" : "";
    }

    /** A post as the feeds show it to this viewer. */
    private JSONObject item(JSONObject p, int me) throws Exception {
        int id = p.getInt("id"), builder = p.getInt("builder_id"); JSONObject u = users.get(builder);
        JSONObject item = new JSONObject(p.toString()).put("name", u.optString("name")).put("verified", u.optBoolean("verified")).put("source", source(p)).put("native_playable", p.optString("media_type").equals("video"))
                .put("likes", likes.getOrDefault(id, Set.of()).size()).put("liked", likes.getOrDefault(id, Set.of()).contains(me)).put("comments", comments.getOrDefault(id, List.of()).size())
                .put("reposted", reposts.getOrDefault(id, Set.of()).contains(me)).put("reposts", reposts.getOrDefault(id, Set.of()).size()).put("has_shop", products.values().stream().anyMatch(x -> x.optInt("builder_id") == builder))
                .put("share_url", p.optString("kind").equals("community") ? "https://buildermarket.example/community/post/" + id : "https://buildermarket.example/watch/" + id);
        JSONObject follow = follow(me, builder); return item.put("following", follow.optBoolean("following")).put("follow_label", follow.optString("follow_label"));
    }

    private JSONObject content(JSONObject p) throws Exception {
        boolean video = p.optString("media_type").equals("video"), open = p.optBoolean("public");
        return new JSONObject().put("kind", video ? "video" : "post").put("id", p.getInt("id")).put("title", p.optString("title")).put("preview", p.optString("media_type").equals("photo") ? "/media/photo/" + p.getInt("id") + ".png" : "")
                .put("visibility", open ? "Public" : "Private").put("public", open ? 1 : 0).put("views", p.optInt("views")).put("likes", likes.getOrDefault(p.getInt("id"), Set.of()).size())
                .put("comments", comments.getOrDefault(p.getInt("id"), List.of()).size()).put("upload", p.optString("kind").equals("post") ? (Object) p.getInt("id") : JSONObject.NULL).put("tag", p.optString("tag"))
                .put("url", "/community/post/" + p.getInt("id")).put("boost_eligible", open);
    }

    private JSONObject page(List<JSONObject> all, Map<String, String> f, int size) throws Exception {
        int page = Math.max(1, num(f, "page")), from = Math.min(all.size(), (page - 1) * size), to = Math.min(all.size(), from + size);
        return new JSONObject().put("items", new JSONArray(all.subList(from, to))).put("next", to < all.size() ? page + 1 : 0);
    }

    private JSONObject messages(int me, Map<String, String> f, boolean poll) throws Exception {
        Conversation c = conversations.get(num(f, "conversation"));
        if (c == null && num(f, "conversation") <= 0) for (Conversation x : conversations.values()) if ((x.a == me && x.b == num(f, "target")) || (x.b == me && x.a == num(f, "target"))) c = x;
        if (c == null) {
            JSONObject other = users.get(num(f, "target")); if (other == null) throw new Failure(404, "Conversation not found.");
            return new JSONObject().put("conversation", 0).put("name", other.optString("name")).put("other_id", other.getInt("id")).put("can_send", true).put("request_state", "new_request").put("items", new JSONArray()).put("more", false);
        }
        if (c.a != me && c.b != me) throw new Failure(404, "Conversation not found.");
        List<Message> rows = new ArrayList<>(); boolean more = false;
        if (poll) { for (Message m : c.messages) if (m.id > num(f, "after")) rows.add(m); }
        else {
            int before = num(f, "before"); List<Message> older = new ArrayList<>();
            for (Message m : c.messages) if (before == 0 || m.id < before) older.add(m);
            more = older.size() > 3; rows = older.subList(Math.max(0, older.size() - 3), older.size());
        }
        JSONArray items = new JSONArray(); for (Message m : rows) items.put(new JSONObject().put("id", m.id).put("sender_id", m.sender).put("body", m.body).put("created_at", m.createdAt));
        // The conversation reply always has typing false and an empty removed list; no other
        // user's activity is tracked.
        int other = c.a == me ? c.b : c.a; String state = c.state.equals("primary") ? "primary" : c.state.equals("declined") ? "closed" : c.requester == me ? "outgoing" : "incoming";
        return new JSONObject().put("conversation", c.id).put("name", users.get(other).optString("name")).put("verified", users.get(other).optBoolean("verified")).put("other_id", other).put("can_send", state.equals("primary"))
                .put("request_state", state).put("items", items).put("more", more).put("typing", false).put("removed", new JSONArray());
    }

    private JSONObject workspace(int me, Map<String, String> f) throws Exception {
        Conversation c = conversations.get(num(f, "conversation"));
        if (c != null && c.a != me && c.b != me) throw new Failure(404, "Conversation not found.");
        switch (f.getOrDefault("action", "")) {
            case "message_send": {
                String body = f.getOrDefault("body", "").trim(); if (body.isEmpty()) throw new Failure(422, "Write a message first.");
                if (c == null) {
                    if (!users.containsKey(num(f, "target")) || num(f, "target") == me) throw new Failure(404, "Builder not found.");
                    c = conversation(++nextId, me, num(f, "target")); c.state = "pending"; c.requester = me;
                } else if (!c.state.equals("primary")) throw new Failure(403, "Wait until your request is accepted.");
                for (Message m : c.messages) if (f.get("nonce") != null && f.get("nonce").equals(m.nonce)) return new JSONObject().put("conversation", c.id).put("message", m.id);
                // Every sent message gets the same fixed created_at string, not the clock's time.
                Message m = message(c, me, body, "2026-12-18 12:00:00"); m.nonce = f.get("nonce");
                return new JSONObject().put("conversation", c.id).put("message", m.id);
            }
            // message_read and message_report change no state and always answer ok.
            case "message_read": return new JSONObject().put("ok", true);
            case "message_report": return new JSONObject().put("ok", true);
            case "message_accept": case "message_decline":
                if (c == null || !"pending".equals(c.state) || c.requester == me) throw new Failure(422, "There is no request to answer.");
                c.state = f.get("action").equals("message_accept") ? "primary" : "declined"; return new JSONObject().put("ok", true);
        }
        throw new Failure(422, "Unknown action.");
    }

    private void commerce(HttpExchange exchange, Session session, String kind, byte[] body) throws Exception {
        if (exchange.getRequestMethod().equals("GET")) { send(exchange, 200, new JSONObject().put("ready", true).put("sandbox", true).put("csrf", session.csrf)); return; }
        JSONObject in = new JSONObject(new String(body, StandardCharsets.UTF_8));
        received.add(new JSONObject().put("op", kind).put("fields", in));
        if (!session.csrf.equals(in.optString("csrf"))) { send(exchange, 403, new JSONObject().put("error", "Checkout session expired.").put("code", "csrf_expired")); return; }
        if (in.optString("action").equals("status")) {
            Order o = orders.get(in.optString("reference"));
            if (o == null || !o.key.equals(in.optString("key"))) { send(exchange, 404, new JSONObject().put("error", "Order not found.")); return; }
            JSONObject reply = new JSONObject().put("status", o.status).put("total_minor", o.total).put("sandbox", true).put("checkout_url", o.checkoutUrl);
            // A sale's status reply has one fixed created event and an empty tracking note.
            // fulfilment moves from awaiting_payment to preparing only once markPaid has set the
            // order to paid.
            if (o.type.equals("sale")) reply.put("fulfilment", o.status.equals("paid") ? "preparing" : "awaiting_payment").put("delivery_details", o.body.optString("address")).put("tracking_note", "").put("events", new JSONArray().put(new JSONObject().put("status", "created").put("created_at", "2026-12-18 12:00:00").put("note", "Order placed")));
            send(exchange, 200, reply); return;
        }
        long total;
        if (kind.equals("sale")) {
            JSONObject p = products.get(in.optInt("product_id")); int q = in.optInt("quantity");
            if (p == null || q < 1 || q > 20) { send(exchange, 422, new JSONObject().put("error", "Choose a listed product and a quantity of 1 to 20.")); return; }
            total = p.optLong("price_minor") * q + p.optLong("delivery_minor");
        } else {
            if (!users.containsKey(in.optInt("builder_id")) || !in.optString("amount").matches("[0-9]{1,8}(\\.[0-9]{1,2})?")) { send(exchange, 422, new JSONObject().put("error", "Enter a valid amount.")); return; }
            total = new java.math.BigDecimal(in.optString("amount")).movePointRight(2).longValueExact();
        }
        if (total != in.optLong("expected_total_minor") || total < 10000 || total > 100000000) { send(exchange, 422, new JSONObject().put("error", "The total changed. Review it again.")); return; }
        String nonceKey = kind + ":" + in.optString("nonce");
        for (Order o : orders.values()) if (nonceKey.equals(o.body.optString("_nonce_key"))) { send(exchange, 200, created(o)); return; }
        Order o = new Order(); o.type = kind; o.total = total; o.body = in.put("_nonce_key", nonceKey); o.key = hex(32);
        StringBuilder ref = new StringBuilder(kind.equals("sale") ? "BMS" : "BMD"); while (ref.length() < 14) ref.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
        o.reference = ref.toString(); o.checkoutUrl = "https://pay.onekhusa.com/checkout/" + o.reference; orders.put(o.reference, o);
        send(exchange, 200, created(o));
    }

    private JSONObject created(Order o) throws Exception {
        return new JSONObject().put("return_url", (o.type.equals("sale") ? "sale-order.php" : "donation.php") + "?ref=" + o.reference + "&key=" + o.key).put("checkout_url", o.checkoutUrl);
    }

    // ---- helpers ----

    private static int num(Map<String, String> f, String key) { try { return Integer.parseInt(f.getOrDefault(key, "0")); } catch (NumberFormatException e) { return 0; } }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) for (String pair : raw.split("&")) { int eq = pair.indexOf('='); map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8)); }
        return map;
    }

    private static void send(HttpExchange exchange, int status, JSONObject json) throws Exception { sendBytes(exchange, status, json.toString().getBytes(StandardCharsets.UTF_8), "application/json"); }

    private static void sendBytes(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, status == 204 ? -1 : body.length);
        if (status != 204) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    static String hex(int bytes) { byte[] b = new byte[bytes]; random.nextBytes(b); StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format(Locale.ROOT, "%02x", x)); return s.toString(); }

    static String sha256(byte[] data) {
        try { StringBuilder s = new StringBuilder(); for (byte x : MessageDigest.getInstance("SHA-256").digest(data)) s.append(String.format(Locale.ROOT, "%02x", x)); return s.toString(); }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    /** A small real PNG, 24 by 24 pixels of one colour that the seed number picks. */
    static byte[] png(int seed) {
        try {
            int size = 24; int color = new Random(seed).nextInt(0xFFFFFF);
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < size; y++) { raw.write(0); for (int x = 0; x < size; x++) { raw.write(color >> 16 & 0xff); raw.write(color >> 8 & 0xff); raw.write(color & 0xff); } }
            Deflater deflater = new Deflater(); deflater.setInput(raw.toByteArray()); deflater.finish();
            byte[] buffer = new byte[8192]; int length = deflater.deflate(buffer);
            ByteArrayOutputStream out = new ByteArrayOutputStream(); out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", java.nio.ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
            chunk(out, "IDAT", java.util.Arrays.copyOf(buffer, length)); chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) { throw new IllegalStateException(e); }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array()); byte[] name = type.getBytes(StandardCharsets.US_ASCII); out.write(name); out.write(data);
        CRC32 crc = new CRC32(); crc.update(name); crc.update(data); out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
