/*
 * Sends the member's yes or no to a visit extension that the provider offered, as an accept
 * parameter in a PUT to the engagement's extendEngagement path. newInstance keeps the
 * EngagementInfo and the choice as fragment arguments. The same stored choice is sent and, on 200
 * or 204, passed to the activity's listener. Any other status goes to the shared error handling.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

/**
 * ExtendEngagementResponderFragment - accepts or declines the extension of a visit that the provider offered.
 */
public class ExtendEngagementResponderFragment extends RestClientResponderFragment {

	private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";
	private static final String ENGAGEMENT_INFO = "engagementInfo";
	private static final String ACCEPT = "accept";

	public static ExtendEngagementResponderFragment newInstance( EngagementInfo engagementInfo, boolean accept ) {
		ExtendEngagementResponderFragment fragment = new ExtendEngagementResponderFragment();
		Bundle args = new Bundle();
		args.putParcelable( ENGAGEMENT_INFO, engagementInfo );
		args.putBoolean( ACCEPT, accept );
		fragment.setArguments( args );
		return fragment;
	}

	public interface OnExtendEngagementListener {
		void onExtendEngagement( boolean extended );
	}

	@Override
	public void handleRestClientResult( int httpStatus, String data ) {
		// The listener gets the member's own choice and nothing from the reply, so declining and
		// getting a 204 calls onExtendEngagement(false).
		if ( httpStatus == 200 || httpStatus == 204 ) {
			( (OnExtendEngagementListener) getActivity() ).onExtendEngagement( getArguments().getBoolean( ACCEPT ) );
		}
		else {
			handleRestClientError( httpStatus, data );
		}
	}

	@Override
	public void sendRequest() {
		MemberAppData memberAppData = MemberAppData.getInstance();
		EngagementInfo engagementInfo = getArguments().getParcelable( ENGAGEMENT_INFO );
		Bundle params = new Bundle();
		// Boolean.toString sends the text "true" or "false".
		params.putString( ACCEPT, Boolean.toString( getArguments().getBoolean( ACCEPT ) ) );
		String path = VIDYO_ENGAGEMENT_PATH + engagementInfo.getEngagementId().getEncryptedId() + "/extendEngagement";
		requestData( Utils.getOnlineCareBaseUrl( getActivity() ), path, RestClientService.PUT, memberAppData.getAccountKey(),
				memberAppData.getDeviceToken(), params );
	}
}
