/*
 * Wraps one Five rewarded video slot as a mediation custom event whose inherited adnetworkStatus
 * drives every callback. The constructor checks the server extras and the child-directed
 * targeting, initializes the Five SDK unless it already is, and builds a FiveAdVideoReward with
 * its own tag and two listeners. load moves the status from NOT_LOADED to LOADING and starts an
 * async load. Five's load callback then sets LOADED, or an error sets NOT_DISPLAYABLE. show,
 * start, click and close events are forwarded only while the status is LOADED. A close grants the
 * reward only if the view-through event arrived earlier.
 */
package jp.lorlevik.mediation;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.five_corp.ad.FiveAd;
import com.five_corp.ad.FiveAdConfig;
import com.five_corp.ad.FiveAdErrorCode;
import com.five_corp.ad.FiveAdInterface;
import com.five_corp.ad.FiveAdLoadListener;
import com.five_corp.ad.FiveAdState;
import com.five_corp.ad.FiveAdVideoReward;
import com.five_corp.ad.FiveAdViewEventListener;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import jp.lorlevik.fluctsdk.ChildDirectedConfigs;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoCustomEvent;
import jp.lorlevik.fluctsdk.shared.AdnetworkCreativeParseException;
import jp.lorlevik.fluctsdk.shared.AdnetworkStatus;
import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder;

public class LorlevikRewardedVideoFive extends LorlevikRewardedVideoCustomEvent {
    private static final String TAG = "LorlevikRewardedVideoFive";
    private static final String NAME = "FIVE";
    /**
     * The %s is filled with a random UUID string in generateFiveAdTag.
     */
    private static final String FORMAT_FIVE_AD_TAG = "LorlevikRewardedVideoFive-%s";

    /**
     * A successful load goes through onLoaded, which checks the status first. A failed load marks
     * the adapter NOT_DISPLAYABLE and uses Five's error code as the message.
     */
    private final FiveAdLoadListener fiveAdLoadListener = new FiveAdLoadListener() {
        @Override
        public void onFiveAdLoad(FiveAdInterface fiveAdInterface) {
            onLoaded();
        }

        @Override
        public void onFiveAdLoadError(FiveAdInterface fiveAdInterface, FiveAdErrorCode fiveAdErrorCode) {
            // The message is the error code's int value written as decimal text.
            notifyLoadError(LorlevikErrorCode.LOAD_FAILED, String.valueOf(fiveAdErrorCode.value));
        }
    };

    /**
     * Set once the video has been watched through; a close grants the reward only after it.
     */
    private boolean isViewThrough;

    /**
     * Only the click, close, start and view error events are forwarded, and the view-through is
     * noted. Impression, pause, stall, replay and the other view events are ignored.
     */
    private final FiveAdViewEventListener fiveAdViewEventListener = new FiveAdViewEventListener() {
        @Override
        public void onFiveAdImpression(FiveAdInterface fiveAdInterface) {

        }

        @Override
        public void onFiveAdClick(FiveAdInterface fiveAdInterface) {
            onClicked();
        }

        @Override
        public void onFiveAdClose(FiveAdInterface fiveAdInterface) {
            onClose();
        }

        @Override
        public void onFiveAdReplay(FiveAdInterface fiveAdInterface) {

        }

        @Override
        public void onFiveAdStall(FiveAdInterface fiveAdInterface) {

        }

        @Override
        public void onFiveAdResume(FiveAdInterface fiveAdInterface) {

        }

        @Override
        public void onFiveAdPause(FiveAdInterface fiveAdInterface) {

        }

        @Override
        public void onFiveAdViewThrough(FiveAdInterface fiveAdInterface) {
            // Nothing in this class sets the flag back to false, so it covers the single playback
            // this instance can make.
            isViewThrough = true;
        }

        @Override
        public void onFiveAdStart(FiveAdInterface fiveAdInterface) {
            onStarted();
        }

        @Override
        public void onFiveAdRecover(FiveAdInterface fiveAdInterface) {

        }

        @Override
        public void onFiveAdViewError(FiveAdInterface fiveAdInterface, FiveAdErrorCode fiveAdErrorCode) {
            // A player error ends the instance: after NOT_DISPLAYABLE, any later close, start or
            // click event reports another play error instead of being forwarded.
            notifyPlayError(LorlevikErrorCode.VIDEO_PLAY_FAILED, String.valueOf(fiveAdErrorCode.value));
        }
    };

