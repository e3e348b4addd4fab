/*
 * Turns the stored Vitals into one string parameter per field and PUTs them on a path
 * MemberDataPaths builds from the dependent. On 200 or 204 the hosting activity, which must
 * implement OnMemberVitalsUpdatedListener, is told; other statuses go to handleRestClientError.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.Vitals;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.Map;

/**
 * UpdateMemberVitalsResponderFragment - saves the vitals of the member, or of a dependent. Each value given
 * goes as a parameter of its name.
 */
public class UpdateMemberVitalsResponderFragment extends RestClientResponderFragment {

	private static final String DEPENDENT = "dependent";
	private static final String VITALS = "vitals";

	public static UpdateMemberVitalsResponderFragment newInstance( Dependent dependent, Vitals vitals ) {
		UpdateMemberVitalsResponderFragment fragment = new UpdateMemberVitalsResponderFragment();
		Bundle args = new Bundle();
		args.putParcelable( DEPENDENT, dependent );
		args.putParcelable( VITALS, vitals );
		fragment.setArguments( args );
		return fragment;
	}

	public interface OnMemberVitalsUpdatedListener {
		void onMemberVitalsUpdated();
	}

	@Override
	public void handleRestClientResult( int httpStatus, String data ) {
		if ( httpStatus == 200 || httpStatus == 204 ) {
			( (OnMemberVitalsUpdatedListener) getActivity() ).onMemberVitalsUpdated();
		}
		else {
			handleRestClientError( httpStatus, data );
		}
	}

	@Override
	public void sendRequest() {
		MemberAppData memberAppData = MemberAppData.getInstance();
		Vitals vitals = getArguments().getParcelable( VITALS );
		Bundle params = new Bundle();
		// By default Gson leaves null fields out of the tree, so an unset vital sends no
		// parameter. Each key is the JSON name Gson gives the field, and each value is its text,
		// so a numeric field goes as its number written out as a string.
		for ( Map.Entry<String, JsonElement> value : new Gson().toJsonTree( vitals ).getAsJsonObject().entrySet() ) {
			params.putString( value.getKey(), value.getValue().getAsString() );
		}
		Dependent dependent = getArguments().getParcelable( DEPENDENT );
		requestData( Utils.getOnlineCareBaseUrl( getActivity() ), MemberDataPaths.of( dependent, VITALS ), RestClientService.PUT,
				memberAppData.getAccountKey(), memberAppData.getDeviceToken(), params );
	}
}
