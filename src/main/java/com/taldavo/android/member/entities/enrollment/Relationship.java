package com.taldavo.android.member.entities.enrollment;

/**
 * A relationship to the primary subscriber, with the code the server keeps for it.
 */
public class Relationship {
    private String displayName;
    private Integer warehouseValue;

    public String getDisplayName() {
        return displayName;
    }

    public Integer getWarehouseValue() {
        return warehouseValue;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
