/*
 * Reads a parcelled health summary from the starting intent and fills four text views. Current
 * conditions and allergies are listed one per line, all medication names one per line, and the
 * vitals go through a single format string. Every field falls back to a "none" string when its
 * data is empty or null.
 */
package com.taldavo.android.member.activity.engagement;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.engagement.HealthHistoryItem;
import com.taldavo.android.member.entities.engagement.Medication;
import com.taldavo.android.member.entities.engagement.Vitals;
import com.taldavo.android.member.entities.healthSummary.HealthSummaryResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the health summary that the member may share with the provider: conditions, allergies, medications and vitals.
 */
public class ShowHealthSummaryActivity extends BaseApplicationFragmentActivity {

    private static final String HEALTH_SUMMARY_RESPONSE = "healthSummaryResponse";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_health_summary);
        // The intent must carry this extra, because the next line calls a getter on it.
        HealthSummaryResponse summary = getIntent().getParcelableExtra(HEALTH_SUMMARY_RESPONSE);
        ((TextView) findViewById(R.id.health_summary_conditions)).setText(current(summary.getConditions()));
        ((TextView) findViewById(R.id.health_summary_allergies)).setText(current(summary.getAllergies()));
        // Medications are listed without the current filter that conditions and allergies get.
        List<String> medications = new ArrayList<String>();
        if (summary.getMedications() != null) {
            for (Medication medication : summary.getMedications()) {
                medications.add(medication.getName());
            }
        }
        ((TextView) findViewById(R.id.health_summary_medications)).setText(orNone(TextUtils.join("\n", medications)));
        // Null vitals give "none"; otherwise all seven values go to the format string in this
        // order, which must match its placeholders.
        Vitals vitals = summary.getVitals();
        ((TextView) findViewById(R.id.health_summary_vitals)).setText(vitals == null ? getString(R.string.health_summary_none)
                : getString(R.string.health_summary_vitals_format, vitals.getWeight(), vitals.getHeightFeet(),
                        vitals.getHeightInches(), vitals.getTemperature(), vitals.getSystolic(), vitals.getDiastolic(),
                        vitals.getHeartRate()));
    }

    /**
     * Keeps the names of items flagged current, in list order, joined by newlines. For example, A
     * (current), B (past), C (current) gives "A\nC"; null or empty input gives "none".
     */
    private String current(ArrayList<HealthHistoryItem> items) {
        List<String> names = new ArrayList<String>();
        if (items != null) {
            for (HealthHistoryItem item : items) {
                if (item.isCurrent()) {
                    names.add(item.getName());
                }
            }
        }
        return orNone(TextUtils.join("\n", names));
    }

    /**
     * TextUtils.join of an empty list yields an empty string, and that is what triggers the
     * fallback.
     */
    private String orNone(String text) {
        return text.isEmpty() ? getString(R.string.health_summary_none) : text;
    }
}
