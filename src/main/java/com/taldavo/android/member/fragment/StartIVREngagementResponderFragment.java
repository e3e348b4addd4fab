/*
 * Starts a phone visit with a PUT that has no parameters, on a path built from the visit's
 * encrypted engagement id. It then hands the same visit from the arguments to the hosting
 * activity, which must implement OnIVREngagementStartedListener.
 */
package com.taldavo.android.member.fragment;

import com.taldavo.android.member.entities.IVREngagement.IVREngagementInfo;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

/**
 * StartIVREngagementResponderFragment - starts a created phone visit: the call to the member goes out.
 * Its arguments hold the visit under "ivrEngagementInfo".
 */
public class StartIVREngagementResponderFragment extends RestClientResponderFragment {

	private static final String IVR_ENGAGEMENT_PATH = "/restws/mem/entities/ivrEngagement/";
	private static final String IVR_ENGAGEMENT_INFO = "ivrEngagementInfo";

	public interface OnIVREngagementStartedListener {
		void onIVREngagementStarted( IVREngagementInfo ivrEngagementInfo );
	}

	@Override
	public void handleRestClientResult( int httpStatus, String data ) {
		// The response body is not read; the listener gets the visit as it was stored in the
		// arguments.
		if ( httpStatus == 200 || httpStatus == 204 ) {
			IVREngagementInfo info = getArguments().getParcelable( IVR_ENGAGEMENT_INFO );
			( (OnIVREngagementStartedListener) getActivity() ).onIVREngagementStarted( info );
		}
		else {
			handleRestClientError( httpStatus, data );
		}
	}

	@Override
	public void sendRequest() {
		MemberAppData memberAppData = MemberAppData.getInstance();
		IVREngagementInfo info = getArguments().getParcelable( IVR_ENGAGEMENT_INFO );
		// For an id "abc" the path is /restws/mem/entities/ivrEngagement/abc/startEngagement.
		String path = IVR_ENGAGEMENT_PATH + info.getEngagementId().getEncryptedId() + "/startEngagement";
		requestData( Utils.getOnlineCareBaseUrl( getActivity() ), path, RestClientService.PUT, memberAppData.getAccountKey(),
				memberAppData.getDeviceToken(), null );
	}
}
