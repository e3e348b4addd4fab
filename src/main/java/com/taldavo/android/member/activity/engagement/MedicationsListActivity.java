/*
 * Lists the names of the Medications passed in, using a ListView built in code with no layout
 * resource. A tap returns the tapped Medication as RESULT_OK under the "medication" extra and
 * finishes. The position indexes items because the names are built in the same order. Leaving
 * without a tap keeps the platform's default result of RESULT_CANCELED.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.engagement.Medication;
import com.taldavo.android.member.entities.engagement.Medications;

import java.util.ArrayList;
import java.util.List;

/**
 * The medications that a search found; the one the member picks is the result.
 */
public class MedicationsListActivity extends BaseApplicationFragmentActivity {

    private static final String MEDICATIONS = "medications";
    private static final String MEDICATION = "medication";

    public static Intent makeIntent(Context context, Medications medications) {
        Intent intent = new Intent(context, MedicationsListActivity.class);
        intent.putExtra(MEDICATIONS, medications);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Medications medications = getIntent().getParcelableExtra(MEDICATIONS);
        // Final so the click listener can capture it; names is built from it in the same order.
        final List<Medication> items = medications.getItems();
        List<String> names = new ArrayList<String>();
        for (Medication medication : items) {
            names.add(medication.getName());
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The result carries the whole Medication object, not only its name.
                setResult(RESULT_OK, new Intent().putExtra(MEDICATION, items.get(position)));
                finish();
            }
        });
        setContentView(list);
    }
}
