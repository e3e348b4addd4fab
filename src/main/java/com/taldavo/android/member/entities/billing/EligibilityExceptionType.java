package com.taldavo.android.member.entities.billing;

/**
 * Why an eligibility check could not confirm a subscription.
 */
public enum EligibilityExceptionType {
    INACCURATE_PRIMARY_SUBSCRIBER_INFO,
    INACCURATE_DEPENDENT_SUBSCRIBER_INFO
}
