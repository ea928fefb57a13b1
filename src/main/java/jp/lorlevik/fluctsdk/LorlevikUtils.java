/*
 * Static helper class with no instances; objectsEquals calls the first argument's equals whenever
 * that argument is not null.
 */
package jp.lorlevik.fluctsdk;

import androidx.annotation.Nullable;

/**
 * For internal use only.
 */
public final class LorlevikUtils {
    private LorlevikUtils() {
    }

    /**
     * Null-safe equals: two nulls are equal, a null and a non-null are not.
     */
    public static boolean objectsEquals(@Nullable Object a, @Nullable Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
