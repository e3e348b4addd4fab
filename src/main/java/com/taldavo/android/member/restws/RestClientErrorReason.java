package com.taldavo.android.member.restws;

/**
 * REST Error reason codes.
 *
 */
public enum RestClientErrorReason {
    /*
     * Common
     */
    /**
     * Reason code returned when a validation exception occurs due to a duplicate email address
     */
    VALIDATION_EMAIL_IN_USE,
    /**
     * Reason code returned when a validation exception occurs due to a member being underage
     */
    VALIDATION_MEMBER_UNDERAGE,
    /**
     * Reason code returned when a validation exception occurs due to a dependent being over age
     */
    VALIDATION_DEPENDENT_OVERAGE,
    /**
     * Reason code returned when a validation exception occurs due to a required parameters are missing or didn't
     * conform to required parameters
     */
    VALIDATION_REQ_PARAM_MISSING,
    /**
     * Reason code returned when a validation exception occurs due to an invalid date format
     */
    VALIDATION_BAD_DATE_FORMAT,
    /**
     * Reason code returned when a validation exception occurs due to a failed member enrollment
     */
    VALIDATION_ENROLLMENT_ERROR,
    /**
     * Reason code returned when a validation exception occurs due to a missing contact information parameter
     */
    VALIDATION_CONTACT_INFO_MISSING,
    /**
     * Reason code returned when a validation exception occurs due to an invalid employer code
     */
    VALIDATION_BAD_EMPLOYER_CODE,
    /**
     * Reason code returned when a validation exception occurs due to an invalid group key
     */
    VALIDATION_BAD_GROUP_KEY,
    /**
     * Reason code returned when a validation exception occurs due to an ineligible member
     */
    VALIDATION_BAD_ELIG_INFO,
    /**
     * Reason code returned when a validation exception occurs due to an eligibility exception
     */
    VALIDATION_ELIG_EXCEPTION,
    /**
     * Reason code returned when a validation exception occurs due to a failed eligibility requirement
     */
    VALIDATION_FAILED_ELIG_REQUIRED,
    /**
     * Reason code returned when a validation exception occurs due to a health plan feed controlled account
     */
    VALIDATION_HP_FEED_CONTROLLED,
    /**
     * Reason code returned when a validation exception occurs due to a pre-enrolled member
     */
    VALIDATION_MEMBER_ENROLLED,
    /**
     * Reason code returned when a validation exception occurs due to multiple household matches found
     */
    VALIDATION_MULTIPLE_MATCHES_FOUND,
    /**
     * Reason code returned when a validation exception occurs due to a partial match found
     */
    VALIDATION_PARTIAL_MATCH_FOUND,
    /**
     * Reason code returned when a validation exception occurs due to a bad password
     */
    VALIDATION_BAD_PASSWORD,

