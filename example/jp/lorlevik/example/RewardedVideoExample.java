/*
 * Runs the public rewarded-video starter end to end against a local AdServerStub. Each unit is
 * loaded in turn, shown from onLoad, and waited on until a terminal callback, and then the log
 * events the server received are counted. play builds a fresh PrintingListener and starter for
 * each unit and spins the Robolectric main looper until the listener's done flag is set or ten
 * seconds pass. Every call shares the same settings and targeting objects. The server is stopped
 * in finally, so it is shut down even when a load throws.
 */
package jp.lorlevik.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import jp.lorlevik.adserver.AdServerStub;
import jp.lorlevik.fluctsdk.BidLiftRewardedVideoStarter;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;
import jp.lorlevik.fluctsdk.internal.i0.AdServerClientFactory;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;

/**
 * What an app does with the SDK, run under Robolectric (the host) against the stand-in ad server:
 * loads each unit of group "demo", shows it when onLoad arrives, and prints every callback.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardedVideoExample {
    private static final String GROUP = "demo";
    private static final String PRICE_POINT = "100";

    @Test
    public void run() throws Exception {
        AdServerStub server = new AdServerStub(AdServerStub.DEFAULT_UNITS);
        // The endpoint is published before the first starter is built, so no ad request in this
        // run is made before it is set.
        System.setProperty(AdServerClientFactory.ENDPOINT_PROPERTY, server.endpoint());
        System.out.println("stand-in ad server at " + server.endpoint());
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            LorlevikRewardedVideoSettings settings = new LorlevikRewardedVideoSettings();
            settings.setTestMode(true);
            LorlevikAdRequestTargeting targeting = new LorlevikAdRequestTargeting();
            targeting.setUserId("example-user");
            targeting.setGender(LorlevikAdRequestTargeting.LorlevikGender.FEMALE);
            targeting.setAge(30);

            // play returns only after the unit's terminal callback or its ten-second timeout, so
            // units are tried strictly one after another.
            for (String unit : new String[]{"applovin", "five", "maio", "nend", "unityads", "fallback", "unknown"}) {
                play(activity, activity, unit, settings, targeting);
            }
            // Showing needs an Activity: the application context is refused.
            play(activity, activity.getApplicationContext(), "nend", settings, targeting);

            // The log events go to the ad server off the main thread; give them a moment.
            int received = 0;
            // Each poll waits at most two seconds, so counting stops two seconds after the last
            // event arrives; an event that comes later is not counted.
            while (server.logEvents.poll(2, TimeUnit.SECONDS) != null) {
                received++;
            }
            System.out.println("stand-in ad server received " + received + " log event(s)");
        } finally {
            server.stop();
        }
    }

    private static void play(Activity activity, Context showContext, String unit,
                             LorlevikRewardedVideoSettings settings, LorlevikAdRequestTargeting targeting)
            throws InterruptedException {
        System.out.println("--- unit " + unit);
        PrintingListener listener = new PrintingListener(unit, showContext);
        // The starter needs the listener, and the listener needs the starter to call show from
        // onLoad, so the field is filled right after construction and before load.
        listener.starter = new BidLiftRewardedVideoStarter(GROUP, unit, PRICE_POINT, listener, settings, targeting,
                LogEventDataProvider.getInstance(activity), LogEventRecorder.getInstance(activity));
        listener.starter.load(activity);
        // Each unit gets a ten-second budget; a unit that never reaches onClosed, onFailedToLoad
        // or onFailedToPlay is reported as having no answer.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!listener.done && System.currentTimeMillis() < deadline) {
            // Posted main-thread callbacks run here only when the Robolectric main looper is
            // idled; the short sleep gives the background fetch thread time between passes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!listener.done) {
            System.out.println(unit + ": no answer in time");
        }
    }

    /**
     * Prints every callback tagged with its unit and shows the ad as soon as it loads. Only
     * onClosed, onFailedToLoad and onFailedToPlay set done; onOpened, onStarted, onClicked and
     * onShouldReward leave it false, so play keeps waiting after them.
     */
    private static class PrintingListener implements BidLiftRewardedVideoStarter.Listener {
        private final String unit;
        private final Context showContext;
        BidLiftRewardedVideoStarter starter;
        /**
         * Read by play's polling loop and written from the callbacks.
         */
        volatile boolean done;

        PrintingListener(String unit, Context showContext) {
            this.unit = unit;
            this.showContext = showContext;
        }

        @Override
        public void onLoad() {
            System.out.println(unit + ": onLoad");
            // Shows straight from the load callback with whichever context play passed in; done
            // stays false until the show closes or fails, so play keeps idling the looper in the
            // meantime.
            starter.show(showContext);
        }

        @Override
        public void onFailedToLoad(String errorMessage, LorlevikErrorCode errorCode) {
            System.out.println(unit + ": onFailedToLoad " + errorCode + " (" + errorMessage + ")");
            done = true;
        }

        @Override
        public void onFailedToPlay(String errorMessage, LorlevikErrorCode errorCode) {
            System.out.println(unit + ": onFailedToPlay " + errorCode + " (" + errorMessage + ")");
            done = true;
        }

        @Override
        public void onOpened() {
            System.out.println(unit + ": onOpened");
        }

        @Override
        public void onStarted() {
            System.out.println(unit + ": onStarted");
        }

        @Override
        public void onClosed() {
            System.out.println(unit + ": onClosed");
            done = true;
        }

        @Override
        public void onClicked() {
            System.out.println(unit + ": onClicked");
        }

        @Override
        public void onShouldReward() {
            System.out.println(unit + ": onShouldReward");
        }
    }
}