    /**
     * The constructor requires both keys in serverExtra. The app_id value configures the SDK and
     * the slot_id value selects the video slot.
     */
    static final String KEY_APP_ID = "app_id";
    static final String KEY_SLOT_ID = "slot_id";

    private final Context context;
    /**
     * Every FiveAd static call and every log call goes through this. The six-argument constructor
     * supplies an implementation backed by FiveAd and Log, and the seven-argument one accepts any
     * implementation.
     */
    private final IDependencies deps;
    private final FiveAdConfig adConfig;
    private final FiveAdVideoReward reward;

    /**
     * Covers everything the constructor and getSdkVersion need from the Five SDK: the version, the
     * child-directed check, the init state and initialization, config and reward creation, and
     * warning logs.
     */
    interface IDependencies {
        int getSdkVersion();

        boolean isChildDirectedTreatmentRequired(LorlevikAdRequestTargeting targeting);

        boolean isInitialized();

        void logWarn(String msg);

        FiveAdConfig createAdConfig(String applicationId);

        void initializeAd(Activity activity, FiveAdConfig adConfig);

        FiveAdVideoReward createReward(Activity activity, String fiveAdSlotId);
    }

    @SuppressWarnings({"unused"})
    public LorlevikRewardedVideoFive(Map<String, String> serverExtra,
                                  Activity activity,
                                  Boolean testMode,
                                  Boolean useDebugLog,
                                  Listener listener,
                                  LorlevikAdRequestTargeting targeting) {
        this(serverExtra, activity, testMode, useDebugLog, listener, targeting, new IDependencies() {
            @Override
            public int getSdkVersion() {
                return FiveAd.getSdkVersion();
            }

            @Override
            public boolean isChildDirectedTreatmentRequired(LorlevikAdRequestTargeting targeting) {
                return ChildDirectedConfigs.isChildForCOPPAOrGDPR(targeting.getChildDirectedConfigs());
            }

            @Override
            public boolean isInitialized() {
                return FiveAd.isInitialized();
            }

            @Override
            public void logWarn(String msg) {
                Log.w(TAG, msg);
            }

            @Override
            public FiveAdConfig createAdConfig(String applicationId) {
                return new FiveAdConfig(applicationId);
            }

            @Override
            public void initializeAd(Activity activity, FiveAdConfig adConfig) {
                FiveAd.initialize(activity, adConfig);
            }

            @Override
            public FiveAdVideoReward createReward(Activity activity, String fiveAdSlotId) {
                return new FiveAdVideoReward(activity, fiveAdSlotId);
            }
        });
    }

    public LorlevikRewardedVideoFive(Map<String, String> serverExtra,
                                  Activity activity,
                                  Boolean testMode,
                                  Boolean useDebugLog,
                                  Listener listener,
                                  LorlevikAdRequestTargeting targeting,
                                  IDependencies deps) {
        // The base class receives serverExtra, the flags, listener and targeting before any
        // validation. It is expected to provide the listener and adnetworkStatus fields used
        // below.
        super(serverExtra, testMode, useDebugLog, listener, targeting);
        this.deps = deps;
        this.context = activity;

        // Only the presence of the keys is checked. If either key is missing, the constructor
        // throws before any SDK call, so nothing is initialized or created.
        if (!serverExtra.containsKey(KEY_APP_ID) || !serverExtra.containsKey(KEY_SLOT_ID)) {
            throw new AdnetworkCreativeParseException(LorlevikErrorCode.WRONG_CONFIGURATION);
        }

        // A null targeting skips the check. A child-directed request fails construction, so no SDK
        // initialization happens for it.
        if (targeting != null && deps.isChildDirectedTreatmentRequired(targeting)) {
            throw new AdnetworkCreativeParseException(LorlevikErrorCode.NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY);
        }

        this.adConfig = deps.createAdConfig(serverExtra.get(KEY_APP_ID));
        // The test flag goes on the config before the config is handed to initializeAd.
        this.adConfig.isTest = testMode;

        // Five initialization is process-wide. When a second adapter instance finds it already
        // initialized, that instance only logs, and its own app_id and test flag are not applied
        // to the SDK.
        if (!deps.isInitialized()) {
            deps.initializeAd(activity, adConfig);
        } else {
            deps.logWarn("FiveAd is already initialized.");
        }

        // The listeners and the tag are attached here, before load() can call loadAdAsync, so no
        // load or view event reaches a reward object that lacks them.
        this.reward = deps.createReward(activity, serverExtra.get(KEY_SLOT_ID));
        this.reward.setLoadListener(fiveAdLoadListener);
        this.reward.setViewEventListener(fiveAdViewEventListener);
        this.reward.setFiveAdTag(generateFiveAdTag());

    }

