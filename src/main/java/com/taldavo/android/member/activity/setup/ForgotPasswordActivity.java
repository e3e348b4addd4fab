/*
 * Lets a member look up their account by email after forgetting their password. The activity hosts
 * one input fragment in the content area. A valid tap on the find button adds a
 * FindMemberResponderFragment, which reports back through this activity's two listener methods. If
 * a member is found, the flow moves on to ForgotPasswordVerifyActivity with the email and this
 * screen closes. Otherwise a dialog is shown, chosen by the error reason and carrying the support
 * phone number from the installation configuration.
 */
package com.taldavo.android.member.activity.setup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.fragment.FindMemberResponderFragment;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

/**
 * <code>ForgotPasswordActivity</code> gives the member a place to enter their email address when they have
 * forgotten their password.
 */
public class ForgotPasswordActivity extends BaseApplicationFragmentActivity implements FindMemberResponderFragment.ForgotPasswordFindMemberListener {
    private static final String LOG_TAG = ForgotPasswordActivity.class.getName();

    /**
     * Tag under which the responder fragment is added on each valid tap of the find button.
     */
    private static final String FIND_MEMBER_RESPONDER_TAG = "FindMemberResponderFragment";
    /**
     * The two outcome dialogs use separate tags so each message is shown under its own name.
     */
    private static final String MEMBER_NOT_FOUND_DIALOG_TAG = "MemberNotFoundDialog";
    private static final String EMAIL_IN_USE_DIALOG_TAG = "EmailInUseDialog";

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(LOG_TAG, "onCreate Called");

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowHomeEnabled(false);

        // On recreation the fragment manager restores the retained input fragment itself, so
        // adding one here again would stack a second copy over the first.
        if (savedInstanceState == null) {
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();

            Fragment fragment = ForgotPasswordActivityFragment.newInstance();
            ft.add(android.R.id.content, fragment);
            ft.commit();
        }
    }

    /**
     * Notifies the UI a member with the given email has been found.
     *
     * @param email the email found
     */
    @Override
    public void onForgotPasswordFindMemberFound(String email) {
        LogUtil.d(LOG_TAG, "onForgotPasswordFindMemberFound Called");

        // The email that was found becomes an extra on the intent, so the verify screen knows
        // which account to check.
        Intent intent = ForgotPasswordVerifyActivity.makeIntent(this, email);
        startActivity(intent);

        // finish the ForgotPasswordActivity
        finish();
    }

    /**
     * Notifies the UI no member associated with the given email was found.
     *
     * @param error the error
     */
    @Override
    public void onForgotPasswordFindMemberNotFound(RestClientError error) {
        LogUtil.d(LOG_TAG, "onForgotPasswordFindMemberNotFound Called");

        final MemberAppData memAppData = MemberAppData.getInstance();
        final InstallationConfiguration config = memAppData.getInstallationConfiguration();
        String message;

        // Only MEMBER_NOT_FOUND gets the not-found message; any other reason, or no reason at all,
        // falls through to the email-in-use message.
        final RestClientErrorReason reason = error.getOlcError();
        if (reason != null && reason == RestClientErrorReason.MEMBER_NOT_FOUND) {
            // member not found
            message = getString(R.string.forgot_password_member_not_found_message, config.getCsrPhoneNumber());
            CustomAlertDialogFragment.showSimpleDialog(this, MEMBER_NOT_FOUND_DIALOG_TAG, message);
        } else {
            // email address in use
            message = getString(R.string.forgot_password_email_address_in_use, config.getCsrPhoneNumber());
            CustomAlertDialogFragment.showSimpleDialog(this, EMAIL_IN_USE_DIALOG_TAG, message);
        }
    }

    /**
     * <code>ForgotPasswordActivityFragment</code> allows the user to enter their email address in order to
     * verify their existence.
     */
    public static class ForgotPasswordActivityFragment extends Fragment {
        /**
         * Set in onCreateView and read later by both the click listener and validateEmail, so it
         * always refers to the current view's field.
         */
        private EditText emailText;

        /**
         * Constructs an instance of <code>ForgotPasswordActivityFragment</code>
         * @return an instance of <code>ForgotPasswordActivityFragment</code>
         */
        static ForgotPasswordActivityFragment newInstance() {
            final ForgotPasswordActivityFragment fragment = new ForgotPasswordActivityFragment();
            return fragment;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            // The fragment instance is kept across configuration changes, but its views are
            // rebuilt, which is why emailText is looked up again in each onCreateView.
            setRetainInstance(true);
            super.onCreate(savedInstanceState);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View view = inflater.inflate(R.layout.forgot_password, container, false);

            emailText = (EditText) view.findViewById(R.id.forgot_pw_email);

            final Button findAccountButton = (Button) view.findViewById(R.id.forgot_pw_find_account);
            findAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String email = emailText.getText().toString().trim();
                    boolean isValid = validateEmail();
                    if (isValid) {
                        // The keyboard is hidden before the lookup starts, so it does not cover
                        // whichever dialog or screen comes next.
                        Utils.hideKeyboard(getActivity(), v);

                        final FragmentManager fm = getFragmentManager();
                        final FragmentTransaction ft = fm.beginTransaction();
                        FindMemberResponderFragment responder = FindMemberResponderFragment.newInstance(email);
                        // The responder is added without a container, so it has no view of its
                        // own; its result reaches the activity through the listener interface.
                        ft.add(responder, FIND_MEMBER_RESPONDER_TAG);
                        ft.commit();
                    }
                }
            });
            return view;
        }

        /**
         * Validates the email entered
         *
         * @return true if the email entered is valid
         */
        private boolean validateEmail() {
            boolean infoValid = true;
            // The EditText and a message resource are passed to the shared email check, which
            // decides whether the entered text is acceptable.
            if (!Utils.validateEmail(getActivity(), emailText, R.string.enrollment_validation_email)) {
                // infoValid is still true at this point, so a failed check always moves focus to
                // the email field.
                if (infoValid) {
                    emailText.requestFocus();
                }
                infoValid = false;
            }

            return infoValid;
        }
    }
}
