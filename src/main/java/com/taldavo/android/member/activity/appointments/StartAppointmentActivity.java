package com.taldavo.android.member.activity.appointments;

import android.content.Context;
import android.content.Intent;

import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;

/**
 * Starts the visit of a scheduled appointment, such as the one of a telehealth invite link.
 */
public class StartAppointmentActivity extends BaseApplicationFragmentActivity {

    private static final String ENGAGEMENT_ID = "engagementId";
    private static final String FROM_INVITE = "fromInvite";

    public static Intent makeIntent(Context context, String engagementId, boolean fromInvite) {
        Intent intent = new Intent(context, StartAppointmentActivity.class);
        intent.putExtra(ENGAGEMENT_ID, engagementId);
        intent.putExtra(FROM_INVITE, fromInvite);
        return intent;
    }
}