    /**
     * One tag per instance, "LorlevikRewardedVideoFive-" followed by a random UUID. Locale.ROOT keeps
     * the formatting independent of the device locale.
     */
    private static String generateFiveAdTag() {
        return String.format(Locale.ROOT, FORMAT_FIVE_AD_TAG, UUID.randomUUID().toString());
    }

    //region callbacks
    void onLoaded() {
        // A load success that arrives outside LOADING becomes a load failure, not a second
        // onLoaded. For example, if show ran early and set NOT_DISPLAYABLE, a later onFiveAdLoad
        // lands here.
        if (loadStatus() != AdnetworkStatus.LOADING) {
            notifyLoadError(LorlevikErrorCode.UNSUPPORTED_OPERATION, null);
            return;
        }

        adnetworkStatus = AdnetworkStatus.LOADED;
        listener.onLoaded(this);
    }

    private void onClicked() {
        // Clicks are forwarded only while LOADED. Otherwise they become an UNSUPPORTED_OPERATION
        // play failure.
        if (loadStatus() != AdnetworkStatus.LOADED) {
            notifyPlayError(LorlevikErrorCode.UNSUPPORTED_OPERATION, null);
            return;
        }

        listener.onClicked(this);
    }

    void notifyLoadError(LorlevikErrorCode code, String errorMessage) {
        // Both error paths set NOT_DISPLAYABLE. That status makes load a no-op and turns any later
        // show, start, click or close into another play error.
        adnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
        listener.onFailedToLoad(this, code, errorMessage, new FullscreenVideoLogEventBuilder.ExtraCreativeInfoEmpty());
    }

    void notifyPlayError(LorlevikErrorCode code, String errorMessage) {
        adnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
        listener.onFailedToPlay(this, code, errorMessage, new FullscreenVideoLogEventBuilder.ExtraCreativeInfoEmpty());
    }
    //endregion

    //region implementation for base class
    @Override
    public void load(Map<String, String> serverExtra, Activity activity) {
        // A second call logs a warning and returns without any listener callback. This is true
        // whether the first load is still running, has succeeded, or has failed.
        if (!(loadStatus() == AdnetworkStatus.NOT_LOADED)) {
            deps.logWarn("LorlevikRewardedVideoFive#load already fired.");
            return;
        }

        // The status is set before loadAdAsync, so a load callback that fires during that call
        // still passes onLoaded's LOADING check.
        adnetworkStatus = AdnetworkStatus.LOADING;
        reward.loadAdAsync();
    }

    @Override
    public AdnetworkStatus loadStatus() {
        return adnetworkStatus;
    }

    @Override
    public void show(Activity activity) {
        // Calling show before the load completes fires an ILLEGAL_STATE play failure and sets
        // NOT_DISPLAYABLE. Any load success that arrives afterwards is then rejected by onLoaded.
        if (loadStatus() != AdnetworkStatus.LOADED) {
            notifyPlayError(LorlevikErrorCode.ILLEGAL_STATE, null);
            return;
        }

        reward.show(activity);
    }

    void onClose() {
        // The status stays LOADED during playback, so a close normally passes this check. It fails
        // only after an error has already marked the instance NOT_DISPLAYABLE.
        if (loadStatus() != AdnetworkStatus.LOADED) {
            notifyPlayError(LorlevikErrorCode.ILLEGAL_STATE, null);
            return;
        }

        // After a player error the close is reported as a play failure carrying the state's int
        // value, and no reward is given. Otherwise a close grants the reward before onClosed, but
        // only when the video was watched through.
        if (reward.getState() == FiveAdState.ERROR) {
            notifyPlayError(LorlevikErrorCode.VIDEO_PLAY_FAILED, String.valueOf(reward.getState().toInt()));
        } else {
            if (isViewThrough) {
                listener.onShouledReward(this);
            }
            listener.onClosed(this);
        }
    }

    void onStarted() {
        if (loadStatus() != AdnetworkStatus.LOADED) {
            notifyPlayError(LorlevikErrorCode.ILLEGAL_STATE, null);
            return;
        }

        // Five's single start event is reported as two listener calls: onOpened first, then
        // onStarted.
        listener.onOpened(this);
        listener.onStarted(this);
    }

    @Override
    public String getSdkVersion() {
        // Five reports its version as an int, which is returned as decimal text.
        return String.valueOf(deps.getSdkVersion());
    }

    @Override
    public String getName() {
        return NAME;
    }
    //endregion
}
