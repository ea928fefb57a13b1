/* Stand-in for the FIVE SDK (not the real SDK): only the members that the adapter calls. */
package com.five_corp.ad;

public enum FiveAdState {
    NOT_LOADED,
    LOADING,
    LOADED,
    SHOWING,
    CLOSED,
    ERROR;

    public int toInt() {
        return ordinal();
    }
}
