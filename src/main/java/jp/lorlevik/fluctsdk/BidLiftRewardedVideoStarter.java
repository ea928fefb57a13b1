/*
 * Runs the full rewarded-video flow for one group, unit and price point: fetch a creative from the
 * ad server, then hand it to a BidLiftRewardedVideoOptimizer to load and show. load keeps the
 * activity in a weak reference and starts a CreativeFetcher whose result arrives in
 * fetcherListener. On success, that listener puts the creative and its ad info into a
 * CreativeCache, builds an optimizer and calls its load. Optimizer events return through
 * optimizerListener to this object's Listener. show only delegates to the optimizer, so it does
 * nothing until a fetch has succeeded while the activity was still alive.
 */
package jp.lorlevik.fluctsdk;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.internal.c0.CreativeCache;
import jp.lorlevik.fluctsdk.internal.f0.Creative;
import jp.lorlevik.fluctsdk.internal.f0.CreativeFetcher;
import jp.lorlevik.fluctsdk.internal.f0.i.AdvertisingInfoStrategy;
import jp.lorlevik.fluctsdk.internal.f0.i.g.SecureSettingsStrategy;
import jp.lorlevik.fluctsdk.internal.i0.AdServerClientFactory;
import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;
import jp.lorlevik.fluctsdk.shared.MediaId;
import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder;
import jp.lorlevik.fluctsdk.shared.logevent.LogEvent;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;

/**
 * For internal use only.
 */
public class BidLiftRewardedVideoStarter {

    /**
     * Log tag used by every LorlevikInternalLog call in this class.
     */
    public static final String TAG = "BidLiftRewardedVideoStarter";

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
    public final AdServerClientFactory adServerClientFactory;
    @NonNull
    public final LorlevikRewardedVideoSettings rvSettings;
    @NonNull
    public final LorlevikAdRequestTargeting targeting;
    @NonNull
    public final LogEventRecorder logEventRecorder;
    @NonNull
    public final LogEventDataProvider dataProvider;

    /**
     * Relays optimizer events to the starter's listener, renaming onLoaded to onLoad; every
     * relayed event except onClicked is logged first.
     */
    @NonNull
    public final BidLiftRewardedVideoOptimizer.Listener optimizerListener = new BidLiftRewardedVideoOptimizer.Listener() {
        @Override
        public void onLoaded() {
            LorlevikInternalLog.d(TAG, "onLoaded g: %s, u: %s, pp: %s", groupId, unitId, pricePoint);
            listener.onLoad();
        }

        @Override
        public void onFailedToLoad(String errorMessage, LorlevikErrorCode errorCode) {
            // The optimizer's message is logged and then passed through unchanged with its error
            // code.
            LorlevikInternalLog.d(TAG, "onFailedToLoad g: %s, u: %s, pp: %s, message: %s", groupId, unitId, pricePoint, errorMessage);
            listener.onFailedToLoad(errorMessage, errorCode);
        }

        @Override
        public void onFailedToPlay(String errorMessage, LorlevikErrorCode errorCode) {
            LorlevikInternalLog.d(TAG, "onFailedToPlay g: %s, u: %s, pp: %s, message: %s", groupId, unitId, pricePoint, errorMessage);
            listener.onFailedToPlay(errorMessage, errorCode);
        }

        @Override
        public void onOpened() {
            LorlevikInternalLog.d(TAG, "onOpened g: %s, u: %s, pp: %s", groupId, unitId, pricePoint);
            listener.onOpened();
        }

        @Override
        public void onStarted() {
            LorlevikInternalLog.d(TAG, "onStarted g: %s, u: %s, pp: %s", groupId, unitId, pricePoint);
            listener.onStarted();
        }

        @Override
        public void onClosed() {
            LorlevikInternalLog.d(TAG, "onClosed g: %s, u: %s, pp: %s", groupId, unitId, pricePoint);
            listener.onClosed();
        }

        @Override
        public void onClicked() {
            listener.onClicked();
        }

        @Override
        public void onShouldReward() {
            LorlevikInternalLog.d(TAG, "onShouldReward g: %s, u: %s, pp: %s", groupId, unitId, pricePoint);
            listener.onShouldReward();
        }
    };

    /**
     * Null until a fetch succeeds with the activity still alive; each such success replaces it
     * with a new optimizer.
     */
    @Nullable
    public BidLiftRewardedVideoOptimizer optimizer;
    /**
     * Starts empty and is set by load, so the activity is not held strongly while the fetch is
     * pending and can be collected in the meantime.
     */
    @NonNull
    public WeakReference<Activity> weakActivity = new WeakReference<>(null);

    /**
     * Public Constructor is for internal use only.
     */
    public BidLiftRewardedVideoStarter(@NonNull String groupId, @NonNull String unitId, @NonNull String pricePoint,
                                       @NonNull Listener listener, @NonNull LorlevikRewardedVideoSettings rvSettings,
                                       @NonNull LorlevikAdRequestTargeting targeting,
                                       @NonNull LogEventDataProvider dataProvider,
                                       @NonNull LogEventRecorder logEventRecorder) {
        // Uses a default AdServerClientFactory; the other constructor lets a caller pass its own
        // factory.
        this(groupId, unitId, pricePoint, listener, new AdServerClientFactory(), rvSettings, targeting, dataProvider, logEventRecorder);
    }

