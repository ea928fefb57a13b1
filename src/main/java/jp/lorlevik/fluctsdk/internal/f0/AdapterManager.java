/*
 * One manager serves one group and unit. load takes a creative and walks its adnetworks list from
 * index zero, keeping the adapter that is loading or loaded in the adapter field. A build failure
 * moves straight to the next entry inside loadNext's loop, while a load failure arrives later
 * through adapterListener and re-enters loadNext. When the list runs out, adapter is cleared and
 * NO_ADS is posted. setActivity must be called before load or show, since both pass the stored
 * activity to adapters.
 */
package jp.lorlevik.fluctsdk.internal.f0;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoCustomEvent;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;
import jp.lorlevik.fluctsdk.internal.i0.MainThread;
import jp.lorlevik.fluctsdk.shared.AdnetworkCreativeParseException;
import jp.lorlevik.fluctsdk.shared.AdnetworkStatus;
import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;
import jp.lorlevik.fluctsdk.shared.MediaId;
import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;

/**
 * For internal use only. Runs a creative's waterfall: builds and loads its adnetworks in order
 * until one loads, skipping each that can't be built or fails to load, and shows the one that
 * loaded. Every event reaches the listener on the main thread; every adapter failure is recorded.
 */
public class AdapterManager {
    @NonNull
    private final String groupId;
    @NonNull
    private final String unitId;
    @NonNull
    private final LorlevikRewardedVideoSettings settings;
    @Nullable
    private final LorlevikAdRequestTargeting targeting;
    @NonNull
    private final LogEventDataProvider dataProvider;
    @NonNull
    private final LogEventRecorder logEventRecorder;
    @Nullable
    private final AdvertisingInfo adInfo;
    @NonNull
    private final Listener listener;
    @NonNull
    private final AdapterFactory adapterFactory;
    @NonNull
    private final MainThread mainThread;

    /**
     * Null until setActivity is called; load and show hand it to adapters as is.
     */
    private Activity activity;
    /**
     * Starts empty, so a loadNext before any load ends at once in NO_ADS.
     */
    private List<Creative.Adnetwork> adnetworks = Collections.emptyList();
    /**
     * Index of the next entry to try, not of the current adapter; loadNext increments it before
     * building, so after the first build it is 1.
     */
    private int nextAdnetwork;
    /**
     * The adapter of the waterfall's current step; events of any other adapter are ignored.
     */
    @Nullable
    public LorlevikRewardedVideoCustomEvent adapter;

    public AdapterManager(@NonNull String groupId, @NonNull String unitId, @NonNull LorlevikRewardedVideoSettings settings,
                          @Nullable LorlevikAdRequestTargeting targeting, @NonNull LogEventDataProvider dataProvider,
                          @NonNull LogEventRecorder logEventRecorder, @Nullable AdvertisingInfo adInfo,
                          @NonNull Listener listener, @NonNull AdapterFactory adapterFactory,
                          @NonNull MainThread mainThread) {
        this.groupId = groupId;
        this.unitId = unitId;
        this.settings = settings;
        this.targeting = targeting;
        this.dataProvider = dataProvider;
        this.logEventRecorder = logEventRecorder;
        this.adInfo = adInfo;
        this.listener = listener;
        this.adapterFactory = adapterFactory;
        this.mainThread = mainThread;
    }

    public interface Listener {
        void onClicked(String groupId, String unitId);

        void onClosed(String groupId, String unitId);

        void onFailedToLoad(String groupId, String unitId, LorlevikErrorCode ec);

        void onFailedToPlay(String groupId, String unitId, LorlevikErrorCode ec);

        void onLoaded(String groupId, String unitId);

        void onOpened(String groupId, String unitId);

        void onShouldReward(String groupId, String unitId);

        void onStarted(String groupId, String unitId);
    }

    public void setActivity(@NonNull Activity activity) {
        this.activity = activity;
    }

    /**
     * Starts the creative's waterfall from its first adnetwork.
     */
    public void load(@NonNull Creative creative) {
        adnetworks = creative.adnetworks;
        // Resetting the index lets a second load restart the waterfall with the new creative; the
        // old adapter stops being current as soon as loadNext assigns a new one or clears the
        // field.
        nextAdnetwork = 0;
        loadNext();
    }

    /**
     * Whether the current adapter has loaded.
     */
    public boolean isAdLoaded() {
        // Asks the adapter itself, so the result follows whatever status the adapter has set; it
        // is false once the waterfall has ended, because adapter is then null.
        return adapter != null && adapter.loadStatus() == AdnetworkStatus.LOADED;
    }

    /**
     * Shows the current adapter.
     */
    public void show() {
        // When no adapter is current, this does nothing and reports nothing.
        if (adapter != null) {
            adapter.show(activity);
        }
    }

