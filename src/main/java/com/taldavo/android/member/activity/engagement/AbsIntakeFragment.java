package com.taldavo.android.member.activity.engagement;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.OnDemandSpecialty;

/**
 * A step of a visit's intake. It may offer to share the member's health summary with the provider:
 * its link shows the summary, and unchecking it asks the host to confirm.
 */
abstract class AbsIntakeFragment extends Fragment {

    protected static final String SHOW_HEALTH_SUMMARY = "showHealthSummary";
    protected static final String FOR_DEPENDENT = "forDependent";
    private static final String ONDEMAND_SPECIALTY = "onDemandSpecialty";

    private CheckBox shareHealthSummaryBox;

    /**
     * The arguments that every step has: the specialty of an on-demand visit, whether the health summary is
     * offered, and whether the visit is for a dependent.
     */
    protected static Bundle intakeArguments(OnDemandSpecialty onDemandSpecialty, boolean showHealthSummary, boolean forDependent) {
        Bundle args = new Bundle();
        args.putParcelable(ONDEMAND_SPECIALTY, onDemandSpecialty);
        args.putBoolean(SHOW_HEALTH_SUMMARY, showHealthSummary);
        args.putBoolean(FOR_DEPENDENT, forDependent);
        return args;
    }

    protected void bindShareHealthSummary(View view) {
        View section = view.findViewById(R.id.intake_share_health_summary_section);
        shareHealthSummaryBox = (CheckBox) view.findViewById(R.id.intake_share_health_summary);
        if (!getArguments().getBoolean(SHOW_HEALTH_SUMMARY)) {
            section.setVisibility(View.GONE);
            return;
        }
        shareHealthSummaryBox.setChecked(true);
        shareHealthSummaryBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (!isChecked) {
                    ((HealthSummaryListener) getActivity()).onHealthSummaryUnChecked(button);
                }
            }
        });
        view.findViewById(R.id.intake_view_health_summary).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HealthSummaryListener) getActivity()).requestHealthSummary();
            }
        });
    }

    /**
     * Whether the member shares the health summary, or null when it was not offered.
     */
    protected Boolean shareHealthSummary() {
        return getArguments().getBoolean(SHOW_HEALTH_SUMMARY) ? shareHealthSummaryBox.isChecked() : null;
    }
}
