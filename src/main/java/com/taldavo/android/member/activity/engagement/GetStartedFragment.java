/*
 * Builds the first intake screen. Its header names the provider, or the on-demand specialty when
 * there is no provider. It also holds a spinner of patients, an optional add-child button and a
 * phone field. patients and names are parallel lists kept index for index, so the spinner position
 * picks the patient, and a null entry stands for the member. Continue hands the chosen patient and
 * the trimmed phone number to the host activity, which must implement GetStartedListener. A child
 * returned by AddDependentActivity is appended to both lists and selected.
 */
package com.taldavo.android.member.activity.engagement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.entities.providers.Provider;

import java.util.ArrayList;
import java.util.List;

/**
 * The first step of a visit: who the visit is for, the member or a dependent, and a phone number to reach them.
 */
public class GetStartedFragment extends Fragment {

    private static final String PROVIDER = "provider";
    private static final String ONDEMAND_SPECIALTY = "onDemandSpecialty";
    private static final String DEPENDENTS = "dependents";
    /**
     * onActivityResult matches this code so that it only handles the add-child result.
     */
    private static final int ADD_DEPENDENT_REQUEST = 1;

    /**
     * Parallel to names; a null entry means the member rather than a dependent.
     */
    private final List<Dependent> patients = new ArrayList<Dependent>();
    private final List<String> names = new ArrayList<String>();
    private Spinner patientSpinner;

    public interface GetStartedListener {
        /**
         * @param dependent the patient, or null for the member
         */
        void onGetStartedContinue(Dependent dependent, String phoneNumber);
    }

    /**
     * The provider may be null, but the specialty is then required because the header falls back
     * to its name.
     */
    public static Fragment newInstance(Provider provider, OnDemandSpecialty onDemandSpecialty, Dependents dependents) {
        GetStartedFragment fragment = new GetStartedFragment();
        Bundle args = new Bundle();
        args.putParcelable(PROVIDER, provider);
        args.putParcelable(ONDEMAND_SPECIALTY, onDemandSpecialty);
        args.putParcelable(DEPENDENTS, dependents);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.get_started_fragment, container, false);
        Provider provider = getArguments().getParcelable(PROVIDER);
        OnDemandSpecialty specialty = getArguments().getParcelable(ONDEMAND_SPECIALTY);
        ((TextView) view.findViewById(R.id.get_started_header)).setText(getString(R.string.get_started_header,
                provider != null ? provider.fullName() : specialty.getName()));

        Dependents dependents = getArguments().getParcelable(DEPENDENTS);
        // Both lists are fields and onCreateView can run again for the same fragment, so without
        // clearing, entries would be duplicated.
        patients.clear();
        names.clear();
        // The member goes first when present: a member with two dependents gives patients [null,
        // d1, d2] and names [myself, n1, n2], so position 0 sends null.
        if (dependents != null && dependents.getMember() != null) {
            patients.add(null);
            names.add(getString(R.string.get_started_myself, dependents.getMember().getFullName(false)));
        }
        if (dependents != null) {
            for (Dependent dependent : dependents.getExisting()) {
                patients.add(dependent);
                names.add(dependent.getFullName(false));
            }
        }
        patientSpinner = (Spinner) view.findViewById(R.id.get_started_patient_spinner);
        // ArrayAdapter keeps the names list itself, so later additions show after
        // notifyDataSetChanged.
        patientSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, names));
        View addChild = view.findViewById(R.id.get_started_add_child);
        // The button is shown only when a dependents object is given and allows adding; otherwise
        // it is gone.
        addChild.setVisibility(dependents != null && dependents.isCanAddDependents() ? View.VISIBLE : View.GONE);
        addChild.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getActivity(), AddDependentActivity.class), ADD_DEPENDENT_REQUEST);
            }
        });
        final EditText phoneText = (EditText) view.findViewById(R.id.get_started_phone);
        view.findViewById(R.id.get_started_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no patients the spinner has no selection and returns -1, so the guard sends
                // null, the same value as for the member.
                Dependent patient = patients.isEmpty() ? null : patients.get(patientSpinner.getSelectedItemPosition());
                ((GetStartedListener) getActivity()).onGetStartedContinue(patient, phoneText.getText().toString().trim());
            }
        });
        return view;
    }

    /**
     * A child added in AddDependentActivity becomes a patient to choose, and is chosen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, including a cancel, leaves the list as it was.
        if (requestCode == ADD_DEPENDENT_REQUEST && resultCode == Activity.RESULT_OK) {
            Dependent child = data.getParcelableExtra(AddDependentActivity.DEPENDENT);
            patients.add(child);
            names.add(child.getFullName(false));
            ((ArrayAdapter<?>) patientSpinner.getAdapter()).notifyDataSetChanged();
            // The new child is the last entry: three patients grow to four and position 3 is
            // selected.
            patientSpinner.setSelection(patients.size() - 1);
        }
    }
}
