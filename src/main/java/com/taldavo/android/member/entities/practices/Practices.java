package com.taldavo.android.member.entities.practices;

/**
 * The practices of a member.
 */
public class Practices {
    private Practice[] practices;

    public Practice[] getPractices() {
        return practices;
    }
}
