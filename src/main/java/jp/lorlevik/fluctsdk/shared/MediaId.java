/*
 * Immutable pair of group and unit that log events record as group_id and unit_id.
 */
package jp.lorlevik.fluctsdk.shared;

import androidx.annotation.NonNull;

/**
 * The group and unit of an ad placement.
 */
public class MediaId {
    @NonNull
    public final String groupId;
    @NonNull
    public final String unitId;

    public MediaId(@NonNull String groupId, @NonNull String unitId) {
        this.groupId = groupId;
        this.unitId = unitId;
    }
}
