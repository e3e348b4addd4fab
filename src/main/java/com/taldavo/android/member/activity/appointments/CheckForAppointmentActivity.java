/*
 * Runs after a login. It fetches the member's upcoming appointments and records in MemberAppData
 * how many there are and when they were fetched. It then either goes to the home or asks whether
 * to start the first appointment. The nested AppointmentsResponderFragment sends a GET for the
 * appointments and hands the parsed array back to onAppointmentsRetrieved on its host, which must
 * be this activity. An empty list and either answer to the dialog all end with this screen
 * finishing.
 */
package com.taldavo.android.member.activity.appointments;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.engagement.StartVisitActivity;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.fragment.RestClientResponderFragment;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.util.Date;

/**
 * Looks for the member's upcoming appointment after a login: offers to start it, or goes on to the home.
 */
public class CheckForAppointmentActivity extends BaseApplicationFragmentActivity {

    private static final String APPOINTMENTS_RESPONDER_TAG = "AppointmentsResponderFragment";
    private static final String START_APPOINTMENT_DIALOG_TAG = "StartAppointmentDialog";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment manager restores added fragments after a recreation, so the responder is
        // added only on a first creation; adding it again would put a second responder in place.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(new AppointmentsResponderFragment(), APPOINTMENTS_RESPONDER_TAG).commit();
        }
    }

    void onAppointmentsRetrieved(Appointment[] appointments) {
        MemberAppData memberAppData = MemberAppData.getInstance();
        // The count and the timestamp are stored even when the list is empty, so a count of zero
        // is recorded too.
        memberAppData.setAppointmentCount(appointments.length);
        memberAppData.setAppointmentsTimestamp(System.currentTimeMillis());
        if (appointments.length == 0) {
            goHome();
            return;
        }
        // Only the first appointment of the answer is offered; any others are not used here.
        final Appointment appointment = appointments[0];
        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        // The question names the provider and the scheduled start, formatted in the device's own
        // time format, 12- or 24-hour as set on the device.
        params.buildTwoButtonDialog(getString(R.string.appointment_start_question, appointment.getProvider().fullName(),
                DateFormat.getTimeFormat(this).format(new Date(appointment.getScheduledStartTimestamp()))),
                R.string.misc_yes, R.string.misc_no, false);
        CustomAlertDialogFragment.showDialog(this, START_APPOINTMENT_DIALOG_TAG, params, new CustomAlertDialogFragment.CustomAlertDialogListener() {
            @Override
            public void onPositiveClick(int id) {
                // Yes starts the visit of that appointment and closes this screen, so back does
                // not return to the question.
                startActivity(StartVisitActivity.makeIntent(CheckForAppointmentActivity.this, appointment));
                finish();
            }

            @Override
            public void onNegativeClick(int id) {
                goHome();
            }
        });
    }

    private void goHome() {
        startActivity(new Intent(this, ShowPracticeProvidersActivity.class));
        finish();
    }

    /**
     * Gets the member's upcoming appointments.
     */
    public static class AppointmentsResponderFragment extends RestClientResponderFragment {

        private static final String APPOINTMENTS_PATH = "/restws/mem/entities/member/appointments";

        /** The JSON answer: the appointments. */
        private static class Appointments {
            Appointment[] appointments;
        }

        @Override
        public void handleRestClientResult(int httpStatus, String data) {
            // A 200 with a body is parsed by Gson into the wrapper, whose appointments field is
            // the array; any other status, or a null body, goes to the shared error handling.
            if (httpStatus == 200 && data != null) {
                ((CheckForAppointmentActivity) getActivity()).onAppointmentsRetrieved(new Gson().fromJson(data, Appointments.class).appointments);
            } else {
                handleRestClientError(httpStatus, data);
            }
        }

        @Override
        public void sendRequest() {
            MemberAppData memberAppData = MemberAppData.getInstance();
            requestData(Utils.getOnlineCareBaseUrl(getActivity()), APPOINTMENTS_PATH, RestClientService.GET, memberAppData.getAccountKey(),
                    memberAppData.getDeviceToken(), null);
        }
    }
}
