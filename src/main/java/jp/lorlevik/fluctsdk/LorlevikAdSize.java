/*
 * Lists the supported banner sizes, each with a description, width and height in dp, and the id
 * strings by which fromId finds it.
 */
package jp.lorlevik.fluctsdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;

public enum LorlevikAdSize {

    BANNER(
        new String[]{
            "BANNER",
            "320x50"
        },
        "Banner",
        320,
        50
    ),

    LARGE_BANNER(
        new String[]{
            "LARGE_BANNER",
            "320x100"
        },
        "Large Banner",
        320,
        100
    ),

    MEDIUM_RECTANGLE(
        new String[]{
            "MEDIUM_RECTANGLE",
            "300x250"
        },
        "IAB Medium Rectangle",
        300,
        250
    );

    @NonNull
    public final String[] ids;
    @NonNull
    public final String description;
    /**
     * Both dimensions are nullable Integers, though every constant here gives them values.
     */
    @Nullable
    public final Integer widthInDp;
    @Nullable
    public final Integer heightInDp;

    LorlevikAdSize(String[] ids, String description, Integer widthInDp, Integer heightInDp) {
        this.ids = ids;
        this.description = description;
        this.widthInDp = widthInDp;
        this.heightInDp = heightInDp;
    }

    /**
     * Scans the constants in declaration order and returns the first whose ids contain an exact,
     * case-sensitive match: "300x250" gives MEDIUM_RECTANGLE, while "300X250" or any unknown id
     * gives null.
     */
    @Nullable
    public static LorlevikAdSize fromId(@NonNull final String id) {
        for (LorlevikAdSize adSize : LorlevikAdSize.values()) {
            if (Arrays.asList(adSize.ids).contains(id)) {
                return adSize;
            }
        }

        return null;
    }
}
