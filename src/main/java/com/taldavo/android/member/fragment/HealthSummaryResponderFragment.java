package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.healthSummary.HealthSummaryResponse;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * HealthSummaryResponderFragment - gets the member's health summary.
 */
public class HealthSummaryResponderFragment extends RestClientResponderFragment {

	private static final String ACCOUNT_KEY = "accountKey";

	public static HealthSummaryResponderFragment newInstance( String accountKey ) {
		HealthSummaryResponderFragment fragment = new HealthSummaryResponderFragment();
		Bundle args = new Bundle();
		args.putString( ACCOUNT_KEY, accountKey );
		fragment.setArguments( args );
		return fragment;
	}

	public interface OnHealthSummaryUpdatedListener {
		void onHealthSummaryUpdated( HealthSummaryResponse healthSummaryResponse );
	}

	@Override
	public void handleRestClientResult( int httpStatus, String data ) {
		if ( httpStatus == 200 && data != null ) {
			( (OnHealthSummaryUpdatedListener) getActivity() )
					.onHealthSummaryUpdated( new Gson().fromJson( data, HealthSummaryResponse.class ) );
		}
		else {
			handleRestClientError( httpStatus, data );
		}
	}

	@Override
	public void sendRequest() {
		requestData( Utils.getOnlineCareBaseUrl( getActivity() ), MemberDataPaths.of( (String) null, "healthSummary" ), RestClientService.GET,
				getArguments().getString( ACCOUNT_KEY ), MemberAppData.getInstance().getDeviceToken(), null );
	}
}
