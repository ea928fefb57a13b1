/*
 * Both flags default to false; AdapterManager reads them each time it builds an adapter, and
 * CreativeCache and the log builders receive the whole object.
 */
package jp.lorlevik.fluctsdk;

/**
 * Settings that the app gives for rewarded video; the adapters receive both flags.
 */
public class LorlevikRewardedVideoSettings {
    private boolean testMode = false;
    private boolean debugMode = false;

    public boolean isTestMode() {
        return testMode;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }
}
