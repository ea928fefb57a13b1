/*
 * Adapts Unity Ads rewarded video to the lorlevik custom-event contract, with SDK initialization
 * shared across instances. load reads game_id and placement_id and consults the singleton status
 * manager. The first load starts initialization, loads during initialization queue a subscriber in
 * a static queue, and once initialization is done each load calls UnityAds.load directly. SDK
 * results return through the three Unity listener interfaces this class implements. Each result is
 * relayed to the lorlevik listener through callbackRunner, which the public constructor binds to
 * the main looper.
 */
package jp.lorlevik.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoCustomEvent;
import jp.lorlevik.fluctsdk.shared.AdnetworkStatus;
import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder;

public class LorlevikRewardedVideoUnityAds extends LorlevikRewardedVideoCustomEvent implements IUnityAdsInitializationListener, IUnityAdsLoadListener, IUnityAdsShowListener {
    private static final String NAME = "UnityAds";
    private static final String GAME_ID_KEY = "game_id";
    private static final String PLACEMENT_ID_KEY = "placement_id";

    /**
     * Overwritten by every load call; show and any queued subscriber read the latest value.
     */
    private String gameId;
    private String placementId;

    private final UnityAdsInitializationStatusManager initializationStatusManager;
    private final IUnityAds unityAds;
    private final CallbackRunner callbackRunner;
    /**
     * Static, so all instances share it: the instance that started initialization receives the
     * callback and drains, in FIFO order, subscribers queued by any instance.
     */
    private static final Queue<UnityAdsInitializationSubscriber> initializationSubscribers = new ArrayDeque<>();

