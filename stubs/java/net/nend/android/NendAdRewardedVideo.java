/* Stand-in for the nend SDK (not the real SDK): only the members that the adapter calls. */
package net.nend.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A load needs a positive spot id and an api key (else it fails with 400); a show plays the loaded
 * ad through and uses it up. Callbacks are posted to the main looper.
 */
public class NendAdRewardedVideo implements NendAdVideo {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int spotId;
    private final String apiKey;
    private NendAdRewardedListener listener;
    private NendAdUserFeature userFeature;
    private boolean locationEnabled = true;
    private boolean loaded;

    public NendAdRewardedVideo(Context context, int spotId, String apiKey) {
        this.spotId = spotId;
        this.apiKey = apiKey;
    }

    public void setLocationEnabled(boolean locationEnabled) {
        this.locationEnabled = locationEnabled;
    }

    public void setAdListener(NendAdRewardedListener listener) {
        this.listener = listener;
    }

    public void setUserFeature(NendAdUserFeature userFeature) {
        this.userFeature = userFeature;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd() {
        handler.post(() -> {
            if (spotId <= 0 || apiKey == null || apiKey.isEmpty()) {
                listener.onFailedToLoad(this, 400);
                return;
            }
            loaded = true;
            listener.onLoaded(this);
        });
    }

    public void showAd(Activity activity) {
        if (!loaded) {
            handler.post(() -> listener.onFailedToPlay(this));
            return;
        }
        loaded = false;
        handler.post(() -> {
            listener.onShown(this);
            listener.onStarted(this);
            listener.onCompleted(this);
            listener.onRewarded(this, new NendAdRewardItem("coin", 1));
            listener.onClosed(this);
        });
    }
}
