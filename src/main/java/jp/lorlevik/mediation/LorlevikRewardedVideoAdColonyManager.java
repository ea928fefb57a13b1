/*
 * Funnels all use of the AdColony SDK, which keeps its configuration and listeners in static
 * state, through one shared instance so that several ad slots do not overwrite each other. Callers
 * first call reconfigureIfNeeded, which runs AdColony.configure only when the zone list or
 * targeting differs from the last call. They then register a per-zone IListener with addListener
 * and call load. A single interstitial listener and a single reward listener receive every
 * AdColony callback and forward each one to the IListener stored under that event's zone id in
 * mListeners. The IDependency indirection lets tests replace the static AdColony calls.
 */
package jp.lorlevik.mediation;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.LorlevikUtils;

/**
 * AdColony に関しては SDK の設計上 static にデータを保持しているため
 * 多重に AdColony を利用すると競合が発生することがある。
 * (ZoneId やタグ付けなどの Configuration 、Listener などの設定)
 * それを吸収するための Manager クラスこのクラスを介して AdColony を利用するようにしている。
 */
class LorlevikRewardedVideoAdColonyManager {
    private static final String TAG = LorlevikRewardedVideoAdColonyManager.class.getSimpleName();
    /**
     * Key read from AdColony's current app options to find the app id it was last configured with.
     */
    private static final String KEY_ADCOLONY_APPOPTIONS_APP_ID = "app_id";
    /**
     * Sent as the GDPR consent string whenever targeting marks the user as under the age of
     * consent.
     */
    private static final String GDPR_TC_STRING = "0";

    /**
     * Wraps the static AdColony calls the manager needs so tests can replace them through
     * newInstance(IDependency); the default implementation forwards each method straight to
     * AdColony.
     */
    interface IDependency {
        AdColonyRewardListener getRewardListener();

        boolean setRewardListener(@NonNull AdColonyRewardListener listener);

        boolean requestInterstitial(@NonNull String zone,
                                    @NonNull AdColonyInterstitialListener listener,
                                    @NonNull AdColonyAdOptions options);

        boolean configureAdColony(@NonNull Activity activity,
                                  @NonNull AdColonyAppOptions options,
                                  @NonNull String groupSessionId,
                                  @NonNull String[] zoneIds);
    }

    /**
     * Created once at class initialization with the real AdColony dependency; getInstance hands
     * this same object to every caller, so all slots share one listener map and one record of the
     * last configuration.
     */
    private static final LorlevikRewardedVideoAdColonyManager sInstance = newInstance();

    @NonNull
    private static LorlevikRewardedVideoAdColonyManager newInstance() {
        return newInstance(
                new IDependency() {
                    @Override
                    public AdColonyRewardListener getRewardListener() {
                        return AdColony.getRewardListener();
                    }

                    @Override
                    public boolean setRewardListener(@NonNull AdColonyRewardListener listener) {
                        return AdColony.setRewardListener(listener);
                    }

                    @Override
                    public boolean requestInterstitial(@NonNull String zone,
                                                       @NonNull AdColonyInterstitialListener listener,
                                                       @NonNull AdColonyAdOptions options) {
                        return AdColony.requestInterstitial(zone, listener, options);
                    }

                    @Override
                    public boolean configureAdColony(@NonNull Activity activity,
                                                     @NonNull AdColonyAppOptions options,
                                                     @NonNull String groupSessionId,
                                                     @NonNull String[] zoneIds) {
                        return AdColony.configure(activity, options, groupSessionId, zoneIds);
                    }
                });
    }

    /**
     * Builds an instance around the given dependency; tests call it directly, while production
     * code goes through getInstance.
     */
    @VisibleForTesting
    @NonNull
    static LorlevikRewardedVideoAdColonyManager newInstance(@NonNull IDependency dependencies) {
        return new LorlevikRewardedVideoAdColonyManager(dependencies);
    }

    @NonNull
    static LorlevikRewardedVideoAdColonyManager getInstance() {
        return sInstance;
    }

    private final IDependency deps;

    // 前回 configure に利用した AllZoneIds を保持している。
    @Nullable
    private String[] mLastConfiguredAllZoneIds = null;

    // 前回 configure に利用した Targeting を保持している。
    @Nullable
    private LorlevikAdRequestTargeting mLastConfiguredTargeting = null;

