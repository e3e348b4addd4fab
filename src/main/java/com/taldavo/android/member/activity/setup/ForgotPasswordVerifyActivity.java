package com.taldavo.android.member.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.SplashActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.enrollment.NewAccount;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.fragment.DatePickerDialogFragment;
import com.taldavo.android.member.fragment.ResetPasswordResponderFragment;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.util.Calendar;

/**
 * <code>ForgotPasswordVerifyActivity</code> gives the member a place to verify their account's existence.
 */
public class ForgotPasswordVerifyActivity extends BaseApplicationFragmentActivity implements ResetPasswordResponderFragment.ResetPasswordListener {
    private static final String LOG_TAG = ForgotPasswordVerifyActivity.class.getName();

    private static final String RESET_PASSWORD_RESPONDER_TAG = "ResetPasswordResponderFragment";
    private static final String MEMBER_FOUND_DIALOG_TAG = "MemberFoundDialog";
    private static final String MEMBER_NOT_FOUND_DIALOG_TAG = "MemberNotFoundDialog";

    private static final String EMAIL = "email";

    /**
     * Constructs an intent for this activity.
     *
     * @param context the context
     * @param email the email of the member to be verified
     * @return an intent for this activity
     */
    public static Intent makeIntent(Context context, String email) {
        final Intent intent = new Intent(context, ForgotPasswordVerifyActivity.class);
        intent.putExtra(EMAIL, email);
        return intent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(LOG_TAG, "onCreate Called");

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowHomeEnabled(false);

        // The email extra is set by makeIntent. Only the first creation uses it; a restored
        // fragment keeps its own copy in its arguments.
        final String email = getIntent().getExtras().getString(EMAIL);

        if (savedInstanceState == null) {
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();

            Fragment fragment = ForgotPasswordVerifyActivityFragment.newInstance(email);
            ft.add(android.R.id.content, fragment);
            ft.commit();
        }
    }

    @Override
    public void onResetPassword(String linkTimeToLive) {
        LogUtil.d(LOG_TAG, "onResetPassword Called");

        final MemberAppData memAppData = MemberAppData.getInstance();
        final InstallationConfiguration config = memAppData.getInstallationConfiguration();
        // linkTimeToLive goes into the message as it was received, ahead of the CSR phone number.
        String message = getString(R.string.forgot_password_member_found_message, linkTimeToLive, config.getCsrPhoneNumber());
        CustomAlertDialogFragment.showSimpleDialog(this, MEMBER_FOUND_DIALOG_TAG, message, new CustomAlertDialogFragment.CustomAlertDialogListener() {
            /**
             * Notifies the UI, on dismiss by the user.
             *
             * @param id the id of the dialog (not used by this notifier)
             */
            @Override
            public void onPositiveClick(int id) {
                // Confirming goes to SplashActivity and finishes this screen, so Back cannot
                // return to the completed verify form.
                Intent intent = SplashActivity.makeIntent(ForgotPasswordVerifyActivity.this, true);
                startActivity(intent);

                // finish the ForgotPasswordVerifyActivity
                finish();
            }

            /**
             * Notifies the UI, on cancel by the user.
             *
             * @param id the id of the dialog (not used by this notifier)
             */
            @Override
            public void onNegativeClick(int id) {

            }
        });
    }

    @Override
    public void onResetPasswordError() {
        LogUtil.d(LOG_TAG, "onResetPasswordError Called");

        final MemberAppData memAppData = MemberAppData.getInstance();
        final InstallationConfiguration config = memAppData.getInstallationConfiguration();
        String message = getString(R.string.forgot_password_verify_failed_message, config.getCsrPhoneNumber());
        // Every reset failure shows this one message, whatever the cause.
        CustomAlertDialogFragment.showSimpleDialog(this, MEMBER_NOT_FOUND_DIALOG_TAG, message);
    }

    /**
     * <code>ForgotPasswordVerifyActivityFragment</code> allows the member to verify their account existence.
     */
    public static class ForgotPasswordVerifyActivityFragment extends Fragment {
        /**
         * Key for tempDob in the saved state, stored as epoch milliseconds.
         */
        private static final String TEMP_DOB = "tempDob";
        private static final String DOB = "dob";

        private String email;
        private EditText lastNameText;
        private EditText dateOfBirthText;
        private Button verifyButton;

