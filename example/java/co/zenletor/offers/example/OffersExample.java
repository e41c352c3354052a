/*
 * Starts the OffersServer on the port named in the manifest's OFFERS_SERVER_HOST meta-data. It
 * then drives the OffersKit application instance through three listing calls and prints what comes
 * back. Every kit call goes through call, which blocks until the kit's listener answers, so the
 * steps run strictly one after another. The coupon list feeds the next step: the first usable
 * coupon of type "タップ" is applied before recommendations and stamp cards are listed.
 */
package co.zenletor.offers.example;

import android.app.Application;

import co.zenletor.leonis.MetaData;
import co.zenletor.offers.OffersCoupon;
import co.zenletor.offers.OffersKit;
import co.zenletor.offers.OffersRecommendation;
import co.zenletor.offers.OffersStampCard;
import co.zenletor.offers.server.OffersServer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example app, run under Robolectric (the kit's host here) by the README's start command.
 * example/AndroidManifest.xml makes OffersKit the app's application and points it at the
 * stand-in offers API server, which this run starts in the same JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class OffersExample {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        String host = MetaData.getMetaString(app, "OFFERS_SERVER_HOST");
        OffersServer.start(Integer.parseInt(host.substring(host.indexOf(':') + 1)));
        // The manifest makes the kit the Application, so this is the same object as app.
        OffersKit kit = OffersKit.getInstance();
        System.out.println("OffersKit " + kit.getVersion() + " started as " + app.getClass().getName()
                + ", server " + host);

        // Each kit result is a map, and the payload is read by key: "coupons" here, then "coupon",
        // "recommendations" and "stamp_cards" below.
        List<OffersCoupon> coupons = (List<OffersCoupon>) call(listener -> kit.coupons(true, listener)).get("coupons");
        System.out.println("Coupons (" + coupons.size() + "):");
        OffersCoupon usable = null;
        for (OffersCoupon coupon : coupons) {
            System.out.println("  #" + coupon.getId() + " " + coupon.getTitle() + " [" + coupon.getCouponType()
                    + "] used=" + coupon.isUsed());
            // The usable == null test keeps only the first match. If no coupon matches, usable
            // stays null.
            if (usable == null && coupon.getCouponType().equals("タップ") && coupon.usable()) usable = coupon;
        }

        // The lambda below needs an effectively final variable, and usable is reassigned inside
        // the loop.
        final OffersCoupon tap = usable;
        // apply answers with the coupon's updated state, so isUsed and getUsedDate are read from
        // this returned object and not from the listed one.
        OffersCoupon applied = (OffersCoupon) call(listener -> tap.apply(listener)).get("coupon");
        System.out.println("Applied #" + applied.getId() + " " + applied.getTitle() + ": used=" + applied.isUsed()
                + " at " + applied.getUsedDate());

        List<OffersRecommendation> recommendations = (List<OffersRecommendation>)
                call(listener -> kit.recommendations(true, listener)).get("recommendations");
        System.out.println("Recommendations (" + recommendations.size() + "):");
        for (OffersRecommendation recommendation : recommendations) {
            System.out.println("  #" + recommendation.getId() + " " + recommendation.getName()
                    + " unread=" + recommendation.isUnread());
        }

        List<OffersStampCard> cards = (List<OffersStampCard>) call(listener -> kit.stampCards(true, listener)).get("stamp_cards");
        System.out.println("Stamp cards (" + cards.size() + "):");
        for (OffersStampCard card : cards) {
            System.out.println("  #" + card.getId() + " " + card.getTitle() + " keep_order=" + card.isKeepOrder());
        }
    }

    /** Runs one call of the kit and waits for its listener. */
    private static Map<String, Object> call(Consumer<OffersKit.OffersListener> request) {
        CompletableFuture<Map<String, Object>> result = new CompletableFuture<>();
        // The future keeps the outcome, so this works whether the kit calls the listener before
        // accept returns or later from another thread.
        request.accept(new OffersKit.OffersListener() {
            @Override
            public void onDone(Map<String, Object> data) {
                result.complete(data);
            }

            @Override
            public void onFail(Integer status) {
                result.completeExceptionally(new IllegalStateException("failed: " + status));
            }
        });
        // join waits with no time limit. After onFail it throws a CompletionException that wraps
        // the IllegalStateException carrying the status.
        return result.join();
    }
}
