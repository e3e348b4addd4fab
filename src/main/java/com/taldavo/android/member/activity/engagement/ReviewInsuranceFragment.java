/*
 * Adds a continue button below the inherited health plan form. A tap runs the three field checks,
 * then the plan-and-subscriber check, and only when all pass sends the form's subscription to the
 * hosting activity. That activity must implement ReviewInsuranceListener, or the cast in the click
 * handler fails.
 */
package com.taldavo.android.member.activity.engagement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.healthplan.HealthPlanFragment;
import com.taldavo.android.member.entities.Subscription;

/**
 * The health plan form of a visit: the member confirms or corrects the plan, then goes on.
 */
public class ReviewInsuranceFragment extends HealthPlanFragment {

    public interface ReviewInsuranceListener {
        void onReviewInsuranceContinue(Subscription subscription);
    }

    public static ReviewInsuranceFragment newInstance(Subscription subscription, boolean isDependent, boolean matchMakerFlow) {
        ReviewInsuranceFragment fragment = new ReviewInsuranceFragment();
        fragment.setArguments(arguments(subscription, isDependent));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast assumes the parent form's root view is a LinearLayout, so the appended button
        // lands after the last form field.
        LinearLayout view = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);
        Button continueButton = (Button) inflater.inflate(R.layout.review_insurance_continue, view, false);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The && chain stops at the first field check that returns false, so later field
                // checks are skipped until the earlier ones pass.
                if (validateSubscriberId() && validateSubscriberSuffix() && validatePrimarySubscriberDob()) {
                    if (isHealthPlanInfoValid()) {
                        ((ReviewInsuranceListener) getActivity()).onReviewInsuranceContinue(getSubscription());
                    } else {
                        displayHealthPlanInfoErrors();
                    }
                }
            }
        });
        view.addView(continueButton);
        return view;
    }
}