        /**
         * dateOfBirth changes only when the member confirms a date in the picker. tempDob holds
         * the date the spinner shows while the picker is open and unconfirmed, and is null
         * otherwise.
         */
        private Calendar dateOfBirth;
        private Calendar tempDob = null;

        /**
         * Constructs an instance of <code>ForgotPasswordVerifyActivityFragment</code>
         * @return an instance of <code>ForgotPasswordVerifyActivityFragment</code>
         */
        static ForgotPasswordVerifyActivityFragment newInstance(String email) {
            final ForgotPasswordVerifyActivityFragment fragment = new ForgotPasswordVerifyActivityFragment();
            final Bundle args = new Bundle();
            args.putString(EMAIL, email);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A retained fragment's onCreate is not called again on a configuration change, so
            // dateOfBirth and tempDob survive rotation in memory. The saved-state branch below
            // matters only when the fragment is actually recreated.
            setRetainInstance(true);
            final Bundle args = getArguments();
            if (args != null){
                email = args.getString(EMAIL);
            }

            if (savedInstanceState != null && savedInstanceState.containsKey(TEMP_DOB)) {
                tempDob = Calendar.getInstance();
                tempDob.setTimeInMillis(savedInstanceState.getLong(TEMP_DOB));
            }
            if (savedInstanceState != null && savedInstanceState.containsKey(DOB)) {
                dateOfBirth = Calendar.getInstance();
                dateOfBirth.setTimeInMillis(savedInstanceState.getLong(DOB));
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Written only while a picker edit is pending. On restore, a reopened picker starts
            // from the unconfirmed date rather than the confirmed one.
            if (tempDob != null) {
                outState.putLong(TEMP_DOB, tempDob.getTimeInMillis());
            }
            // The confirmed date goes with the field's restored text.
            if (dateOfBirth != null) {
                outState.putLong(DOB, dateOfBirth.getTimeInMillis());
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View view = inflater.inflate(R.layout.forgot_password_verify, container, false);

            lastNameText = (EditText) view.findViewById(R.id.forgot_pw_verify_last_name);
            dateOfBirthText = (EditText) view.findViewById(R.id.forgot_pw_verify_dob);
            verifyButton = (Button) view.findViewById(R.id.forgot_pw_verify_button);

            buildListeners();

            return view;
        }

        /**
         * Builds listeners for the views in the fragment.
         */
        private void buildListeners() {
            // Add the focus change listener to validate the last name
            lastNameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        String trimmed = lastNameText.getText().toString().trim();
                        // The trimmed text is written back so the field shows and validates the
                        // same value that createAccount sends, since that also trims.
                        lastNameText.setText(trimmed); // reset the text with the trimmed value
                        Utils.validateLastName(getActivity(), (EditText) v, R.string.enrollment_validation_lastName);
                    }
                }
            });

            // Add the focus change listener and on touch listener to allow the member to set their date of birth
            // The date picker dialog is shown on the focus change listener when the field receives focus.
            // The on touch listener is used to capture the click when the field already has focus.
            // Note: a read only EditText does not have a working OnClickListener, so simply adding one will
            // not display the dialog.

            // set the EditText such that it does not respond to keyboard input
            dateOfBirthText.setFocusable(true);
            dateOfBirthText.setFocusableInTouchMode(true);
            // With no key listener the field accepts no typing. Because it stays focusable in
            // touch mode, a tap still gives it focus, and that is what triggers the focus listener
            // below.
            dateOfBirthText.setKeyListener(null);
            dateOfBirthText.setCursorVisible(false);
            dateOfBirthText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Keep the keyboard hidden for this field, it is not a keyboard input field.
                    Utils.hideKeyboard(getActivity(), v);

