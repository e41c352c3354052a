/*
 * Checks the rules that the jobs depend on. Offline actions are written to the kit's OffersQueue
 * table, read here through getQueues, and any later online call replays that queue before it
 * answers. The tests also cover refused replays, token recovery, pruning by the server's clock,
 * local query options, a schema upgrade, status-code lookup and platform settings. Two tests point
 * Leonis at other server settings and reset it in finally, so later tests go back to the
 * manifest's server.
 */
package co.zenletor.offers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import co.zenletor.offers.server.OffersServer;
import co.zenletor.platform.Leonis;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules, branches and error paths the jobs rest on. */
public class OffersRulesTest extends KitTestBase {

    private List<OffersQueue> queues() {
        // Queue rows come back in insertion order under "queues".
        return (List<OffersQueue>) call(kit::getQueues).get("queues");
    }

    @Test
    public void offlineActionsAreQueuedShownAtOnceAndReplayedInOrder() throws Exception {
        OffersCoupon tap = coupon(1, true);
        OffersRecommendation recommendation = (OffersRecommendation) call(l -> kit.recommendation(10, true, l)).get("recommendation");
        OffersStampCard card = stampCard(1, true);

        // Offline, each action changes the stored item at once and adds a queue row; the order of
        // the rows follows the order of the calls.
        offline();
        call(tap::apply);
        call(listener -> recommendation.actionType("view", listener));
        call(listener -> card.stamp(101, 60, 100, 80, 80, 0, 10011, listener));
        assertTrue(coupon(1, false).isUsed());
        assertFalse(((OffersRecommendation) call(l -> kit.recommendation(10, false, l)).get("recommendation")).isUnread());
        assertEquals(1, stampCard(1, false).getHistories().size());
        List<String> apis = new ArrayList<>();
        for (OffersQueue queue : queues()) apis.add(queue.getApi());
        assertEquals(Arrays.asList("coupons/apply", "recommendations/10/view", "stamp_cards/1/grids/101/stamp"), apis);

        online();
        // block is just any online call: it replays the three queued rows first, so the server
        // then shows all three effects.
        call(kit::block);
        assertTrue(queues().isEmpty());
        assertTrue(server("GET", "coupons/1").getJSONObject("coupon").getBoolean("used"));
        assertFalse(server("GET", "recommendations/10").getJSONObject("recommendation").getBoolean("unread"));
        assertEquals(1, server("GET", "stamp_cards/1").getJSONArray("histories").length());
    }

    @Test
    public void aRefusedReplayDropsItsRowAndResetsItsTarget() throws Exception {
        OffersCoupon endingCoupon = coupon(10, true);
        call(l -> kit.recommendations(true, l));
        // recommendations(true) above stored recommendation 12, so it can be read locally here.
        OffersRecommendation endingRecommendation = (OffersRecommendation) call(l -> kit.recommendation(12, false, l)).get("recommendation");
        OffersStampCard card = stampCard(1, true);

        offline();
        call(endingCoupon::apply);
        call(listener -> endingRecommendation.actionType("open", listener));
        // Grid 999 is a stamp the server will refuse once the queue is replayed.
        call(listener -> card.stamp(999, 60, 100, 80, 80, 0, 10011, listener));
        assertEquals(3, queues().size());
        JSONObject detail = server("GET", "stamp_cards/1");
        // Merges the detail reply's stamp_groups and histories into its stamp_card object, the
        // shape OffersStampCard is built from. This shows the server holds one history before the
        // replay.
        JSONObject served = detail.getJSONObject("stamp_card").put("stamp_groups", detail.getJSONArray("stamp_groups"))
                .put("histories", detail.getJSONArray("histories"));
        assertEquals(1, new JSONArray(new OffersStampCard(served).getOriginalHistories()).length());

        online();
        // Moves the server clock ahead so that the replayed rows are refused. Each refused row is
        // dropped, and its target is put back as the server has it: coupon 10 unused,
        // recommendation 12 unread, no local histories.
        OffersServer.setNow(at("20910101000000"));
        call(kit::block);
        assertTrue(queues().isEmpty());
        assertFalse(coupon(10, false).isUsed());
        assertTrue(((OffersRecommendation) call(l -> kit.recommendation(12, false, l)).get("recommendation")).isUnread());
        assertEquals(0, stampCard(1, false).getHistories().size());
    }

