/*
 * Parses the ad server's JSON answer into an immutable value: the price point that CreativeCache
 * matches on and the ordered adnetwork list that AdapterManager walks. The list and maps are
 * wrapped as unmodifiable at construction, so neither the cache nor the manager can change a
 * shared creative through them.
 */
package jp.lorlevik.fluctsdk.internal.f0;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * For internal use only. The creative that the ad server answers for a unit: its price point and
 * the adnetworks to try, in order.
 * <pre>{"price_point": "100", "adnetworks": [{"class": "...", "params": {"key": "value"}}]}</pre>
 */
public class Creative {
    @NonNull
    public final String pricePoint;
    @NonNull
    public final List<Adnetwork> adnetworks;

    private Creative(@NonNull String pricePoint, @NonNull List<Adnetwork> adnetworks) {
        this.pricePoint = pricePoint;
        this.adnetworks = Collections.unmodifiableList(adnetworks);
    }

    /**
     * One adnetwork: the class name of its adapter and the adapter's params.
     */
    public static class Adnetwork {
        @NonNull
        public final String className;
        @NonNull
        public final Map<String, String> params;

        private Adnetwork(@NonNull String className, @NonNull Map<String, String> params) {
            this.className = className;
            this.params = Collections.unmodifiableMap(params);
        }
    }

    @NonNull
    public static Creative parse(@NonNull String json) throws JSONException {
        JSONObject creative = new JSONObject(json);
        // adnetworks and price_point are required, and a missing one throws JSONException; an
        // empty array parses to a creative whose waterfall ends at once in NO_ADS.
        JSONArray adnetworksJson = creative.getJSONArray("adnetworks");
        List<Adnetwork> adnetworks = new ArrayList<>();
        for (int i = 0; i < adnetworksJson.length(); i++) {
            JSONObject adnetwork = adnetworksJson.getJSONObject(i);
            // params is optional; a missing or non-object value gives an empty map.
            JSONObject paramsJson = adnetwork.optJSONObject("params");
            Map<String, String> params = new HashMap<>();
            if (paramsJson != null) {
                for (Iterator<String> keys = paramsJson.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    params.put(key, paramsJson.getString(key));
                }
            }
            adnetworks.add(new Adnetwork(adnetwork.getString("class"), params));
        }
        // price_point is read last, so a creative without it fails only after all its adnetworks
        // have parsed.
        return new Creative(creative.getString("price_point"), adnetworks);
    }
}
