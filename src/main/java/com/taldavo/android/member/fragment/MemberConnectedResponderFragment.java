package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

/**
 * MemberConnectedResponderFragment - tells the server that the member has joined the video room.
 */
public class MemberConnectedResponderFragment extends RestClientResponderFragment {

	private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";
	private static final String ENGAGEMENT_INFO = "engagementInfo";

	public static MemberConnectedResponderFragment newInstance( EngagementInfo engagementInfo ) {
		MemberConnectedResponderFragment fragment = new MemberConnectedResponderFragment();
		Bundle args = new Bundle();
		args.putParcelable( ENGAGEMENT_INFO, engagementInfo );
		fragment.setArguments( args );
		return fragment;
	}

	public interface OnMemberConnectedListener {
		void onMemberConnectedResponse();
	}

	@Override
	public boolean showProgressDialog() {
		return false;
	}

	@Override
	public void handleRestClientResult( int httpStatus, String data ) {
		if ( httpStatus == 200 || httpStatus == 204 ) {
			( (OnMemberConnectedListener) getActivity() ).onMemberConnectedResponse();
		}
		else {
			handleRestClientError( httpStatus, data );
		}
	}

	@Override
	public void sendRequest() {
		MemberAppData memberAppData = MemberAppData.getInstance();
		EngagementInfo engagementInfo = getArguments().getParcelable( ENGAGEMENT_INFO );
		String path = VIDYO_ENGAGEMENT_PATH + engagementInfo.getEngagementId().getEncryptedId() + "/memberConnected";
		requestData( Utils.getOnlineCareBaseUrl( getActivity() ), path, RestClientService.PUT, memberAppData.getAccountKey(),
				memberAppData.getDeviceToken(), new Bundle() );
	}
}
