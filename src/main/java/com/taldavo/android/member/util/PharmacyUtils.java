package com.taldavo.android.member.util;

import android.content.Context;
import android.text.TextUtils;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.member.Member;

/**
 * Texts about pharmacies.
 */
public class PharmacyUtils {

    private PharmacyUtils() {
    }

    /**
     * The member's address, where a mail-order pharmacy ships: street lines, then city, state and zip.
     */
    public static String getFormattedShippingAddress(Context context, Member member) {
        StringBuilder address = new StringBuilder(member.getAddress1());
        if (!TextUtils.isEmpty(member.getAddress2())) {
            address.append('\n').append(member.getAddress2());
        }
        return address.append('\n').append(context.getString(R.string.format_city_state_zip, member.getCity(),
                member.getStateCode(), member.getZipCode())).toString();
    }
}
