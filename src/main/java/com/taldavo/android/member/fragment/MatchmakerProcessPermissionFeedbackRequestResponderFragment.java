package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

/**
 * MatchmakerProcessPermissionFeedbackRequestResponderFragment - tells the matchmaker whether the member
 * approves of the provider it proposes to contact.
 */
public class MatchmakerProcessPermissionFeedbackRequestResponderFragment extends RestClientResponderFragment {

	private static final String PROCESS_PERMISSION_FEEDBACK_PATH = "/restws/mem/commands/matchmakerCommand/processPermissionFeedback";
	private static final String DEPENDENT = "dependent";
	private static final String APPROVED = "approved";
	private static final String PROVIDER = "provider";

	public static MatchmakerProcessPermissionFeedbackRequestResponderFragment newInstance( Dependent dependent,
			boolean bApproved, Provider provider ) {
		MatchmakerProcessPermissionFeedbackRequestResponderFragment fragment = new MatchmakerProcessPermissionFeedbackRequestResponderFragment();
		Bundle args = new Bundle();
		args.putParcelable( DEPENDENT, dependent );
		args.putBoolean( APPROVED, bApproved );
		args.putParcelable( PROVIDER, provider );
		fragment.setArguments( args );
		return fragment;
	}

	public interface OnMatchmakerProcessPermissionFeedbackRequestListener {
		void onMatchmakerProcessPermissionFeedbackRequested();
	}

	@Override
	public void handleRestClientResult( int httpStatus, String data ) {
		if ( httpStatus == 200 ) {
			( (OnMatchmakerProcessPermissionFeedbackRequestListener) getActivity() ).onMatchmakerProcessPermissionFeedbackRequested();
		}
		else {
			handleRestClientError( httpStatus, data );
		}
	}

	@Override
	public void sendRequest() {
		MemberAppData memberAppData = MemberAppData.getInstance();
		Bundle params = new Bundle();
		Dependent dependent = getArguments().getParcelable( DEPENDENT );
		if ( dependent != null ) {
			params.putString( "dependentId", dependent.getId().getEncryptedId() );
		}
		Provider provider = getArguments().getParcelable( PROVIDER );
		params.putString( "providerId", provider.getId().getEncryptedId() );
		params.putString( APPROVED, Boolean.toString( getArguments().getBoolean( APPROVED ) ) );
		requestData( Utils.getOnlineCareBaseUrl( getActivity() ), PROCESS_PERMISSION_FEEDBACK_PATH, RestClientService.POST,
				memberAppData.getAccountKey(), memberAppData.getDeviceToken(), params );
	}
}
