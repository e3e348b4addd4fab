package com.taldavo.android.member.entities.engagement;

import com.taldavo.android.member.entities.Identity;

/**
 * A condition or an allergy of a member's health history, and whether the member has it.
 */
public class HealthHistoryItem {
    private Identity id;
    private String name;
    private boolean current;

    public Identity getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }
}
