/*
 * Introduces an on-demand visit for the specialty passed in the launching intent, then starts that
 * visit. On first creation onCreate shows MatchmakerIntroFragment in the content view. When the
 * fragment calls startMatchmaker, a fragment with no view fetches the member's dependents. Its
 * onExistingDependentsRetrieved callback opens StartVisitActivity with the specialty and the
 * dependents and closes this screen. The specialty is read from the intent each time it is needed
 * and is not held in a field.
 */
package com.taldavo.android.member.activity.providers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.engagement.StartVisitActivity;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.fragment.MemberDependentResponderFragment;

/**
 * The introduction to an on-demand visit on a phone: what the matchmaker does, then the visit for the specialty.
 */
public class MatchmakerIntroActivity extends BaseApplicationFragmentActivity implements
        MatchmakerIntroFragment.MatchmakerStarterListener, MemberDependentResponderFragment.OnExistingDependentListener {

    /**
     * makeIntent writes this key, and onCreate and onExistingDependentsRetrieved both read it.
     */
    private static final String ONDEMAND_SPECIALTY = "onDemandSpecialty";
    private static final String DEPENDENTS_RESPONDER_TAG = "MemberDependentResponderFragment";

    public static Intent makeIntent(Context context, OnDemandSpecialty onDemandSpecialty) {
        Intent intent = new Intent(context, MatchmakerIntroActivity.class);
        intent.putExtra(ONDEMAND_SPECIALTY, onDemandSpecialty);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the intro fragment, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            OnDemandSpecialty onDemandSpecialty = getIntent().getParcelableExtra(ONDEMAND_SPECIALTY);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, MatchmakerIntroFragment.newInstance(onDemandSpecialty)).commit();
        }
    }

    @Override
    public void startMatchmaker() {
        getSupportFragmentManager().beginTransaction()
                .add(MemberDependentResponderFragment.newInstance(), DEPENDENTS_RESPONDER_TAG).commit();
    }

    @Override
    public void onExistingDependentsRetrieved(Dependents dependents) {
        // Read again from the intent, which survives recreation, rather than kept in a field.
        OnDemandSpecialty onDemandSpecialty = getIntent().getParcelableExtra(ONDEMAND_SPECIALTY);
        startActivity(StartVisitActivity.makeIntent(this, onDemandSpecialty, dependents));
        // Finishing here means Back from the visit screen skips the intro.
        finish();
    }
}
