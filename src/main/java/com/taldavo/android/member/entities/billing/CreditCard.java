package com.taldavo.android.member.entities.billing;

/**
 * A credit card on file: its type and last digits.
 */
public class CreditCard {
    private String type;
    private String lastDigits;

    public String getType() {
        return type;
    }

    public String getLastDigits() {
        return lastDigits;
    }

    @Override
    public String toString() {
        return type + " •••• " + lastDigits;
    }
}
