package com.taldavo.android.member.entities;

/**
 * Whether a member may see a provider: why not, or what to warn about.
 */
public class Admittance {
    private String blockReason;
    private String warning;

    public String getBlockReason() {
        return blockReason;
    }

    public String getWarning() {
        return warning;
    }
}
