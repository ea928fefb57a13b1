/*
 * Load states that adapters report through loadStatus, as the adapter tests check.
 */
package jp.lorlevik.fluctsdk.shared;

/**
 * Where an adapter stands: NOT_LOADED until its load starts, NOT_DISPLAYABLE after a failure.
 */
public enum AdnetworkStatus {
    NOT_LOADED,
    LOADING,
    LOADED,
    NOT_DISPLAYABLE
}
