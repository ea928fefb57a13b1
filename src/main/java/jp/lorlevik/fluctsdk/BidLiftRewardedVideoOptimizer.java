/*
 * Loads and shows one rewarded video from an already fetched creative that is looked up in a
 * creative cache. Each call to load takes an entry for this group, unit and price point. It keeps
 * the entry's advertising info and builds a fresh AdapterManager with this object as its listener.
 * The manager's callbacks come back through the AdapterManager.Listener methods, which log them
 * with the price point and pass them on to the supplied Listener. The adInfo and adapterManager
 * fields are the state shared between load, isAdLoaded and show, so load must run before show can
 * do anything.
 */
package jp.lorlevik.fluctsdk;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.lorlevik.fluctsdk.internal.c0.CreativeCache;
import jp.lorlevik.fluctsdk.internal.f0.AdapterFactory;
import jp.lorlevik.fluctsdk.internal.f0.AdapterManager;
import jp.lorlevik.fluctsdk.internal.i0.MainThread;
import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;
import jp.lorlevik.fluctsdk.shared.MediaId;
import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder;
import jp.lorlevik.fluctsdk.shared.logevent.LogEvent;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;

/**
 * For internal use only.
 */
public class BidLiftRewardedVideoOptimizer implements AdapterManager.Listener {

    /**
     * Log tag used by every LorlevikInternalLog call in this class.
     */
    public static final String TAG = "BidLiftRewardedVideoOptimizer";

    /**
     * Every log event built by this class is tagged with the rewarded endpoint type.
     */
    public static final FullscreenVideoLogEventBuilder.EndpointType ENDPOINT_TYPE = FullscreenVideoLogEventBuilder.EndpointType.REWARDED;
    @NonNull
    public final String groupId;
    @NonNull
    public final String unitId;
    @NonNull
    public final String pricePoint;
    @NonNull
    public final Listener listener;
    @NonNull
    public final LorlevikRewardedVideoSettings rvSettings;
    @NonNull
    public final LogEventRecorder logEventRecorder;
    @NonNull
    public final LogEventDataProvider dataProvider;
    @NonNull
    public final CreativeCache creativeCache;

    /**
     * Set by load from the cache entry and left null until a load finds one; show attaches it to
     * its failure event when present.
     */
    @Nullable
    public AdvertisingInfo adInfo;

    /**
     * Null until a load finds a cache entry, which isAdLoaded and show treat as nothing to play; a
     * load that finds no entry leaves any earlier manager and adInfo in place.
     */
    @Nullable
    public AdapterManager adapterManager;

    /**
     * Public Constructor is for internal use only.
     */
    public BidLiftRewardedVideoOptimizer(@NonNull String groupId, @NonNull String unitId, @NonNull String pricePoint,
                                         @NonNull Listener listener, @NonNull LorlevikRewardedVideoSettings rvSettings,
                                         @NonNull Context context) {
        // Gets the log recorder and data provider from the context and builds the creative cache
        // from those same accessors plus the settings.
        this(groupId, unitId, pricePoint,
            listener,
            rvSettings,
            CreativeCache.create(LogEventRecorder.getInstance(context),
                LogEventDataProvider.getInstance(context),
                rvSettings),
            LogEventDataProvider.getInstance(context),
            LogEventRecorder.getInstance(context));
    }

    /**
     * Takes the cache, data provider and recorder directly, so a caller can supply its own
     * collaborators instead of the context-based ones.
     */
    public BidLiftRewardedVideoOptimizer(@NonNull String groupId, @NonNull String unitId, @NonNull String pricePoint,
                                         @NonNull Listener listener, @NonNull LorlevikRewardedVideoSettings rvSettings,
                                         @NonNull CreativeCache cache,
                                         @NonNull LogEventDataProvider dataProvider,
                                         @NonNull LogEventRecorder logEventRecorder) {
        this.groupId = groupId;
        this.unitId = unitId;
        this.pricePoint = pricePoint;
        this.listener = listener;
        this.rvSettings = rvSettings;
        this.creativeCache = cache;
        this.dataProvider = dataProvider;
        this.logEventRecorder = logEventRecorder;
    }

    /**
     * Tags every event with this object's group and unit as its MediaId and with the given extra
     * text; ad info is added only when non-null, so events raised before any successful load carry
     * none.
     */
    private FullscreenVideoLogEventBuilder getNewDefaultBuilder(
        @NonNull FullscreenVideoLogEventBuilder.Event event, @Nullable AdvertisingInfo adInfo, @NonNull String extraInfo) {
        FullscreenVideoLogEventBuilder builder =
            new FullscreenVideoLogEventBuilder(ENDPOINT_TYPE, event)
                .setMediaId(new MediaId(groupId, unitId))
                .setDataProvider(dataProvider)
                .setExtraInfo(extraInfo);
        if (adInfo != null) {
            builder.setAdInfo(adInfo);
        }
        return builder;
    }

    /**
     * False until load has created a manager; after that it reflects the manager's own loaded
     * state.
     */
    public boolean isAdLoaded() {
        return adapterManager != null && adapterManager.isAdLoaded();
    }