                    // The user has tapped the EditText to set the DOB, so show the DatePickerDialog.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        showDatePickerDialog();
                    }

                    // return false so the standard EditText behavior is not disturbed
                    return false;
                }
            });

            dateOfBirthText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    Utils.hideKeyboard(getActivity(), v);

                    if (hasFocus) {
                        showDatePickerDialog();
                    } else {
                        // Losing focus closes the picker and validates dateOfBirth, which stays
                        // null until a date has been confirmed.
                        dismissDatePickerDialog();

                        // Validate the DOB
                        Utils.validateDOB(getActivity(), dateOfBirth, dateOfBirthText, R.string.enrollment_validation_dob);
                    }
                }
            });

            verifyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Validation stops at the first failing field. Only that field's validator
                    // runs, and that field gets focus.
                    boolean isValid = validateFields();
                    if (isValid) {
                        final NewAccount newAccount = createAccount();

                        final FragmentManager fm = getFragmentManager();
                        final FragmentTransaction ft = fm.beginTransaction();
                        final ResetPasswordResponderFragment responder = ResetPasswordResponderFragment.newInstance(newAccount);
                        // The responder has no view. The hosting activity implements
                        // ResetPasswordListener to get the success or error callback.
                        ft.add(responder, RESET_PASSWORD_RESPONDER_TAG);
                        ft.commit();
                    }
                }
            });

        }

        /**
         * Creates a new account with the member's entered values.
         *
         * @return a new account
         */
        private NewAccount createAccount() {
            final NewAccount newAccount = new NewAccount();
            newAccount.setEmail(email);
            newAccount.setLastName(lastNameText.getText().toString().trim());
            // The server value is a fixed ISO date regardless of locale; for example, 5 March 1980
            // becomes "1980-03-05". createAccount runs only after validateFields has passed.
            String dobISO = (String) DateFormat.format("yyyy-MM-dd", dateOfBirth);
            newAccount.setDob(dobISO);
            return newAccount;
        }

        /**
         * Show the date picker dialog so the user can select their date of birth
         */
        private void showDatePickerDialog() {
            final FragmentManager fm = getFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();

            // Make sure that we don't have an unused dialog lying around
            Fragment prev = fm.findFragmentByTag("datePickerDialog");
            if (prev != null) {
                ft.remove(prev);
            }

            DatePickerDialogFragment datePickerFragment = DatePickerDialogFragment.newInstance();
            // First try to use the temporary date of birth
            // Otherwise, try to use the user's date of birth
            // Finally, use today just so the date picker opens at today's date
            datePickerFragment.setInitialDate(tempDob != null ? tempDob : (dateOfBirth != null ? dateOfBirth : Calendar.getInstance()));
            datePickerFragment.setListener(new DatePickerDialogFragment.DatePickerDialogFragmentListener() {
                @Override
                public void onDateSet(DatePicker view, Calendar date) {
                    // check the activity to make sure this guy is still good to go.
                    if (getActivity() != null) {
                        // reset the temporary date of birth
                        tempDob = null;
                        // Set the date of birth to the value from the date picker
                        dateOfBirth = date;
                        // Set the text on the date of birth text object
                        String dobText = DateFormat.getDateFormat(getActivity()).format(date.getTime());
                        dateOfBirthText.setText(dobText);
                    }
                }

                @Override
                public void onDateChanged(Calendar date) {
                    // Update by the date picker spinner will not change the date of birth, but it will
                    // change the temporary date of birth
                    tempDob = date;
                }
            });

            datePickerFragment.show(ft, "datePickerDialog");
            // Runs the show transaction at once so the dialog is already findable by tag. A call
            // that follows immediately then removes it, and dismissDatePickerDialog can see it.
            fm.executePendingTransactions();
        }

        /**
         * Hide the date picker dialog
         */
        private void dismissDatePickerDialog() {
            DatePickerDialogFragment fragment = (DatePickerDialogFragment) getFragmentManager().findFragmentByTag("datePickerDialog");
            if (fragment != null) {
                // tempDob is cleared only when a picker was actually open, so a date scrolled to
                // but never confirmed is discarded on losing focus.
                tempDob = null;
                fragment.dismissAllowingStateLoss();
            }
        }

        /**
         * Validate the fields on this activity.
         * If not valid, the first invalid field will receive focus.
         *
         * @return true if the fields are valid
         */
        private boolean validateFields() {
            boolean infoValid = true;

            if (!Utils.validateLastName(getActivity(), lastNameText, R.string.enrollment_validation_lastName)) {
                if (infoValid) {
                    lastNameText.requestFocus();
                }
                infoValid = false;
            } else if (!Utils.validateDOB(getActivity(), dateOfBirth, dateOfBirthText, R.string.enrollment_validation_dob)) {
                if (infoValid) {
                    dateOfBirthText.requestFocus();
                }
                infoValid = false;
            }
            return infoValid;
        }
    }
}
