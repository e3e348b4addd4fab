package com.taldavo.android.member.entities.contacts;

/**
 * The contacts a member can write to.
 */
public class Contacts {
    private Contact[] contacts;

    public Contact[] getContacts() {
        return contacts;
    }
}