    /**
     * Load the cached creative into a new adapter manager.
     *
     * @param activity Activity used for loading.
     */
    public void load(@NonNull Activity activity, @NonNull LorlevikAdRequestTargeting targeting) {
        LorlevikInternalLog.d(TAG, "load g: %s, u: %s, pp: %s", groupId, unitId, pricePoint);

        // A null entry ends the load at once with NO_ADS, and no manager is built or replaced.
        CreativeCache.Entry entry = creativeCache.take(groupId, unitId, pricePoint);
        if (entry == null) {
            listener.onFailedToLoad("no ad", LorlevikErrorCode.NO_ADS);
            return;
        }
        // Kept so that a later show failure can be logged with the same ad info the manager was
        // built with.
        adInfo = entry.getAdInfo();
        // A new manager is made for each load, wired to the application-context recorder and
        // provider and to this object as listener, so its events reach the overridden callbacks
        // below.
        adapterManager = new AdapterManager(
            groupId,
            unitId,
            rvSettings,
            targeting,
            LogEventDataProvider.getInstance(activity.getApplicationContext()),
            LogEventRecorder.getInstance(activity.getApplicationContext()),
            entry.getAdInfo(),
            this,
            new AdapterFactory(),
            new MainThread());
        // The activity is given before loading; show sets it again with whatever activity is
        // current at display time.
        adapterManager.setActivity(activity);
        adapterManager.load(entry.getCreative());
    }

    /**
     * Every manager callback follows this pattern: log with the stored price point, then forward
     * to the listener without the group and unit arguments.
     */
    @Override
    public void onClicked(String groupId, String unitId) {
        LorlevikInternalLog.d(TAG, "onClicked g: %s, u: %s, pp: %s", groupId, unitId, pricePoint);
        listener.onClicked();
    }

    @Override
    public void onClosed(String groupId, String unitId) {
        LorlevikInternalLog.d(TAG, "onClosed g: %s, u: %s, pp: %s", groupId, unitId, pricePoint);
        listener.onClosed();
    }

    @Override
    public void onFailedToLoad(String groupId, String unitId, LorlevikErrorCode ec) {
        LorlevikInternalLog.d(TAG, "onFailedToLoad g: %s, u: %s, pp: %s, ec: %s", groupId, unitId, pricePoint, ec);
        listener.onFailedToLoad("Failed to load with error code :" + ec, ec);
    }

    @Override
    public void onFailedToPlay(String groupId, String unitId, LorlevikErrorCode ec) {
        LorlevikInternalLog.d(TAG, "onFailedToPlay g: %s, u: %s, pp: %s, ec: %s", groupId, unitId, pricePoint, ec);
        listener.onFailedToPlay("Failed to play with error code : " + ec, ec);
    }

    @Override
    public void onLoaded(String groupId, String unitId) {
        LorlevikInternalLog.d(TAG, "onLoaded g: %s, u: %s, pp: %s", groupId, unitId, pricePoint);
        listener.onLoaded();
    }

    @Override
    public void onOpened(String groupId, String unitId) {
        LorlevikInternalLog.d(TAG, "onOpened g: %s, u: %s, pp: %s", groupId, unitId, pricePoint);
        listener.onOpened();
    }

    @Override
    public void onShouldReward(String groupId, String unitId) {
        LorlevikInternalLog.d(TAG, "onShouldReward g: %s, u: %s, pp: %s", groupId, unitId, pricePoint);
        listener.onShouldReward();
    }

    @Override
    public void onStarted(String groupId, String unitId) {
        LorlevikInternalLog.d(TAG, "onStarted g: %s, u: %s, pp: %s", groupId, unitId, pricePoint);
        listener.onStarted();
    }

    /**
     * Show ad.
     *
     * @param context Context at this moment. Activity is required.
     */
    public void show(@NonNull Context context) {
        // An ad can only be displayed from an Activity, so any other Context is rejected before
        // the manager is touched.
        LorlevikInternalLog.d(TAG, "show g: %s, u: %s, pp: %s", groupId, unitId, pricePoint);

        // context is needed to be activity
        if (!(context instanceof Activity)) {
            // The rejection is recorded as a FAILED_PLAY event carrying the current adInfo, which
            // may still be null, before the listener is told.
            LogEvent logEvent = getNewDefaultBuilder(FullscreenVideoLogEventBuilder.Event.FAILED_PLAY, adInfo, "Passed context is not activity").build();
            logEventRecorder.addEvent(logEvent);
            listener.onFailedToPlay("Activity is required to show ads", LorlevikErrorCode.WRONG_CONFIGURATION);
            return;
        }

        // Without a prior successful load this returns silently, and no listener callback fires.
        if (adapterManager != null) {
            // Hands the manager the showing activity, which may differ from the one used at load
            // time.
            adapterManager.setActivity((Activity) context);
            adapterManager.show();
        }
    }

    /**
     * Listener for optimizer events.
     * For internal use only.
     */
    public interface Listener {
        /**
         * Called after an ad has been successfully loaded.
         */
        void onLoaded();

        /**
         * Called after an ad has failed to load.
         */
        void onFailedToLoad(String errorMessage, LorlevikErrorCode errorCode);

        /**
         * Called after a video ad has failed to play.
         */
        void onFailedToPlay(String errorMessage, LorlevikErrorCode errorCode);

        /**
         * Called after a video ad's contents have become visible to the user.
         */
        void onOpened();

        /**
         * Called after starting video player.
         */
        void onStarted();

        /**
         * Called after the ad has been closed.
         */
        void onClosed();

        /**
         * Called after a video has been clicked.
         */
        void onClicked();

        /**
         * Called when the user should be rewarded.
         */
        void onShouldReward();
    }
}
