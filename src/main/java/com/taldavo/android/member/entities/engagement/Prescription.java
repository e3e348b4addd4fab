/*
 * Holds a prescription's description and instructions as read-only text parsed from JSON.
 */
package com.taldavo.android.member.entities.engagement;

/**
 * A prescription of a visit.
 */
public class Prescription {
    private String desc;
    private String instructions;

    public String getDesc() {
        return desc;
    }

    public String getInstructions() {
        return instructions;
    }
}
