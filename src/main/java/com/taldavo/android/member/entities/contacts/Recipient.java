/*
 * Holds a secure-message recipient's identity and the name to show for it, both read-only once
 * built.
 */
package com.taldavo.android.member.entities.contacts;

import com.taldavo.android.member.entities.Identity;

/**
 * A recipient of a secure message.
 */
public class Recipient {
    private Identity id;
    private String displayName;

    public Identity getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }
}
