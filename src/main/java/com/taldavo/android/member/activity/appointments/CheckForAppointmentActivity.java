package com.taldavo.android.member.activity.appointments;

import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;

/**
 * Looks for the member's upcoming appointment after a login.
 */
public class CheckForAppointmentActivity extends BaseApplicationFragmentActivity {
}
