/*
 * Asks the server, with a PUT and no parameters, to stop the eligibility check and cost
 * calculation of an engagement, and reports whether it did. The EngagementInfo that newInstance
 * parcels into the arguments supplies the encrypted engagement id for the path.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

/**
 * CancelEDICheckResponderFragment - stops the eligibility check and cost calculation of an engagement.
 */
public class CancelEDICheckResponderFragment extends RestClientResponderFragment {

	private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";
	private static final String ENGAGEMENT_INFO = "engagementInfo";

	public static CancelEDICheckResponderFragment newInstance( EngagementInfo engagementInfo ) {
		CancelEDICheckResponderFragment fragment = new CancelEDICheckResponderFragment();
		Bundle args = new Bundle();
		args.putParcelable( ENGAGEMENT_INFO, engagementInfo );
		fragment.setArguments( args );
		return fragment;
	}

	public interface OnCancelEDICheckListener {
		void onCancelEDICheck( boolean isCancelled );
	}

	/**
	 * Every status ends in the listener and never in the shared error handling: a 200 or 204 gives
	 * true, and any other status, such as 409 or 500, gives false.
	 */
	@Override
	public void handleRestClientResult( int httpStatus, String data ) {
		( (OnCancelEDICheckListener) getActivity() ).onCancelEDICheck( httpStatus == 200 || httpStatus == 204 );
	}

	@Override
	public void sendRequest() {
		MemberAppData memberAppData = MemberAppData.getInstance();
		EngagementInfo engagementInfo = getArguments().getParcelable( ENGAGEMENT_INFO );
		String path = VIDYO_ENGAGEMENT_PATH + engagementInfo.getEngagementId().getEncryptedId() + "/cancelCostCalculation";
		// The parameters are null, so the request carries only the path and the credentials.
		requestData( Utils.getOnlineCareBaseUrl( getActivity() ), path, RestClientService.PUT, memberAppData.getAccountKey(),
				memberAppData.getDeviceToken(), null );
	}
}