    /*
     * Auth errors
     */
    /**
     * Reason code returned when an authentication exception occurs due to an unrecognized device
     */
    AUTH_DEVICE_NOT_FOUND,
    /**
     * Reason code returned when an authentication exception occurs due to missing information
     */
    AUTH_INFO_MISSING,
    /**
     * Reason code returned when an authentication exception occurs due to scheduled downtime
     */
    AUTH_SCHEDULED_DOWNTIME,
    /**
     * Reason code returned when an authentication exception occurs due to an unstable system
     */
    AUTH_SYSTEM_UNSTABLE,
    /**
     * Reason code returned when an authentication exception occurs due to locked out account
     */
    AUTH_ACCOUNT_LOCKED,
    /**
     * Reason code returned when an authentication exception occurs due to inactive account
     */
    AUTH_ACCOUNT_INACTIVE,
    /**
     * Reason code returned when an authentication exception occurs due to disabled iOS
     */
    AUTH_IOS_DISABLED,
    /**
     * Reason code returned when an authentication exception occurs due to DTC not allowed
     */
    AUTH_DTC_NOT_ALLOWED,
    /**
     * Reason code returned when an authentication exception occurs due to a pairing not being found
     */
    AUTH_PAIRING_NOT_FOUND,
    /**
     * Reason code returned when an authentication exception occurs due to access denied
     */
    AUTH_ACCESS_DENIED,
    /**
     * Reason code returned when an authentication exception occurs due to an authentication requirement
     */
    AUTH_REQUIRED,
    /**
     * Reason code returned when paired account already exists
     */
    PAIRED_ACCOUNT_ALREADY_EXISTS,
    /**
     * Reason code returned when device is not found
     */
    DEVICE_NOT_FOUND,
    /**
     * Reason code returned when the device is disconnected
     */
    DISCONNECTED,
    /*
     * Sending email errors
     */
    /**
     * Reason code returned when an email address is not found
     */
    EMAIL_ADDRESS_NOT_FOUND,
    /**
     * Reason code returned when the welcome email could not be sent
     */
    EMAIL_WELCOME_NOT_SENT,
    /**
     * Reason code returned when the call to IVR has failed
     */
    IVR_OUTDIAL_FAILED,
    /*
     * Pairing errors
     */
    /**
     * Reason code returned when the pairing error is due to an incorrect pairing code
     */
    PAIR_INCORRECT_CODE,
    /**
     * Reason code returned when the pairing error is due to an expired pairing code
     */
    PAIR_CODE_EXPIRED,
    /**
     * Reason code returned when the pairing error is due to too many pairing errors
     */
    PAIR_TOO_MANY_FAILURES,
    /**
     * Reason code returned when the pairing error is due to an unspecified error
     */
    PAIR_OTHER_ERROR,
    /*
     * Version errors
     */
    /**
     * Reason code returned when there is a client version incompatibility
     */
    VERSION_INCOMPATIBLE,
    /**
     * Reason code returned when client version information is missing
     */
    VERSION_INFO_MISSING,
    /*
     * Session errors
     */
    /**
     * Reason code returned when the member is not found
     */
    MEMBER_NOT_FOUND,
    /*
     * System errors
     */
    MSG_TYPE_INVALID,
    /**
     * These constants carry no explicit value, so each is known only by its name() and its
     * ordinal(). Renaming one changes the text that any code matching or storing it by name will
     * see. Inserting one shifts the ordinal of every constant that follows.
     */
    PROVIDER_NOT_FOUND,
    PROVIDER_OFFLINE,
    PROVIDER_VIDYO_NOT_ENABLED,
    /**
     * Reason for a health plan that cannot be found, listed apart from the provider reasons above
     * it.
     */
    HEALTH_PLAN_NOT_FOUND,
    /**
     * The ENG_ reasons are kept together as one group, and new reasons of that group belong beside
     * them.
     */
    ENG_USER_ALREADY_ACTIVE,
    NO_PATIENTS_WAITING,
    ENG_VIDYO_FAILURE,
    ENG_NOT_FOUND,
    ENG_INITIATOR_MISMATCH,
    ENG_INVALID_DISPOSITION,
    ENG_EXPIRED,
    ENG_GENERIC_FAILURE,
    /**
     * Attachment reasons separate an attachment that is absent from one that exists but could not
     * be read.
     */
    ATTACHMENT_NOT_FOUND,
    ATTACHMENT_READ_ERROR,
    /**
     * Credit card reasons separate a validation failure, a decline, a wrong CVV, an invalid ZIP
     * and a failed residency check, each as its own constant.
     */
    CREDIT_CARD_VALIDATION_ERROR,
    CREDIT_CARD_DECLINED_ERROR,
    CREDIT_CARD_INCORRECT_CVV,
    CREDIT_CARD_INVALID_ZIP,
    CREDIT_CARD_RESIDENCY_CHECK_FAILED,
    /**
     * These are the last constants, so appending after them leaves every existing ordinal
     * unchanged, while inserting anywhere earlier does not.
     */
    MATCHMAKER_INVALID_STATE,
    MATCHMAKER_NO_TICKET_AVAILABLE
}
