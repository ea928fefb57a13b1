/* Stand-in for the Unity Ads SDK (not the real SDK): only the members that the adapter calls. */
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Initializes with any non-empty game id; a load needs the SDK initialized and a non-empty
 * placement id; a show plays a loaded placement through and uses it up. Callbacks are posted to
 * the main looper.
 */
public class UnityAds {
    public enum UnityAdsInitializationError {
        INVALID_ARGUMENT
    }

    public enum UnityAdsLoadError {
        INITIALIZE_FAILED,
        INVALID_ARGUMENT
    }

    public enum UnityAdsShowError {
        NOT_READY
    }

    public enum UnityAdsShowCompletionState {
        COMPLETED,
        SKIPPED
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Set<String> loadedPlacements = new HashSet<>();
    private static boolean initialized;

    /**
     * This stub ignores the context and testMode, and only a null or empty game id fails.
     */
    public static void initialize(Context context, final String gameId, boolean testMode,
                                  final IUnityAdsInitializationListener listener) {
        handler.post(() -> {
            if (gameId == null || gameId.isEmpty()) {
                listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "empty game id");
                return;
            }
            initialized = true;
            listener.onInitializationComplete();
        });
    }

    /**
     * Any non-empty placement loads once the SDK is initialized, with no request, while the real
     * SDK can also fail a load for lack of fill.
     */
    public static void load(final String placementId, final IUnityAdsLoadListener listener) {
        handler.post(() -> {
            if (!initialized) {
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED, "not initialized");
            } else if (placementId == null || placementId.isEmpty()) {
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INVALID_ARGUMENT, "empty placement id");
            } else {
                loadedPlacements.add(placementId);
                listener.onUnityAdsAdLoaded(placementId);
            }
        });
    }

    /**
     * The activity is ignored here, and a ready placement always finishes as COMPLETED, never
     * SKIPPED.
     */
    public static void show(Activity activity, final String placementId, final IUnityAdsShowListener listener) {
        final boolean ready = loadedPlacements.remove(placementId);
        handler.post(() -> {
            if (!ready) {
                listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "not loaded");
                return;
            }
            listener.onUnityAdsShowStart(placementId);
            listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
        });
    }

    public static String getVersion() {
        return "stub-1.0";
    }
}