    @Test
    public void userNotFoundResetsTheTokenAndRetriesOnce() throws Exception {
        // A token stored under "OffersToken" that the server never issued. The kit gets a new
        // token and repeats the call, so it ends with status 0 and a different token.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("OffersToken", "never-issued").commit();
        assertEquals(0, status(call(listener -> kit.coupons(true, listener))));
        assertNotNull(kit.getToken());
        assertNotEquals("never-issued", kit.getToken());
    }

    @Test
    public void aServerThatKeepsRefusingTheUserOrAnswersNoJsonStillEndsTheCall() throws Exception {
        OffersCoupon tap = coupon(1, true);
        offline();
        // Queues one apply against the real server before the kit is pointed at the scripted one.
        // The queue then shows whether replays happen.
        call(tap::apply);
        online();

        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        String[] replies = {"not json", "not json", "not json"};
        // Port 0 picks a free port. asked records the last path segment of each request.
        HttpServer scripted = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        scripted.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            asked.add(path.substring(path.lastIndexOf('/') + 1));
            // Index 0 answers paths ending "/auth", index 2 those ending "/addons/stamp", and
            // index 1 every other path. The test rewrites these entries between calls.
            byte[] body = replies[path.endsWith("/auth") ? 0 : path.endsWith("/addons/stamp") ? 2 : 1].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        scripted.start();
        JSONObject server = new JSONObject().put("protocol", "http").put("host", "127.0.0.1:" + scripted.getAddress().getPort());
        // Platform settings replace the manifest's server for kits created afterwards, so
        // scriptedKit talks to the scripted server.
        Leonis.getInstance().init("example-application-key", new JSONObject().put("OFFERs", new JSONObject().put("server", server)),
                "platform-uid", "platform-token");
        try {
            OffersKit scriptedKit = new OffersKit(app);
            scriptedKit.onCreate();
            // A body that is not JSON ends the call through onFail with 200, the HTTP status the
            // scripted server sent. The queued row survives; queues() reads it through the base
            // kit.
            assertEquals(200, (int) failure(listener -> scriptedKit.coupons(true, listener)));
            assertEquals(1, queues().size());

            PreferenceManager.getDefaultSharedPreferences(app).edit().remove("OffersToken").commit();
            // With no token stored, the kit first asks /auth. That reply is not JSON either, and
            // the call still ends with 200.
            assertEquals(200, (int) failure(listener -> scriptedKit.coupons(true, listener)));

            replies[0] = "{\"status\": {\"code\": 0}, \"token\": \"scripted\"}";
            replies[1] = "{\"status\": {\"code\": 420}}";
            asked.clear();
            // Once auth works and every other reply carries code 420, coupons is asked exactly
            // twice. The call ends through onDone with 420, and the queued row is gone.
            assertEquals(420, status(call(listener -> scriptedKit.coupons(true, listener))));
            assertEquals(2, Collections.frequency(asked, "coupons"));
            assertTrue(queues().isEmpty());

            replies[1] = "{\"status\": {\"code\": 0}, \"coupon\": {\"id\": 3, \"coupon_type\": \"スタンプ\"}}";
            // A coupon of type スタンプ also makes the kit ask a path ending "/addons/stamp". That
            // reply is still not JSON, so the call fails with 200.
            assertEquals(200, (int) failure(listener -> scriptedKit.coupon(3, true, listener)));

            replies[1] = "not json";
            assertEquals(200, (int) failure(listener -> scriptedKit.coupons(true, listener)));
        } finally {
            // Clears the platform settings even when an assertion failed.
            Leonis.getInstance().init(null, null, null, null);
            scripted.stop(0);
        }
    }

    @Test
    public void expiredItemsArePrunedByServerTime() throws Exception {
        coupons(listener -> kit.coupons(true, listener));
        call(listener -> kit.recommendations(true, listener));
        call(listener -> kit.stampCards(true, listener));

        // With the clock moved ahead, a remote fetch leaves out coupon 10, recommendation 12 and
        // stamp card 2, and the stored counts follow.
        OffersServer.setNow(at("20910101000000"));
        assertFalse(ids(coupons(listener -> kit.coupons(true, listener))).contains(10));
        assertEquals(Arrays.asList(10), ids((List<?>) call(l -> kit.recommendations(true, l)).get("recommendations")));
        assertEquals(Arrays.asList(1), ids((List<?>) call(l -> kit.stampCards(true, l)).get("stamp_cards")));
        assertEquals(1, kit.stampCardsCount());
    }

