/*
 * Sets up each test before it runs. It starts the OffersServer on the manifest's port, calls
 * resetUsers, takes the OffersKit application instance and remembers the active network so that
 * tests can switch between offline and online through Robolectric's ConnectivityManager shadow.
 * Every kit call passes through await, which completes a future from the kit's listener and keeps
 * running the main looper until the answer arrives or 20 seconds pass; call, failure and bitmap
 * then read that outcome. server asks the server directly with the kit's token, so a test can
 * compare the kit's local copy with what the server stored. After each test the server clock is
 * cleared.
 */
package co.zenletor.offers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import co.zenletor.leonis.Image;
import co.zenletor.leonis.MetaData;
import co.zenletor.offers.server.OffersServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The kit as the example app's manifest starts it (OffersKit is its application), talking to the
 * stand-in server in this JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class KitTestBase {
    protected Application app;
    protected OffersKit kit;
    /**
     * The NetworkInfo that was active when the test began, which online() puts back.
     */
    private NetworkInfo network;

    @Before
    public void startKit() {
        app = RuntimeEnvironment.getApplication();
        String host = MetaData.getMetaString(app, "OFFERS_SERVER_HOST");
        // start runs before every test in the same JVM, so a call made while the server is already
        // up must not fail.
        OffersServer.start(Integer.parseInt(host.substring(host.indexOf(':') + 1)));
        OffersServer.resetUsers();
        kit = OffersKit.getInstance();
        // Read before any test can call offline(); reading it later could capture null.
        network = connectivity().getActiveNetworkInfo();
    }

    @After
    public void resetClock() {
        // Clears any time a test set through setNow, so a moved clock never leaks into the next
        // test.
        OffersServer.setNow(null);
    }

    private ConnectivityManager connectivity() {
        return app.getSystemService(ConnectivityManager.class);
    }

    protected void offline() {
        // With no active NetworkInfo the kit sees no connection. This is how tests reach the kit's
        // database-only and queueing paths.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
    }

    protected void online() {
        shadowOf(connectivity()).setActiveNetworkInfo(network);
    }

    /** Runs one call of the kit and waits for onDone; onFail fails the test. */
    protected Map<String, Object> call(Consumer<OffersKit.OffersListener> request) {
        Object outcome = await(request);
        // await returns either the result Map from onDone or a Failure from onFail. fail throws
        // AssertionError, so the cast below only runs on a Map.
        if (!(outcome instanceof Map)) fail("onFail(" + ((Failure) outcome).status + ")");
        return (Map<String, Object>) outcome;
    }

    /** Runs one call of the kit that must fail, and gives the status onFail received. */
    protected Integer failure(Consumer<OffersKit.OffersListener> request) {
        Object outcome = await(request);
        // Any onDone counts here, even one whose status is non-zero.
        if (!(outcome instanceof Failure)) fail("onDone(" + outcome + ") where onFail was expected");
        return ((Failure) outcome).status;
    }

    /** A bitmap the kit hands to an Image.ImageListener on the main thread. */
    protected Bitmap bitmap(Consumer<Image.ImageListener> request) {
        // Adapts an Image.ImageListener into an OffersListener, so the bitmap arrives through
        // await's looper loop. A null bitmap is passed on as null, which job15 relies on for an
        // action without an image.
        return (Bitmap) call(listener -> request.accept((view, bitmap) -> {
            Map<String, Object> result = new HashMap<>();
            result.put("bitmap", bitmap);
            listener.onDone(result);
        })).get("bitmap");
    }

    /** A reply of the server to this user, as the kit's token identifies it. */
    protected JSONObject server(String method, String path) throws Exception {
        // The path is added after a slash, so "coupons/1" asks getServerURL() + "/coupons/1". The
        // header carries the kit's current token, so the server answers for the same user the kit
        // is acting as. A non-2xx reply makes getInputStream throw.
        HttpURLConnection connection = (HttpURLConnection) new URL(OffersKit.getServerURL() + "/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authentication-Token", kit.getToken());
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    protected static int status(Map<String, Object> result) {
        // Only valid for results that came from a server reply. Offline results carry no "status"
        // entry (job04 asserts null), and this would throw on them.
        return ((OffersStatus) result.get("status")).getCode();
    }

    /** The ids of the kit's objects, in order. */
    protected static List<Integer> ids(List<?> items) throws Exception {
        List<Integer> ids = new ArrayList<>();
        for (Object item : items) {
            // Reflection lets one helper serve every kit type that has a public getId returning an
            // int. A type without one throws NoSuchMethodException.
            ids.add((Integer) item.getClass().getMethod("getId").invoke(item));
        }
        return ids;
    }

    protected List<OffersCoupon> coupons(Consumer<OffersKit.OffersListener> request) {
        return (List<OffersCoupon>) call(request).get("coupons");
    }

    protected OffersCoupon coupon(int id, boolean remote) {
        return (OffersCoupon) call(listener -> kit.coupon(id, remote, listener)).get("coupon");
    }

    protected OffersStampCard stampCard(int id, boolean remote) {
        return (OffersStampCard) call(listener -> kit.stampCard(id, remote, listener)).get("stamp_card");
    }

    /** An instant of the server's clock, given as "yyyyMMddHHmmss" in Japan's zone. */
    protected static long at(String time) throws Exception {
        // Needs all 14 digits in year, month, day, hour, minute, second order. The Tokyo zone
        // makes the result match the way the tests pass times to OffersServer.setNow and read
        // getUsedDate.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return format.parse(time).getTime();
    }

    /**
     * Wraps onFail's status so that it can share one future with the result Map, and call and
     * failure can tell the two apart with instanceof. status may be null (see
     * couponsThatCannotBeUsedAreRefused).
     */
    private static final class Failure {
        final Integer status;

        Failure(Integer status) {
            this.status = status;
        }
    }

    private Object await(Consumer<OffersKit.OffersListener> request) {
        CompletableFuture<Object> outcome = new CompletableFuture<>();
        request.accept(new OffersKit.OffersListener() {
            @Override
            public void onDone(Map<String, Object> result) {
                outcome.complete(result);
            }

            @Override
            public void onFail(Integer status) {
                outcome.complete(new Failure(status));
            }
        });
        // An overall limit of 20 seconds. Each round below waits only 10 ms, so a slow answer
        // costs at most one short extra wait.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Runs tasks posted to the main looper, such as listener callbacks the kit delivers on
            // the main thread. Without this, a callback posted there would never run while the
            // test thread waits.
            ShadowLooper.idleMainLooper();
            try {
                return outcome.get(10, TimeUnit.MILLISECONDS);
            } catch (java.util.concurrent.TimeoutException e) {
                // keep the main looper going while the kit's worker threads answer
            } catch (Exception e) {
                // An ExecutionException or InterruptedException ends the test at once instead of
                // being retried.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no answer from the kit");
    }
}
