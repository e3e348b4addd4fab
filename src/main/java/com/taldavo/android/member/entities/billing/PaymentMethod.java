package com.taldavo.android.member.entities.billing;

/**
 * How a visit is paid.
 */
public class PaymentMethod {
}
