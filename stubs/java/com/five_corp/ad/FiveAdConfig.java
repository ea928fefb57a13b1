/* Stand-in for the FIVE SDK (not the real SDK): only the members that the adapter calls. */
package com.five_corp.ad;

public class FiveAdConfig {
    public final String appId;
    public boolean isTest;

    public FiveAdConfig(String appId) {
        this.appId = appId;
    }
}
