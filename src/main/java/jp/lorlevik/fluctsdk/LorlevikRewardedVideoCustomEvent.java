/*
 * Adapters extend this class and report back through its Listener. The base keeps only the
 * listener, the test-mode flag and a load status that starts as NOT_LOADED. loadStatus returns
 * adnetworkStatus, and AdapterManager.isAdLoaded compares that against LOADED.
 */
package jp.lorlevik.fluctsdk;

import android.app.Activity;

import androidx.annotation.Nullable;

import java.util.Map;

import jp.lorlevik.fluctsdk.shared.AdnetworkStatus;
import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder;

/**
 * Base of the ad-network adapters. The SDK builds each one through its public 6-argument
 * constructor, loads it, and shows it once it is LOADED.
 */
public abstract class LorlevikRewardedVideoCustomEvent {
    protected final Listener listener;
    protected final Boolean testMode;
    /**
     * Protected so subclasses can update it; nothing in the base ever changes it, so an adapter
     * that never sets it reports NOT_LOADED forever.
     */
    protected AdnetworkStatus adnetworkStatus = AdnetworkStatus.NOT_LOADED;

    /**
     * The base accepts params, debugMode and targeting but does not keep them; a subclass that
     * needs them must store them itself.
     */
    public LorlevikRewardedVideoCustomEvent(Map<String, String> params, Boolean testMode, Boolean debugMode,
                                            Listener listener, @Nullable LorlevikAdRequestTargeting targeting) {
        this.listener = listener;
        this.testMode = testMode;
    }

    public abstract void load(Map<String, String> params, Activity activity);

    public AdnetworkStatus loadStatus() {
        return adnetworkStatus;
    }

    public abstract void show(Activity activity);

    public abstract String getSdkVersion();

    public abstract String getName();

    /**
     * What an adapter reports to the SDK.
     */
    public interface Listener {
        /**
         * Every method takes the reporting adapter, so the receiver can ignore events from
         * adapters it no longer tracks.
         */
        void onLoaded(LorlevikRewardedVideoCustomEvent customEvent);

        void onFailedToLoad(LorlevikRewardedVideoCustomEvent customEvent, LorlevikErrorCode errorCode,
                            @Nullable String adnetworkErrorCode,
                            FullscreenVideoLogEventBuilder.ExtraCreativeInfoEmpty extraCreativeInfo);

        void onFailedToPlay(LorlevikRewardedVideoCustomEvent customEvent, LorlevikErrorCode errorCode,
                            @Nullable String adnetworkErrorCode,
                            FullscreenVideoLogEventBuilder.ExtraCreativeInfoEmpty extraCreativeInfo);

        void onOpened(LorlevikRewardedVideoCustomEvent customEvent);

        void onStarted(LorlevikRewardedVideoCustomEvent customEvent);

        /**
         * AdapterManager forwards this to its own listener's onShouldReward.
         */
        void onShouledReward(LorlevikRewardedVideoCustomEvent customEvent);

        void onClosed(LorlevikRewardedVideoCustomEvent customEvent);

        void onClicked(LorlevikRewardedVideoCustomEvent customEvent);
    }
}
