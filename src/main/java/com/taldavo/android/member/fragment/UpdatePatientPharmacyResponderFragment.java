/*
 * Sends the chosen pharmacy's encrypted id as pharmacyId, in a PUT on a path MemberDataPaths
 * builds from the dependent and the pharmacy segment. On 200 or 204 the hosting activity, which
 * must implement OnPatientPharmacyUpdatedListener, receives the pharmacy back from the arguments;
 * other statuses go to handleRestClientError.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.pharmacies.Pharmacy;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

/**
 * UpdatePatientPharmacyResponderFragment - saves the chosen pharmacy as the pharmacy of the member, or of a
 * dependent.
 */
public class UpdatePatientPharmacyResponderFragment extends RestClientResponderFragment {

	private static final String DEPENDENT = "dependent";
	private static final String PHARMACY = "pharmacy";

	public static UpdatePatientPharmacyResponderFragment newInstance( Dependent dependent, Pharmacy pharmacy ) {
		UpdatePatientPharmacyResponderFragment fragment = new UpdatePatientPharmacyResponderFragment();
		Bundle args = new Bundle();
		args.putParcelable( DEPENDENT, dependent );
		args.putParcelable( PHARMACY, pharmacy );
		fragment.setArguments( args );
		return fragment;
	}

	public interface OnPatientPharmacyUpdatedListener {
		void onPatientPharmacyUpdated( Pharmacy pharmacy );
	}

	@Override
	public void handleRestClientResult( int httpStatus, String data ) {
		// The response body is not read; the pharmacy handed on is the one newInstance stored, so
		// it must still be in the arguments when the answer comes.
		if ( httpStatus == 200 || httpStatus == 204 ) {
			( (OnPatientPharmacyUpdatedListener) getActivity() ).onPatientPharmacyUpdated( (Pharmacy) getArguments().getParcelable( PHARMACY ) );
		}
		else {
			handleRestClientError( httpStatus, data );
		}
	}

	@Override
	public void sendRequest() {
		MemberAppData memberAppData = MemberAppData.getInstance();
		Pharmacy pharmacy = getArguments().getParcelable( PHARMACY );
		Bundle params = new Bundle();
		// Only the id is sent, and the pharmacy and its id must not be null.
		params.putString( "pharmacyId", pharmacy.getId().getEncryptedId() );
		Dependent dependent = getArguments().getParcelable( DEPENDENT );
		requestData( Utils.getOnlineCareBaseUrl( getActivity() ), MemberDataPaths.of( dependent, PHARMACY ), RestClientService.PUT,
				memberAppData.getAccountKey(), memberAppData.getDeviceToken(), params );
	}
}
