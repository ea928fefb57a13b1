/*
 * Test listener that records every callback of the adapter, starter and optimizer listeners as a
 * string in one list, so a test can compare the whole sequence. Adapter failures add the error
 * code and the adnetwork's own code, such as "onFailedToLoad NO_ADS 204", while starter and
 * optimizer failures add only the error code. The adapter's success callbacks delegate to the
 * plain ones, so both kinds log the same words.
 */
package jp.lorlevik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.lorlevik.fluctsdk.BidLiftRewardedVideoOptimizer;
import jp.lorlevik.fluctsdk.BidLiftRewardedVideoStarter;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoCustomEvent;
import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder;

/** Records the callbacks of an adapter, a starter or an optimizer, in order. */
public class Events implements LorlevikRewardedVideoCustomEvent.Listener, BidLiftRewardedVideoStarter.Listener,
        BidLiftRewardedVideoOptimizer.Listener {
    /**
     * CopyOnWriteArrayList because callbacks can arrive on background threads while await reads
     * the list.
     */
    public final List<String> log = new CopyOnWriteArrayList<>();

    /** Runs the main looper until the callbacks are exactly these, or ten seconds have passed. */
    public void await(String... expected) throws InterruptedException {
        List<String> want = List.of(expected);
        long deadline = System.currentTimeMillis() + 10_000;
        // Each pass runs whatever is queued on the main looper and then sleeps 5 ms so that
        // background work can progress. The loop stops as soon as the log equals the expected list
        // exactly, so missing or reordered callbacks keep it going until the deadline.
        while (!log.equals(want) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // After ten seconds, this fails and shows the actual log; it also fails if more callbacks
        // than expected were recorded.
        assertEquals(want, log);
    }

    @Override
    public void onLoaded(LorlevikRewardedVideoCustomEvent customEvent) {
        log.add("onLoaded");
    }

    @Override
    public void onFailedToLoad(LorlevikRewardedVideoCustomEvent customEvent, LorlevikErrorCode errorCode, String adnetworkErrorCode,
                               FullscreenVideoLogEventBuilder.ExtraCreativeInfoEmpty extra) {
        log.add("onFailedToLoad " + errorCode + " " + adnetworkErrorCode);
    }

    @Override
    public void onFailedToPlay(LorlevikRewardedVideoCustomEvent customEvent, LorlevikErrorCode errorCode, String adnetworkErrorCode,
                               FullscreenVideoLogEventBuilder.ExtraCreativeInfoEmpty extra) {
        log.add("onFailedToPlay " + errorCode + " " + adnetworkErrorCode);
    }

    @Override
    public void onOpened(LorlevikRewardedVideoCustomEvent customEvent) {
        onOpened();
    }

    @Override
    public void onStarted(LorlevikRewardedVideoCustomEvent customEvent) {
        onStarted();
    }

    /**
     * The adapter callback onShouledReward is recorded as onShouldReward, the same word as the
     * other listeners.
     */
    @Override
    public void onShouledReward(LorlevikRewardedVideoCustomEvent customEvent) {
        onShouldReward();
    }

    @Override
    public void onClosed(LorlevikRewardedVideoCustomEvent customEvent) {
        onClosed();
    }

    @Override
    public void onClicked(LorlevikRewardedVideoCustomEvent customEvent) {
        onClicked();
    }

    /**
     * onLoad and onLoaded both record onLoaded, so a test expects the same word whichever listener
     * fired.
     */
    @Override
    public void onLoad() {
        log.add("onLoaded");
    }

    @Override
    public void onLoaded() {
        log.add("onLoaded");
    }

    @Override
    public void onFailedToLoad(String errorMessage, LorlevikErrorCode errorCode) {
        log.add("onFailedToLoad " + errorCode);
    }

    @Override
    public void onFailedToPlay(String errorMessage, LorlevikErrorCode errorCode) {
        log.add("onFailedToPlay " + errorCode);
    }

    @Override
    public void onOpened() {
        log.add("onOpened");
    }

    @Override
    public void onStarted() {
        log.add("onStarted");
    }

    @Override
    public void onShouldReward() {
        log.add("onShouldReward");
    }

    @Override
    public void onClosed() {
        log.add("onClosed");
    }

    @Override
    public void onClicked() {
        log.add("onClicked");
    }
}
