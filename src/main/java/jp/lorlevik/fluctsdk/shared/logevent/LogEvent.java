/*
 * Holds a log event's fields, with endpoint_type and event first and then the builder's fields
 * copied in their order, and turns them into one JSON object string.
 */
package jp.lorlevik.fluctsdk.shared.logevent;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One event for the ad server's log endpoint.
 */
public class LogEvent {
    private final Map<String, Object> fields = new LinkedHashMap<>();

    LogEvent(@NonNull FullscreenVideoLogEventBuilder.EndpointType endpointType,
             @NonNull FullscreenVideoLogEventBuilder.Event event,
             @NonNull Map<String, Object> fields) {
        this.fields.put("endpoint_type", endpointType.name());
        this.fields.put("event", event.name());
        // putAll runs last, so a builder field named endpoint_type or event would replace the
        // value set above.
        this.fields.putAll(fields);
    }

    /**
     * The event as the JSON object that is delivered.
     */
    @NonNull
    public String toJson() {
        return new JSONObject(fields).toString();
    }
}
