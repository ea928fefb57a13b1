/* Stand-in for the maio SDK (not the real SDK): only the members that the adapter calls. */
package jp.maio.sdk.android;

public enum FailNotificationReason {
    RESPONSE,
    NETWORK_NOT_READY,
    NETWORK,
    UNKNOWN,
    AD_STOCK_OUT,
    VIDEO
}
