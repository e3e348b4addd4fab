/*
 * Logs the member in by e-mail and password through a chain of two responder fragments. A valid
 * form adds a LoginResponderFragment. Its success callback, onLoggedIn, stores the account key in
 * MemberAppData and the device token through the application, then adds a
 * GetAccountInfoResponderFragment with that key. When the member arrives in
 * onAccountInfoRetrieved, the login is tracked, the appointment check opens and this screen
 * closes. A failed login instead shows a dialog and leaves the form in place.
 */
package com.taldavo.android.member.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.appointments.CheckForAppointmentActivity;
import com.taldavo.android.member.activity.setup.LoginAssistanceActivity;
import com.taldavo.android.member.application.MyApplication;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.fragment.GetAccountInfoResponderFragment;
import com.taldavo.android.member.fragment.LoginResponderFragment;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.Utils;

/**
 * The member's login: e-mail and password. A known member's account key and device token are kept, the member
 * is fetched, and the home opens.
 */
public class LoginActivity extends BaseApplicationFragmentActivity implements LoginResponderFragment.OnLoginListener,
        GetAccountInfoResponderFragment.OnAccountInfoRetrievedListener {

    private static final String LOGIN_RESPONDER_TAG = "LoginResponderFragment";
    private static final String ACCOUNT_INFO_RESPONDER_TAG = "AccountInfoResponder";
    private static final String LOGIN_FAILED_DIALOG_TAG = "LoginFailedDialog";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        final EditText emailText = (EditText) findViewById(R.id.login_email);
        final EditText passwordText = (EditText) findViewById(R.id.login_password);
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean valid = Utils.validateEmail(LoginActivity.this, emailText, R.string.enrollment_validation_email);
                // Calling validateHasText before "&& valid" makes it run even when the e-mail
                // check failed, so both fields can show their errors at once; the form passes only
                // when both checks succeed.
                valid = Utils.validateHasText(LoginActivity.this, passwordText, R.string.login_validation_password, 1) && valid;
                if (valid) {
                    Utils.hideKeyboard(LoginActivity.this, v);
                    // The e-mail is trimmed, but the password is sent exactly as typed.
                    getSupportFragmentManager().beginTransaction().add(LoginResponderFragment.newInstance(
                            emailText.getText().toString().trim(), passwordText.getText().toString()), LOGIN_RESPONDER_TAG).commit();
                }
            }
        });
        findViewById(R.id.login_assistance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, LoginAssistanceActivity.class));
            }
        });
    }

    @Override
    public void onLoggedIn(String accountKey, String deviceToken) {
        // The key is stored for later requests; the account info request below is given the same
        // key directly.
        MemberAppData.getInstance().setAccountKey(accountKey);
        ((MyApplication) getApplication()).saveDeviceToken(deviceToken);
        getSupportFragmentManager().beginTransaction()
                .add(GetAccountInfoResponderFragment.newInstance(accountKey), ACCOUNT_INFO_RESPONDER_TAG).commit();
    }

    @Override
    public void onLoginFailed(RestClientError error) {
        // A server message is shown when there is one; an empty or null message falls back to the
        // generic login_failed text.
        CustomAlertDialogFragment.showSimpleDialog(this, LOGIN_FAILED_DIALOG_TAG,
                TextUtils.isEmpty(error.getMessage()) ? getString(R.string.login_failed) : error.getMessage());
    }

    @Override
    public void onAccountInfoRetrieved(Member member) {
        EventTrackerCollection eventTrackers = MemberAppData.getInstance().getEventTrackerCollection();
        if (eventTrackers != null) {
            eventTrackers.trackSucessfulLogin();
        }
        // as after the splash: check for an upcoming appointment, which goes on to the home when there is none
        Intent intent = new Intent(this, CheckForAppointmentActivity.class);
        // CLEAR_TOP removes any screens above an existing instance of the appointment check, and
        // finish drops the login so that back does not return to it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
