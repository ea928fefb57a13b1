/*
 * Adapts an AppLovin incentivized interstitial to the rewarded-video custom event contract. The
 * constructor validates the zone id from the ad network info, pushes the targeting's privacy flags
 * into the shared AppLovin manager, and creates the interstitial from an AppLovin SDK instance
 * built from the SDK key and debug-driven settings. load preloads unless an ad is already ready,
 * and show plays it. A single inner listener object receives every load, display, playback, click
 * and reward callback; it updates the inherited adnetworkStatus and forwards events to the
 * inherited listener. IDependency isolates SDK construction and logging for tests.
 */
package jp.lorlevik.mediation;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;

import java.util.Map;

import jp.lorlevik.fluctsdk.ChildDirectedConfigs;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoCustomEvent;
import jp.lorlevik.fluctsdk.shared.AdnetworkCreativeParseException;
import jp.lorlevik.fluctsdk.shared.AdnetworkStatus;
import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder;

/**
 * リワード動画 API <br>
 * AppLovin のインタースティシャルアダプタ
 */
public class LorlevikRewardedVideoAppLovin extends LorlevikRewardedVideoCustomEvent {
    private static final String TAG = LorlevikRewardedVideoAppLovin.class.getSimpleName();

    /**
     * Keys into the info map: the zone id is required and must be non-empty, while the SDK key is
     * handed to AppLovinSdk.getInstance as it stands.
     */
    static final String ZONE_KEY = "zone";
    static final String SDK_KEY = "sdk_key";

    private final LorlevikRewardedVideoAppLovinManager manager;
    private final AppLovinIncentivizedInterstitial mAppLovinRewardedVideo;
    /**
     * One object used as load, display, playback, click and reward listener, so every AppLovin
     * event for this slot passes through it.
     */
    final AppLovinRewardedVideoListener mAppLovinListener = new AppLovinRewardedVideoListener();

    /**
     * Constructor used by the mediation layer; it delegates with the shared manager and a
     * dependency that calls the AppLovin SDK directly.
     */
    public LorlevikRewardedVideoAppLovin(final Map<String, String> info,
                                      final Activity activity,
                                      final Boolean testMode,
                                      final Boolean debugMode,
                                      final LorlevikRewardedVideoCustomEvent.Listener listener,
                                      @Nullable final LorlevikAdRequestTargeting targeting) {
        this(info,
                activity,
                testMode,
                debugMode,
                listener,
                targeting,
                LorlevikRewardedVideoAppLovinManager.getInstance(),
                new IDependency() {
                    @Override
                    public void logDebug(String log) {
                        LorlevikInternalLog.d(TAG, log);
                    }

                    @Override
                    public AppLovinIncentivizedInterstitial createAppLovinRewardedVideo(final String zoneID,
                                                                                        final AppLovinSdk appLovinSdk) {
                        return new AppLovinIncentivizedInterstitial(zoneID, appLovinSdk);
                    }

                    @Override
                    public AppLovinSdk getAppLovinSdkInstance(final String sdkKey,
                                                              final AppLovinSdkSettings settings,
                                                              final Context context) {
                        return AppLovinSdk.getInstance(sdkKey, settings, context);
                    }

                    @Override
                    public AppLovinSdkSettings createSettings(final boolean debugMode) {
                        // Verbose SDK logging follows debugMode.
                        AppLovinSdkSettings settings = new AppLovinSdkSettings();
                        settings.setVerboseLogging(debugMode);
                        return settings;
                    }
                });
    }

    /**
     * Seams for logging and AppLovin object creation, so tests can supply fakes through the
     * constructor that takes them.
     */
    interface IDependency {
        void logDebug(String log);

        AppLovinIncentivizedInterstitial createAppLovinRewardedVideo(final String zoneID,
                                                                     final AppLovinSdk appLovinSdk);

        AppLovinSdk getAppLovinSdkInstance(final String sdkKey,
                                           final AppLovinSdkSettings settings,
                                           final Context context);