    /**
     * Recommendation 10 and coupon 10 share an id. The feed is sorted so that it can be compared
     * as a set.
     */
    @Test
    public void aRecommendationSharingAnExpiredCouponsIdStaysInTheFeed() throws Exception {
        call(listener -> kit.offers(true, listener));
        OffersServer.setNow(at("20910101000000"));
        call(listener -> kit.offers(true, listener));

        List<String> feed = new ArrayList<>();
        for (OffersOffer offer : (List<OffersOffer>) call(l -> kit.offers(false, l)).get("offers")) {
            feed.add(offer.getOfferType() + " " + offer.getId());
        }
        Collections.sort(feed);
        // Pruning coupon 10 from the feed must leave recommendation 10, so entries are matched by
        // type and id, not by id alone.
        assertEquals(Arrays.asList("coupon 1", "recommendation 10"), feed);
    }

    @Test
    public void localCouponsAreFilteredSortedAndPaged() throws Exception {
        List<Integer> all = ids(coupons(listener -> kit.coupons(true, listener)));
        call(coupon(1, false)::apply);

        // ids is a comma-separated string and tolerates the space after the comma.
        assertEquals(Arrays.asList(2, 5), ids(coupons(listener -> kit.coupons(false, queries("ids", "2, 5"), listener))));
        // offset and limit page the stored order; with offset 2 and limit 3, [1,2,3,4,5,...] gives
        // [3,4,5].
        assertEquals(all.subList(2, 5), ids(coupons(l -> kit.coupons(false, queries("offset", 2, "limit", 3), l))));
        // Ascending available_to puts coupon 10 first, and DESC puts it last of the 10.
        assertEquals(10, ids(coupons(l -> kit.coupons(false, queries("sort_target", "available_to"), l))).get(0).intValue());
        assertEquals(10, ids(coupons(l -> kit.coupons(false, queries("sort_target", "available_to", "sort_direction", "DESC"), l))).get(9).intValue());
        assertEquals(all, ids(coupons(l -> kit.coupons(false, queries("sort_target", "created_at"), l))));
        // Sorting by created_at or ordering by id keeps the order the server listed.
        assertEquals(all, ids(coupons(l -> kit.coupons(false, queries("order", "id"), l))));

        List<Integer> unused = new ArrayList<>(all);
        unused.remove(Integer.valueOf(1));
        // Coupon 1 was applied above: not_used_only true leaves it out, and false returns only the
        // used coupons, which here means coupon 1 alone.
        assertEquals(unused, ids(coupons(l -> kit.coupons(false, queries("not_used_only", true), l))));
        assertEquals(Arrays.asList(1), ids(coupons(l -> kit.coupons(false, queries("not_used_only", false), l))));
        // couponsRange with start 2 and count 2 gives the third and fourth coupons, 3 and 4.
        assertEquals(Arrays.asList(3, 4), ids(coupons(l -> kit.couponsRange(2, 2, true, l))));
    }

    @Test
    public void remoteFiltersReturnTheServersAnswerAlone() throws Exception {
        assertEquals(Arrays.asList(1, 3, 7, 8), ids(coupons(l -> kit.categoryCoupons(new int[]{1}, l))));
        // Category filters are answered by the server alone, not by the stored list.
        assertEquals(Arrays.asList(2, 4, 5, 6, 7, 10), ids(coupons(l -> kit.coupons(new int[]{2}, l))));

        offline();
        // Offline, a category query gives no "coupons" entry at all, not the stored coupons.
        assertNull(call(l -> kit.categoryCoupons(new int[]{1}, l)).get("coupons"));
    }

