/*
 * Builds a health plan form whose plan and relationship choices come from the installation
 * configuration in the app data singleton, and prefills it from an optional subscription argument.
 * Two listeners keep sections in step: the plan choice shows the suffix field only for plans that
 * use one, and the primary subscriber box hides the other subscriber's name, birth date and
 * relationship. The public checks and getSubscription read the view fields set in onCreateView, so
 * they need the view to exist first. getSubscription should run only after the checks pass, since
 * it parses the birth date and reads the selected relationship.
 */
package com.taldavo.android.member.activity.healthplan;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.Subscription;
import com.taldavo.android.member.entities.enrollment.HealthPlan;
import com.taldavo.android.member.entities.enrollment.Relationship;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.fragment.HealthPlanCardImageResponderFragment;
import com.taldavo.android.member.util.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * The health plan form: the plan, from the installation's plans; subscriber id and suffix; and, when the
 * member is not the primary subscriber, that subscriber's name, date of birth and relationship.
 */
public class HealthPlanFragment extends Fragment {

    private static final String SUBSCRIPTION = "subscription";
    private static final String FOR_DEPENDENT = "forDependent";
    private static final String CARD_IMAGE_RESPONDER_TAG = "HealthPlanCardImageResponderFragment";
    /**
     * Pattern of the birth date as stored in a subscription; the on-screen field uses the device
     * locale's short date instead.
     */
    private static final String ISO_DATE = "yyyy-MM-dd";

    private Spinner planSpinner;
    private EditText subscriberIdText;
    private View suffixSection;
    private EditText suffixText;
    private CheckBox primarySubscriberBox;
    private View subscriberSection;
    private EditText firstNameText;
    private EditText lastNameText;
    private EditText dobText;
    private Spinner relationshipSpinner;

    public static HealthPlanFragment newInstance(Subscription subscription, boolean forDependent) {
        HealthPlanFragment fragment = new HealthPlanFragment();
        fragment.setArguments(arguments(subscription, forDependent));
        return fragment;
    }

    /**
     * Protected so subclasses build their arguments with the same two keys, as
     * ReviewInsuranceFragment does.
     */
    protected static Bundle arguments(Subscription subscription, boolean forDependent) {
        Bundle args = new Bundle();
        args.putParcelable(SUBSCRIPTION, subscription);
        args.putBoolean(FOR_DEPENDENT, forDependent);
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.health_plan_fragment, container, false);
        InstallationConfiguration config = MemberAppData.getInstance().getInstallationConfiguration();
        planSpinner = (Spinner) view.findViewById(R.id.health_plan_spinner);
        subscriberIdText = (EditText) view.findViewById(R.id.health_plan_subscriber_id);
        suffixSection = view.findViewById(R.id.health_plan_suffix_section);
        suffixText = (EditText) view.findViewById(R.id.health_plan_suffix);
        primarySubscriberBox = (CheckBox) view.findViewById(R.id.health_plan_primary_subscriber);
        subscriberSection = view.findViewById(R.id.health_plan_subscriber_section);
        firstNameText = (EditText) view.findViewById(R.id.health_plan_subscriber_first_name);
        lastNameText = (EditText) view.findViewById(R.id.health_plan_subscriber_last_name);
        dobText = (EditText) view.findViewById(R.id.health_plan_subscriber_dob);
        relationshipSpinner = (Spinner) view.findViewById(R.id.health_plan_relationship_spinner);