        AppLovinSdkSettings createSettings(final boolean debugMode);
    }

    /**
     * Throws AdnetworkCreativeParseException with WRONG_CONFIGURATION unless info holds a
     * non-null, non-empty zone id. The early return is the only path that skips the throw, and it
     * is also the only path that assigns mAppLovinRewardedVideo. With null targeting both privacy
     * flags are sent as false.
     */
    @VisibleForTesting
    LorlevikRewardedVideoAppLovin(@NonNull final Map<String, String> info,
                               @NonNull final Activity activity,
                               @NonNull final Boolean testMode,
                               @NonNull final Boolean debugMode,
                               @NonNull final LorlevikRewardedVideoCustomEvent.Listener listener,
                               @Nullable final LorlevikAdRequestTargeting targeting,
                               @NonNull final LorlevikRewardedVideoAppLovinManager manager,
                               @NonNull final IDependency deps) {
        super(info, testMode, debugMode, listener, targeting);
        this.manager = manager;

        if (info.containsKey(ZONE_KEY)) {
            final String zoneID = info.get(ZONE_KEY);
            if (!"".equals(zoneID) && zoneID != null) {


                final Context context = activity.getApplicationContext();

                boolean isChildDirected = false;
                boolean isUnderAgeOfConsent = false;
                if (targeting != null) {
                    isChildDirected = ChildDirectedConfigs.isChildForCOPPAOrGDPR(targeting.getChildDirectedConfigs());
                    isUnderAgeOfConsent = targeting.isUnderAgeOfConsent();
                }

                // The privacy flags reach the manager before the SDK instance is obtained; once
                // the manager has set consent to false, a later false for isUnderAgeOfConsent does
                // not undo it.
                manager.setChildDirectedTreatmentRequired(context, isChildDirected);
                manager.setUnderAgeOfConsentIfCan(context, isUnderAgeOfConsent);

                // The SDK instance is looked up by SDK key with settings derived from debugMode,
                // using the application context rather than the activity.
                mAppLovinRewardedVideo =
                        deps.createAppLovinRewardedVideo(zoneID,
                                deps.getAppLovinSdkInstance(
                                        info.get(SDK_KEY),
                                        deps.createSettings(debugMode),
                                        activity.getApplicationContext()));
                return;
            }
        }
        throw new AdnetworkCreativeParseException(LorlevikErrorCode.WRONG_CONFIGURATION);
    }

    /**
     * When an ad is already ready it reports LOADED at once without a new preload; otherwise it
     * marks LOADING, and the outcome arrives in adReceived or failedToReceiveAd. The info and
     * activity arguments are not used.
     */
    @Override
    public void load(Map<String, String> info, Activity activity) {
        if (!mAppLovinRewardedVideo.isAdReadyToDisplay()) {
            adnetworkStatus = AdnetworkStatus.LOADING;
            mAppLovinRewardedVideo.preload(mAppLovinListener);
        } else {
            adnetworkStatus = AdnetworkStatus.LOADED;
            listener.onLoaded(this);
        }
    }

    @Nullable
    @Override
    public AdnetworkStatus loadStatus() {
        return adnetworkStatus;
    }

    /**
     * Plays only when AppLovin reports an ad ready; otherwise it reports VIDEO_PLAY_FAILED at once
     * with the code string "-300", the same string failedToReceiveAd passes on for code -300.
     */
    @Override
    public void show(Activity activity) {
        if (mAppLovinRewardedVideo.isAdReadyToDisplay()) {
            mAppLovinRewardedVideo.show(activity,
                    mAppLovinListener,
                    mAppLovinListener,
                    mAppLovinListener,
                    mAppLovinListener);
        } else {
            listener.onFailedToPlay(this,
                    LorlevikErrorCode.VIDEO_PLAY_FAILED,
                    String.valueOf(-300),
                    new FullscreenVideoLogEventBuilder.ExtraCreativeInfoEmpty());
        }
    }

    /**
     * Reports the version constant of the linked AppLovin SDK.
     */
    @Override
    public String getSdkVersion() {
        return AppLovinSdk.VERSION;
    }

