/*
 * Reads the advertising id and the limit-ad-tracking flag from the device's secure settings and
 * returns them as an AdvertisingInfo, or null when no id is stored.
 */
package jp.lorlevik.fluctsdk.internal.f0.i.g;

import android.content.Context;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.lorlevik.fluctsdk.internal.f0.i.AdvertisingInfoStrategy;
import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;

/**
 * For internal use only. Reads the advertising info from Settings.Secure.
 */
public class SecureSettingsStrategy implements AdvertisingInfoStrategy {
    static final String ADVERTISING_ID = "advertising_id";
    static final String LIMIT_AD_TRACKING = "limit_ad_tracking";

    @Nullable
    @Override
    public AdvertisingInfo getAdvertisingInfo(@NonNull Context context) {
        String advertisingId = Settings.Secure.getString(context.getContentResolver(), ADVERTISING_ID);
        // A missing or empty id gives null, so an AdvertisingInfo from this source never holds an
        // empty id, and the tracking flag is not read at all.
        if (advertisingId == null || advertisingId.isEmpty()) {
            return null;
        }
        // An absent flag reads as 0, which means not limited; any nonzero value, such as 1, means
        // limited.
        boolean limitAdTracking = Settings.Secure.getInt(context.getContentResolver(), LIMIT_AD_TRACKING, 0) != 0;
        return new AdvertisingInfo(advertisingId, limitAdTracking);
    }
}
