/*
 * Collects a child's first and last name, date of birth and gender, checks the three text fields,
 * and adds the child through an AddDependentResponderFragment. The responder reports back through
 * OnAddDependentListener. When it asks for an eligibility check, the same child is sent again with
 * the check to be ignored. On success the returned dependent becomes the result and the screen
 * closes. On failure a dialog shows the server's message or a fallback.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.member.EligibilityRequest;
import com.taldavo.android.member.fragment.AddDependentResponderFragment;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Adds a child to the member's account: name, date of birth and gender. The child, with its new id, is the
 * "dependent" extra of RESULT_OK.
 */
public class AddDependentActivity extends BaseApplicationFragmentActivity implements AddDependentResponderFragment.OnAddDependentListener {

    static final String DEPENDENT = "dependent";
    private static final String ADD_ERROR_DIALOG_TAG = "AddDependentErrorDialog";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_dependent);
        final EditText firstName = (EditText) findViewById(R.id.add_dependent_first_name);
        final EditText lastName = (EditText) findViewById(R.id.add_dependent_last_name);
        final EditText dob = (EditText) findViewById(R.id.add_dependent_dob);
        final RadioGroup gender = (RadioGroup) findViewById(R.id.add_dependent_gender);
        findViewById(R.id.add_dependent_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean valid = Utils.validateFirstName(AddDependentActivity.this, firstName, R.string.enrollment_validation_firstName);
                // Each validator is called before "&& valid", so every field is checked and shows
                // its own error even after an earlier field failed.
                valid = Utils.validateLastName(AddDependentActivity.this, lastName, R.string.enrollment_validation_lastName) && valid;
                if (!Utils.isDobValid(dob.getText().toString())) {
                    dob.setError(getString(R.string.enrollment_validation_dob));
                    valid = false;
                }
                if (valid) {
                    add(childFrom(firstName, lastName, dob, gender), null);
                }
            }
        });
    }

    private static Dependent childFrom(EditText firstName, EditText lastName, EditText dob, RadioGroup gender) {
        Dependent child = new Dependent();
        child.setFirstName(firstName.getText().toString().trim());
        child.setLastName(lastName.getText().toString().trim());
        // Any state other than the male button being checked, including no button checked, is sent
        // as F.
        child.setGender(gender.getCheckedRadioButtonId() == R.id.add_dependent_male ? "M" : "F");
        try {
            // The typed date is parsed in the device's short date format and rewritten as
            // yyyy-MM-dd; in a US locale, for example, 3/14/2015 becomes 2015-03-14.
            child.setDob(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(
                    DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).parse(dob.getText().toString())));
        } catch (ParseException e) {
            // isDobValid has already passed by the time this runs, so a parse failure here means
            // the two checks disagree about the same text.
            throw new IllegalStateException("date of birth not validated", e);
        }
        return child;
    }

    private void add(Dependent child, Boolean ignoreEligibility) {
        // A null flag uses the one-argument newInstance; a non-null flag passes its value as the
        // ignore-eligibility argument.
        getSupportFragmentManager().beginTransaction().add(ignoreEligibility == null
                        ? AddDependentResponderFragment.newInstance(child)
                        : AddDependentResponderFragment.newInstance(child, ignoreEligibility.booleanValue()),
                AddDependentResponderFragment.ADD_DEPENDENT_RESPONDER_TAG).commit();
    }

    @Override
    public void onAddDependentAdded(Dependent dependent, RestClientErrorReason eligibilityError) {
        // The eligibility error argument is not read here; the returned dependent, not the one
        // that was sent, becomes the result.
        setResult(RESULT_OK, new Intent().putExtra(DEPENDENT, dependent));
        finish();
    }

    /**
     * The child has no health plan of its own here, so it is added without the check.
     */
    @Override
    public void onPerformEligibilityCheck(Dependent dependent, EligibilityRequest req) {
        // The child is sent again with true, so the responder adds it without the eligibility
        // check.
        add(dependent, true);
    }

    @Override
    public void onAddDependentError(Dependent dependent, RestClientError err) {
        // An empty or null server message falls back to the add_dependent_failed text.
        CustomAlertDialogFragment.showSimpleDialog(this, ADD_ERROR_DIALOG_TAG,
                TextUtils.isEmpty(err.getMessage()) ? getString(R.string.add_dependent_failed) : err.getMessage());
    }
}
