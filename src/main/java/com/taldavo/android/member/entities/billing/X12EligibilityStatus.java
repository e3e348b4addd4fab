package com.taldavo.android.member.entities.billing;

/**
 * The state of an eligibility request with the health plan.
 */
public enum X12EligibilityStatus {
    REQUEST_VALIDATION_RESPONSE
}
