package com.taldavo.android.member.entities.enrollment;

import com.taldavo.android.member.entities.Identity;

/**
 * A health plan of the installation. A feed-controlled plan is kept by the plan's own feed and can't
 * be edited by the member.
 */
public class HealthPlan {
    private Identity id;
    private String name;
    private boolean usesSuffix;
    private boolean feedControlled;

    public Identity getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean getUsesSuffix() {
        return usesSuffix;
    }

    public boolean isFeedControlled() {
        return feedControlled;
    }

    @Override
    public String toString() {
        return name;
    }
}
