package com.taldavo.android.member.entities.provider.info;

/**
 * A school of a provider and the graduation date (epoch milliseconds).
 */
public class Education {
    private String schoolName;
    private Long gradYear;

    public String getSchoolName() {
        return schoolName;
    }

    public Long getGradYear() {
        return gradYear;
    }
}
