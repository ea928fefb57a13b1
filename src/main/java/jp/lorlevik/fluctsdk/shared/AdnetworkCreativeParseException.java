/*
 * Unchecked exception carrying the error code of a failed adapter build; its message is the code's
 * string form, or "null" for a null code.
 */
package jp.lorlevik.fluctsdk.shared;

import jp.lorlevik.fluctsdk.LorlevikErrorCode;

/**
 * Thrown when an adnetwork of a creative can't be turned into a working adapter.
 */
public class AdnetworkCreativeParseException extends RuntimeException {
    private final LorlevikErrorCode errorCode;

    public AdnetworkCreativeParseException(LorlevikErrorCode errorCode) {
        super(String.valueOf(errorCode));
        this.errorCode = errorCode;
    }

    public LorlevikErrorCode getErrorCode() {
        return errorCode;
    }
}