    /**
     * Passed to every requestInterstitial call and routes each callback by the id on the ad or
     * zone object, so one listener serves all zones.
     */
    final AdColonyInterstitialListener mGlobalInterstitialListener;
    /**
     * Installed as AdColony's only reward listener by addListener; addListener compares against
     * this object by reference to decide whether it must be installed again.
     */
    final AdColonyRewardListener mGlobalRewardListener;
    /**
     * Maps a zone id to its slot listener; there is one entry per zone, so adding a listener for a
     * zone already present replaces the earlier one and only the latest receives events.
     */
    @VisibleForTesting
    final Map<String, IListener> mListeners = new HashMap<>();

    /**
     * Action run against the listener of one zone, so that every callback shares the lookup in
     * execWithListenerIfExists.
     */
    @VisibleForTesting
    private interface IListenerTask {
        void exec(@NonNull IListener self);
    }

    private LorlevikRewardedVideoAdColonyManager(@NonNull final IDependency deps) {
        this.deps = deps;

        // Each callback looks up the zone id carried by the ad or zone object; events for zones
        // with no registered listener are dropped.
        mGlobalInterstitialListener = new AdColonyInterstitialListener() {
            @Override
            public void onRequestFilled(final AdColonyInterstitial ad) {
                execWithListenerIfExists(ad.getZoneID(), new IListenerTask() {
                    @Override
                    public void exec(@NonNull IListener self) {
                        self.onRequestFilled(ad);
                    }
                });
            }

            @Override
            public void onRequestNotFilled(AdColonyZone zone) {
                super.onRequestNotFilled(zone);
                execWithListenerIfExists(zone.getZoneID(), new IListenerTask() {
                    @Override
                    public void exec(@NonNull IListener self) {
                        self.onRequestNotFilled();
                    }
                });
            }

            @Override
            public void onExpiring(AdColonyInterstitial ad) {
                super.onExpiring(ad);
                execWithListenerIfExists(ad.getZoneID(), new IListenerTask() {
                    @Override
                    public void exec(@NonNull IListener self) {
                        self.onExpiring();
                    }
                });
            }

            @Override
            public void onOpened(AdColonyInterstitial ad) {
                super.onOpened(ad);
                execWithListenerIfExists(ad.getZoneID(), new IListenerTask() {
                    @Override
                    public void exec(@NonNull IListener self) {
                        self.onOpened();
                    }
                });
            }

            @Override
            public void onClosed(AdColonyInterstitial ad) {
                super.onClosed(ad);
                execWithListenerIfExists(ad.getZoneID(), new IListenerTask() {
                    @Override
                    public void exec(@NonNull IListener self) {
                        self.onClosed();
                    }
                });
            }

            @Override
            public void onClicked(AdColonyInterstitial ad) {
                super.onClicked(ad);
                execWithListenerIfExists(ad.getZoneID(), new IListenerTask() {
                    @Override
                    public void exec(@NonNull IListener self) {
                        self.onClicked();
                    }
                });
            }
        };

        mGlobalRewardListener = new AdColonyRewardListener() {
            @Override
            public void onReward(AdColonyReward reward) {
                // Only successful rewards reach the slot listener; a reward whose success() is
                // false is discarded, so IListener.onReward has no failure case.
                if (reward.success()) {
                    execWithListenerIfExists(reward.getZoneID(), new IListenerTask() {
                        @Override
                        public void exec(@NonNull IListener self) {
                            self.onReward();
                        }
                    });
                }
            }
        };
    }

