/*
 * Each instance stands for one maio zone. It reports the zone's load, play and reward outcomes to
 * the mediation listener and keeps adnetworkStatus in step. Unless the request is child-directed,
 * the constructor registers an inner listener with the shared manager, keyed by zone id. load and
 * show are passed to the manager, and the manager's zone callbacks come back through
 * MaioAdsListenerExtend. A one-shot flag makes only the first positive can-show, or the first
 * non-video failure, produce onLoaded or onFailedToLoad.
 */
package jp.lorlevik.mediation;

import android.app.Activity;

import java.util.Map;

import jp.lorlevik.fluctsdk.ChildDirectedConfigs;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoCustomEvent;
import jp.lorlevik.fluctsdk.shared.AdnetworkStatus;
import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder;

/**
 * Adapter for one maio zone. All SDK traffic goes through the shared
 * LorlevikRewardedVideoMaioManager, which calls back into MaioAdsListenerExtend.
 */
public class LorlevikRewardedVideoMaio extends LorlevikRewardedVideoCustomEvent {
    /**
     * Map.get leaves the media and zone ids null when their keys are absent. This class does not
     * check them; the manager fails a null or empty media id with INVALID_ARGUMENT.
     */
    private static final String MEDIA_ID = "media_id";
    private static final String ZONE_ID = "zone_id";

    private final String mMediaId;
    private final String mZoneId;

    private final boolean isChildDirectedSession;
    /**
     * Starts true. It is cleared by the first can-show true for this zone or by the first
     * non-video failure. After that, neither kind of notification produces another load result.
     */
    private Boolean mIsInitialNotificationForAdapter;

    public LorlevikRewardedVideoMaio(
            Map<String, String> serverExtra,
            Activity activity,
            Boolean testMode,
            Boolean useDebugLog,
            Listener listener,
            LorlevikAdRequestTargeting targeting) {
        super(serverExtra, testMode, useDebugLog, listener, targeting);

        mMediaId = serverExtra.get(MEDIA_ID);
        mZoneId = serverExtra.get(ZONE_ID);
        mIsInitialNotificationForAdapter = true;

        // A null targeting counts as not child-directed.
        isChildDirectedSession = targeting != null && ChildDirectedConfigs.isChildForCOPPAOrGDPR(targeting.getChildDirectedConfigs());
        if (!isChildDirectedSession) {
            // Child-directed instances are never registered, so the manager can deliver nothing to
            // them. The registration replaces any earlier adapter for the same zone, so only the
            // latest instance per zone hears the SDK.
            LorlevikRewardedVideoMaioManager.getInstance().addListener(mZoneId, new MaioAdsListenerExtend());
        }
    }

    @Override
    public void load(Map<String, String> serverExtra, Activity activity) {
        // A child-directed instance fails at load time with NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY
        // and never contacts the manager.
        if (isChildDirectedSession) {
            adnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
            listener.onFailedToLoad(this, LorlevikErrorCode.NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY, null, new FullscreenVideoLogEventBuilder.ExtraCreativeInfoEmpty());
            return;
        }
        // LOADING is set first because the manager may call back synchronously. When the SDK is
        // already initialized, it calls onChangedCanShow or onFailed from inside load.
        adnetworkStatus = AdnetworkStatus.LOADING;
        LorlevikRewardedVideoMaioManager.getInstance().load(mMediaId, mZoneId, testMode, activity);
    }

    @Override
    public AdnetworkStatus loadStatus() {
        return adnetworkStatus;
    }

    @Override
    public void show(Activity activity) {
        // No status check happens here. If the zone cannot show, the manager reports a VIDEO
        // failure, which reaches onFailedToPlay below.
        LorlevikRewardedVideoMaioManager.getInstance().show(mZoneId);
    }

    @Override
    public String getSdkVersion() {
        return LorlevikRewardedVideoMaioManager.getInstance().getSdkVersion();
    }

