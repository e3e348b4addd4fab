package com.taldavo.android.member.util;

import android.telephony.PhoneNumberUtils;

import java.util.Locale;

/**
 * Shows a phone number's digits the way the numbers of a country are written.
 */
public class PhoneNumberFormatter {

    private final String countryIso;

    private PhoneNumberFormatter(String countryIso) {
        this.countryIso = countryIso;
    }

    public static PhoneNumberFormatter getInstanceForLocale(Locale locale) {
        return new PhoneNumberFormatter(locale.getCountry().isEmpty() ? "US" : locale.getCountry());
    }

    /**
     * The digits as written in the country, such as (612) 555-0100; unchanged when they are no number there.
     */
    public String displayStringForDigits(String digits) {
        if (digits == null) {
            return null;
        }
        String formatted = PhoneNumberUtils.formatNumber(digits, countryIso);
        return formatted == null ? digits : formatted;
    }
}
