/*
 * Fetches the health summary of one dependent with a GET and hands the parsed
 * HealthSummaryResponse to the hosting activity. Unlike the other member calls here, the account
 * key comes from the fragment arguments rather than from MemberAppData, so the caller picks whose
 * key the request runs under. The device token still comes from MemberAppData. MemberDataPaths
 * builds the path from the dependent id.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.healthSummary.HealthSummaryResponse;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * DependentHealthSummaryResponderFragment - gets the health summary of one of the member's dependents.
 */
public class DependentHealthSummaryResponderFragment extends RestClientResponderFragment {

	private static final String ACCOUNT_KEY = "accountKey";
	private static final String DEPENDENT_ID = "dependentId";

	public static DependentHealthSummaryResponderFragment newInstance( String accountKey, String dependentId ) {
		DependentHealthSummaryResponderFragment fragment = new DependentHealthSummaryResponderFragment();
		Bundle args = new Bundle();
		args.putString( ACCOUNT_KEY, accountKey );
		args.putString( DEPENDENT_ID, dependentId );
		fragment.setArguments( args );
		return fragment;
	}

	public interface OnDependentHealthSummaryUpdatedListener {
		void onDependentHealthSummaryUpdated( HealthSummaryResponse healthSummaryResponse );
	}

	@Override
	public void handleRestClientResult( int httpStatus, String data ) {
		// A 200 with no body is treated as an error, not as an empty summary.
		if ( httpStatus == 200 && data != null ) {
			( (OnDependentHealthSummaryUpdatedListener) getActivity() )
					.onDependentHealthSummaryUpdated( new Gson().fromJson( data, HealthSummaryResponse.class ) );
		}
		else {
			handleRestClientError( httpStatus, data );
		}
	}

	@Override
	public void sendRequest() {
		String path = MemberDataPaths.of( getArguments().getString( DEPENDENT_ID ), "healthSummary" );
		requestData( Utils.getOnlineCareBaseUrl( getActivity() ), path, RestClientService.GET, getArguments().getString( ACCOUNT_KEY ),
				MemberAppData.getInstance().getDeviceToken(), null );
	}
}
