/*
 * Holds, in one eagerly created static instance, the Unity Ads initialization status and error
 * shared by every LorlevikRewardedVideoUnityAds. Status starts at NOT_INITIALIZED and changes only
 * through setStatus.
 */
package jp.lorlevik.mediation;

import com.unity3d.ads.UnityAds;

public class UnityAdsInitializationStatusManager {
    enum Status {
        NOT_INITIALIZED,
        INITIALIZING,
        INITIALIZED,
        FAILED
    }
    private static UnityAdsInitializationStatusManager instance = new UnityAdsInitializationStatusManager();

    private Status status = Status.NOT_INITIALIZED;
    /**
     * Set on initialization failure and read back as text by getErrorString, which gives an empty
     * string while it is null.
     */
    private UnityAds.UnityAdsInitializationError error;

    static UnityAdsInitializationStatusManager getInstance() {
        return instance;
    }

    Status getStatus() {
        return status;
    }

    void setStatus(Status status) {
        this.status = status;
    }

    void setError(UnityAds.UnityAdsInitializationError error) {
        this.error = error;
    }

    String getErrorString() {
        return error != null ? error.toString() : "";
    }
}
