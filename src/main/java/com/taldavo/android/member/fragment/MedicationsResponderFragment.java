package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.Medications;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * MedicationsResponderFragment - searches the medications whose names match a text.
 */
public class MedicationsResponderFragment extends RestClientResponderFragment {

	private static final String MEDICATIONS_PATH = "/restws/mem/entities/medications";
	private static final String SEARCH_TEXT = "searchText";

	public static MedicationsResponderFragment newInstance( String searchText ) {
		MedicationsResponderFragment fragment = new MedicationsResponderFragment();
		Bundle args = new Bundle();
		args.putString( SEARCH_TEXT, searchText );
		fragment.setArguments( args );
		return fragment;
	}

	public interface OnMedicationsRetrievedListener {
		void onMedicationsRetrieved( Medications medications );
	}

	@Override
	public void handleRestClientResult( int httpStatus, String data ) {
		if ( httpStatus == 200 && data != null ) {
			( (OnMedicationsRetrievedListener) getActivity() ).onMedicationsRetrieved( new Gson().fromJson( data, Medications.class ) );
		}
		else {
			handleRestClientError( httpStatus, data );
		}
	}

	@Override
	public void sendRequest() {
		MemberAppData memberAppData = MemberAppData.getInstance();
		Bundle params = new Bundle();
		params.putString( SEARCH_TEXT, getArguments().getString( SEARCH_TEXT ) );
		requestData( Utils.getOnlineCareBaseUrl( getActivity() ), MEDICATIONS_PATH, RestClientService.GET, memberAppData.getAccountKey(),
				memberAppData.getDeviceToken(), params );
	}
}
