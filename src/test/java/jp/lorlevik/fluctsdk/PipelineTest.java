/*
 * Runs the rewarded video flow end to end against an AdServerStub, whose URL replaces the
 * production endpoint through the system property before each test. Starter tests load from the
 * stub. Optimizer and cache tests first put a creative into the CreativeCache under group test,
 * then load it by unit and price point. Callbacks are checked through Events, and delivered log
 * events are checked by polling the stub's queue of received bodies for substrings.
 */
package jp.lorlevik.fluctsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import jp.lorlevik.Events;
import jp.lorlevik.adserver.AdServerStub;
import jp.lorlevik.fluctsdk.internal.c0.CreativeCache;
import jp.lorlevik.fluctsdk.internal.f0.Creative;
import jp.lorlevik.fluctsdk.internal.i0.AdServerClientFactory;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;

/** Starter -> fetcher -> cache -> optimizer -> adapter manager -> adapter, against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class PipelineTest {
    /**
     * The full callback sequence of a load followed by a completed show.
     */
    private static final String[] PLAYED = {"onLoaded", "onOpened", "onStarted", "onShouldReward", "onClosed"};
    /**
     * A waterfall entry for the Nend adapter with its api_key filled in by String.format; the
     * tests expect an empty key to fail with LOAD_FAILED and 400.
     */
    private static final String NEND = "{\"class\": \"jp.lorlevik.mediation.LorlevikRewardedVideoNend\", "
            + "\"params\": {\"spot_id\": \"1\", \"api_key\": \"%s\"}}";

    private AdServerStub server;
    private Activity activity;
    private final LorlevikRewardedVideoSettings settings = new LorlevikRewardedVideoSettings();
    private final LorlevikAdRequestTargeting targeting = new LorlevikAdRequestTargeting();

    @Before
    public void setUp() throws Exception {
        server = new AdServerStub(AdServerStub.DEFAULT_UNITS);
        // Every request and log delivery in the test goes to this stub; a test that changes the
        // property, as the unreachable case does, is reset here before the next test.
        System.setProperty(AdServerClientFactory.ENDPOINT_PROPERTY, server.endpoint());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private BidLiftRewardedVideoStarter starter(String unit, Events events) {
        // Every starter uses group demo and the process-wide data provider and recorder.
        return new BidLiftRewardedVideoStarter("demo", unit, "100", events, settings, targeting,
                LogEventDataProvider.getInstance(activity), LogEventRecorder.getInstance(activity));
    }

    private BidLiftRewardedVideoOptimizer optimizer(String unit, String pricePoint, Events events) {
        // Optimizers use group test, the same group under which cacheCreative stores entries.
        return new BidLiftRewardedVideoOptimizer("test", unit, pricePoint, events, settings, activity);
    }

    private CreativeCache cache() {
        // A new handle on each call; the tests rely on all handles seeing the same entries, since
        // a creative stored through one is taken through another.
        return CreativeCache.create(LogEventRecorder.getInstance(activity), LogEventDataProvider.getInstance(activity), settings);
    }

    private void cacheCreative(String unit, String... adnetworks) throws Exception {
        // One Nend entry gives {"price_point": "100", "adnetworks": [{...}]}, so every cached
        // creative is priced 100, and the entries form the waterfall in the order given.
        String json = "{\"price_point\": \"100\", \"adnetworks\": [" + String.join(", ", adnetworks) + "]}";
        cache().put("test", unit, new CreativeCache.Entry(null, Creative.parse(json)));
    }

    /** Waits for the ad server to receive a log event that holds all of these parts. */
    private void awaitLogEvent(String... parts) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            // Polls in 100 ms slices. A body that lacks any part is removed from the queue and
            // dropped, so each call needs a matching event that is still queued.
            String body = server.logEvents.poll(100, TimeUnit.MILLISECONDS);
            if (body != null && Arrays.stream(parts).allMatch(body::contains)) {
                return;
            }
        }
        throw new AssertionError("no log event with " + String.join(", ", parts));
    }

    @Test
    public void starterLoadsAndShowsAServedUnit() throws Exception {
        Events events = new Events();
        BidLiftRewardedVideoStarter starter = starter("nend", events);
        // Loading talks to the stub off the main thread; await runs the main looper until onLoaded
        // arrives.
        starter.load(activity);
        events.await("onLoaded");
        assertTrue(starter.isAdLoaded());
        // Showing needs the activity the starter loaded with, and plays through to onClosed.
        starter.show(activity);
        events.await(PLAYED);
    }

    @Test
    public void starterTellsNoAdFromAServerError() throws Exception {
        Events noAd = new Events();
        starter("unknown", noAd).load(activity);
        // The stub is expected to answer an unknown unit with HTTP 204, which is reported as
        // NO_ADS and logged as FAILED_LOAD.
        noAd.await("onFailedToLoad NO_ADS");
        awaitLogEvent("\"FAILED_LOAD\"", "\"unknown\"", "HTTP 204");

        Events badRequest = new Events();
        // A unit with spaces is expected to get HTTP 400, which is reported as LOAD_FAILED rather
        // than NO_ADS.
        starter("no such unit", badRequest).load(activity);
        badRequest.await("onFailedToLoad LOAD_FAILED");
        awaitLogEvent("\"FAILED_LOAD\"", "HTTP 400");

        int deadPort;
        // Binding port 0 takes a free port, and closing the socket releases it, so nothing is
        // listening there when the starter connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        // The connection failure to the closed port must also surface as LOAD_FAILED.
        System.setProperty(AdServerClientFactory.ENDPOINT_PROPERTY, "http://127.0.0.1:" + deadPort);
        Events unreachable = new Events();
        starter("nend", unreachable).load(activity);
        unreachable.await("onFailedToLoad LOAD_FAILED");
    }

    @Test
    public void starterRefusesAReleasedActivityAndLogsIt() throws Exception {
        Events events = new Events();
        BidLiftRewardedVideoStarter starter = starter("five", events);
        starter.load(activity);
        // Cleared right after load and before await runs the main looper, so the creative arrives
        // to find no activity.
        starter.weakActivity = new WeakReference<>(null);
        events.await("onFailedToLoad WRONG_CONFIGURATION");
        // No optimizer is created once the activity is gone.
        assertNull(starter.optimizer);
        awaitLogEvent("\"FAILED_WITH_RELEASED_ACTIVITY\"", "\"group_id\":\"demo\"", "\"unit_id\":\"five\"");
    }

    @Test
    public void optimizerPlaysTheCachedCreative() throws Exception {
        cacheCreative("cached", String.format(NEND, "key"));
        Events otherPrice = new Events();
        // The cached creative is priced 100, so a load at 200 finds nothing and must leave the
        // entry for the load below.
        optimizer("cached", "200", otherPrice).load(activity, targeting);
        otherPrice.await("onFailedToLoad NO_ADS");
        Events events = new Events();
        BidLiftRewardedVideoOptimizer optimizer = optimizer("cached", "100", events);
        optimizer.load(activity, targeting);
        events.await("onLoaded");
        optimizer.show(activity);
        events.await(PLAYED);

        Events empty = new Events();
        // The successful load above took the creative, so a second load at the same price finds
        // none.
        optimizer("cached", "100", empty).load(activity, targeting);
        empty.await("onFailedToLoad NO_ADS");
    }

    @Test
    public void cacheServesOnlyItsPricePointAndOnlyOnce() throws Exception {
        cacheCreative("priced", String.format(NEND, "key"));
        // A miss at another price is logged as NO_CREATIVE_IN_CACHE and keeps the entry for price
        // 100.
        assertNull(cache().take("test", "priced", "200"));
        awaitLogEvent("\"NO_CREATIVE_IN_CACHE\"", "\"priced\"");
        assertEquals("100", cache().take("test", "priced", "100").getCreative().pricePoint);
        // take removes what it returns, so the second take at 100 gives null.
        assertNull(cache().take("test", "priced", "100"));
    }

    @Test
    public void waterfallSkipsWhatFailsAndEndsWithNoAds() throws Exception {
        String unknownClass = "{\"class\": \"jp.lorlevik.mediation.NoSuchAdapter\", \"params\": {}}";
        String noZone = "{\"class\": \"jp.lorlevik.mediation.LorlevikRewardedVideoAppLovin\", \"params\": {}}";
        // Waterfall order: an adapter class that does not exist, an AppLovin entry without its
        // zone, Nend with an empty key, and a working Nend. The first three are each expected to
        // be logged as FAILED_ADNETWORK_LOAD, and the last one loads.
        cacheCreative("skip", unknownClass, noZone, String.format(NEND, ""), String.format(NEND, "key"));
        Events events = new Events();
        optimizer("skip", "100", events).load(activity, targeting);
        events.await("onLoaded");
        awaitLogEvent("\"FAILED_ADNETWORK_LOAD\"", "NoSuchAdapter", "WRONG_CONFIGURATION");
        awaitLogEvent("\"FAILED_ADNETWORK_LOAD\"", "LorlevikRewardedVideoAppLovin", "WRONG_CONFIGURATION");
        // The failed Nend is logged by its short adnetwork name, together with the server's 400.
        awaitLogEvent("\"FAILED_ADNETWORK_LOAD\"", "\"adnetwork\":\"nend\"", "LOAD_FAILED", "400");

        // With only failing entries under a new unit, the waterfall runs out and ends with NO_ADS.
        cacheCreative("end", unknownClass, String.format(NEND, ""));
        Events none = new Events();
        BidLiftRewardedVideoOptimizer optimizer = optimizer("end", "100", none);
        optimizer.load(activity, targeting);
        none.await("onFailedToLoad NO_ADS");
        assertFalse(optimizer.isAdLoaded());
    }

    @Test
    public void showNeedsAnActivityAndPassesOnClicks() throws Exception {
        cacheCreative("show", String.format(NEND, "key"));
        Events events = new Events();
        BidLiftRewardedVideoOptimizer optimizer = optimizer("show", "100", events);
        optimizer.load(activity, targeting);
        events.await("onLoaded");
        // An application context is not an activity, so show fails with WRONG_CONFIGURATION,
        // logged with that message, while the earlier onLoaded stays first in the log.
        optimizer.show(activity.getApplicationContext());
        events.await("onLoaded", "onFailedToPlay WRONG_CONFIGURATION");
        awaitLogEvent("\"FAILED_PLAY\"", "\"show\"", "Passed context is not activity");

        // A click from an adapter other than the current one, here null, is expected to be
        // ignored, so only the current adapter's click adds onClicked.
        optimizer.adapterManager.adapterListener.onClicked(null);
        optimizer.adapterManager.adapterListener.onClicked(optimizer.adapterManager.adapter);
        events.await("onLoaded", "onFailedToPlay WRONG_CONFIGURATION", "onClicked");
    }
}