    private void loadNext() {
        // Example with three adnetworks where the first class cannot be built: the loop records
        // that failure, builds the second, makes it current and returns. If the second later fails
        // to load, onFailedToLoad re-enters here and tries the third.
        while (nextAdnetwork < adnetworks.size()) {
            Creative.Adnetwork adnetwork = adnetworks.get(nextAdnetwork++);
            LorlevikRewardedVideoCustomEvent next;
            try {
                next = adapterFactory.create(adnetwork.className, adnetwork.params, activity,
                    settings.isTestMode(), settings.isDebugMode(), adapterListener, targeting);
            } catch (AdnetworkCreativeParseException ex) {
                record(FullscreenVideoLogEventBuilder.Event.FAILED_ADNETWORK_LOAD, adnetwork.className, ex.getErrorCode(), null);
                // A build failure is recorded under the class name from the creative, because no
                // adapter exists to report its own name.
                continue;
            }
            // adapter is assigned before load, so an adapter that reports from inside load already
            // passes the customEvent == adapter check.
            adapter = next;
            next.load(adnetwork.params, activity);
            return;
        }
        // Cleared so that late events from the last adapter are ignored and isAdLoaded returns
        // false.
        adapter = null;
        // Posted like every other listener call, so NO_ADS reaches the listener through the main
        // thread whatever thread loadNext runs on.
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailedToLoad(groupId, unitId, LorlevikErrorCode.NO_ADS);
            }
        });
    }

    /**
     * Builds one rewarded log event for this unit with the adnetwork name and error code, using
     * the adnetwork's own error code as extra info and adding adInfo only when one was fetched.
     */
    private void record(FullscreenVideoLogEventBuilder.Event event, String adnetwork,
                        LorlevikErrorCode errorCode, @Nullable String adnetworkErrorCode) {
        FullscreenVideoLogEventBuilder builder =
            new FullscreenVideoLogEventBuilder(FullscreenVideoLogEventBuilder.EndpointType.REWARDED, event)
                .setMediaId(new MediaId(groupId, unitId))
                .setDataProvider(dataProvider)
                .setSettings(settings)
                .setAdnetwork(adnetwork)
                .setErrorCode(errorCode)
                .setExtraInfo(adnetworkErrorCode);
        if (adInfo != null) {
            builder.setAdInfo(adInfo);
        }
        logEventRecorder.addEvent(builder.build());
    }

    /**
     * What every adapter of this waterfall reports to.
     */
    public final LorlevikRewardedVideoCustomEvent.Listener adapterListener = new LorlevikRewardedVideoCustomEvent.Listener() {
        // Each callback first drops events from any adapter other than the current one and then
        // posts to the main thread; only the two failure callbacks record a log event first.
        @Override
        public void onLoaded(LorlevikRewardedVideoCustomEvent customEvent) {
            // An earlier adapter that reports after the waterfall has moved on, or after a new
            // load, cannot reach the app.
            if (customEvent != adapter) {
                return;
            }
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoaded(groupId, unitId);
                }
            });
        }

        @Override
        public void onFailedToLoad(LorlevikRewardedVideoCustomEvent customEvent, LorlevikErrorCode errorCode,
                                   @Nullable String adnetworkErrorCode,
                                   FullscreenVideoLogEventBuilder.ExtraCreativeInfoEmpty extraCreativeInfo) {
            if (customEvent != adapter) {
                return;
            }
            // Recorded under the adapter's getName, whereas build failures use the class name.
            record(FullscreenVideoLogEventBuilder.Event.FAILED_ADNETWORK_LOAD, customEvent.getName(), errorCode, adnetworkErrorCode);
            // Continues the waterfall directly on the reporting adapter's thread; the app never
            // sees a single adapter's load failure, only the final NO_ADS or a later adapter's
            // onLoaded.
            loadNext();
        }

        @Override
        public void onFailedToPlay(LorlevikRewardedVideoCustomEvent customEvent, final LorlevikErrorCode errorCode,
                                   @Nullable String adnetworkErrorCode,
                                   FullscreenVideoLogEventBuilder.ExtraCreativeInfoEmpty extraCreativeInfo) {
            if (customEvent != adapter) {
                return;
            }
            // A play failure ends the show without moving on to another adnetwork, and the failed
            // adapter stays current.
            record(FullscreenVideoLogEventBuilder.Event.FAILED_PLAY, customEvent.getName(), errorCode, adnetworkErrorCode);
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailedToPlay(groupId, unitId, errorCode);
                }
            });
        }

        @Override
        public void onOpened(LorlevikRewardedVideoCustomEvent customEvent) {
            if (customEvent != adapter) {
                return;
            }
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    listener.onOpened(groupId, unitId);
                }
            });
        }

        @Override
        public void onStarted(LorlevikRewardedVideoCustomEvent customEvent) {
            if (customEvent != adapter) {
                return;
            }
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStarted(groupId, unitId);
                }
            });
        }

        @Override
        public void onShouledReward(LorlevikRewardedVideoCustomEvent customEvent) {
            if (customEvent != adapter) {
                return;
            }
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    listener.onShouldReward(groupId, unitId);
                }
            });
        }

        @Override
        public void onClosed(LorlevikRewardedVideoCustomEvent customEvent) {
            if (customEvent != adapter) {
                return;
            }
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    listener.onClosed(groupId, unitId);
                }
            });
        }

        @Override
        public void onClicked(LorlevikRewardedVideoCustomEvent customEvent) {
            if (customEvent != adapter) {
                return;
            }
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    listener.onClicked(groupId, unitId);
                }
            });
        }
    };
}
