package jp.lorlevik.fluctsdk.internal.f0.i;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;

/**
 * For internal use only. A source of the device's advertising info.
 */
public interface AdvertisingInfoStrategy {
    /**
     * Null when this source has none.
     */
    @Nullable
    AdvertisingInfo getAdvertisingInfo(@NonNull Context context);
}
