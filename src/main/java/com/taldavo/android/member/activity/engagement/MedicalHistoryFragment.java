/*
 * Shows the conditions and allergies as checkboxes, and each box writes its state straight back
 * into its HealthHistoryItem. The Conditions and Allergies objects themselves, edited in place,
 * are what Continue hands to the host activity, which must implement MedicalHistoryListener. The
 * share flag from the base class goes with them. Both objects are read from the arguments only on
 * the first view creation and then kept in fields, so edits survive a rebuilt view while the
 * fragment instance lives.
 */
package com.taldavo.android.member.activity.engagement;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.engagement.Allergies;
import com.taldavo.android.member.entities.engagement.Conditions;
import com.taldavo.android.member.entities.engagement.HealthHistoryItem;

import java.util.List;

/**
 * The medical history step of a visit: which conditions and allergies the patient has.
 */
public class MedicalHistoryFragment extends AbsIntakeFragment {

    private static final String CONDITIONS = "conditions";
    private static final String ALLERGIES = "allergies";

    private Conditions conditions;
    private Allergies allergies;

    public interface MedicalHistoryListener {
        void onMedicalHistoryContinue(Conditions conditions, Allergies allergies, Boolean shareHealthSummary);
    }

    public static Fragment newInstance(Conditions conditions, Allergies allergies, OnDemandSpecialty onDemandSpecialty,
                                       boolean showHealthSummary, boolean forDependent) {
        MedicalHistoryFragment fragment = new MedicalHistoryFragment();
        // The base class builds the shared intake arguments, and this class adds its own two keys
        // to them.
        Bundle args = intakeArguments(onDemandSpecialty, showHealthSummary, forDependent);
        args.putParcelable(CONDITIONS, conditions);
        args.putParcelable(ALLERGIES, allergies);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.medical_history_fragment, container, false);
        // After the first view the fields already hold the edited objects, and rereading the
        // arguments here would discard those edits.
        if (conditions == null) {
            conditions = getArguments().getParcelable(CONDITIONS);
            allergies = getArguments().getParcelable(ALLERGIES);
        }
        // Each new inflation gives empty containers, so adding the items again does not duplicate
        // rows.
        addItems(inflater, (LinearLayout) view.findViewById(R.id.medical_history_conditions), conditions.getConditions());
        addItems(inflater, (LinearLayout) view.findViewById(R.id.medical_history_allergies), allergies.getAllergies());
        bindShareHealthSummary(view);
        view.findViewById(R.id.medical_history_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MedicalHistoryListener) getActivity()).onMedicalHistoryContinue(conditions, allergies, shareHealthSummary());
            }
        });
        return view;
    }

    /**
     * Adds one checkbox per item, checked when the item is current. Inflating with attachToRoot
     * false and then calling addView gives each box the list's layout params.
     */
    private static void addItems(LayoutInflater inflater, LinearLayout list, List<HealthHistoryItem> items) {
        for (final HealthHistoryItem item : items) {
            CheckBox box = (CheckBox) inflater.inflate(R.layout.medical_history_item, list, false);
            box.setText(item.getName());
            box.setChecked(item.isCurrent());
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    // The change lands in the shared item object, so it is already inside the
                    // conditions or allergies passed on Continue.
                    item.setCurrent(isChecked);
                }
            });
            list.addView(box);
        }
    }
}
