/*
 * Saves a subscription with a PUT whose path MemberDataPaths builds from the dependent, which is
 * null for the member, and maps the answer to one of four listener calls. Each newInstance
 * overload stores the subscription and the dependent, and two of them also add either an
 * eligibility request id or the ignore flag. sendRequest turns the stored subscription into
 * parameters. handleRestClientResult reads the same arguments back to tell the member from a
 * dependent and to pass the sent subscription on. The hosting activity must implement
 * OnHealthPlanUpdatedListener.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.Subscription;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.member.EligibilityRequest;
import com.taldavo.android.member.restws.RestClientEnrollmentError;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * UpdateHealthPlanResponderFragment - saves the health plan subscription of the member, or of a dependent.
 * The server may first want an eligibility check, or refuse the plan.
 */
public class UpdateHealthPlanResponderFragment extends RestClientResponderFragment {

	private static final String SUBSCRIPTION = "subscription";
	private static final String DEPENDENT = "dependent";
	private static final String ELIGIBILITY_REQUEST_ID = "eligibilityRequestId";
	private static final String IGNORE_ELIGIBILITY = "ignoreEligibility";

	public static UpdateHealthPlanResponderFragment newInstance( Subscription subscription, Dependent dependent ) {
		UpdateHealthPlanResponderFragment fragment = new UpdateHealthPlanResponderFragment();
		Bundle args = new Bundle();
		args.putParcelable( SUBSCRIPTION, subscription );
		args.putParcelable( DEPENDENT, dependent );
		fragment.setArguments( args );
		return fragment;
	}

	/**
	 * After an eligibility check: the server saves the plan with the result of that check.
	 */
	public static UpdateHealthPlanResponderFragment newInstance( Subscription subscription, Dependent dependent,
			String eligibilityRequestId ) {
		// Builds on the two-argument factory, so the id sits beside the subscription and the
		// dependent in one arguments bundle.
		UpdateHealthPlanResponderFragment fragment = newInstance( subscription, dependent );
		fragment.getArguments().putString( ELIGIBILITY_REQUEST_ID, eligibilityRequestId );
		return fragment;
	}

	/**
	 * @param ignoreEligibility whether the plan is saved without an eligibility check
	 */
	public static UpdateHealthPlanResponderFragment newInstance( Subscription subscription, Dependent dependent,
			boolean ignoreEligibility ) {
		UpdateHealthPlanResponderFragment fragment = newInstance( subscription, dependent );
		fragment.getArguments().putBoolean( IGNORE_ELIGIBILITY, ignoreEligibility );
		return fragment;
	}

	public interface OnHealthPlanUpdatedListener {
		void onHealthPlanUpdated( Subscription subscription );

		void onHealthPlanNotModified();

		void onHealthPlanUpdatedError( Subscription subscription, RestClientEnrollmentError error );

		void onHealthPlanUpdatedPerformEligibilityCheck( Subscription subscription, EligibilityRequest eligibilityRequest );
	}

	public OnHealthPlanUpdatedListener getListener() {
		return (OnHealthPlanUpdatedListener) getActivity();
	}

	@Override
	public void handleRestClientResult( int httpStatus, String data ) {
		// The eligibility and error callbacks receive the subscription as it was sent, not as the
		// server saved it.
		Subscription sent = getArguments().getParcelable( SUBSCRIPTION );
		Gson gson = new Gson();
		if ( httpStatus == 200 && data != null ) {
			Subscription saved = gson.fromJson( data, Subscription.class );
			// Only the member's own plan updates the cached member info; a saved dependent plan
			// goes to the listener alone.
			if ( getArguments().getParcelable( DEPENDENT ) == null ) {
				MemberAppData.getInstance().getMemberInfo().setSubscription( saved );
			}
			getListener().onHealthPlanUpdated( saved );
		}
		else if ( httpStatus == 304 ) {
			getListener().onHealthPlanNotModified();
		}
		else if ( httpStatus == 202 && data != null ) {
			// A 202 with a body means the server wants an eligibility check before saving; the
			// EligibilityRequest parsed from the body goes out with the sent subscription.
			getListener().onHealthPlanUpdatedPerformEligibilityCheck( sent, gson.fromJson( data, EligibilityRequest.class ) );
		}
		else if ( httpStatus == 400 && data != null ) {
			getListener().onHealthPlanUpdatedError( sent, gson.fromJson( data, RestClientEnrollmentError.class ) );
		}
		else {
			// Any other status ends here, as do 200, 202 and 400 without a body.
			handleRestClientError( httpStatus, data );
		}
	}

	@Override
	public void sendRequest() {
		MemberAppData memberAppData = MemberAppData.getInstance();
		Subscription subscription = getArguments().getParcelable( SUBSCRIPTION );
		Bundle params = new Bundle();
		// A subscription with no health plan sends no healthPlanId parameter at all; a missing
		// relationship is likewise left out.
		if ( subscription.getHealthPlan() != null ) {
			params.putString( "healthPlanId", subscription.getHealthPlan().getId().getEncryptedId() );
		}
		params.putString( "subscriberId", subscription.getSubscriberId() );
		params.putString( "subscriberSuffix", subscription.getSuffix() );
		if ( subscription.getSubscriberRelationship() != null ) {
			params.putString( "relToPrimSubscriber", subscription.getSubscriberRelationship().toString() );
		}
		params.putString( "primSubscriberFirstName", subscription.getSubscriberFirstName() );
		params.putString( "primSubscriberLastName", subscription.getSubscriberLastName() );
		params.putString( "primSubscriberDob", subscription.getSubscriberDateOfBirth() );
		// Both eligibility parameters are always sent: the id is null unless the id factory set
		// it, and the flag reads "false" unless the boolean factory set it to true.
		params.putString( ELIGIBILITY_REQUEST_ID, getArguments().getString( ELIGIBILITY_REQUEST_ID ) );
		params.putString( IGNORE_ELIGIBILITY, Boolean.toString( getArguments().getBoolean( IGNORE_ELIGIBILITY ) ) );
		Dependent dependent = getArguments().getParcelable( DEPENDENT );
		requestData( Utils.getOnlineCareBaseUrl( getActivity() ), MemberDataPaths.of( dependent, SUBSCRIPTION ), RestClientService.PUT,
				memberAppData.getAccountKey(), memberAppData.getDeviceToken(), params );
	}
}