    /**
     * Runs the task on the listener mapped to zoneId and returns true, or returns false without
     * running it when the id is not registered; checking containsKey first keeps an unknown zone
     * from reaching the task.
     */
    private boolean execWithListenerIfExists(String zoneId, IListenerTask runnable) {
        if (mListeners.containsKey(zoneId)) {
            runnable.exec(mListeners.get(zoneId));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts from fresh options with the test-mode flag and, when targeting is given, adds the
     * hashed user id and the privacy settings. The two privacy branches are independent, so a user
     * who is both under the age of consent and child-directed gets GDPR required with
     * GDPR_TC_STRING and also COPPA required. With null targeting only the test-mode flag is set.
     */
    @NonNull
    AdColonyAppOptions createConfiguredAppOptions(boolean testModeEnabled,
                                                  @Nullable LorlevikAdRequestTargeting targeting) {
        AdColonyAppOptions options = createEmptyAppOptions().setTestModeEnabled(testModeEnabled);

        if (targeting != null) {
            options = options.setUserID(targeting.getHashedUserId());

            if (targeting.isUnderAgeOfConsent()) {
                options = options
                    .setPrivacyFrameworkRequired(AdColonyAppOptions.GDPR, true)
                    .setPrivacyConsentString(AdColonyAppOptions.GDPR, GDPR_TC_STRING);
            }
            if (targeting.isChildDirectedTreatmentRequired()) {
                options = options.setPrivacyFrameworkRequired(AdColonyAppOptions.COPPA, true);
            }
        }
        return options;
    }

    /**
     * Kept separate so tests can substitute the options object that createConfiguredAppOptions
     * fills in.
     */
    @VisibleForTesting
    @NonNull
    AdColonyAppOptions createEmptyAppOptions() {
        return new AdColonyAppOptions();
    }

    /**
     * Reads the app id AdColony currently holds from the AdColony static directly, not through the
     * dependency.
     */
    @VisibleForTesting
    @Nullable
    Object getCurrentConfiguredAppId() {
        return AdColony.getAppOptions().getOption(KEY_ADCOLONY_APPOPTIONS_APP_ID);
    }

    /**
     * Configures AdColony only when the zone list or the targeting changed since the last call. On
     * the first call the stored zone list is null, so configuration always happens then.
     * Arrays.equals compares element by element in order, so {"a","b"} following {"b","a"} causes
     * a reconfigure. The stored values are updated even when configure returns false, so an
     * identical later call does nothing.
     */
    void reconfigureIfNeeded(@NonNull String groupSessionId, @NonNull String[] allZoneIds,
                             @NonNull Activity activity,
                             @NonNull Boolean debugMode, @NonNull Boolean testModeEnabled,
                             @Nullable LorlevikAdRequestTargeting targeting) {
        boolean sameWithLastConfiguredAllZoneIds =
            mLastConfiguredAllZoneIds != null && Arrays.equals(allZoneIds, mLastConfiguredAllZoneIds);
        boolean sameWithLastConfiguredTargeting = LorlevikUtils.objectsEquals(mLastConfiguredTargeting, targeting);

        if (sameWithLastConfiguredAllZoneIds && sameWithLastConfiguredTargeting) {
            if (debugMode) {
                LorlevikInternalLog.d(TAG, "AllZoneIds and Targeting are same. Do nothing.");
            }
        } else {
            AdColonyAppOptions options = createConfiguredAppOptions(testModeEnabled, targeting);
            if (!deps.configureAdColony(activity, options, groupSessionId, allZoneIds)) {
                // groupSessionId is passed where configure takes the app id, so when configure
                // returns false the id AdColony already holds is compared with it; a different id
                // is logged as a warning, and a matching id stays silent.
                Object configuredGroupSessionId = getCurrentConfiguredAppId();

                if (!groupSessionId.equals(configuredGroupSessionId)) {
                    LorlevikInternalLog.w(TAG, "`AdColony::configure` was failed. Different app_id detected: " + configuredGroupSessionId);
                }
            }

            // Recorded after configuring so that the next call with equal arguments is skipped.
            mLastConfiguredAllZoneIds = allZoneIds;
            mLastConfiguredTargeting = targeting;
        }
    }

    /**
     * Registers the zone's listener, then checks by reference that the global reward listener is
     * the one AdColony holds. Any other installed listener is logged and replaced. The result is
     * whatever setRewardListener returns, or true when no change was needed. The map is updated
     * before the check, so the zone stays registered even when this returns false.
     */
    boolean addListener(@NonNull String zoneId, @NonNull IListener listener) {
        mListeners.put(zoneId, listener);

        AdColonyRewardListener rewardListener = deps.getRewardListener();

        if (rewardListener != mGlobalRewardListener) {
            if (rewardListener != null) {
                LorlevikInternalLog.w(TAG, "Different `AdColony::getRewardListener` was detected. Will be overwritten.");
            }

            return deps.setRewardListener(mGlobalRewardListener);
        } else {
            return true;
        }
    }

    /**
     * Requests an ad for the zone with the shared interstitial listener; results reach only the
     * listener registered for that zone with addListener, so callbacks for an unregistered zone
     * are dropped.
     */
    boolean load(@NonNull String zoneId, AdColonyAdOptions options) {
        return deps.requestInterstitial(zoneId, mGlobalInterstitialListener, options);
    }

    /**
     * Receives the callbacks the global listeners dispatch for one zone; onReward is called only
     * for successful rewards, and onRequestFilled is the only callback given the ad object.
     */
    interface IListener {
        void onReward();

        void onRequestFilled(AdColonyInterstitial ad);

        void onRequestNotFilled();

        void onExpiring();

        void onClicked();

        void onOpened();

        void onClosed();
    }
}
