/*
 * Exercises the kit through its public calls against the OffersServer set up by KitTestBase, one
 * test per job. Tests fetch with remote set to true, then read the kit's stored copy with remote
 * set to false or after offline(). Where it matters they also check the server's own record
 * through server(). Ids, counts and status codes are the values this server returns for a freshly
 * reset user.
 */
package co.zenletor.offers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import co.zenletor.offers.server.OffersServer;

import org.json.JSONObject;
import org.junit.Test;

/** One test for each job in the kit's list, run the way an app runs it. */
public class OffersJobsTest extends KitTestBase {

    @Test
    public void job01_startsFromTheManifestAndOpensItsDatabase() throws Exception {
        // The manifest declares OffersKit as the application class, so the singleton is the
        // Robolectric app itself.
        assertSame(app, OffersKit.getInstance());
        // Built from the manifest's OFFERS_SERVER_HOST and the kit's API path.
        assertEquals("http://127.0.0.1:47123/api/1.0", OffersKit.getServerURL());
        assertEquals("1.0.3", kit.getVersion());

        kit.setRequestTimeoutInterval(5);
        assertEquals(0, kit.couponsCount());
        String path = app.getDatabasePath("offers.db").getPath();
        // Reading the stored version confirms that the kit created offers.db at schema 12, the
        // version the upgrade test in OffersRulesTest also targets.
        assertEquals(12, SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY).getVersion());

        // A second kit built on the same app replaces the singleton once onCreate runs, and it can
        // still list coupons.
        OffersKit other = new OffersKit(app);
        other.onCreate();
        assertSame(other, OffersKit.getInstance());
        assertEquals(10, coupons(listener -> other.coupons(true, listener)).size());

