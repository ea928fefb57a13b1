/* Stand-in for the FIVE SDK (not the real SDK): only the members that the adapter calls. */
package com.five_corp.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Loads when FiveAd is initialized and the slot id is not empty; a show plays through to the close.
 * Callbacks are posted to the main looper.
 */
public class FiveAdVideoReward implements FiveAdInterface {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String slotId;
    private FiveAdLoadListener loadListener;
    private FiveAdViewEventListener viewEventListener;
    private String fiveAdTag;
    private FiveAdState state = FiveAdState.NOT_LOADED;

    public FiveAdVideoReward(Activity activity, String slotId) {
        this.slotId = slotId;
    }

    public void setLoadListener(FiveAdLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public void setViewEventListener(FiveAdViewEventListener viewEventListener) {
        this.viewEventListener = viewEventListener;
    }

    public void setFiveAdTag(String fiveAdTag) {
        this.fiveAdTag = fiveAdTag;
    }

    public FiveAdState getState() {
        return state;
    }

    /**
     * Never requests an ad in this stub. The load succeeds whenever FiveAd is initialized and the
     * slot id is non-empty.
     */
    public void loadAdAsync() {
        state = FiveAdState.LOADING;
        handler.post(() -> {
            if (!FiveAd.isInitialized() || slotId == null || slotId.isEmpty()) {
                state = FiveAdState.ERROR;
                loadListener.onFiveAdLoadError(this, FiveAd.isInitialized() ? FiveAdErrorCode.NO_AD : FiveAdErrorCode.INVALID_STATE);
                return;
            }
            state = FiveAdState.LOADED;
            loadListener.onFiveAdLoad(this);
        });
    }

    /**
     * The activity is ignored here, and a play always runs through to view-through and close, with
     * no click, pause or error.
     */
    public boolean show(Activity activity) {
        if (state != FiveAdState.LOADED) {
            return false;
        }
        state = FiveAdState.SHOWING;
        handler.post(() -> {
            viewEventListener.onFiveAdStart(this);
            viewEventListener.onFiveAdImpression(this);
            viewEventListener.onFiveAdViewThrough(this);
            state = FiveAdState.CLOSED;
            viewEventListener.onFiveAdClose(this);
        });
        return true;
    }
}
