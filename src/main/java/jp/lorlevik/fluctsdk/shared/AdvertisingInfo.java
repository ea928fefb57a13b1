/*
 * Immutable pair of advertising id and tracking limit, which ad requests send as ifa and lmt, and
 * log events as advertising_id and limit_ad_tracking.
 */
package jp.lorlevik.fluctsdk.shared;

import androidx.annotation.NonNull;

/**
 * The device's advertising id and whether the user limits ad tracking.
 */
public class AdvertisingInfo {
    @NonNull
    public final String advertisingId;
    public final boolean limitAdTracking;

    public AdvertisingInfo(@NonNull String advertisingId, boolean limitAdTracking) {
        this.advertisingId = advertisingId;
        this.limitAdTracking = limitAdTracking;
    }
}
