/* Stand-in for the AppLovin SDK (not the real SDK): only the members that the adapter calls. */
package com.applovin.sdk;

public class AppLovinSdkSettings {
    private boolean verboseLogging;

    /**
     * Only stored here; the real SDK turns on verbose logging.
     */
    public void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
    }
}
