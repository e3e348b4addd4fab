package com.taldavo.android.member.entities.billing;

/**
 * A credit card on file.
 */
public class CreditCard {
}
