/*
 * Prefills seven numeric fields from any vitals passed in. On continue, it reads each field back
 * into a new Vitals object and passes it, with the share choice handled by the base intake class,
 * to the hosting activity, which must implement VitalsListener. Weight and temperature are read as
 * decimals, the rest as whole numbers, and blank fields become null.
 */
package com.taldavo.android.member.activity.engagement;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.engagement.Vitals;

/**
 * The vitals step of a visit: weight, height, temperature, blood pressure and heart rate, each optional.
 */
public class VitalsFragment extends AbsIntakeFragment {

    private static final String VITALS = "vitals";

    public interface VitalsListener {
        void onVitalsContinue(Vitals vitals, Boolean shareHealthSummary);
    }

    public static Fragment newInstance(Vitals vitals, OnDemandSpecialty onDemandSpecialty, boolean showHealthSummary,
                                       boolean forDependent) {
        VitalsFragment fragment = new VitalsFragment();
        // The base class builds the shared intake arguments first, so the vitals key is added
        // alongside them in one bundle.
        Bundle args = intakeArguments(onDemandSpecialty, showHealthSummary, forDependent);
        args.putParcelable(VITALS, vitals);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.vitals_fragment, container, false);
        Vitals vitals = getArguments().getParcelable(VITALS);
        // Without prefill vitals, every field keeps the inflated layout's initial contents.
        if (vitals != null) {
            show(view, R.id.vitals_weight, vitals.getWeight());
            show(view, R.id.vitals_height_feet, vitals.getHeightFeet());
            show(view, R.id.vitals_height_inches, vitals.getHeightInches());
            show(view, R.id.vitals_temperature, vitals.getTemperature());
            show(view, R.id.vitals_systolic, vitals.getSystolic());
            show(view, R.id.vitals_diastolic, vitals.getDiastolic());
            show(view, R.id.vitals_heart_rate, vitals.getHeartRate());
        }
        bindShareHealthSummary(view);
        view.findViewById(R.id.vitals_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new object is built on each tap rather than editing the prefill, so a field
                // the member clears is sent as null, not as its old value.
                Vitals entered = new Vitals();
                entered.setWeight(decimal(view, R.id.vitals_weight));
                entered.setHeightFeet(whole(view, R.id.vitals_height_feet));
                entered.setHeightInches(whole(view, R.id.vitals_height_inches));
                entered.setTemperature(decimal(view, R.id.vitals_temperature));
                entered.setSystolic(whole(view, R.id.vitals_systolic));
                entered.setDiastolic(whole(view, R.id.vitals_diastolic));
                entered.setHeartRate(whole(view, R.id.vitals_heart_rate));
                ((VitalsListener) getActivity()).onVitalsContinue(entered, shareHealthSummary());
            }
        });
        return view;
    }

    /**
     * A null value leaves the field untouched. A Double prints with its decimal point, so 70 kg
     * shown from a Double appears as "70.0".
     */
    private static void show(View view, int id, Number value) {
        if (value != null) {
            ((EditText) view.findViewById(id)).setText(value.toString());
        }
    }

    /**
     * Trimmed so that a field holding only spaces counts as blank in decimal and whole.
     */
    private static String text(View view, int id) {
        return ((EditText) view.findViewById(id)).getText().toString().trim();
    }

    private static Double decimal(View view, int id) {
        // Blank gives null; otherwise Double.valueOf parses the trimmed text, e.g. "98.6" gives
        // 98.6. Text that does not parse throws NumberFormatException.
        return text(view, id).isEmpty() ? null : Double.valueOf(text(view, id));
    }

    private static Integer whole(View view, int id) {
        // Same as decimal but with Integer.valueOf, so "5" gives 5 while "5.5" throws
        // NumberFormatException.
        return text(view, id).isEmpty() ? null : Integer.valueOf(text(view, id));
    }
}
