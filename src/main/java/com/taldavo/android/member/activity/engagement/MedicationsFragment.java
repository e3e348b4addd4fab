/*
 * Keeps an editable list of medications, starting from the arguments or empty. showMedications
 * redraws the list in full after every addition or removal, and tapping a row removes it. The
 * search button adds a MedicationsResponderFragment, which has no view, with the trimmed text.
 * addMedication is the public way for a medication to join the list. Continue passes the list and
 * the share flag to the host activity, which must implement MedicationsListener.
 */
package com.taldavo.android.member.activity.engagement;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.engagement.Medication;
import com.taldavo.android.member.fragment.MedicationsResponderFragment;

import java.util.ArrayList;

/**
 * The medications step of a visit: the medications the patient takes. A search adds one; a tap on one removes it.
 */
public class MedicationsFragment extends AbsIntakeFragment {

    private static final String MEDICATIONS = "medications";
    private static final String MEDICATIONS_RESPONDER_TAG = "MedicationsResponderFragment";

    /**
     * Null until the first onCreateView, then kept across view rebuilds so that additions and
     * removals persist.
     */
    private ArrayList<Medication> medications;
    private LinearLayout medicationsList;

    public interface MedicationsListener {
        void onMedicationsContinue(ArrayList<Medication> medications, Boolean shareHealthSummary);
    }

    public static Fragment newInstance(ArrayList<Medication> medications, OnDemandSpecialty onDemandSpecialty,
                                       boolean showHealthSummary, boolean forDependent) {
        MedicationsFragment fragment = new MedicationsFragment();
        Bundle args = intakeArguments(onDemandSpecialty, showHealthSummary, forDependent);
        args.putParcelableArrayList(MEDICATIONS, medications);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.medications_fragment, container, false);
        if (medications == null) {
            ArrayList<Medication> given = getArguments().getParcelableArrayList(MEDICATIONS);
            // A missing argument becomes an empty list, so later adds and removals never see null.
            medications = given == null ? new ArrayList<Medication>() : given;
        }
        medicationsList = (LinearLayout) view.findViewById(R.id.medications_list);
        showMedications();
        final EditText searchText = (EditText) view.findViewById(R.id.medications_search_text);
        view.findViewById(R.id.medications_search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = searchText.getText().toString().trim();
                // Text that is only spaces trims to empty, which shows the error and starts no
                // search.
                if (TextUtils.isEmpty(text)) {
                    searchText.setError(getString(R.string.medications_search_empty));
                    return;
                }
                // Added under a tag and with no container, so the responder has no view.
                getFragmentManager().beginTransaction().add(MedicationsResponderFragment.newInstance(text),
                        MEDICATIONS_RESPONDER_TAG).commit();
            }
        });
        bindShareHealthSummary(view);
        view.findViewById(R.id.medications_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MedicationsListener) getActivity()).onMedicationsContinue(medications, shareHealthSummary());
            }
        });
        return view;
    }

    /**
     * Needs onCreateView to have run, because both medications and medicationsList are set there;
     * duplicates are not checked.
     */
    public void addMedication(Medication medication) {
        medications.add(medication);
        showMedications();
    }

    private void showMedications() {
        // Without clearing first, each redraw would append a second copy of every row.
        medicationsList.removeAllViews();
        for (final Medication medication : medications) {
            TextView row = (TextView) getLayoutInflater().inflate(R.layout.medications_item, medicationsList, false);
            row.setText(medication.getName());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // remove matches with equals and drops the first equal entry, so of two equal
                    // medications only one goes.
                    medications.remove(medication);
                    showMedications();
                }
            });
            medicationsList.addView(row);
        }
    }
}
