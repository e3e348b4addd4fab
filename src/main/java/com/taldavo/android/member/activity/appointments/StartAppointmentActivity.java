/*
 * Opens the visit of one appointment, identified by an engagement id passed in the intent that
 * makeIntent builds. Without both a device token and an account key in MemberAppData, it sends the
 * member to the login without clearing the account. Otherwise a first creation adds an
 * AppointmentResponderFragment, which GETs the appointment at the appointment path followed by the
 * engagement id. A 200 answer opens StartVisitActivity and closes this screen, and a 404 shows a
 * not-found dialog. Other failures go to the shared error handling.
 */
package com.taldavo.android.member.activity.appointments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.engagement.StartVisitActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.fragment.RestClientResponderFragment;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Starts the visit of a scheduled appointment, such as the one of a telehealth invite link: gets the
 * appointment of the engagement and goes into its visit.
 */
public class StartAppointmentActivity extends BaseApplicationFragmentActivity {

    private static final String ENGAGEMENT_ID = "engagementId";
    private static final String FROM_INVITE = "fromInvite";
    private static final String APPOINTMENT_RESPONDER_TAG = "AppointmentResponderFragment";
    private static final String NOT_FOUND_DIALOG_TAG = "AppointmentNotFoundDialog";

    public static Intent makeIntent(Context context, String engagementId, boolean fromInvite) {
        Intent intent = new Intent(context, StartAppointmentActivity.class);
        intent.putExtra(ENGAGEMENT_ID, engagementId);
        intent.putExtra(FROM_INVITE, fromInvite);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MemberAppData memberAppData = MemberAppData.getInstance();
        // Either missing value leaves no session to send the request with, so the login comes
        // first; false keeps the account data, where the default requestLogin clears it.
        if (memberAppData.getDeviceToken() == null || memberAppData.getAccountKey() == null) {
            requestLogin(false);
        } else if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(
                    AppointmentResponderFragment.newInstance(getIntent().getStringExtra(ENGAGEMENT_ID)), APPOINTMENT_RESPONDER_TAG).commit();
        }
    }

    void onAppointmentRetrieved(Appointment appointment) {
        startActivity(StartVisitActivity.makeIntent(this, appointment));
        finish();
    }

    void onAppointmentNotFound() {
        // The dialog is the only result of a 404; this screen stays open under it.
        CustomAlertDialogFragment.showSimpleDialog(this, NOT_FOUND_DIALOG_TAG, R.string.telehealth_now_engagement_not_found);
    }

    /**
     * Gets the member's appointment of an engagement.
     */
    public static class AppointmentResponderFragment extends RestClientResponderFragment {

        private static final String APPOINTMENT_PATH = "/restws/mem/entities/appointment/";

        static AppointmentResponderFragment newInstance(String engagementId) {
            AppointmentResponderFragment fragment = new AppointmentResponderFragment();
            Bundle args = new Bundle();
            // The engagement id travels in the fragment's arguments, so it survives the fragment
            // being recreated.
            args.putString(ENGAGEMENT_ID, engagementId);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void handleRestClientResult(int httpStatus, String data) {
            StartAppointmentActivity activity = (StartAppointmentActivity) getActivity();
            if (httpStatus == 200 && data != null) {
                activity.onAppointmentRetrieved(new Gson().fromJson(data, Appointment.class));
            } else if (httpStatus == 404) {
                activity.onAppointmentNotFound();
            } else {
                handleRestClientError(httpStatus, data);
            }
        }

        @Override
        public void sendRequest() {
            MemberAppData memberAppData = MemberAppData.getInstance();
            // The id is appended as the last path segment; for example, engagement id abc123 gives
            // /restws/mem/entities/appointment/abc123.
            requestData(Utils.getOnlineCareBaseUrl(getActivity()), APPOINTMENT_PATH + getArguments().getString(ENGAGEMENT_ID), RestClientService.GET,
                    memberAppData.getAccountKey(), memberAppData.getDeviceToken(), null);
        }
    }
}
