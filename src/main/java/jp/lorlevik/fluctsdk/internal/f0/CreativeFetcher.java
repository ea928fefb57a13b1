/*
 * start takes the application context and runs fetch on a new thread named lorlevik-fetch. fetch
 * takes advertising info from the first strategy that returns one, sends the ad request, and on
 * each return path posts one listener call to the main thread. The listener must be set before
 * start, because the posted runnables read the field only when they run. Every outcome other than
 * a parsed 200 records one FAILED_LOAD event before failing.
 */
package jp.lorlevik.fluctsdk.internal.f0;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;
import jp.lorlevik.fluctsdk.internal.f0.i.AdvertisingInfoStrategy;
import jp.lorlevik.fluctsdk.internal.i0.AdServerClientFactory;
import jp.lorlevik.fluctsdk.internal.i0.MainThread;
import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;
import jp.lorlevik.fluctsdk.shared.MediaId;
import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;

/**
 * For internal use only. Fetches a unit's creative from the ad server off the main thread and
 * answers on the main thread. A unit with no ad answers NO_ADS; a server or network error
 * answers LOAD_FAILED, and each failure is recorded as a log event.
 */
public class CreativeFetcher {
    @NonNull
    private final String groupId;
    @NonNull
    private final String unitId;
    @NonNull
    private final LorlevikRewardedVideoSettings settings;
    @NonNull
    private final LogEventDataProvider dataProvider;
    @NonNull
    private final LogEventRecorder logEventRecorder;
    @NonNull
    private final AdServerClientFactory adServerClientFactory;
    @NonNull
    private final List<AdvertisingInfoStrategy> strategies;
    /**
     * Created for each fetcher; succeed and fail post through it, so listener calls are not made
     * on the fetch thread.
     */
    private final MainThread mainThread = new MainThread();
    private Listener listener;

    public CreativeFetcher(@NonNull String groupId, @NonNull String unitId, @NonNull LorlevikRewardedVideoSettings settings,
                           @NonNull LogEventDataProvider dataProvider, @NonNull LogEventRecorder logEventRecorder,
                           @NonNull AdServerClientFactory adServerClientFactory,
                           @NonNull List<AdvertisingInfoStrategy> strategies) {
        this.groupId = groupId;
        this.unitId = unitId;
        this.settings = settings;
        this.dataProvider = dataProvider;
        this.logEventRecorder = logEventRecorder;
        this.adServerClientFactory = adServerClientFactory;
        this.strategies = strategies;
    }

    public interface Listener {
        void onSucceeded(String groupId, String unitId, Creative creative, AdvertisingInfo adInfo);

        void onFailed(String groupId, String unitId, LorlevikErrorCode ec, AdvertisingInfo adInfo);
    }

    public void setListener(@NonNull Listener listener) {
        this.listener = listener;
    }

    public void start(@Nullable final LorlevikAdRequestTargeting targeting, @NonNull Context context) {
        // Only the application context goes to the background thread, so the fetch does not hold
        // an Activity that was passed in.
        final Context applicationContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetch(targeting, applicationContext);
            }
        }, "lorlevik-fetch").start();
    }

    private void fetch(@Nullable LorlevikAdRequestTargeting targeting, @NonNull Context context) {
        AdvertisingInfo adInfo = null;
        // Strategies are tried in list order and the first non-null result wins; if all return
        // null or the list is empty, adInfo stays null and both the request and the log event go
        // without it.
        for (AdvertisingInfoStrategy strategy : strategies) {
            adInfo = strategy.getAdvertisingInfo(context);
            if (adInfo != null) {
                break;
            }
        }

        LorlevikErrorCode errorCode;
        String detail;
        try {
            HttpURLConnection connection = adServerClientFactory.openAdRequest(groupId, unitId, targeting, adInfo);
            try {
                // Status mapping: 200 parses the body, 204 becomes NO_ADS, and anything else, for
                // example 500, becomes LOAD_FAILED with detail "HTTP 500".
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    // succeed posts and then returns from inside the try, so the finally still
                    // disconnects before the method exits.
                    succeed(Creative.parse(read(connection.getInputStream())), adInfo);
                    return;
                }
                errorCode = code == HttpURLConnection.HTTP_NO_CONTENT ? LorlevikErrorCode.NO_ADS : LorlevikErrorCode.LOAD_FAILED;
                detail = "HTTP " + code;
            } finally {
                // Runs on every path, including a parse exception, so the connection is released
                // before the failure is logged.
                connection.disconnect();
            }
        } catch (IOException | JSONException ex) {
            // Network errors and malformed bodies both count as LOAD_FAILED, and the exception
            // text becomes the log event's extra info.
            errorCode = LorlevikErrorCode.LOAD_FAILED;
            detail = ex.toString();
        }

        // Reached only on failure; every path that gets here has set errorCode and detail.
        FullscreenVideoLogEventBuilder builder =
            new FullscreenVideoLogEventBuilder(FullscreenVideoLogEventBuilder.EndpointType.REWARDED,
                FullscreenVideoLogEventBuilder.Event.FAILED_LOAD)
                .setMediaId(new MediaId(groupId, unitId))
                .setDataProvider(dataProvider)
                .setSettings(settings)
                .setErrorCode(errorCode)
                .setExtraInfo(detail);
        if (adInfo != null) {
            builder.setAdInfo(adInfo);
        }
        logEventRecorder.addEvent(builder.build());
        // Recorded on the fetch thread before the failure is posted to the listener.
        fail(errorCode, adInfo);
    }

    private void succeed(final Creative creative, final AdvertisingInfo adInfo) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onSucceeded(groupId, unitId, creative, adInfo);
            }
        });
    }

    private void fail(final LorlevikErrorCode errorCode, final AdvertisingInfo adInfo) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailed(groupId, unitId, errorCode, adInfo);
            }
        });
    }

    /**
     * Collects the whole body in 4 KB chunks and decodes it only at the end, so a multi-byte UTF-8
     * character split across chunks stays intact; try-with-resources closes the stream even when a
     * read fails.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
