package com.taldavo.android.member.activity.engagement;

import android.widget.CompoundButton;

/**
 * The host of a visit's intake, asked to show the member's health summary, and told when the member
 * chooses not to share it.
 */
public interface HealthSummaryListener {
    void requestHealthSummary();

    void onHealthSummaryUnChecked(CompoundButton buttonView);
}
