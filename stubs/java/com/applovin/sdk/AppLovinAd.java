/* Stand-in for the AppLovin SDK (not the real SDK): only the members that the adapter calls. */
package com.applovin.sdk;

/**
 * Declares no members in this stub, unlike the real AppLovinAd.
 */
public interface AppLovinAd {
}
