package com.taldavo.android.member.entities.engagement;

/**
 * A diagnosis of a visit.
 */
public class Diagnose {
    private String desc;

    public String getDesc() {
        return desc;
    }
}
