package com.taldavo.android.member.entities.engagement;

/**
 * A privacy disclaimer that a member accepts before a visit.
 */
public class Disclaimer {
    private String title;

    public String getTitle() {
        return title;
    }
}
