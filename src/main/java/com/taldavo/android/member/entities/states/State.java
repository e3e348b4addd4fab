package com.taldavo.android.member.entities.states;

/**
 * A US state of the installation: whether members may live there, and whether prescriptions are
 * disabled there.
 */
public class State {
    private String code;
    private String name;
    private boolean legalResidence;
    private boolean rxDisabled;

    public String getCode() {
        return code;
    }

    public boolean isLegalResidence() {
        return legalResidence;
    }

    public boolean isRxDisabled() {
        return rxDisabled;
    }

    @Override
    public String toString() {
        return name;
    }
}
