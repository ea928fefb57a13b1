/*
 * Collects a log event's fields in a map through chained setters, then hands them, with the
 * endpoint type and event, to a LogEvent. Fields keep the order in which their setters first ran.
 * No setter is required, so an event carries only the fields its caller set. build may be called
 * more than once, and each call gives a separate event.
 */
package jp.lorlevik.fluctsdk.shared.logevent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;
import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;
import jp.lorlevik.fluctsdk.shared.MediaId;

/**
 * Builds a log event of a fullscreen video ad for the ad server's log endpoint.
 */
public class FullscreenVideoLogEventBuilder {

    /**
     * The only endpoint type; LogEvent sends its name as endpoint_type.
     */
    public enum EndpointType {
        REWARDED
    }

    public enum Event {
        /** The activity was gone when the fetched creative arrived. */
        FAILED_WITH_RELEASED_ACTIVITY,
        /** An ad could not be played. */
        FAILED_PLAY,
        /** The ad server gave no creative. */
        FAILED_LOAD,
        /** No creative was cached for the group, unit and price point. */
        NO_CREATIVE_IN_CACHE,
        /** An adnetwork of the waterfall could not be built or loaded. */
        FAILED_ADNETWORK_LOAD
    }

    /**
     * Extra creative info of an adapter event that has none.
     */
    public static class ExtraCreativeInfoEmpty {
    }

    @NonNull
    private final EndpointType endpointType;
    @NonNull
    private final Event event;
    /**
     * LinkedHashMap keeps insertion order, so the JSON lists fields in setter order; a setter
     * called twice keeps its keys' first positions but takes the last values.
     */
    private final Map<String, Object> fields = new LinkedHashMap<>();

    public FullscreenVideoLogEventBuilder(@NonNull EndpointType endpointType, @NonNull Event event) {
        this.endpointType = endpointType;
        this.event = event;
    }

    /**
     * Writes two keys, so two events for one placement can be matched by both ids, as the tests
     * match group_id demo and unit_id five.
     */
    public FullscreenVideoLogEventBuilder setMediaId(@NonNull MediaId mediaId) {
        fields.put("group_id", mediaId.groupId);
        fields.put("unit_id", mediaId.unitId);
        return this;
    }

    public FullscreenVideoLogEventBuilder setDataProvider(@NonNull LogEventDataProvider dataProvider) {
        fields.put("app_package", dataProvider.appPackage);
        fields.put("os_version", dataProvider.osVersion);
        fields.put("device_model", dataProvider.deviceModel);
        return this;
    }

    /**
     * Stores the two flags as booleans, so they appear as true or false in the JSON, not as
     * strings.
     */
    public FullscreenVideoLogEventBuilder setSettings(@NonNull LorlevikRewardedVideoSettings settings) {
        fields.put("test_mode", settings.isTestMode());
        fields.put("debug_mode", settings.isDebugMode());
        return this;
    }

    public FullscreenVideoLogEventBuilder setAdInfo(@NonNull AdvertisingInfo adInfo) {
        fields.put("advertising_id", adInfo.advertisingId);
        fields.put("limit_ad_tracking", adInfo.limitAdTracking);
        return this;
    }

    /**
     * Unlike the other setters, this one accepts null and stores it under extra_info.
     */
    public FullscreenVideoLogEventBuilder setExtraInfo(@Nullable String extraInfo) {
        fields.put("extra_info", extraInfo);
        return this;
    }

    /**
     * Stores the enum name, such as NO_ADS or WRONG_CONFIGURATION, which the tests look for in
     * delivered bodies.
     */
    public FullscreenVideoLogEventBuilder setErrorCode(@NonNull LorlevikErrorCode errorCode) {
        fields.put("error_code", errorCode.name());
        return this;
    }

    /**
     * Stores the adnetwork's short name; the waterfall test expects "adnetwork":"nend" for a
     * failed Nend entry.
     */
    public FullscreenVideoLogEventBuilder setAdnetwork(@NonNull String adnetwork) {
        fields.put("adnetwork", adnetwork);
        return this;
    }

    /**
     * LogEvent copies the map, so setters called on this builder after build do not change an
     * event already built.
     */
    public LogEvent build() {
        return new LogEvent(endpointType, event, fields);
    }
}
