package com.taldavo.android.member.fragment;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * MemberDependentResponderFragment - gets the member and the member's dependents, who a visit can be for.
 */
public class MemberDependentResponderFragment extends RestClientResponderFragment {

	private static final String DEPENDENTS_PATH = "/restws/mem/entities/member/dependents";

	public static MemberDependentResponderFragment newInstance() {
		return new MemberDependentResponderFragment();
	}

	public interface OnExistingDependentListener {
		void onExistingDependentsRetrieved( Dependents dependents );
	}

	@Override
	public void handleRestClientResult( int httpStatus, String data ) {
		if ( httpStatus == 200 && data != null ) {
			( (OnExistingDependentListener) getActivity() ).onExistingDependentsRetrieved( new Gson().fromJson( data, Dependents.class ) );
		}
		else {
			handleRestClientError( httpStatus, data );
		}
	}

	@Override
	public void sendRequest() {
		MemberAppData memberAppData = MemberAppData.getInstance();
		requestData( Utils.getOnlineCareBaseUrl( getActivity() ), DEPENDENTS_PATH, RestClientService.GET, memberAppData.getAccountKey(),
				memberAppData.getDeviceToken(), null );
	}
}