    @Test
    public void stampCardsSortByTheirOwnDeliveryColumns() throws Exception {
        assertEquals(Arrays.asList(1, 2), ids((List<?>) call(l -> kit.stampCards(true, l)).get("stamp_cards")));
        // Stamp cards sort by their own delivery_to: ascending gives 2 before 1, and descending
        // with limit 5 gives 1 before 2.
        assertEquals(Arrays.asList(2, 1), ids((List<?>) call(l -> kit.stampCards(false, queries("sort_target", "delivery_to", "sort_direction", "asc"), l)).get("stamp_cards")));
        assertEquals(Arrays.asList(1, 2), ids((List<?>) call(l -> kit.stampCards(false, queries("sort_target", "delivery_to", "sort_direction", "desc", "limit", 5), l)).get("stamp_cards")));
        assertEquals(Arrays.asList(1, 2), ids((List<?>) call(l -> kit.stampCards(false, queries("sort_target", "created_at"), l)).get("stamp_cards")));
        // Recommendations sorted by delivery_to with offset 1 and limit 1 leave only 10.
        assertEquals(Arrays.asList(10), ids((List<?>) call(l -> kit.recommendations(true, queries("sort_target", "delivery_to", "offset", 1, "limit", 1), l)).get("recommendations")));
    }

    @Test
    public void couponsThatCannotBeUsedAreRefused() throws Exception {
        coupons(listener -> kit.coupons(true, listener));
        OffersCoupon pin = coupon(2, false);
        // A wrong secret answers 410, and the coupon stays unused.
        assertEquals(410, status(call(listener -> pin.apply("0000", listener))));
        assertFalse(coupon(2, false).isUsed());

        OffersCoupon onlineOnly = coupon(11, false);
        offline();
        // Coupon 11 cannot be applied offline: onFail gets a null status, the coupon stays unused
        // and nothing is queued.
        assertNull(failure(onlineOnly::apply));
        assertFalse(coupon(11, false).isUsed());
        assertTrue(queues().isEmpty());

        online();
        call(coupon(8, false)::apply);
        kit.resetAll();
        kit.setUid("second-user");
        // Coupon 8 was used by the first user. After resetAll and a new uid, applying it again
        // answers 701.
        assertEquals(701, status(call(coupon(8, true)::apply)));
    }

    @Test
    public void anOfflineReusableApplyComputesItsNextUsableTime() throws Exception {
        OffersCoupon reusable = coupon(7, true);
        offline();
        OffersCoupon used = (OffersCoupon) call(reusable::apply).get("coupon");
        // Offline, the kit works out the next usable time itself, one hour after the use, the same
        // as the server does in job07.
        assertEquals(at(used.getUsedDate()) + 3600 * 1000L, at(used.getScheduledReusableTime()));
        assertFalse(used.usable());
    }

    @Test
    public void anApplyCarriesTheLastLocationFixUntilStopped() throws Exception {
        coupons(listener -> kit.coupons(true, listener));
        LocationManager manager = app.getSystemService(LocationManager.class);
        // The GPS provider has to be enabled before startLocation; the simulated location is then
        // delivered once the main looper idles.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        kit.startLocation();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(34.7025);
        fix.setLongitude(135.4959);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        offline();
        call(coupon(1, false)::apply);
        OffersKit.stopLocation();
        call(coupon(5, false)::apply);
        List<OffersQueue> queued = queues();
        // The queued apply's params hold the latest latitude as the string "34.7025". After
        // stopLocation, the next apply carries no latitude.
        assertEquals("34.7025", new JSONObject(queued.get(0).getParams()).getString("latitude"));
        assertFalse(new JSONObject(queued.get(1).getParams()).has("latitude"));
    }

    @Test
    public void campaignFallsBackToPendingTransactions() throws Exception {
        call(kit::authenticationToken);
        // Asking the server directly with campaign code CAMPAIGN1 leaves a pending campaign
        // transaction for this user.
        server("GET", "coupons?campaign_code=CAMPAIGN1");

        // An unknown code still returns 21 and 22, taken from the pending transaction, and the
        // server's transaction list is then empty.
        Map<String, Object> result = call(listener -> kit.campaignCoupons(new String[]{"UNKNOWN"}, listener));
        assertEquals(Arrays.asList(21, 22), ids((List<?>) result.get("coupons")));
        assertEquals(0, server("GET", "campaign_coupon_transactions/").getJSONArray("campaign_coupon_transactions").length());

        // With nothing pending, an unknown code answers status 0 with an empty list, while
        // CAMPAIGN1 still returns 21 and 22.
        result = call(listener -> kit.campaignCoupons(new String[]{"UNKNOWN"}, listener));
        assertEquals(0, status(result));
        assertEquals(Arrays.asList(), ids((List<?>) result.get("coupons")));
        result = call(listener -> kit.campaignCoupons(new String[]{"CAMPAIGN1"}, listener));
        assertEquals(0, status(result));
        assertEquals(Arrays.asList(21, 22), ids((List<?>) result.get("coupons")));
    }