    public LorlevikRewardedVideoUnityAds(Map<String, String> params, Activity activity, Boolean isTestMode, Boolean isDebugMode, Listener listener, LorlevikAdRequestTargeting targeting){
        this(
                params,
                activity,
                isTestMode,
                isDebugMode,
                listener,
                targeting,
                UnityAdsInitializationStatusManager.getInstance(),
                new IUnityAds() {
                    @Override
                    public void initialize(Context context, String gameId, boolean isTestMode, IUnityAdsInitializationListener listener) {
                        UnityAds.initialize(context, gameId, isTestMode, listener);
                    }

                    @Override
                    public void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
                        UnityAds.show(activity, placementId, listener);
                    }

                    @Override
                    public void load(String placementId, IUnityAdsLoadListener listener) {
                        UnityAds.load(placementId, listener);
                    }
                },
                new CallbackRunner() {
                    @Override
                    public void run(Runnable runnable) {
                        // Posts to the main looper, so relayed callbacks run on the main thread
                        // after the current call returns, even when the SDK calls back on another
                        // thread.
                        new Handler(Looper.getMainLooper()).post(runnable);
                    }
                });
    }

    /**
     * Takes the status manager, SDK wrapper and callback runner as arguments, so those three
     * collaborators can be replaced. The public constructor passes the singleton, direct UnityAds
     * calls and a main-looper poster.
     */
    public LorlevikRewardedVideoUnityAds(Map<String, String> params, Activity activity, Boolean isTestMode, Boolean isDebugMode, Listener listener, LorlevikAdRequestTargeting targeting, UnityAdsInitializationStatusManager initializationStatusManager, IUnityAds unityAds, CallbackRunner callbackRunner) {
        super(params, isTestMode, isDebugMode, listener, targeting);
        this.initializationStatusManager = initializationStatusManager;
        this.unityAds = unityAds;
        this.callbackRunner = callbackRunner;
    }

    @Override
    public void load(Map<String, String> params, Activity activity) {
        gameId = params.get(GAME_ID_KEY);
        placementId = params.get(PLACEMENT_ID_KEY);
        // Every branch starts from LOADING; only the FAILED branch changes the status again before
        // returning.
        adnetworkStatus = AdnetworkStatus.LOADING;

        if (initializationStatusManager.getStatus() == UnityAdsInitializationStatusManager.Status.NOT_INITIALIZED) {
            // This instance becomes the initialization listener, so its onInitializationComplete
            // or onInitializationFailed drains the queue for every instance.
            unityAds.initialize(activity, gameId, testMode, this);
            initializationStatusManager.setStatus(UnityAdsInitializationStatusManager.Status.INITIALIZING);
            // The initiating load is also queued, so it reaches unityAds.load by the same route as
            // loads that arrive while initialization runs.
            initializationSubscribers.add(createSubscriber());
        } else if (initializationStatusManager.getStatus() == UnityAdsInitializationStatusManager.Status.INITIALIZING) {
            initializationSubscribers.add(createSubscriber());
        } else if (initializationStatusManager.getStatus() == UnityAdsInitializationStatusManager.Status.INITIALIZED) {
            unityAds.load(placementId, this);
        } else if (initializationStatusManager.getStatus() == UnityAdsInitializationStatusManager.Status.FAILED) {
            // Once initialization has failed, each later load on any instance fails here at once
            // with the stored error name, until the shared status is set again.
            adnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
            listener.onFailedToLoad(this, LorlevikErrorCode.LOAD_FAILED, initializationStatusManager.getErrorString(), new FullscreenVideoLogEventBuilder.ExtraCreativeInfoEmpty());
        }
    }

    private UnityAdsInitializationSubscriber createSubscriber() {
        return new UnityAdsInitializationSubscriber() {
            @Override
            public void onInitializationComplete() {
                // placementId is read when this runs, so a later load on the same instance changes
                // which placement gets loaded.
                unityAds.load(placementId, LorlevikRewardedVideoUnityAds.this);
            }

            @Override
            public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                adnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
                listener.onFailedToLoad(LorlevikRewardedVideoUnityAds.this, LorlevikErrorCode.LOAD_FAILED, error.toString(), new FullscreenVideoLogEventBuilder.ExtraCreativeInfoEmpty());
            }
        };
    }

    @Override
    public void show(Activity activity) {
        unityAds.show(activity, placementId, this);
    }

    @Override
    public void onInitializationComplete() {
        // The status is set before the queue is drained, so a load arriving from now on calls
        // unityAds.load directly instead of queuing a subscriber that nothing would drain.
        initializationStatusManager.setStatus(UnityAdsInitializationStatusManager.Status.INITIALIZED);
        while (!initializationSubscribers.isEmpty()) {
            final UnityAdsInitializationSubscriber subscriber = initializationSubscribers.remove();
            // Each subscriber is posted rather than called, so its load runs through
            // callbackRunner; remove() empties the queue as it goes.
            callbackRunner.run(new Runnable() {
                @Override
                public void run() {
                    subscriber.onInitializationComplete();
                }
            });
        }
    }

    @Override
    public void onInitializationFailed(final UnityAds.UnityAdsInitializationError error, final String message) {
        // FAILED and the error are recorded before draining, so loads arriving later take the
        // FAILED branch. Each queued subscriber also marks its own instance not displayable and
        // reports the failure.
        initializationStatusManager.setStatus(UnityAdsInitializationStatusManager.Status.FAILED);
        initializationStatusManager.setError(error);
        adnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
        while (!initializationSubscribers.isEmpty()) {
            final UnityAdsInitializationSubscriber subscriber = initializationSubscribers.remove();
            callbackRunner.run(new Runnable() {
                @Override
                public void run() {
                    subscriber.onInitializationFailed(error, message);
                }
            });
        }
    }

    /**
     * Load and show results are posted through callbackRunner, so status changes and listener
     * calls happen on that thread.
     */
    @Override
    public void onUnityAdsAdLoaded(String placementId) {
        callbackRunner.run(new Runnable() {
            @Override
            public void run() {
                adnetworkStatus = AdnetworkStatus.LOADED;
                listener.onLoaded(LorlevikRewardedVideoUnityAds.this);
            }
        });
    }

    @Override
    public void onUnityAdsFailedToLoad(String placementId, final UnityAds.UnityAdsLoadError error, String message) {
        callbackRunner.run(new Runnable() {
            @Override
            public void run() {
                adnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
                listener.onFailedToLoad(LorlevikRewardedVideoUnityAds.this, LorlevikErrorCode.LOAD_FAILED, error.toString(), new FullscreenVideoLogEventBuilder.ExtraCreativeInfoEmpty());
            }
        });
    }

    @Override
    public void onUnityAdsShowFailure(String placementId, final UnityAds.UnityAdsShowError error, String message) {
        callbackRunner.run(new Runnable() {
            @Override
            public void run() {
                // After a show failure the adapter reports itself not displayable.
                adnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
                listener.onFailedToPlay(LorlevikRewardedVideoUnityAds.this, LorlevikErrorCode.VIDEO_PLAY_FAILED, error.toString(), new FullscreenVideoLogEventBuilder.ExtraCreativeInfoEmpty());
            }
        });
    }

    @Override
    public void onUnityAdsShowStart(String placementId) {
        callbackRunner.run(new Runnable() {
            @Override
            public void run() {
                // Unity Ads reports one show start, while the lorlevik listener gets onOpened
                // followed by onStarted.
                listener.onOpened(LorlevikRewardedVideoUnityAds.this);
                listener.onStarted(LorlevikRewardedVideoUnityAds.this);
            }
        });
    }

    @Override
    public void onUnityAdsShowClick(String placementId) {
        callbackRunner.run(new Runnable() {
            @Override
            public void run() {
                listener.onClicked(LorlevikRewardedVideoUnityAds.this);
            }
        });
    }

    @Override
    public void onUnityAdsShowComplete(String placementId, final UnityAds.UnityAdsShowCompletionState state) {
        callbackRunner.run(new Runnable() {
            @Override
            public void run() {
                // The reward, only for a completed video, is reported before close.
                if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
                    listener.onShouledReward(LorlevikRewardedVideoUnityAds.this);
                }
                // Any other completion state, such as SKIPPED, produces onClosed alone.
                listener.onClosed(LorlevikRewardedVideoUnityAds.this);
            }
        });
    }

    @Override
    public AdnetworkStatus loadStatus() {
        return adnetworkStatus;
    }

    @Override
    public String getSdkVersion() {
        return UnityAds.getVersion();
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Callbacks queued during initialization; each wraps one pending load of one adapter instance.
     */
    private interface UnityAdsInitializationSubscriber {
        void onInitializationComplete();
        void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message);
    }

    /**
     * Runs a callback somewhere; the public constructor posts it to the main looper.
     */
    interface CallbackRunner {
        void run(Runnable runnable);
    }

    /**
     * Thin interface over the static UnityAds initialize, show and load calls, with the same
     * argument lists.
     */
    interface IUnityAds {
        void initialize(final Context context, final String gameId, final boolean isTestMode, final IUnityAdsInitializationListener listener);
        void show(final Activity activity, final String placementId, final IUnityAdsShowListener listener);
        void load(final String placementId, final IUnityAdsLoadListener listener);
    }
}
