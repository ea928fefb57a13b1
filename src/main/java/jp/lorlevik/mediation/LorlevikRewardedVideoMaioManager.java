/*
 * Serves as the single process-wide go-between for all maio adapters and the maio SDK. It keeps a
 * map from zone id to the adapter listener registered in that adapter's constructor. The first
 * load with a usable media id initializes the SDK once. Each SDK callback is relayed to the
 * listener registered for its zone. Any failure reported by the SDK, by show, or by a load after
 * initialization removes the zone's entry, after which that zone's callbacks are dropped until an
 * adapter registers again. SDK access goes through IDependency.
 */
package jp.lorlevik.mediation;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import jp.maio.sdk.android.FailNotificationReason;
import jp.maio.sdk.android.MaioAds;
import jp.maio.sdk.android.MaioAdsListenerInterface;

class LorlevikRewardedVideoMaioManager {
    private final IDependency deps;

    LorlevikRewardedVideoMaioManager(final IDependency deps) {
        this.deps = deps;
    }

    public interface MaioManagerListener {
        void onChangedCanShow(String zoneId, boolean newValue);

        void onOpenAd(String zoneId);

        void onStartedAd(String zoneId);

        void onFinishedAd(int playtime, boolean skipped, int duration, String zoneId);

        void onClickedAd(String zoneId);

        void onClosedAd(String zoneId);

        void onFailed(LorlevikRewardedVideoMaio.FailNotificationReasonExtend failNotificationReasonExtend, String zoneId);
    }

    private final MaioAdsListener mMaioListener = new MaioAdsListener();
    /**
     * Holds one listener per zone id. A later addListener for the same zone overwrites the earlier
     * one.
     */
    private Map<String, LorlevikRewardedVideoMaio.MaioAdsListenerExtend> mMaioAdsListenerExtends = new HashMap<>();

    /**
     * Set only in load, before the SDK call. Once it is true, later loads use their media id and
     * test mode only for the null and empty check and never reach init.
     */
    private Boolean mIsInitialized = false;

    interface IDependency {
        void setAdTestMode(boolean adTestMode);

        void init(Activity activity, String mediaId, MaioAdsListenerInterface listener);

        boolean canShow(String zoneId);

        void show(String zoneId);

        String getSdkVersion();
    }

    /**
     * Created lazily by getInstance and then reused for every adapter in the process.
     */
    static LorlevikRewardedVideoMaioManager sInstance;

    /**
     * On first use this builds an IDependency whose methods call the matching MaioAds static
     * methods directly.
     */
    static LorlevikRewardedVideoMaioManager getInstance() {
        if (sInstance == null) {
            sInstance = new LorlevikRewardedVideoMaioManager(new IDependency() {
                @Override
                public void setAdTestMode(boolean adTestMode) {
                    MaioAds.setAdTestMode(adTestMode);
                }

                @Override
                public void init(Activity activity, String mediaId, MaioAdsListenerInterface listener) {
                    MaioAds.init(activity, mediaId, listener);
                }

                @Override
                public boolean canShow(String zoneId) {
                    return MaioAds.canShow(zoneId);
                }

                @Override
                public void show(String zoneId) {
                    MaioAds.show(zoneId);
                }

                @Override
                public String getSdkVersion() {
                    return MaioAds.getSdkVersion();
                }
            });
        }
        return sInstance;
    }

    void addListener(String zoneId, LorlevikRewardedVideoMaio.MaioAdsListenerExtend maioListener) {
        mMaioAdsListenerExtends.put(zoneId, maioListener);
    }

    /**
     * Example: the first load for zone A initializes the SDK, and readiness arrives later through
     * MaioAdsListener.onChangedCanShow. A later load for zone B asks canShow right away. If true,
     * it calls onChangedCanShow(true) synchronously and the adapter becomes LOADED. If false, it
     * reports NOT_LOADED and drops B's entry.
     */
    void load(String mediaId, String zoneId, Boolean testMode, Activity activity) {
        // A null or empty mediaId fails the caller's zone with INVALID_ARGUMENT, and no entry is
        // removed.
        if (mediaId == null || mediaId.isEmpty()) {
            if (mMaioAdsListenerExtends.get(zoneId) != null) {
                mMaioAdsListenerExtends.get(zoneId).onFailed(LorlevikRewardedVideoMaio.FailNotificationReasonExtend.INVALID_ARGUMENT, zoneId);
            }
        } else if (!mIsInitialized) { // case: 初回ロード
            // The flag is set before init, so a second load that arrives before the SDK reports
            // readiness goes to the canShow branch.
            mIsInitialized = true;
            deps.setAdTestMode(testMode);
            deps.init(activity, mediaId, mMaioListener);
        } else { // case: 初回以外のロード
            final LorlevikRewardedVideoMaio.MaioAdsListenerExtend maioAdsListenerExtend = mMaioAdsListenerExtends.get(zoneId);
            // A zone with no registered listener returns without any callback. This covers
            // child-directed adapters and entries already removed after a failure.
            if (maioAdsListenerExtend == null) {
                return;
            }
            if (deps.canShow(zoneId)) {
                maioAdsListenerExtend.onChangedCanShow(zoneId, true);
            } else {
                maioAdsListenerExtend.onFailed(LorlevikRewardedVideoMaio.FailNotificationReasonExtend.NOT_LOADED, zoneId);
                // After removal, later SDK callbacks for this zone, including a later canShow
                // true, are dropped.
                mMaioAdsListenerExtends.remove(zoneId);
            }
        }
    }

