/*
 * Sends only the names of the given medications, as a string array, in a PUT on a path
 * MemberDataPaths builds from the dependent and the medications segment. On 200 or 204 the hosting
 * activity, which must implement OnMemberMedicationsUpdatedListener, is told without any data;
 * other statuses go to handleRestClientError.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.Medication;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

import java.util.ArrayList;

/**
 * UpdateMemberMedicationsResponderFragment - saves the medications that the member, or a dependent, takes.
 */
public class UpdateMemberMedicationsResponderFragment extends RestClientResponderFragment {

	private static final String DEPENDENT = "dependent";
	private static final String MEDICATIONS = "medications";

	public static UpdateMemberMedicationsResponderFragment newInstance( Dependent dependent, ArrayList<Medication> medications ) {
		UpdateMemberMedicationsResponderFragment fragment = new UpdateMemberMedicationsResponderFragment();
		Bundle args = new Bundle();
		args.putParcelable( DEPENDENT, dependent );
		args.putParcelableArrayList( MEDICATIONS, medications );
		fragment.setArguments( args );
		return fragment;
	}

	public interface OnMemberMedicationsUpdatedListener {
		void onMemberMedicationsUpdated();
	}

	@Override
	public void handleRestClientResult( int httpStatus, String data ) {
		if ( httpStatus == 200 || httpStatus == 204 ) {
			( (OnMemberMedicationsUpdatedListener) getActivity() ).onMemberMedicationsUpdated();
		}
		else {
			handleRestClientError( httpStatus, data );
		}
	}

	@Override
	public void sendRequest() {
		MemberAppData memberAppData = MemberAppData.getInstance();
		// The list must be in the arguments, because its size is read directly.
		ArrayList<Medication> medications = getArguments().getParcelableArrayList( MEDICATIONS );
		// The array has one slot per medication and keeps the list's order, so [A, B] sends A then
		// B. An empty list sends an empty array, and no other medication fields are sent.
		String[] names = new String[medications.size()];
		for ( int i = 0; i < names.length; i++ ) {
			names[i] = medications.get( i ).getName();
		}
		Bundle params = new Bundle();
		params.putStringArray( MEDICATIONS, names );
		Dependent dependent = getArguments().getParcelable( DEPENDENT );
		requestData( Utils.getOnlineCareBaseUrl( getActivity() ), MemberDataPaths.of( dependent, MEDICATIONS ), RestClientService.PUT,
				memberAppData.getAccountKey(), memberAppData.getDeviceToken(), params );
	}
}
