/*
 * Turns each event into JSON at once on the caller's thread and queues its delivery on one
 * background thread, so posts go out in the order addEvent was called. Each delivery opens a POST
 * to the /log path under the endpoint as it is at delivery time, writes the body as UTF-8 and
 * checks the status code.
 */
package jp.lorlevik.fluctsdk.shared.logevent;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.internal.i0.AdServerClientFactory;

/**
 * Delivers log events to the ad server's log endpoint, one at a time, off the main thread. A
 * delivery that fails is logged and dropped.
 */
public class LogEventRecorder {
    private static final String TAG = "LogEventRecorder";
    private static LogEventRecorder instance;

    /**
     * A single worker, so deliveries never overlap and a slow server delays every later event.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @NonNull
    public static synchronized LogEventRecorder getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new LogEventRecorder();
        }
        return instance;
    }

    public void addEvent(@NonNull LogEvent event) {
        // Serialized before queuing, so the delivered body is the event as it is at this moment.
        final String body = event.toJson();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                deliver(body);
            }
        });
    }

    private void deliver(String body) {
        try {
            // The endpoint is read when the delivery runs, so a property change between addEvent
            // and delivery decides where the event goes.
            HttpURLConnection connection = (HttpURLConnection) new URL(AdServerClientFactory.endpoint() + "/log").openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                // Only 2xx counts as delivered: 204 gives 2 and passes, while 400 gives 4 and is
                // logged with its body; nothing is retried.
                if (code / 100 != 2) {
                    LorlevikInternalLog.w(TAG, "Log event dropped, HTTP " + code + ": " + body);
                }
            } finally {
                // Runs even when writing the body or reading the status throws, and the
                // IOException is then logged below.
                connection.disconnect();
            }
        } catch (IOException ex) {
            LorlevikInternalLog.w(TAG, "Log event dropped, " + ex + ": " + body);
        }
    }
}
