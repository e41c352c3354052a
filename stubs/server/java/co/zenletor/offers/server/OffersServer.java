// Stand-in for the offers API server, for tests, the example and local runs; not the real server.
// It serves the data in catalogue.json (next to this class) and keeps what each user's calls change
// in memory. It is a small HTTP/1.1 server on a plain ServerSocket, because com.sun.net.httpserver
// always writes the real clock into the Date header, and the kit takes its server time from that
// header (setNow must move it).
package co.zenletor.offers.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class OffersServer {

    // The clock and the reset go through system properties, so that setNow and resetUsers also
    // reach a server that another classloader of this JVM started (tests run in Robolectric's
    // sandbox classloader, and only the first start binds the port).
    private static final String NOW_PROPERTY = "co.zenletor.offers.server.now";
    private static final String GENERATION_PROPERTY = "co.zenletor.offers.server.generation";
    private static final Map<Integer, OffersServer> RUNNING = new HashMap<>();

    private static final ZoneId TOKYO = ZoneId.of("Asia/Tokyo");
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("uuuuMMddHHmmss");
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH).withZone(ZoneOffset.UTC);
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    private static final String PIN_TYPE = "暗証番号";

    private final ServerSocket socket;
    private final ExecutorService pool;
    private final String base;

    // The catalogue, read once and never changed.
    private final JSONObject data;
    private final Map<Integer, JSONObject> coupons, recommendations, stampCards, categories, groups, templates;
    private final Map<Integer, JSONObject> couponStamps, cardStamps;
    private final Map<Integer, List<Integer>> presents = new HashMap<>();
    private final Map<String, List<Integer>> campaigns = new HashMap<>();
    private final List<Integer> unlockIds;
    /** Coupons that a user only has once obtained: campaign, unlockable and present coupons. */
    private final Set<Integer> restricted = new HashSet<>();

    // What the calls change; cleared when the generation property changes.
    private String generation;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<Integer, Integer> quantities = new HashMap<>();
    private final Map<Integer, String> quantityUpdatedAt = new HashMap<>();
    private int nextTransactionId;

    private static final class User {
        final Map<Integer, JSONObject> uses = new HashMap<>();           // coupon id -> used_date, secret, scheduled_reusable_time
        final Map<Integer, JSONObject> stampHistories = new HashMap<>(); // coupon id -> stamp history
        final Map<Integer, Integer> transactions = new LinkedHashMap<>(); // campaign transaction id -> coupon id
        final Set<Integer> pending = new HashSet<>();                    // transaction ids not yet acknowledged
        final Set<Integer> granted = new HashSet<>();                    // unlocked and present coupon ids
        final Set<Integer> readRecommendations = new HashSet<>();
        final Map<Integer, JSONArray> cardHistories = new HashMap<>();
        final Set<Integer> blockedCategories = new HashSet<>();
        boolean pushEnabled = true, newsEnabled = true;
        final Map<String, String> registrations = new HashMap<>();
        final Map<String, Map<String, String>> extensions = new HashMap<>();
    }

    /** A status reply thrown from deep inside a call (HTTP 200, non-zero status.code). */
    private static final class Status extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Status(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    private record Response(int code, String type, byte[] body, String etag) {
    }

    // ---------------------------------------------------------------------------------------------
    // Public API
    // ---------------------------------------------------------------------------------------------

    /**
     * Starts a server on 127.0.0.1:port (daemon threads) or returns the one this class already
     * started there. Returns null when the port is taken, e.g. by a server of another classloader.
     */
    public static synchronized OffersServer start(int port) {
        OffersServer running = RUNNING.get(port);
        if (running != null) return running;
        ServerSocket serverSocket = null;
        try {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
            OffersServer server = new OffersServer(serverSocket);
            RUNNING.put(port, server);
            return server;
        } catch (BindException e) {
            close(serverSocket);
            return null;
        } catch (IOException | JSONException e) {
            close(serverSocket);
            throw new IllegalStateException("cannot start the offers stand-in server", e);
        }
    }

    /** Test hook: the server's clock is this fixed instant; null for the real clock. */
    public static void setNow(Long epochMillis) {
        if (epochMillis == null) {
            System.clearProperty(NOW_PROPERTY);
        } else {
            System.setProperty(NOW_PROPERTY, String.valueOf(epochMillis));
        }
    }

    /** Forgets all users, tokens and their state, and restores the coupons' quantities. */
    public static void resetUsers() {
        System.setProperty(GENERATION_PROPERTY, UUID.randomUUID().toString());
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 47123;
        if (start(port) == null) {
            System.err.println("Port " + port + " is already in use.");
            System.exit(1);
        }
        System.out.println("Offers stand-in server listening on http://127.0.0.1:" + port + "/api/1.0/");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------------------------------------
    // Catalogue and HTTP plumbing
    // ---------------------------------------------------------------------------------------------

    private OffersServer(ServerSocket socket) throws IOException, JSONException {
        this.socket = socket;
        this.base = "http://127.0.0.1:" + socket.getLocalPort();
        byte[] bytes = resource("catalogue.json");
        if (bytes == null) throw new IOException("catalogue.json is missing");
        data = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        coupons = byId(data.getJSONArray("coupons"));
        recommendations = byId(data.getJSONArray("recommendations"));
        stampCards = byId(data.getJSONArray("stamp_cards"));
        categories = byId(data.getJSONArray("categories"));
        groups = byId(data.getJSONArray("groups"));
        templates = byId(data.getJSONArray("coupon_templates"));
        couponStamps = byKey(data.getJSONObject("coupon_stamps"));
        cardStamps = byKey(data.getJSONObject("stamp_card_stamps"));
        unlockIds = ints(data.getJSONArray("unlock_coupon_ids"));
        restricted.addAll(unlockIds);
        JSONObject presentData = data.getJSONObject("stamp_card_presents");
        for (Iterator<String> it = presentData.keys(); it.hasNext(); ) {
            String key = it.next();
            presents.put(Integer.valueOf(key), ints(presentData.getJSONArray(key)));
            restricted.addAll(presents.get(Integer.valueOf(key)));
        }
        JSONObject campaignData = data.getJSONObject("campaigns");
        for (Iterator<String> it = campaignData.keys(); it.hasNext(); ) {
            String code = it.next();
            campaigns.put(code, ints(campaignData.getJSONArray(code)));
            restricted.addAll(campaigns.get(code));
        }
        pool = Executors.newCachedThreadPool(runnable -> daemon(runnable, "offers-server"));
        daemon(this::acceptLoop, "offers-server-accept").start();
    }

    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    private static void close(ServerSocket serverSocket) {
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = OffersServer.class.getResourceAsStream(name)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                pool.execute(() -> serve(client));
            } catch (IOException e) {
                if (socket.isClosed()) return;
            }
        }
    }

    /** One request per connection: the reply says Connection: close. */
    private void serve(Socket client) {
        try (client) {
            client.setSoTimeout(30_000);
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = new BufferedOutputStream(client.getOutputStream());
            String requestLine = readLine(in);
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            if (parts.length < 2) return;
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            Response response = respond(parts[0].toUpperCase(Locale.ROOT), parts[1], headers, readBody(in, headers));
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(response.code())
                    .append(response.code() == 200 ? " OK" : response.code() == 404 ? " Not Found" : " Internal Server Error")
                    .append("\r\nDate: ").append(HTTP_DATE.format(Instant.ofEpochMilli(nowMillis())))
                    .append("\r\nContent-Type: ").append(response.type())
                    .append("\r\nContent-Length: ").append(response.body().length)
                    .append("\r\nConnection: close\r\n");
            if (response.etag() != null) head.append("ETag: ").append(response.etag()).append("\r\n");
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(response.body());
            out.flush();
        } catch (IOException | RuntimeException ignored) {
            // the client went away or sent something unreadable
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') line.write(b);
        }
        return b == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        String length = headers.get("content-length");
        return length == null ? new byte[0] : in.readNBytes(Integer.parseInt(length.trim()));
    }

    private Response respond(String method, String target, Map<String, String> headers, byte[] body) throws IOException {
        int question = target.indexOf('?');
        String path = question < 0 ? target : target.substring(0, question);
        if (path.startsWith("/images/") && method.equals("GET")) {
            String name = path.substring("/images/".length());
            byte[] png = name.matches("[A-Za-z0-9_-]+\\.png") ? resource("images/" + name) : null;
            return png == null ? notFound() : new Response(200, "image/png", png, null);
        }
        String[] versionAndPath = path.startsWith("/api/") ? path.substring(5).split("/", 2) : new String[0];
        if (versionAndPath.length < 2) return notFound();
        String[] segments = versionAndPath[1].replaceAll("^/+|/+$", "").split("/");
        for (int i = 0; i < segments.length; i++) segments[i] = URLDecoder.decode(segments[i], StandardCharsets.UTF_8);

        Map<String, String> params = new LinkedHashMap<>();
        if (question >= 0) parseForm(target.substring(question + 1), params);
        String text = new String(body, StandardCharsets.UTF_8);
        String[] etag = new String[1];
        JSONObject reply;
        synchronized (this) {
            resetIfAsked();
            try {
                JSONObject json = null;
                if (headers.getOrDefault("content-type", "").contains("json")) {
                    json = text.isBlank() ? new JSONObject() : new JSONObject(text);
                } else {
                    parseForm(text, params);
                }
                reply = api(method, segments, params, json, headers.get("authentication-token"), etag);
            } catch (Status status) {
                reply = status(status.code);
            } catch (JSONException e) {
                reply = status(300);
            } catch (RuntimeException e) {
                e.printStackTrace();
                return new Response(500, JSON_TYPE, "{\"error\":\"server error\"}".getBytes(StandardCharsets.UTF_8), null);
            }
        }
        if (reply == null) return notFound();
        byte[] out = reply.toString().replace("{base}", base).getBytes(StandardCharsets.UTF_8);
        return new Response(200, JSON_TYPE, out, etag[0]);
    }

    private static Response notFound() {
        return new Response(404, JSON_TYPE, "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8), null);
    }

    /** Splits on '&' and '?' too, as the kit appends its parameters to paths that have a query. */
    private static void parseForm(String text, Map<String, String> into) {
        for (String pair : text.split("[&?]")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private void resetIfAsked() {
        String wanted = System.getProperty(GENERATION_PROPERTY, "");
        if (wanted.equals(generation)) return;
        generation = wanted;
        tokens.clear();
        users.clear();
        quantities.clear();
        quantityUpdatedAt.clear();
        nextTransactionId = 1;
        for (JSONObject coupon : coupons.values()) {
            if (coupon.optInt("available_limit") > 0) quantities.put(coupon.optInt("id"), coupon.optInt("quantity"));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // The API
    // ---------------------------------------------------------------------------------------------

    /** Returns the reply, or null for an unknown path (HTTP 404). */
    private JSONObject api(String method, String[] s, Map<String, String> p, JSONObject body, String token, String[] etag)
            throws JSONException {
        StringBuilder pattern = new StringBuilder(method).append(' ');
        for (int i = 0; i < s.length; i++) pattern.append(i == 0 ? "" : "/").append(s[i].matches("\\d+") ? "#" : s[i]);
        int id = s.length > 1 && s[1].matches("\\d+") ? Integer.parseInt(s[1]) : -1;

        if (method.equals("GET") && s.length == 3 && s[0].equals("coupons") && s[1].equals("preview")) {
            User user = user(token);
            JSONObject preview = data.getJSONObject("previews").optJSONObject(s[2]);
            if (preview == null) return status(100);
            return ok().put("coupon", couponJson(coupons.get(preview.getInt("coupon_id")), user))
                    .put("coupon_template", templates.get(preview.getInt("template_id")));
        }
        if (method.equals("POST") && s.length == 3 && s[0].equals("recommendations") && id >= 0) {
            User user = user(token);
            listed(recommendations, id, "delivery_from_at", "delivery_to_at");
            if (s[2].equals("open") || s[2].equals("view")) user.readRecommendations.add(id);
            return ok();
        }

        switch (pattern.toString()) {
            case "POST auth": {
                String uid = p.get("uid");
                if (uid == null || uid.isEmpty() || !data.getString("application_key").equals(p.get("application_key"))) {
                    return status(400);
                }
                String newToken = UUID.randomUUID().toString().replace("-", "");
                tokens.put(newToken, uid);
                users.computeIfAbsent(uid, k -> new User());
                return ok().put("token", newToken);
            }
            case "GET info": {
                JSONObject info = data.getJSONObject("info");
                return ok().put("system", info.getJSONObject("system")).put("resources", info.getJSONObject("resources"))
                        .put("coupon_thumbnails", info.getJSONObject("coupon_thumbnails"));
            }
            case "GET coupons/count":
                return ok().put("coupons", new JSONObject().put("count", userCoupons(user(token), p).size()));
            case "GET coupons": {
                User user = user(token);
                if (p.containsKey("campaign_code")) return campaignCoupons(user, p.get("campaign_code"));
                List<JSONObject> list = userCoupons(user, p);
                int offset = Math.min(Math.max(intParam(p, "offset", 0), 0), list.size());
                int limit = intParam(p, "limit", Integer.MAX_VALUE);
                list = list.subList(offset, offset + Math.min(Math.max(limit, 0), list.size() - offset));
                return ok().put("coupons", new JSONArray(list));
            }
            case "GET coupons/unlock": {
                User user = user(token);
                JSONArray list = new JSONArray();
                for (int couponId : unlockIds) {
                    JSONObject coupon = coupons.get(couponId);
                    if (coupon == null || !delivering(coupon, "delivery_from", "delivery_to")) continue;
                    user.granted.add(couponId);
                    list.put(couponJson(coupon, user));
                }
                return ok().put("coupons", list);
            }
            case "POST coupons/apply": {
                User user = user(token);
                JSONObject coupon = userCoupon(user, intParam(p, "id", -1));
                if (PIN_TYPE.equals(coupon.optString("coupon_type"))
                        && !contains(coupon.optJSONArray("secrets"), p.get("secret"))) {
                    return status(410);
                }
                return use(user, coupon, p.get("apply_date"), p.get("secret"), null);
            }
            case "DELETE coupons/apply/#": {
                User user = user(token);
                int couponId = Integer.parseInt(s[2]);
                JSONObject coupon = coupons.get(couponId);
                if (coupon == null) return status(100);
                JSONObject undone = user.uses.remove(couponId);
                user.stampHistories.remove(couponId);
                if (undone != null && coupon.optInt("available_limit") > 0) {
                    quantities.merge(couponId, 1, Integer::sum);
                    quantityUpdatedAt.put(couponId, timestamp());
                }
                return ok();
            }
            case "GET coupons/#": {
                User user = user(token);
                return ok().put("coupon", couponJson(userCoupon(user, id), user));
            }
            case "GET coupons/#/live": {
                user(token);
                JSONObject coupon = coupons.get(id);
                if (coupon == null) return status(100);
                return ok().put("coupon", new JSONObject().put("id", id)
                        .put("quantity", quantities.getOrDefault(id, coupon.optInt("quantity"))));
            }
            case "GET coupons/#/addons/stamp": {
                User user = user(token);
                userCoupon(user, id);
                JSONObject addon = couponStamps.get(id);
                if (addon == null) return status(100);
                JSONArray stampGroups = addon.getJSONArray("stamp_groups");
                Object history = orNull(user.stampHistories.get(id));
                etag[0] = "\"" + sha1(stampGroups + "|" + history) + "\"";
                return ok().put("content", addon.getJSONObject("content")).put("stamp_groups", stampGroups)
                        .put("stamp_history", history);
            }
            case "POST coupons/#/stamp": {
                User user = user(token);
                JSONObject coupon = userCoupon(user, id);
                JSONObject addon = couponStamps.get(id);
                if (addon == null) return status(100);
                JSONObject in = body == null ? null : body.optJSONObject("stamp_history");
                if (in == null) return status(300);
                JSONObject history = new JSONObject();
                for (String key : new String[]{"stamp_id", "group_id", "x", "y", "width", "height", "angle", "stamped_at"}) {
                    history.put(key, orNull(in.opt(key)));
                }
                history.put("image", orNull(stampImage(addon.getJSONArray("stamp_groups"), -1,
                        in.optInt("stamp_image_id", -1), in.optInt("stamp_id", -1))));
                return use(user, coupon, body.optString("apply_date", null), null, history);
            }
            case "GET campaign_coupon_transactions": {
                User user = user(token);
                JSONArray list = new JSONArray();
                for (Map.Entry<Integer, Integer> transaction : user.transactions.entrySet()) {
                    if (!user.pending.contains(transaction.getKey())) continue;
                    list.put(new JSONObject().put("id", transaction.getKey()).put("coupon_id", transaction.getValue()));
                }
                return ok().put("campaign_coupon_transactions", list);
            }
            case "POST campaign_coupon_transactions": {
                User user = user(token);
                Set<Integer> ids = idSet(p.get("ids"));
                if (ids == null) return ok();
                if (!user.transactions.keySet().containsAll(ids)) return status(100);
                user.pending.removeAll(ids);
                return ok();
            }
            case "GET categories":
                user(token);
                return ok().put("categories", filtered(categories, idSet(p.get("ids"))));
            case "GET blocking": {
                User user = user(token);
                JSONArray list = new JSONArray();
                for (JSONObject category : categories.values()) {
                    int categoryId = category.getInt("id");
                    list.put(new JSONObject().put("id", categoryId).put("name", category.optString("name"))
                            .put("blocked", user.blockedCategories.contains(categoryId)));
                }
                return ok().put("push_enabled", user.pushEnabled).put("news_enabled", user.newsEnabled).put("categories", list);
            }
            case "POST blocking": {
                User user = user(token);
                if (p.containsKey("block_categories")) {
                    Set<Integer> blocked = idSet(p.get("block_categories"));
                    user.blockedCategories.clear();
                    if (blocked != null) user.blockedCategories.addAll(blocked);
                }
                if (p.containsKey("news")) user.newsEnabled = "0".equals(p.get("news"));
                if (p.containsKey("push_notify")) user.pushEnabled = "0".equals(p.get("push_notify"));
                return ok();
            }
            case "GET coupon_templates":
                user(token);
                return ok().put("coupon_templates", filtered(templates, null));
            case "GET coupon_templates/#":
                user(token);
                return templates.containsKey(id) ? ok().put("coupon_template", templates.get(id)) : status(100);
            case "GET groups":
                user(token);
                return ok().put("groups", filtered(groups, idSet(p.get("ids"))));
            case "GET offers": {
                User user = user(token);
                Map<Integer, JSONObject> userCoupons = new HashMap<>();
                for (JSONObject coupon : userCoupons(user, Map.of())) userCoupons.put(coupon.getInt("id"), coupon);
                JSONArray list = new JSONArray();
                for (int i = 0; i < data.getJSONArray("offers").length(); i++) {
                    JSONObject offer = data.getJSONArray("offers").getJSONObject(i);
                    int offerId = offer.getInt("id");
                    String type = offer.getString("offer_type");
                    JSONObject object = null;
                    if (type.equals("coupon")) {
                        object = userCoupons.get(offerId);
                    } else if (recommendations.containsKey(offerId)
                            && delivering(recommendations.get(offerId), "delivery_from_at", "delivery_to_at")) {
                        object = recommendationJson(recommendations.get(offerId), user);
                    }
                    if (object != null) list.put(object.put("offer_type", type));
                }
                return ok().put("offers", list);
            }
            case "GET recommendations": {
                User user = user(token);
                JSONArray list = new JSONArray();
                for (JSONObject recommendation : recommendations.values()) {
                    if (delivering(recommendation, "delivery_from_at", "delivery_to_at")) {
                        list.put(recommendationJson(recommendation, user));
                    }
                }
                return ok().put("recommendations", list);
            }
            case "GET recommendations/#": {
                User user = user(token);
                return ok().put("recommendation",
                        recommendationJson(listed(recommendations, id, "delivery_from_at", "delivery_to_at"), user));
            }
            case "GET stamp_cards": {
                user(token);
                JSONArray list = new JSONArray();
                for (JSONObject card : stampCards.values()) {
                    if (delivering(card, "delivery_from", "delivery_to")) list.put(card);
                }
                return ok().put("stamp_cards", list);
            }
            case "GET stamp_cards/#": {
                User user = user(token);
                JSONObject card = listed(stampCards, id, "delivery_from", "delivery_to");
                JSONObject stamps = cardStamps.get(id);
                return ok().put("stamp_card", card).put("content", stamps.getJSONObject("content"))
                        .put("stamp_groups", stamps.getJSONArray("stamp_groups"))
                        .put("histories", user.cardHistories.getOrDefault(id, new JSONArray()));
            }
            case "POST stamp_cards/#/grids/#/stamp": {
                User user = user(token);
                JSONObject card = listed(stampCards, id, "delivery_from", "delivery_to");
                JSONObject grid = null;
                JSONArray grids = card.getJSONArray("grids");
                for (int i = 0; i < grids.length(); i++) {
                    if (grids.getJSONObject(i).getInt("id") == Integer.parseInt(s[3])) grid = grids.getJSONObject(i);
                }
                if (grid == null) return status(100);
                int stampId = intParam(p, "stamp_id", -1);
                JSONObject history = new JSONObject().put("stamp_card_id", id).put("grid_id", grid.getInt("id"))
                        .put("stamp_id", stampId);
                for (String key : new String[]{"x", "y", "width", "height", "angle"}) history.put(key, number(p.get(key)));
                String stampedAt = p.get("stamped_at");
                history.put("stamped_at", stampedAt == null || stampedAt.isEmpty() ? timestamp() : stampedAt);
                history.put("image", orNull(stampImage(cardStamps.get(id).getJSONArray("stamp_groups"),
                        grid.getInt("stamp_group_id"), -1, stampId)));
                user.cardHistories.computeIfAbsent(id, k -> new JSONArray()).put(history);
                return ok();
            }
            case "GET stamp_card/presents": {
                User user = user(token);
                int cardId = intParam(p, "stamp_card_id", -1);
                if (!stampCards.containsKey(cardId)) return status(100);
                JSONArray list = new JSONArray();
                for (int couponId : presents.getOrDefault(cardId, List.of())) {
                    user.granted.add(couponId);
                    list.put(couponJson(coupons.get(couponId), user));
                }
                return ok().put("presents", new JSONObject().put("coupons", list));
            }
            case "POST external_service_registrations":
                user(token).registrations.putAll(p);
                return ok();
            case "POST end_user_extensions": {
                User user = user(token);
                for (String[] entry : extensionEntries(p, true)) {
                    user.extensions.computeIfAbsent(entry[0], k -> new HashMap<>()).put(entry[1], entry[2]);
                }
                return ok();
            }
            case "DELETE end_user_extensions": {
                User user = user(token);
                List<String[]> entries = extensionEntries(p, false);
                for (String[] entry : entries) {
                    if (!user.extensions.getOrDefault(entry[0], Map.of()).containsKey(entry[1])) return status(100);
                }
                for (String[] entry : entries) user.extensions.get(entry[0]).remove(entry[1]);
                return ok();
            }
            default:
                return null;
        }
    }

    private User user(String token) {
        if (token == null || token.isEmpty()) throw new Status(400);
        String uid = tokens.get(token);
        if (uid == null) throw new Status(420);
        return users.computeIfAbsent(uid, k -> new User());
    }

    /** Every listed general coupon plus the restricted ones this user has obtained, filtered. */
    private List<JSONObject> userCoupons(User user, Map<String, String> p) throws JSONException {
        Set<Integer> ids = idSet(p.get("ids"));
        Set<Integer> groupIds = idSet(p.get("group_ids"));
        Set<Integer> categoryIds = idSet(p.get("category_ids"));
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject coupon : coupons.values()) {
            int couponId = coupon.getInt("id");
            if (!hasCoupon(user, coupon)) continue;
            if (ids != null && !ids.contains(couponId)) continue;
            if (categoryIds != null && !categoryIds.contains(coupon.optInt("category", -1))) continue;
            if (groupIds != null && !intersects(coupon.optJSONArray("groups"), groupIds)) continue;
            list.add(couponJson(coupon, user));
        }
        return list;
    }

    private boolean hasCoupon(User user, JSONObject coupon) {
        int couponId = coupon.optInt("id");
        return delivering(coupon, "delivery_from", "delivery_to") && (!restricted.contains(couponId)
                || user.transactions.containsValue(couponId) || user.granted.contains(couponId));
    }

    private JSONObject userCoupon(User user, int couponId) {
        JSONObject coupon = coupons.get(couponId);
        if (coupon == null || !hasCoupon(user, coupon)) throw new Status(100);
        return coupon;
    }

    private JSONObject couponJson(JSONObject coupon, User user) throws JSONException {
        JSONObject json = new JSONObject(coupon.toString());
        int couponId = coupon.getInt("id");
        if (quantities.containsKey(couponId)) json.put("quantity", quantities.get(couponId));
        if (quantityUpdatedAt.containsKey(couponId)) json.put("quantity_updated_at", quantityUpdatedAt.get(couponId));
        JSONObject use = user.uses.get(couponId);
        json.put("used", use != null);
        json.put("used_date", use == null ? JSONObject.NULL : use.get("used_date"));
        json.put("scheduled_reusable_time", use == null ? JSONObject.NULL : orNull(use.opt("scheduled_reusable_time")));
        for (Map.Entry<Integer, Integer> transaction : user.transactions.entrySet()) {
            if (transaction.getValue() == couponId) json.put("campaign_coupon_transaction_id", transaction.getKey());
        }
        return json;
    }

    private JSONObject campaignCoupons(User user, String codes) throws JSONException {
        List<Integer> couponIds = new ArrayList<>();
        for (String code : codes.split(",")) {
            List<Integer> ids = campaigns.get(code.trim());
            if (ids == null) return status(151);
            couponIds.addAll(ids);
        }
        JSONArray list = new JSONArray();
        for (int couponId : couponIds) {
            JSONObject coupon = coupons.get(couponId);
            if (coupon == null || !delivering(coupon, "delivery_from", "delivery_to")) continue;
            if (!user.transactions.containsValue(couponId)) {
                int transaction = nextTransactionId++;
                user.transactions.put(transaction, couponId);
                user.pending.add(transaction);
            }
            list.put(couponJson(coupon, user));
        }
        return ok().put("coupons", list);
    }

    /** Marks the coupon used by this user, with the 700 and 701 rules. */
    private JSONObject use(User user, JSONObject coupon, String applyDate, String secret, JSONObject stampHistory)
            throws JSONException {
        int couponId = coupon.getInt("id");
        boolean reusable = coupon.optBoolean("reusable");
        if (user.uses.containsKey(couponId) && !reusable) return status(700);
        boolean limited = coupon.optInt("available_limit") > 0;
        if (limited && quantities.getOrDefault(couponId, 0) <= 0) return status(701);
        String date = applyDate == null || applyDate.isEmpty() ? timestamp() : applyDate;
        JSONObject use = new JSONObject().put("used_date", date).put("secret", orNull(secret));
        JSONObject reply = ok();
        if (limited) {
            quantities.merge(couponId, -1, Integer::sum);
            quantityUpdatedAt.put(couponId, timestamp());
        }
        if (reusable) {
            String next = plusSeconds(date, coupon.optInt("reuse_interval_seconds"));
            use.put("scheduled_reusable_time", next);
            reply.put("scheduled_reusable_time", next);
        }
        if (stampHistory != null) user.stampHistories.put(couponId, stampHistory);
        user.uses.put(couponId, use);
        return reply;
    }

    private JSONObject recommendationJson(JSONObject recommendation, User user) throws JSONException {
        JSONObject json = new JSONObject(recommendation.toString());
        return json.put("unread", !user.readRecommendations.contains(recommendation.getInt("id")));
    }

    /** The stamp's image: by image id, else by stamp id (within one stamp group when groupId >= 0). */
    private static JSONObject stampImage(JSONArray stampGroups, int groupId, int imageId, int stampId) throws JSONException {
        JSONObject byStamp = null;
        for (int i = 0; i < stampGroups.length(); i++) {
            JSONObject group = stampGroups.getJSONObject(i);
            if (groupId >= 0 && group.getInt("id") != groupId) continue;
            JSONArray stamps = group.getJSONArray("stamps");
            for (int j = 0; j < stamps.length(); j++) {
                JSONObject image = stamps.getJSONObject(j).getJSONObject("image");
                if (image.getInt("id") == imageId) return image;
                if (stamps.getJSONObject(j).getInt("id") == stampId) byStamp = image;
            }
        }
        return byStamp;
    }

    /** resource_name/key/value, or a JSON text "resources": {name: {key: value}} ({name: [key]} when deleting). */
    private static List<String[]> extensionEntries(Map<String, String> p, boolean withValue) throws JSONException {
        List<String[]> entries = new ArrayList<>();
        if (p.containsKey("resources")) {
            JSONObject resources = new JSONObject(p.get("resources"));
            for (Iterator<String> names = resources.keys(); names.hasNext(); ) {
                String name = names.next();
                Object keys = resources.get(name);
                if (keys instanceof JSONObject) {
                    for (Iterator<String> it = ((JSONObject) keys).keys(); it.hasNext(); ) {
                        String key = it.next();
                        entries.add(new String[]{name, key, ((JSONObject) keys).optString(key)});
                    }
                } else if (keys instanceof JSONArray && !withValue) {
                    for (int i = 0; i < ((JSONArray) keys).length(); i++) {
                        entries.add(new String[]{name, ((JSONArray) keys).getString(i), null});
                    }
                } else if (!withValue) {
                    entries.add(new String[]{name, String.valueOf(keys), null});
                } else {
                    throw new Status(300);
                }
            }
        } else {
            String name = p.get("resource_name"), key = p.get("key");
            if (name == null || key == null || (withValue && !p.containsKey("value"))) throw new Status(300);
            entries.add(new String[]{name, key, p.get("value")});
        }
        return entries;
    }

    // ---------------------------------------------------------------------------------------------
    // Small helpers
    // ---------------------------------------------------------------------------------------------

    private static JSONObject status(int code) {
        try {
            return new JSONObject().put("status", new JSONObject().put("code", code));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ok() {
        return status(0);
    }

    private static long nowMillis() {
        String fixed = System.getProperty(NOW_PROPERTY);
        return fixed == null ? System.currentTimeMillis() : Long.parseLong(fixed);
    }

    /** Now as "yyyyMMddHHmmss" in Asia/Tokyo. */
    private static String timestamp() {
        return TIMESTAMP.format(Instant.ofEpochMilli(nowMillis()).atZone(TOKYO));
    }

    private static String plusSeconds(String time, int seconds) {
        try {
            return TIMESTAMP.format(LocalDateTime.parse(time, TIMESTAMP).plusSeconds(seconds));
        } catch (DateTimeParseException e) {
            return TIMESTAMP.format(Instant.ofEpochMilli(nowMillis()).atZone(TOKYO).plusSeconds(seconds));
        }
    }

    /** Within from..to (either may be null) at the server's now; the times compare as strings. */
    private static boolean delivering(JSONObject object, String fromKey, String toKey) {
        String now = timestamp();
        return (object.isNull(fromKey) || object.optString(fromKey).compareTo(now) <= 0)
                && (object.isNull(toKey) || now.compareTo(object.optString(toKey)) <= 0);
    }

    private static JSONObject listed(Map<Integer, JSONObject> objects, int id, String fromKey, String toKey) {
        JSONObject object = objects.get(id);
        if (object == null || !delivering(object, fromKey, toKey)) throw new Status(100);
        return object;
    }

    private static JSONArray filtered(Map<Integer, JSONObject> objects, Set<Integer> ids) {
        JSONArray list = new JSONArray();
        for (Map.Entry<Integer, JSONObject> entry : objects.entrySet()) {
            if (ids == null || ids.contains(entry.getKey())) list.put(entry.getValue());
        }
        return list;
    }

    private static Map<Integer, JSONObject> byId(JSONArray array) throws JSONException {
        Map<Integer, JSONObject> map = new LinkedHashMap<>();
        for (int i = 0; i < array.length(); i++) map.put(array.getJSONObject(i).getInt("id"), array.getJSONObject(i));
        return map;
    }

    private static Map<Integer, JSONObject> byKey(JSONObject object) throws JSONException {
        Map<Integer, JSONObject> map = new HashMap<>();
        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            String key = it.next();
            map.put(Integer.valueOf(key), object.getJSONObject(key));
        }
        return map;
    }

    private static List<Integer> ints(JSONArray array) throws JSONException {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getInt(i));
        return list;
    }

    /** A comma list of ids; null when absent or blank. */
    private static Set<Integer> idSet(String text) {
        if (text == null || text.isBlank()) return null;
        Set<Integer> ids = new HashSet<>();
        for (String part : text.split(",")) {
            if (!part.isBlank()) ids.add(parseInt(part.trim()));
        }
        return ids;
    }

    private static int intParam(Map<String, String> p, String key, int fallback) {
        String value = p.get(key);
        return value == null || value.isBlank() ? fallback : parseInt(value.trim());
    }

    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new Status(300);
        }
    }

    /** A form value as a JSON number when it is one. */
    private static Object number(String text) {
        if (text == null) return JSONObject.NULL;
        try {
            return Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            try {
                double value = Double.parseDouble(text.trim());
                return Double.isFinite(value) ? (Object) value : text;
            } catch (NumberFormatException notNumber) {
                return text;
            }
        }
    }

    private static Object orNull(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && value != null && i < array.length(); i++) {
            if (value.equals(array.optString(i))) return true;
        }
        return false;
    }

    private static boolean intersects(JSONArray refs, Set<Integer> ids) {
        for (int i = 0; refs != null && i < refs.length(); i++) {
            JSONObject ref = refs.optJSONObject(i);
            if (ref != null && ids.contains(ref.optInt("id"))) return true;
        }
        return false;
    }

    private static String sha1(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
