package co.zenletor.offers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import co.zenletor.leonis.MetaData;
import co.zenletor.offers.server.OffersServer;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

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
    private NetworkInfo network;

    @Before
    public void startKit() {
        app = RuntimeEnvironment.getApplication();
        String host = MetaData.getMetaString(app, "OFFERS_SERVER_HOST");
        OffersServer.start(Integer.parseInt(host.substring(host.indexOf(':') + 1)));
        OffersServer.resetUsers();
        kit = OffersKit.getInstance();
        network = connectivity().getActiveNetworkInfo();
    }

    @After
    public void resetClock() {
        OffersServer.setNow(null);
    }

    private ConnectivityManager connectivity() {
        return app.getSystemService(ConnectivityManager.class);
    }

    protected void offline() {
        shadowOf(connectivity()).setActiveNetworkInfo(null);
    }

    protected void online() {
        shadowOf(connectivity()).setActiveNetworkInfo(network);
    }

    /** Runs one call of the kit and waits for onDone; onFail fails the test. */
    protected Map<String, Object> call(Consumer<OffersKit.OffersListener> request) {
        Object outcome = await(request);
        if (!(outcome instanceof Map)) fail("onFail(" + ((Failure) outcome).status + ")");
        return (Map<String, Object>) outcome;
    }

    /** Runs one call of the kit that must fail, and gives the status onFail received. */
    protected Integer failure(Consumer<OffersKit.OffersListener> request) {
        Object outcome = await(request);
        if (!(outcome instanceof Failure)) fail("onDone(" + outcome + ") where onFail was expected");
        return ((Failure) outcome).status;
    }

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
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                return outcome.get(10, TimeUnit.MILLISECONDS);
            } catch (java.util.concurrent.TimeoutException e) {
                // keep the main looper going while the kit's worker threads answer
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no answer from the kit");
    }
}
