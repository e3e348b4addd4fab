/*
 * Tells the server, with a PUT to the engagement's declineEndEngagement path, that the member
 * wants the visit to go on. No progress dialog is shown and no listener is called on success. The
 * activity therefore hears nothing unless the status is other than 200 or 204, which goes to the
 * shared error handling.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

/**
 * DeclineEndEngagementResponderFragment - tells the server that the member wants to go on when the provider
 * suggested ending the visit. Nothing waits for the answer.
 */
public class DeclineEndEngagementResponderFragment extends RestClientResponderFragment {

	private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";
	private static final String ENGAGEMENT_INFO = "engagementInfo";

	public static DeclineEndEngagementResponderFragment newInstance( EngagementInfo engagementInfo ) {
		DeclineEndEngagementResponderFragment fragment = new DeclineEndEngagementResponderFragment();
		Bundle args = new Bundle();
		args.putParcelable( ENGAGEMENT_INFO, engagementInfo );
		fragment.setArguments( args );
		return fragment;
	}

	@Override
	public boolean showProgressDialog() {
		// Returning false asks the base class to show no progress dialog for this call.
		return false;
	}

	@Override
	public void handleRestClientResult( int httpStatus, String data ) {
		if ( httpStatus != 200 && httpStatus != 204 ) {
			handleRestClientError( httpStatus, data );
		}
	}

	@Override
	public void sendRequest() {
		MemberAppData memberAppData = MemberAppData.getInstance();
		EngagementInfo engagementInfo = getArguments().getParcelable( ENGAGEMENT_INFO );
		String path = VIDYO_ENGAGEMENT_PATH + engagementInfo.getEngagementId().getEncryptedId() + "/declineEndEngagement";
		// Passes an empty parameter Bundle, and the path alone names the action.
		requestData( Utils.getOnlineCareBaseUrl( getActivity() ), path, RestClientService.PUT, memberAppData.getAccountKey(),
				memberAppData.getDeviceToken(), new Bundle() );
	}
}