        // Both adapters wrap the configuration lists directly, so spinner positions are indexes
        // into those lists, and show relies on that when it selects by index.
        planSpinner.setAdapter(new ArrayAdapter<HealthPlan>(getActivity(), android.R.layout.simple_spinner_dropdown_item,
                config.getHealthPlans()));
        relationshipSpinner.setAdapter(new ArrayAdapter<Relationship>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, config.getPrimarySubRelationships()));
        planSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // This only changes visibility. Any typed suffix stays in the field, but
                // validateSubscriberSuffix and getSubscription ignore it when the plan takes no
                // suffix.
                suffixSection.setVisibility(selectedPlan().getUsesSuffix() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        primarySubscriberBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // This only hides the section. Typed names and dates stay in their fields, but the
                // checks and getSubscription skip them while the box is checked.
                subscriberSection.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        });
        view.findViewById(R.id.health_plan_card_image_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds a view-less responder fragment under a fixed tag, keyed by the selected
                // plan's encrypted id, so a plan must be selected.
                getFragmentManager().beginTransaction().add(HealthPlanCardImageResponderFragment.newInstance(
                        selectedPlan().getId().getEncryptedId()), CARD_IMAGE_RESPONDER_TAG).commit();
            }
        });
        // Prefill runs last, once both adapters are set, because show selects spinner items by
        // position.
        show((Subscription) getArguments().getParcelable(SUBSCRIPTION), config);
        return view;
    }

    private void show(Subscription subscription, InstallationConfiguration config) {
        // A missing subscription or a null primary flag counts as primary. For example, a null
        // subscription gives a checked box and a hidden subscriber section.
        boolean primary = subscription == null || subscription.isPrimarySubscriber() == null || subscription.isPrimarySubscriber();
        primarySubscriberBox.setChecked(primary);
        // Set directly because setChecked calls the listener only when the checked state actually
        // changes.
        subscriberSection.setVisibility(primary ? View.GONE : View.VISIBLE);
        // With no subscription, only the primary default is applied and every other field keeps
        // its initial contents.
        if (subscription == null) {
            return;
        }
        List<HealthPlan> plans = config.getHealthPlans();
        for (int i = 0; i < plans.size(); i++) {
            // Plans are matched by persistent id. If several match, the last one wins; with none,
            // the spinner keeps its current selection.
            if (subscription.getHealthPlan() != null
                    && plans.get(i).getId().getPersistentId().equals(subscription.getHealthPlan().getId().getPersistentId())) {
                planSpinner.setSelection(i);
            }
        }
        subscriberIdText.setText(subscription.getSubscriberId());
        suffixText.setText(subscription.getSuffix());
        firstNameText.setText(subscription.getSubscriberFirstName());
        lastNameText.setText(subscription.getSubscriberLastName());
        // The ISO date is shown in the device's short locale format, which getSubscription parses
        // back with the same locale.
        if (!TextUtils.isEmpty(subscription.getSubscriberDateOfBirth())) {
            dobText.setText(DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault())
                    .format(Utils.convertISODateString(subscription.getSubscriberDateOfBirth())));
        }
        List<Relationship> relationships = config.getPrimarySubRelationships();
        for (int i = 0; i < relationships.size(); i++) {
            // The configuration value is the receiver of equals, so a null stored relationship
            // matches no item.
            if (relationships.get(i).getWarehouseValue().equals(subscription.getSubscriberRelationship())) {
                relationshipSpinner.setSelection(i);
            }
        }
    }

    private HealthPlan selectedPlan() {
        return (HealthPlan) planSpinner.getSelectedItem();
    }

    /**
     * Public so subclasses and hosts can run the field checks one at a time; each returns false
     * when its field fails.
     */
    public boolean validateSubscriberId() {
        return Utils.validateHasText(getActivity(), subscriberIdText, R.string.health_plan_validation_subscriber_id, 1);
    }

    public boolean validateSubscriberSuffix() {
        // Passes at once when the selected plan takes no suffix, so a hidden suffix field never
        // blocks the form. This needs a selected plan.
        return !selectedPlan().getUsesSuffix()
                || Utils.validateHasText(getActivity(), suffixText, R.string.health_plan_validation_suffix, 1);
    }

    public boolean validatePrimarySubscriberDob() {
        // A primary subscriber enters no separate birth date, so the field is neither checked nor
        // marked.
        if (primarySubscriberBox.isChecked()) {
            return true;
        }
        boolean valid = Utils.isDobValid(dobText.getText().toString());
        // A null error clears any earlier mark, so a corrected date loses its error.
        dobText.setError(valid ? null : getString(R.string.enrollment_validation_dob));
        return valid;
    }

    /**
     * A plan is chosen and, for a member who is not the primary subscriber, that subscriber is named.
     */
    public boolean isHealthPlanInfoValid() {
        // No errors are shown here; on false, ReviewInsuranceFragment calls
        // displayHealthPlanInfoErrors to mark the fields.
        return selectedPlan() != null && (primarySubscriberBox.isChecked()
                || (Utils.isFirstNameValid(firstNameText.getText().toString())
                && Utils.isLastNameValid(lastNameText.getText().toString())
                && relationshipSpinner.getSelectedItem() != null));
    }

    public void displayHealthPlanInfoErrors() {
        // Only the name fields are marked; a missing plan or relationship gets no message here.
        if (!primarySubscriberBox.isChecked()) {
            Utils.validateFirstName(getActivity(), firstNameText, R.string.enrollment_validation_firstName);
            Utils.validateLastName(getActivity(), lastNameText, R.string.enrollment_validation_lastName);
        }
    }

    /**
     * The subscription as the form holds it.
     */
    public Subscription getSubscription() {
        // Always a new object, so the subscription passed as an argument is never changed by
        // editing the form.
        Subscription subscription = new Subscription();
        subscription.setHealthPlan(selectedPlan());
        subscription.setSubscriberId(subscriberIdText.getText().toString().trim());
        // The suffix is null, not empty, when the plan takes none, even if the hidden field still
        // holds text.
        subscription.setSuffix(selectedPlan().getUsesSuffix() ? suffixText.getText().toString().trim() : null);
        subscription.setPrimarySubscriber(primarySubscriberBox.isChecked());
        // For a primary subscriber, the other subscriber's name, relationship and birth date are
        // left unset.
        if (!primarySubscriberBox.isChecked()) {
            subscription.setSubscriberFirstName(firstNameText.getText().toString().trim());
            subscription.setSubscriberLastName(lastNameText.getText().toString().trim());
            // Needs a selected relationship, which isHealthPlanInfoValid requires when the box is
            // unchecked.
            subscription.setSubscriberRelationship(((Relationship) relationshipSpinner.getSelectedItem()).getWarehouseValue());
            try {
                // Converts the locale's short date back to yyyy-MM-dd. For example, in a US locale
                // "3/4/85" parses to 4 March 1985 and is stored as "1985-03-04".
                subscription.setSubscriberDateOfBirth(new SimpleDateFormat(ISO_DATE, Locale.US).format(
                        DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).parse(dobText.getText().toString())));
            } catch (ParseException e) {
                // A ParseException means the birth date check did not pass before this call; it is
                // rethrown as an unchecked exception.
                throw new IllegalStateException("date of birth not validated", e);
            }
        }
        return subscription;
    }
}
