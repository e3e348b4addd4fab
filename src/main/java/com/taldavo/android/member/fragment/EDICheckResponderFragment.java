/*
 * Asks with a GET how far the eligibility check and cost calculation of an engagement have come,
 * and passes the parsed EDIStatusResponse to the hosting activity. It asks the base class for no
 * progress dialog. The engagement id for the path comes from the EngagementInfo that newInstance
 * stored, and the request has no parameters.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.EDIStatusResponse;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * EDICheckResponderFragment - asks how far the eligibility check and the cost calculation of an engagement
 * have come. Its screen polls it under its own spinner.
 */
public class EDICheckResponderFragment extends RestClientResponderFragment {

	private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";
	private static final String ENGAGEMENT_INFO = "engagementInfo";

	public static EDICheckResponderFragment newInstance( EngagementInfo engagementInfo ) {
		EDICheckResponderFragment fragment = new EDICheckResponderFragment();
		Bundle args = new Bundle();
		args.putParcelable( ENGAGEMENT_INFO, engagementInfo );
		fragment.setArguments( args );
		return fragment;
	}

	public interface OnEDIStatusCheckListener {
		void onEDIStatusCheck( EDIStatusResponse response );
	}

	@Override
	public boolean showProgressDialog() {
		return false;
	}

	@Override
	public void handleRestClientResult( int httpStatus, String data ) {
		// Only a 200 with a body reaches the listener, and a 204 or any error status goes to the
		// shared error handling, so the listener sees only parsed responses.
		if ( httpStatus == 200 && data != null ) {
			( (OnEDIStatusCheckListener) getActivity() ).onEDIStatusCheck( new Gson().fromJson( data, EDIStatusResponse.class ) );
		}
		else {
			handleRestClientError( httpStatus, data );
		}
	}

	@Override
	public void sendRequest() {
		MemberAppData memberAppData = MemberAppData.getInstance();
		EngagementInfo engagementInfo = getArguments().getParcelable( ENGAGEMENT_INFO );
		// For the engagement id abc the path is
		// /restws/mem/entities/vidyoEngagement/abc/ediStatus.
		String path = VIDYO_ENGAGEMENT_PATH + engagementInfo.getEngagementId().getEncryptedId() + "/ediStatus";
		requestData( Utils.getOnlineCareBaseUrl( getActivity() ), path, RestClientService.GET, memberAppData.getAccountKey(),
				memberAppData.getDeviceToken(), null );
	}
}
