/*
 * Passed to the app's failure callbacks; in this code NO_ADS and LOAD_FAILED come from the fetcher
 * and WRONG_CONFIGURATION from the adapter factory.
 */
package jp.lorlevik.fluctsdk;

/**
 * Why an ad failed to load or to play.
 */
public enum LorlevikErrorCode {
    NO_ADS,
    LOAD_FAILED,
    WRONG_CONFIGURATION,
    VIDEO_PLAY_FAILED,
    NOT_CERTIFIED_ADNETWORK_BY_GOOGLE_PLAY,
    UNSUPPORTED_OPERATION,
    ILLEGAL_STATE
}
