/*
 * Thin wrappers over android.util.Log; d formats its message with Locale.ROOT, so numbers print
 * the same whatever the device locale.
 */
package jp.lorlevik.fluctsdk;

import android.util.Log;

import java.util.Locale;

/**
 * For internal use only. Log lines of the SDK.
 */
public final class LorlevikInternalLog {
    private LorlevikInternalLog() {
    }

    public static void d(String tag, String format, Object... args) {
        Log.d(tag, String.format(Locale.ROOT, format, args));
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }
}
