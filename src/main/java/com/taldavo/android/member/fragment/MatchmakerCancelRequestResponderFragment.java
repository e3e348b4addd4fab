package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

/**
 * MatchmakerCancelRequestResponderFragment - cancels the member's open matchmaker request.
 */
public class MatchmakerCancelRequestResponderFragment extends RestClientResponderFragment {

	private static final String MATCHMAKER_CANCEL_REQUEST_PATH = "/restws/mem/commands/matchmakerCommand/cancelRequest";
	private static final String DEPENDENT = "dependent";
	private static final String FINISH_AFTER_CANCEL = "finishAfterCancel";

	public static MatchmakerCancelRequestResponderFragment newInstance( Dependent dependent, boolean bFinishAfterCancel ) {
		MatchmakerCancelRequestResponderFragment fragment = new MatchmakerCancelRequestResponderFragment();
		Bundle args = new Bundle();
		args.putParcelable( DEPENDENT, dependent );
		args.putBoolean( FINISH_AFTER_CANCEL, bFinishAfterCancel );
		fragment.setArguments( args );
		return fragment;
	}

	public interface OnMatchmakerCancelRequestListener {
		void onMatchmakerRequestCanceled( boolean bFinishAfterCancel );
	}

	@Override
	public void handleRestClientResult( int httpStatus, String data ) {
		// a request that is gone already counts as cancelled
		if ( httpStatus == 200 || httpStatus == 410 ) {
			( (OnMatchmakerCancelRequestListener) getActivity() ).onMatchmakerRequestCanceled( getArguments().getBoolean( FINISH_AFTER_CANCEL ) );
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
		requestData( Utils.getOnlineCareBaseUrl( getActivity() ), MATCHMAKER_CANCEL_REQUEST_PATH, RestClientService.POST,
				memberAppData.getAccountKey(), memberAppData.getDeviceToken(), params );
	}
}
