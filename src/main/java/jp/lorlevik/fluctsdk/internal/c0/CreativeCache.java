/*
 * Instances are cheap handles over one static map: all of them read and write the same store. Each
 * instance differs only in the recorder, data provider, settings and adInfo it uses for the miss
 * log event. put replaces the entry for its group and unit; take removes it only when the price
 * point matches, so a creative fetched for one price point is never served to another. All map
 * access is synchronized on the store, and logging happens outside the lock.
 */
package jp.lorlevik.fluctsdk.internal.c0;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;
import jp.lorlevik.fluctsdk.internal.f0.Creative;
import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;
import jp.lorlevik.fluctsdk.shared.MediaId;
import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;

/**
 * For internal use only. The creative cache: one entry per group and unit, in one store for the
 * whole process. An entry is served once, to the price point of its creative.
 */
public class CreativeCache {
    /**
     * Keys are two-element lists of group and unit, which compare by content, so a freshly built
     * key finds an entry stored under an earlier list with the same strings.
     */
    private static final Map<List<String>, Entry> store = new HashMap<>();

    @NonNull
    private final LogEventRecorder logEventRecorder;
    @NonNull
    private final LogEventDataProvider dataProvider;
    @NonNull
    private final LorlevikRewardedVideoSettings settings;
    /**
     * Mutable and not synchronized; set it before take if the miss event should carry advertising
     * info.
     */
    @Nullable
    private AdvertisingInfo adInfo;

    private CreativeCache(@NonNull LogEventRecorder logEventRecorder, @NonNull LogEventDataProvider dataProvider,
                          @NonNull LorlevikRewardedVideoSettings settings) {
        this.logEventRecorder = logEventRecorder;
        this.dataProvider = dataProvider;
        this.settings = settings;
    }

    @NonNull
    public static CreativeCache create(@NonNull LogEventRecorder logEventRecorder, @NonNull LogEventDataProvider dataProvider,
                                       @NonNull LorlevikRewardedVideoSettings settings) {
        return new CreativeCache(logEventRecorder, dataProvider, settings);
    }

    /**
     * The advertising info that this cache's log events carry.
     */
    public void setAdInfo(@Nullable AdvertisingInfo adInfo) {
        this.adInfo = adInfo;
    }

    /**
     * Stores the entry for the group and unit, in place of any earlier one.
     */
    public void put(@NonNull String groupId, @NonNull String unitId, @NonNull Entry entry) {
        synchronized (store) {
            // A second put for the same group and unit overwrites the first, so at most one
            // creative waits per unit.
            store.put(Arrays.asList(groupId, unitId), entry);
        }
    }

    /**
     * Takes out the entry of the group and unit when its creative's price point is the given one.
     * Otherwise the entry stays, the miss is recorded and null is returned.
     */
    @Nullable
    public Entry take(@NonNull String groupId, @NonNull String unitId, @NonNull String pricePoint) {
        synchronized (store) {
            List<String> key = Arrays.asList(groupId, unitId);
            Entry entry = store.get(key);
            // For example, take(g, u, "100") takes an entry whose price point is "100", but
            // take(g, u, "200") leaves it in place and logs NO_CREATIVE_IN_CACHE with extra info
            // "pp: 200".
            if (entry != null && entry.getCreative().pricePoint.equals(pricePoint)) {
                return store.remove(key);
            }
        }
        // Reached both when no entry exists and when the price point differs; the event is built
        // after the lock is released, so recording never holds up the store.
        FullscreenVideoLogEventBuilder builder =
            new FullscreenVideoLogEventBuilder(FullscreenVideoLogEventBuilder.EndpointType.REWARDED,
                FullscreenVideoLogEventBuilder.Event.NO_CREATIVE_IN_CACHE)
                .setMediaId(new MediaId(groupId, unitId))
                .setDataProvider(dataProvider)
                .setSettings(settings)
                .setExtraInfo("pp: " + pricePoint);
        if (adInfo != null) {
            builder.setAdInfo(adInfo);
        }
        logEventRecorder.addEvent(builder.build());
        return null;
    }

    /**
     * A cached creative with the advertising info it was fetched with.
     */
    public static class Entry {
        @Nullable
        private final AdvertisingInfo adInfo;
        @NonNull
        private final Creative creative;

        public Entry(@Nullable AdvertisingInfo adInfo, @NonNull Creative creative) {
            this.adInfo = adInfo;
            this.creative = creative;
        }

        @NonNull
        public Creative getCreative() {
            return creative;
        }

        @Nullable
        public AdvertisingInfo getAdInfo() {
            return adInfo;
        }
    }
}