        // After the server clock moves, an info call updates getServerDate. Only the first 8
        // characters, the date digits, are compared.
        OffersServer.setNow(at("20300615120000"));
        call(kit::info);
        assertEquals("20300615", OffersKit.simpleDateFormat.format(OffersKit.getServerDate()).substring(0, 8));
    }

    @Test
    public void job02_serverInfo() {
        Map<String, Object> info = call(kit::info);
        assertEquals(0, status(info));
        assertTrue(((JSONObject) info.get("system")).length() > 0);
    }

    @Test
    public void job03_authenticatesAUid() {
        Map<String, Object> first = call(kit::authenticationToken);
        assertNotNull(first.get("token"));
        assertEquals(0, status(first));
        // A second authentication returns the same token instead of issuing a new one.
        assertEquals(first.get("token"), call(kit::authenticationToken).get("token"));
        // With no uid set, the kit supplies a 16-character one. setUid then replaces it.
        assertEquals(16, kit.uid().length());

        kit.setUid("user-1");
        assertEquals("user-1", kit.uid());
    }

    @Test
    public void job04_listsCouponsAndKeepsThemOffline() throws Exception {
        // The ids this server lists for a new user; 9 is not among them.
        List<Integer> listed = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 10, 11);
        assertEquals(listed, ids(coupons(listener -> kit.coupons(true, listener))));

        offline();
        Map<String, Object> cached = call(listener -> kit.coupons(true, listener));
        assertEquals(listed, ids((List<?>) cached.get("coupons")));
        // Offline, the list comes from the database with no "status" entry, since the server never
        // answered.
        assertNull(cached.get("status"));
    }

    @Test
    public void job05_countsCouponsAndTheirReadState() {
        List<OffersCoupon> coupons = coupons(listener -> kit.coupons(true, listener));
        assertEquals(10, kit.couponsCount());
        // Every coupon starts unread. setAlreadyRead is stored, so the count drops to 9 and a
        // local read of the same coupon reports getRead true.
        assertEquals(10, kit.unreadCouponsCount());

        coupons.get(0).setAlreadyRead();
        assertEquals(9, kit.unreadCouponsCount());
        assertTrue(coupon(coupons.get(0).getId(), false).getRead());
    }

    @Test
    public void job06_showsACouponsDetail() throws Exception {
        // Coupon 3 comes with stamp groups whose stamps already hold imageData, and a content id
        // of 300.
        OffersCoupon stamp = coupon(3, true);
        assertEquals(300, stamp.getContentId());
        assertEquals(2, stamp.getStampGroups().size());
        Map<String, Object> firstStamp = ((List<Map<String, Object>>) stamp.getStampGroups().get(0).get("stamps")).get(0);
        assertNotNull(firstStamp.get("imageData"));

        // previewCoupon looks the coupon up by a preview token instead of an id. The one returned,
        // id 6, carries its template.
        OffersCoupon preview = (OffersCoupon) call(listener -> kit.previewCoupon("preview-token-1", listener)).get("coupon");
        assertEquals(6, preview.getId());
        assertNotNull(preview.couponTemplate);

        OffersCoupon tap = coupon(1, true);
        assertEquals(0, status(call(tap::live)));
        OffersTemplate template = (OffersTemplate) call(tap::template).get("template");
        assertEquals("standard", template.getValues().get("layout_type"));
        assertEquals(Arrays.asList(1), ids((List<?>) call(tap::groups).get("groups")));
        // null is passed as the view; the bitmap still reaches the listener.
        assertNotNull(bitmap(listener -> tap.thumbnailImageBitmap(null, listener)));
        assertNotNull(bitmap(listener -> tap.imageBitmap(null, listener)));
        assertNotNull(bitmap(listener -> tap.applySuccessImageBitmap(null, listener)));
        assertTrue(tap.usable());
        assertTrue(tap.isAvailable());
        assertEquals("4901234567890", tap.getProductsList().get(0).get("code"));
        assertEquals("JAN", tap.getAliasCodesList().get(0).get("type"));
        // Coupon 2 is the one that takes a secret; its accepted secrets are 1234 and 5678, which
        // job07 reuses.
        assertEquals(Arrays.asList("1234", "5678"), coupon(2, true).getSecretsList());
    }

    @Test
    public void job07_usesAndRevertsCoupons() throws Exception {
        OffersCoupon tap = coupon(1, true);
        // apply answers with the used coupon, and the stored copy is no longer usable.
        Map<String, Object> applied = call(tap::apply);
        assertEquals(0, status(applied));
        assertTrue(((OffersCoupon) applied.get("coupon")).isUsed());
        assertFalse(coupon(1, false).usable());

        OffersCoupon pin = coupon(2, true);
        // applyWithSecret stores the secret it was applied with, and getSecretForApplied reads it
        // back.
        call(listener -> pin.applyWithSecret("5678", listener));
        assertEquals("5678", coupon(2, false).getSecretForApplied());

        OffersCoupon reusable = coupon(7, true);
        OffersCoupon used = (OffersCoupon) call(reusable::apply).get("coupon");
        // A reusable coupon becomes usable again one hour after use. For example, a getUsedDate of
        // ...120000 gives a getScheduledReusableTime of ...130000. Until then usable() is false.
        assertEquals(at(used.getUsedDate()) + 3600 * 1000L, at(used.getScheduledReusableTime()));
        assertFalse(used.usable());

        // revert clears the used flag both in the kit's answer and on the server.
        Map<String, Object> reverted = call(tap::revert);
        assertFalse(((OffersCoupon) reverted.get("coupon")).isUsed());
        assertFalse(server("GET", "coupons/1").getJSONObject("coupon").getBoolean("used"));
    }

    @Test
    public void job08_getsCampaignCoupons() throws Exception {
        // Campaign code CAMPAIGN1 yields coupons 21 and 22. The server then holds no pending
        // campaign_coupon_transactions, so none are left to deliver again.
        Map<String, Object> result = call(listener -> kit.campaignCoupons(new String[]{"CAMPAIGN1"}, listener));
        assertEquals(0, status(result));
        assertEquals(Arrays.asList(21, 22), ids((List<?>) result.get("coupons")));
        assertEquals(0, server("GET", "campaign_coupon_transactions/").getJSONArray("campaign_coupon_transactions").length());
    }

    @Test
    public void job09_unlocksCoupons() throws Exception {
        // unlockCoupons returns the newly unlocked coupon 31, which then shows up in the stored
        // list.
        assertEquals(Arrays.asList(31), ids(coupons(kit::unlockCoupons)));
        assertTrue(ids(coupons(listener -> kit.coupons(false, listener))).contains(31));
    }

    @Test
    public void job10_listsCategories() throws Exception {
        assertEquals(Arrays.asList(1, 2, 3), ids((List<?>) call(listener -> kit.categories(true, listener)).get("categories")));
        OffersCategory category = (OffersCategory) call(listener -> kit.category(2, false, listener)).get("category");
        assertEquals("Fashion", category.getName());
    }

    @Test
    public void job11_savesBlockingSettings() {
        OffersBlocking blocking = (OffersBlocking) call(kit::block).get("blocking");
        assertTrue(blocking.isPushEnabled());
        // Blocking category 2 is kept as the string "2", which getStringCategories returns after
        // the save and reload.
        blocking.setCategory(2, true);
        blocking.setPushEnabled(false);
        blocking.setNewsEnabled(false);
        // The changes only reach the server through saveBlocking. block then fetches them back.
        assertEquals(0, status(call(listener -> kit.saveBlocking(blocking, listener))));

        OffersBlocking saved = (OffersBlocking) call(kit::block).get("blocking");
        assertFalse(saved.isPushEnabled());
        assertFalse(saved.isNewsEnabled());
        assertEquals("2", saved.getStringCategories());
    }

    @Test
    public void job12_listsShops() throws Exception {
        assertEquals(Arrays.asList(1, 2), ids((List<?>) call(listener -> kit.groups(true, listener)).get("groups")));
        OffersGroup group = (OffersGroup) call(listener -> kit.group(2, true, listener)).get("group");
        assertEquals(2, group.getId());
        // group 2 has two images; both must decode to bitmaps.
        assertNotNull(bitmap(listener -> group.groupImage1Bitmap(null, listener)));
        assertNotNull(bitmap(listener -> group.groupImage2Bitmap(null, listener)));
    }

    @Test
    public void job13_showsTheOffersFeedAndItsCounts() {
        List<OffersOffer> offers = (List<OffersOffer>) call(listener -> kit.offers(true, listener)).get("offers");
        assertEquals(4, offers.size());
        for (OffersOffer offer : offers) {
            // Each feed entry wraps a coupon or a recommendation, chosen by its offer type, and
            // getObject returns that wrapped item.
            assertEquals(offer.getOfferType().equals("coupon") ? OffersCoupon.class : OffersRecommendation.class,
                    offer.getObject().getClass());
        }
        assertEquals(4, kit.offersCount());
        assertEquals(4, kit.unreadOffersCount());
    }

    @Test
    public void job14_showsRecommendationsAndSendsActions() throws Exception {
        List<?> recommendations = (List<?>) call(listener -> kit.recommendations(true, listener)).get("recommendations");
        assertEquals(Arrays.asList(10, 12), ids(recommendations));
        assertEquals(2, kit.recommendationsCount());
        assertEquals(2, kit.unreadRecommendationsCount());

        OffersRecommendation recommendation = (OffersRecommendation)
                call(listener -> kit.recommendation(10, true, listener)).get("recommendation");
        // An "open" action answers with the recommendation marked read, so the unread count goes
        // from 2 to 1.
        Map<String, Object> opened = call(listener -> recommendation.actionType("open", listener));
        assertFalse(((OffersRecommendation) opened.get("recommendation")).isUnread());
        assertEquals(1, kit.unreadRecommendationsCount());
        assertEquals(Arrays.asList(1, 2), ids((List<?>) call(recommendation::groups).get("groups")));
        assertNotNull(bitmap(listener -> recommendation.imageBitmap(null, listener)));
    }

    @Test
    public void job15_stampsACardAndGetsItsActionsAndPresents() throws Exception {
        List<OffersStampCard> listed = (List<OffersStampCard>) call(listener -> kit.stampCards(true, listener)).get("stamp_cards");
        assertEquals(Arrays.asList(1, 2), ids(listed));
        assertEquals(2, kit.stampCardsCount());
        // Listed cards carry updated_at but no histories; histories come only with a card's
        // detail, fetched below.
        assertEquals("20240401000000", listed.get(0).getUpdatedAt());
        assertNull(listed.get(0).getHistories());
        OffersStampCard card = stampCard(1, true);
        assertNotNull(((List<Map<String, Object>>) card.getStampGroups().get(0).get("stamps")).get(0).get("imageData"));
        assertNotNull(bitmap(listener -> card.backgroundImageBitmap(null, listener)));

        // Three stamps land on grids 101, 102 and 103. The third reply carries the actions the
        // card then triggers.
        call(listener -> card.stamp(101, 60, 100, 80, 80, 0, 10011, listener));
        call(listener -> card.stamp(102, 150, 100, 80, 80, 0, 10021, listener));
        Map<String, Object> full = call(listener -> card.stamp(103, 240, 100, 80, 80, 0, 10011, listener));
        assertEquals(3, stampCard(1, false).getHistories().size());
        List<OffersStampAction> actions = (List<OffersStampAction>) full.get("actions");
        assertEquals(Arrays.asList(1, 2), ids(actions));
        // Action 2 presents coupon 41, which stampCardPresents then returns under "coupons".
        assertEquals(Arrays.asList(41), actions.get(1).getPresents().get("coupon_ids"));
        assertNotNull(bitmap(listener -> actions.get(1).getImageBitmap(null, listener)));
        // An action whose image is JSON null gives a null bitmap through the listener instead of
        // failing.
        OffersStampAction withoutImage = new OffersStampAction(new JSONObject("{\"id\": 3, \"image\": null}"));
        assertNull(bitmap(listener -> withoutImage.getImageBitmap(null, listener)));

        Map<String, Object> presents = (Map<String, Object>) call(listener -> kit.stampCardPresents(1, listener)).get("presents");
        assertEquals(Arrays.asList(41), ids((List<?>) presents.get("coupons")));
        // hasStampCardPresents answers with an empty map.
        assertTrue(call(listener -> kit.hasStampCardPresents(1, listener)).isEmpty());
        assertEquals(Arrays.asList(1), ids((List<?>) call(card::groups).get("groups")));
    }

    /**
     * Passed to linkUserWithCupido, which gets the uid to link from getCurrentUID. The test later
     * removes it as the "cupido" extension "uid".
     */
    public static class Cupido {
        public String getCurrentUID() {
            return "cupido-7";
        }
    }

    @Test
    public void job18_registersAndKeepsEndUserExtensions() throws Exception {
        Bundle registration = new Bundle();
        registration.putString("service", "newsletter");
        assertEquals(0, status(call(listener -> kit.externalServiceRegistrations(registration, listener))));

        assertEquals(0, status(call(listener -> kit.addEndUserExtension("profile", "age", "30", listener))));
        assertEquals(0, status(call(listener -> kit.removeEndUserExtension("profile", "age", listener))));
        // Removing the same extension a second time answers 100, which OffersKitStatusCode maps to
        // OffersKitStatusNotFound.
        assertEquals(100, status(call(listener -> kit.removeEndUserExtension("profile", "age", listener))));

        JSONObject resources = new JSONObject("{\"profile\": {\"city\": \"Osaka\"}}");
        assertEquals(0, status(call(listener -> kit.addEndUserExtensions(resources, listener))));
        assertEquals(0, status(call(listener -> kit.removeEndUserExtensions(resources, listener))));

        assertEquals(0, status(call(listener -> kit.linkUserWithCupido(new Cupido(), listener))));
        assertEquals(0, status(call(listener -> kit.removeEndUserExtension("cupido", "uid", listener))));
    }

    @Test
    public void job19_resetsAndRestarts() {
        coupons(listener -> kit.coupons(true, listener));
        bitmap(listener -> coupon(1, false).thumbnailImageBitmap(null, listener));
        // Listing coupons and loading a thumbnail leave at least one file in the cache directory,
        // so the emptiness checked after resetAll means something.
        assertTrue(app.getCacheDir().listFiles().length > 0);

        // resetAll drops the token, the stored coupons and the cached files. The next coupons call
        // still succeeds and returns all 10 again.
        kit.resetAll();
        assertNull(kit.getToken());
        assertEquals(0, kit.couponsCount());
        assertEquals(0, app.getCacheDir().listFiles().length);
        assertEquals(10, coupons(listener -> kit.coupons(true, listener)).size());

        kit.requestsCancel();
        OffersKit.onStop();
        kit.onTerminate();
        // After cancelling requests, onStop and onTerminate, getInstance hands out a new kit,
        // which needs init(app) before use. offers.db stays on disk.
        OffersKit restarted = OffersKit.getInstance();
        assertNotSame(kit, restarted);
        restarted.init(app);
        assertEquals(10, coupons(listener -> restarted.coupons(true, listener)).size());
        assertTrue(new File(app.getDatabasePath("offers.db").getPath()).exists());
    }
}
