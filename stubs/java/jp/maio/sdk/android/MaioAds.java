/* Stand-in for the maio SDK (not the real SDK): only the members that the adapter calls. */
package jp.maio.sdk.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * A media's zones come from media.properties beside this class ("media=zone1,zone2"). After init
 * each zone of the media gets an ad; a show uses it up, plays it through, and the zone refills.
 * An unknown media fails with RESPONSE. Callbacks are posted to the main looper.
 */
public class MaioAds {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Set<String> readyZones = new HashSet<>();
    private static MaioAdsListenerInterface listener;
    private static boolean adTestMode;

    public static void setAdTestMode(boolean adTestMode) {
        MaioAds.adTestMode = adTestMode;
    }

    public static void init(Activity activity, String mediaId, final MaioAdsListenerInterface listener) {
        MaioAds.listener = listener;
        final String zones = loadMediaZones().getProperty(mediaId);
        handler.post(() -> {
            if (zones == null) {
                listener.onFailed(FailNotificationReason.RESPONSE, null);
                return;
            }
            listener.onInitialized();
            for (String zone : zones.split(",")) {
                readyZones.add(zone.trim());
                listener.onChangedCanShow(zone.trim(), true);
            }
        });
    }

    public static boolean canShow(String zoneId) {
        return readyZones.contains(zoneId);
    }

    public static void show(final String zoneId) {
        if (!readyZones.remove(zoneId)) {
            return;
        }
        handler.post(() -> {
            listener.onChangedCanShow(zoneId, false);
            listener.onOpenAd(zoneId);
            listener.onStartedAd(zoneId);
            listener.onFinishedAd(30, false, 30, zoneId);
            listener.onClosedAd(zoneId);
            readyZones.add(zoneId);
            listener.onChangedCanShow(zoneId, true);
        });
    }

    public static String getSdkVersion() {
        return "stub-1.0";
    }

    private static Properties loadMediaZones() {
        final Properties properties = new Properties();
        try (InputStream in = MaioAds.class.getResourceAsStream("media.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException ignored) {
            // no config: no media is known
        }
        return properties;
    }
}
