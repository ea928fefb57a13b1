/* Stand-in for the FIVE SDK (not the real SDK): only the members that the adapter calls. */
package com.five_corp.ad;

import android.app.Activity;

public class FiveAd {
    private static boolean initialized;

    public static int getSdkVersion() {
        return 1;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Only sets the flag; the config is ignored in this stub.
     */
    public static void initialize(Activity activity, FiveAdConfig config) {
        initialized = true;
    }
}
