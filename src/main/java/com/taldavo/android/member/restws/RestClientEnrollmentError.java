package com.taldavo.android.member.restws;

/**
 * The JSON body of an error when a member's enrollment data, such as the health plan, is refused.
 */
public class RestClientEnrollmentError extends RestClientError {
}
