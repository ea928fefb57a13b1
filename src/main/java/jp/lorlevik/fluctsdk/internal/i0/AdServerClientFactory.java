/*
 * Builds ad request URLs and the log endpoint's base from one host, which a system property can
 * override, as the tests do to point at a local server. openAdRequest adds the path rv, the group
 * and the unit, then the advertising info and targeting only when they are given. It opens an
 * HttpURLConnection without connecting it, and the caller reads and disconnects it.
 */
package jp.lorlevik.fluctsdk.internal.i0;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;

/**
 * For internal use only. Opens ad requests to the ad server. Ad requests and log events share one
 * base URL: the system property {@link #ENDPOINT_PROPERTY} when it is set, the production host
 * otherwise.
 */
public class AdServerClientFactory {
    public static final String ENDPOINT_PROPERTY = "jp.lorlevik.fluctsdk.endpoint";
    static final String DEFAULT_ENDPOINT = "https://sdk.lorlevik.jp";

    @NonNull
    public static String endpoint() {
        // The property is read on every call, so setting it at run time redirects both later ad
        // requests and later log deliveries.
        return System.getProperty(ENDPOINT_PROPERTY, DEFAULT_ENDPOINT);
    }

    /**
     * Opens the request for the creative of a group's unit. The caller reads and disconnects it.
     */
    @NonNull
    public HttpURLConnection openAdRequest(@NonNull String groupId, @NonNull String unitId,
                                           @Nullable LorlevikAdRequestTargeting targeting,
                                           @Nullable AdvertisingInfo adInfo) throws IOException {
        Uri.Builder uri = Uri.parse(endpoint()).buildUpon()
            .appendPath("rv")
            .appendQueryParameter("g", groupId)
            .appendQueryParameter("u", unitId);
        // Without advertising info, neither ifa nor lmt is sent; with it, lmt is 1 when tracking
        // is limited and 0 otherwise.
        if (adInfo != null) {
            uri.appendQueryParameter("ifa", adInfo.advertisingId)
                .appendQueryParameter("lmt", adInfo.limitAdTracking ? "1" : "0");
        }
        // Each optional value is sent only when it is set, but once any targeting object is given,
        // coppa and gdpr are always sent, as 0 when false.
        if (targeting != null) {
            if (targeting.getHashedUserId() != null) {
                uri.appendQueryParameter("uid", targeting.getHashedUserId());
            }
            if (targeting.getGender() != null) {
                uri.appendQueryParameter("gender", targeting.getGender().name());
            }
            if (targeting.getAge() != null) {
                uri.appendQueryParameter("age", String.valueOf(targeting.getAge()));
            }
            uri.appendQueryParameter("coppa", targeting.isChildDirectedTreatmentRequired() ? "1" : "0")
                .appendQueryParameter("gdpr", targeting.isUnderAgeOfConsent() ? "1" : "0");
        }
        // The cast holds for http and https endpoints; the connection is only opened here, and
        // nothing is sent until the caller uses it.
        return (HttpURLConnection) new URL(uri.build().toString()).openConnection();
    }
}