    void show(String zoneId) {
        // If the zone cannot show, the adapter gets a VIDEO failure, which it reports as
        // onFailedToPlay. The zone entry is then removed.
        if (deps.canShow(zoneId)) {
            deps.show(zoneId);
        } else {
            if (mMaioAdsListenerExtends.get(zoneId) != null) {
                mMaioAdsListenerExtends.get(zoneId).onFailed(LorlevikRewardedVideoMaio.FailNotificationReasonExtend.VIDEO, zoneId);
                mMaioAdsListenerExtends.remove(zoneId);
            }
        }
    }

    String getSdkVersion() {
        return deps.getSdkVersion();
    }

    /**
     * Each SDK callback looks up the zone's listener in the singleton's map. A callback for an
     * unregistered or removed zone is ignored.
     */
    class MaioAdsListener implements MaioAdsListenerInterface {
        @Override
        public void onInitialized() {
        }

        @Override
        public void onChangedCanShow(String zoneId, boolean newValue) {
            final LorlevikRewardedVideoMaio.MaioAdsListenerExtend maioAdsListenerExtend = LorlevikRewardedVideoMaioManager.getInstance().mMaioAdsListenerExtends.get(zoneId);
            if (maioAdsListenerExtend != null) {
                maioAdsListenerExtend.onChangedCanShow(zoneId, newValue);
            }
        }

        @Override
        public void onOpenAd(String zoneId) {
            final LorlevikRewardedVideoMaio.MaioAdsListenerExtend maioAdsListenerExtend = LorlevikRewardedVideoMaioManager.getInstance().mMaioAdsListenerExtends.get(zoneId);
            if (maioAdsListenerExtend != null) {
                maioAdsListenerExtend.onOpenAd(zoneId);
            }
        }

        @Override
        public void onStartedAd(String zoneId) {
            final LorlevikRewardedVideoMaio.MaioAdsListenerExtend maioAdsListenerExtend = LorlevikRewardedVideoMaioManager.getInstance().mMaioAdsListenerExtends.get(zoneId);
            if (maioAdsListenerExtend != null) {
                maioAdsListenerExtend.onStartedAd(zoneId);
            }
        }

        @Override
        public void onFinishedAd(int playtime, boolean skipped, int duration, String zoneId) {
            final LorlevikRewardedVideoMaio.MaioAdsListenerExtend maioAdsListenerExtend = LorlevikRewardedVideoMaioManager.getInstance().mMaioAdsListenerExtends.get(zoneId);
            if (maioAdsListenerExtend != null) {
                maioAdsListenerExtend.onFinishedAd(playtime, skipped, duration, zoneId);
            }
        }

        @Override
        public void onClickedAd(String zoneId) {
            final LorlevikRewardedVideoMaio.MaioAdsListenerExtend maioAdsListenerExtend = LorlevikRewardedVideoMaioManager.getInstance().mMaioAdsListenerExtends.get(zoneId);
            if (maioAdsListenerExtend != null) {
                maioAdsListenerExtend.onClickedAd(zoneId);
            }
        }

        @Override
        public void onClosedAd(String zoneId) {
            final LorlevikRewardedVideoMaio.MaioAdsListenerExtend maioAdsListenerExtend = LorlevikRewardedVideoMaioManager.getInstance().mMaioAdsListenerExtends.get(zoneId);
            if (maioAdsListenerExtend != null) {
                maioAdsListenerExtend.onClosedAd(zoneId);
            }
        }

        @Override
        public void onFailed(FailNotificationReason failNotificationReason, String zoneId) {
            final LorlevikRewardedVideoMaio.MaioAdsListenerExtend maioAdsListenerExtend = LorlevikRewardedVideoMaioManager.getInstance().mMaioAdsListenerExtends.get(zoneId);
            if (maioAdsListenerExtend != null) {
                // The SDK reason is converted by its toString name. If valueOf throws for a name
                // the enum lacks, the entry below is not removed.
                maioAdsListenerExtend.onFailed(LorlevikRewardedVideoMaio.FailNotificationReasonExtend.valueOf(failNotificationReason.toString()), zoneId);
                // After any SDK failure the zone's entry is dropped, so later callbacks for that
                // zone reach no adapter.
                LorlevikRewardedVideoMaioManager.this.mMaioAdsListenerExtends.remove(zoneId);
            }
        }
    }
}