    @Override
    public String getName() {
        return "Maio";
    }

    class MaioAdsListenerExtend implements LorlevikRewardedVideoMaioManager.MaioManagerListener {
        @Override
        public void onChangedCanShow(String zoneId, boolean newValue) {
            // Three conditions must all hold: this is the first notification, the zone matches
            // this adapter, and the zone became showable. For example, a false value or another
            // zone's id leaves the flag and the status untouched.
            if (mIsInitialNotificationForAdapter && zoneId.equals(mZoneId) && newValue) {
                mIsInitialNotificationForAdapter = false;
                adnetworkStatus = AdnetworkStatus.LOADED;
                listener.onLoaded(LorlevikRewardedVideoMaio.this);
            }
        }

        @Override
        public void onOpenAd(String zoneId) {
            listener.onOpened(LorlevikRewardedVideoMaio.this);
        }

        @Override
        public void onStartedAd(String zoneId) {
            listener.onStarted(LorlevikRewardedVideoMaio.this);
        }

        @Override
        public void onFinishedAd(int playtime, boolean skipped, int duration, String zoneId) {
            // The reward is granted on every finish that was not skipped. The playtime and duration
            // values are not consulted.
            if (!skipped) {
                listener.onShouledReward(LorlevikRewardedVideoMaio.this);
            }
        }

        @Override
        public void onClosedAd(String zoneId) {
            listener.onClosed(LorlevikRewardedVideoMaio.this);
        }

        @Override
        public void onClickedAd(String zoneId) {
            listener.onClicked(LorlevikRewardedVideoMaio.this);
        }

        @Override
        public void onFailed(FailNotificationReasonExtend failNotificationReasonExtend, String zoneId) {
            // Every failure sets NOT_DISPLAYABLE, including failures the flag check below keeps
            // from the listener.
            adnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
            // A VIDEO failure is always a play failure, whatever the one-shot flag says, and it
            // does not clear the flag.
            if (failNotificationReasonExtend == FailNotificationReasonExtend.VIDEO) {
                listener.onFailedToPlay(LorlevikRewardedVideoMaio.this, LorlevikErrorCode.VIDEO_PLAY_FAILED, failNotificationReasonExtend.toString(), new FullscreenVideoLogEventBuilder.ExtraCreativeInfoEmpty());
                return;
            }

            // Once a load result has been reported, a later non-video failure only updates the
            // status.
            if (!mIsInitialNotificationForAdapter) {
                return;
            }

            mIsInitialNotificationForAdapter = false;
            // AD_STOCK_OUT maps to NO_ADS, and every other reason maps to LOAD_FAILED. The message
            // is the enum constant's name.
            if (failNotificationReasonExtend == FailNotificationReasonExtend.AD_STOCK_OUT) {
                listener.onFailedToLoad(LorlevikRewardedVideoMaio.this, LorlevikErrorCode.NO_ADS, failNotificationReasonExtend.toString(), new FullscreenVideoLogEventBuilder.ExtraCreativeInfoEmpty());
            } else {
                listener.onFailedToLoad(LorlevikRewardedVideoMaio.this, LorlevikErrorCode.LOAD_FAILED, failNotificationReasonExtend.toString(), new FullscreenVideoLogEventBuilder.ExtraCreativeInfoEmpty());
            }
        }
    }

    /**
     * The manager converts SDK reasons to this enum by name with valueOf, which throws
     * IllegalArgumentException for a name missing here. The manager also raises INVALID_ARGUMENT,
     * NOT_LOADED and VIDEO itself.
     */
    enum FailNotificationReasonExtend {
        RESPONSE,
        NETWORK_NOT_READY,
        NETWORK,
        UNKNOWN,
        AD_STOCK_OUT,
        VIDEO,
        INVALID_ARGUMENT,
        NO_ACTIVITY,
        NOT_LOADED,
    }
}