    @Test
    public void anOlderDatabaseIsUpgradedToSchema12() throws Exception {
        app.getDatabasePath("offers.db").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("offers.db"), null);
        // Creates the coupon table without the newer columns, and an OffersQueue without target
        // columns. A kept row and version 8 mark it as an old database to be upgraded.
        old.execSQL(OffersCoupon.createTableSQL.replace(", products TEXT, alias_codes TEXT, stamp_etag, content_id INTEGER, stamp_groups TEXT, stamp_history TEXT", ""));
        old.execSQL("CREATE TABLE OffersQueue (_id integer primary key autoincrement not null, api TEXT, method TEXT, params TEXT);");
        for (String sql : new String[]{OffersRecommendation.createTableSQL, OffersGroup.createTableSQL,
                OffersTemplate.createTableSQL, OffersOffer.createTableSQL, OffersCategory.createTableSQL}) {
            old.execSQL(sql);
        }
        old.execSQL("INSERT INTO OffersCoupon (id, title, updated_at) VALUES (99, 'kept', '20200101000000')");
        old.setVersion(8);
        old.close();

        // After the upgrade, the old row is kept, content_id is stored, stamp cards are stored,
        // and queued rows carry a target name.
        assertEquals("kept", coupon(99, false).getTitle());
        assertEquals(300, coupon(3, true).getContentId());
        assertEquals(Arrays.asList(1, 2), ids((List<?>) call(l -> kit.stampCards(true, l)).get("stamp_cards")));
        OffersCoupon tap = coupon(1, true);
        offline();
        call(tap::apply);
        assertEquals("coupon", queues().get(0).getTargetName());
    }

    @Test
    public void statusCodesAreLookedUpByValue() throws Exception {
        assertEquals(OffersKit.OffersKitStatusCode.OffersKitStatusNotFound, OffersKit.OffersKitStatusCode.fromInt(100));
        // A value with no matching code, such as 3, maps to OffersKitStatusUnknownError.
        assertEquals(OffersKit.OffersKitStatusCode.OffersKitStatusUnknownError, OffersKit.OffersKitStatusCode.fromInt(3));
        // StatusCodeFromApiResult reads status.code from a reply, so 700 gives
        // OffersKitStatusUsedCoupon.
        assertEquals(OffersKit.OffersKitStatusCode.OffersKitStatusUsedCoupon,
                kit.StatusCodeFromApiResult(new JSONObject("{\"status\": {\"code\": 700}}")));
    }

    @Test
    public void thePlatformsSettingsReplaceTheMetaData() throws Exception {
        JSONObject apps = new JSONObject("{\"OFFERs\": {\"server\": {\"protocol\": \"http\", \"host\": \"127.0.0.1:47123\"}}}");
        Leonis.getInstance().init("wrong-key", apps, "platform-uid", "platform-token");
        try {
            OffersKit refused = new OffersKit(app);
            refused.onCreate();
            // A wrong application key makes authentication answer 400 and leaves no token.
            assertEquals(400, status(call(refused::authenticationToken)));
            assertNull(refused.getToken());

            Leonis.getInstance().init("example-application-key", apps, "platform-uid", "platform-token");
            OffersKit platform = new OffersKit(app);
            platform.onCreate();
            // With the right key, the server URL and the uid come from the platform settings, not
            // from the manifest.
            assertEquals("http://127.0.0.1:47123/api/1.0", OffersKit.getServerURL());
            assertEquals(0, status(call(platform::authenticationToken)));
            assertEquals("platform-uid", platform.uid());
        } finally {
            Leonis.getInstance().init(null, null, null, null);
        }
    }

    /**
     * Takes key and value pairs: Integer and Boolean values get their typed put, and every other
     * value is stored as a String. An odd number of arguments throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Bundle queries(Object... pairs) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value instanceof Integer) bundle.putInt((String) pairs[i], (Integer) value);
            else if (value instanceof Boolean) bundle.putBoolean((String) pairs[i], (Boolean) value);
            else bundle.putString((String) pairs[i], (String) value);
        }
        return bundle;
    }
}
