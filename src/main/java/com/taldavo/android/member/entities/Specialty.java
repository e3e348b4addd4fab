package com.taldavo.android.member.entities;

/**
 * A provider type of the installation, such as a specialty.
 */
public class Specialty {
    private String title;

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return title;
    }
}