    @Override
    public String getName() {
        return "AppLovin";
    }

    class AppLovinRewardedVideoListener implements AppLovinAdLoadListener,
            AppLovinAdDisplayListener,
            AppLovinAdVideoPlaybackListener,
            AppLovinAdClickListener,
            AppLovinAdRewardListener {

        /**
         * Sets LOADED before notifying, so a loadStatus call made from inside onLoaded already
         * sees it.
         */
        @Override
        public void adReceived(AppLovinAd appLovinAd) {
            adnetworkStatus = AdnetworkStatus.LOADED;
            listener.onLoaded(LorlevikRewardedVideoAppLovin.this);
        }

        /**
         * Every failure first sets NOT_DISPLAYABLE, and then the code picks the callback: -6 or
         * -300 go to onFailedToPlay with VIDEO_PLAY_FAILED, 204 goes to onFailedToLoad with
         * NO_ADS, and any other code goes to onFailedToLoad with LOAD_FAILED. For example, 204
         * yields onFailedToLoad with NO_ADS and "204". The raw code is passed on as a string in
         * every branch.
         */
        @Override
        public void failedToReceiveAd(final int errorCode) {
            adnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
            if (errorCode == -6 || errorCode == -300) {
                listener.onFailedToPlay(LorlevikRewardedVideoAppLovin.this,
                        LorlevikErrorCode.VIDEO_PLAY_FAILED,
                        String.valueOf(errorCode),
                        new FullscreenVideoLogEventBuilder.ExtraCreativeInfoEmpty());
            } else if (errorCode == 204) {
                listener.onFailedToLoad(LorlevikRewardedVideoAppLovin.this,
                        LorlevikErrorCode.NO_ADS,
                        String.valueOf(errorCode),
                        new FullscreenVideoLogEventBuilder.ExtraCreativeInfoEmpty());
            } else {
                listener.onFailedToLoad(LorlevikRewardedVideoAppLovin.this,
                        LorlevikErrorCode.LOAD_FAILED,
                        String.valueOf(errorCode),
                        new FullscreenVideoLogEventBuilder.ExtraCreativeInfoEmpty());
            }
        }

        @Override
        public void adDisplayed(AppLovinAd appLovinAd) {
            listener.onOpened(LorlevikRewardedVideoAppLovin.this);
        }

        @Override
        public void videoPlaybackBegan(AppLovinAd appLovinAd) {
            listener.onStarted(LorlevikRewardedVideoAppLovin.this);
        }

        /**
         * The reward is granted only when playback reports fullyWatched; percentViewed is not
         * consulted, so a 99 percent view without fullyWatched gives no reward.
         */
        @Override
        public void videoPlaybackEnded(AppLovinAd appLovinAd,
                                       double percentViewed,
                                       boolean fullyWatched) {

            if (fullyWatched) {
                listener.onShouledReward(LorlevikRewardedVideoAppLovin.this);
            }
        }

        @Override
        public void adClicked(AppLovinAd appLovinAd) {
            listener.onClicked(LorlevikRewardedVideoAppLovin.this);
        }

        @Override
        public void adHidden(AppLovinAd appLovinAd) {
            listener.onClosed(LorlevikRewardedVideoAppLovin.this);
        }

        /**
         * This callback and the validation callbacks below have empty bodies, so this adapter
         * grants the reward only through videoPlaybackEnded.
         */
        @Override
        public void userDeclinedToViewAd(AppLovinAd appLovinAd) {
        }

        @Override
        public void validationRequestFailed(AppLovinAd appLovinAd, int errorCode) {
        }

        @Override
        public void userOverQuota(AppLovinAd appLovinAd, Map<String, String> response) {
        }

        @Override
        public void userRewardRejected(AppLovinAd appLovinAd, Map<String, String> response) {
        }

        @Override
        public void userRewardVerified(AppLovinAd appLovinAd, Map<String, String> response) {
        }
    }
}
