package com.taldavo.android.member.entities.providers;

/**
 * Availability status value.
 */
public enum MobileAvailability {
    /**
     * Available (online), ready to accept web connections
     */
    WEB_AVAILABLE,
    /**
     * Busy (online), unavailable for web connections
     */
    WEB_BUSY,
    /**
     * Available for on-call consultations
     */
    ON_CALL,
    /**
     * Unavailable for web consultations, but available for phone consultations
     */
    PHONE_AVAILABLE,
    /**
     * Offline, not available for any consultation.
     */
    OFFLINE
}