    public BidLiftRewardedVideoStarter(@NonNull String groupId, @NonNull String unitId, @NonNull String pricePoint,
                                       @NonNull Listener listener, @NonNull AdServerClientFactory adClientFactory,
                                       @NonNull LorlevikRewardedVideoSettings rvSettings, @NonNull LorlevikAdRequestTargeting targeting,
                                       @NonNull LogEventDataProvider dataProvider, @NonNull LogEventRecorder logEventRecorder) {
        this.groupId = groupId;
        this.unitId = unitId;
        this.pricePoint = pricePoint;
        this.listener = listener;
        this.adServerClientFactory = adClientFactory;
        this.rvSettings = rvSettings;
        this.targeting = targeting;
        this.dataProvider = dataProvider;
        this.logEventRecorder = logEventRecorder;
    }

    /**
     * Unlike the optimizer's builder, this one attaches the rewarded settings and no extra info,
     * and adds ad info only when non-null.
     */
    private FullscreenVideoLogEventBuilder getNewDefaultBuilder(
        @NonNull FullscreenVideoLogEventBuilder.Event event, @Nullable AdvertisingInfo adInfo) {
        FullscreenVideoLogEventBuilder builder =
            new FullscreenVideoLogEventBuilder(ENDPOINT_TYPE, event)
                .setMediaId(new MediaId(groupId, unitId))
                .setDataProvider(dataProvider)
                .setSettings(rvSettings);
        if (adInfo != null) {
            builder.setAdInfo(adInfo);
        }
        return builder;
    }

    public boolean isAdLoaded() {
        // False until a fetch has succeeded and an optimizer exists; after that it reflects the
        // optimizer's loaded state.
        return optimizer != null && optimizer.isAdLoaded();
    }

    /**
     * This method is called when started to load ad.
     *
     * @param activity Activity that does loading.
     */
    public void load(@NonNull Activity activity) {
        LorlevikInternalLog.d(TAG, "load g: %s, u: %s, pp: %s", groupId, unitId, pricePoint);

        // Stored before the fetch starts, so the success callback can check whether the activity
        // is still alive.
        weakActivity = new WeakReference<>(activity);

        // Ad info for the fetch is gathered using a single SecureSettingsStrategy.
        List<AdvertisingInfoStrategy> strategies = new ArrayList<>();
        strategies.add(new SecureSettingsStrategy());
        // A new fetcher is built on every load, using application-context singletons rather than
        // the activity itself.
        CreativeFetcher fetcher = new CreativeFetcher(
            groupId,
            unitId,
            rvSettings,
            LogEventDataProvider.getInstance(activity.getApplicationContext()),
            LogEventRecorder.getInstance(activity.getApplicationContext()),
            adServerClientFactory,
            strategies);
        // The listener must be set before start so that the fetch outcome reaches fetcherListener.
        fetcher.setListener(fetcherListener);
        fetcher.start(targeting, activity.getApplicationContext());
    }

    /**
     * The groupId and unitId parameters of these callbacks shadow the fields, so caching, logging
     * and optimizer creation use the fetcher's values; only pricePoint comes from this object.
     */
    @NonNull
    public final CreativeFetcher.Listener fetcherListener = new CreativeFetcher.Listener() {
        @Override
        public void onSucceeded(String groupId, String unitId,
                                Creative creative, AdvertisingInfo adInfo) {
            LorlevikInternalLog.d(TAG, "onSucceeded g: %s, u: %s, pp: %s", groupId, unitId, pricePoint);

            // If the activity was collected during the fetch, the creative is dropped, the failure
            // is logged with the fetched ad info, and the listener gets WRONG_CONFIGURATION.
            Activity activity = weakActivity.get();
            if (activity == null) {
                LogEvent logEvent = getNewDefaultBuilder(FullscreenVideoLogEventBuilder.Event.FAILED_WITH_RELEASED_ACTIVITY, adInfo).build();
                logEventRecorder.addEvent(logEvent);
                listener.onFailedToLoad("Activity is required to load ads", LorlevikErrorCode.WRONG_CONFIGURATION);
                return;
            }

            CreativeCache creativeCache = CreativeCache.create(
                LogEventRecorder.getInstance(activity.getApplicationContext()),
                LogEventDataProvider.getInstance(activity.getApplicationContext()),
                rvSettings);
            // The fetched creative and ad info are put under this group and unit, and the
            // optimizer's load then looks them up through its own CreativeCache.create call.
            creativeCache.setAdInfo(adInfo);
            creativeCache.put(groupId, unitId, new CreativeCache.Entry(adInfo, creative));

            // The optimizer reports through optimizerListener, so its events arrive at this
            // starter's listener.
            optimizer = new BidLiftRewardedVideoOptimizer(
                groupId,
                unitId,
                pricePoint,
                optimizerListener,
                rvSettings,
                activity.getApplicationContext());
            // Loading continues in the optimizer; its success or failure reaches this starter's
            // listener through optimizerListener.
            optimizer.load(activity, targeting);
        }

        @Override
        public void onFailed(String groupId, String unitId, LorlevikErrorCode ec, AdvertisingInfo adInfo) {
            LorlevikInternalLog.d(TAG, "onFailed g: %s, u: %s, pp: %s, ec: %s", groupId, unitId, pricePoint, ec);
            listener.onFailedToLoad("error", ec);
        }
    };

    /**
     * Show ad.
     *
     * @param context Context at this moment. Activity is required.
     */
    public void show(@NonNull Context context) {
        LorlevikInternalLog.d(TAG, "show g: %s, u: %s, pp: %s", groupId, unitId, pricePoint);

        // Before an optimizer exists, show is a silent no-op; the activity check happens inside
        // the optimizer.
        if (optimizer != null) {
            optimizer.show(context);
        }
    }

    /**
     * Listener for starter events.
     * For internal use only.
     */
    public interface Listener {
        /**
         * Called after an ad has been successfully loaded.
         */
        void onLoad();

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
