package com.taldavo.android.member.fragment;

import android.os.Handler;

import com.taldavo.android.member.entities.Branding;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MemberUpdatesPollingResponderFragment - asks for the member's updates (the count of unread messages) at
 * the branding's polling interval, as long as its screen lives. Nothing waits for it.
 */
public class MemberUpdatesPollingResponderFragment extends RestClientResponderFragment {

	private static final String UPDATES_PATH = "/restws/mem/entities/member/updates";

	private final Handler handler = new Handler();
	private final Runnable poll = new Runnable() {
		@Override
		public void run() {
			resetRequestStatus();
			sendRequest();
		}
	};

	@Override
	public boolean showProgressDialog() {
		return false;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks( poll );
		super.onDestroy();
	}

	@Override
	public void handleRestClientResult( int httpStatus, String data ) {
		MemberAppData memberAppData = MemberAppData.getInstance();
		if ( httpStatus == 200 && data != null ) {
			try {
				memberAppData.setUnreadMsgTotal( new JSONObject( data ).getString( "unreadMessageCount" ) );
				memberAppData.setLastPollResponseTimeStamp( System.currentTimeMillis() );
			}
			catch ( JSONException e ) {
				throw new IllegalStateException( "member updates without unreadMessageCount", e );
			}
		}
		Branding branding = memberAppData.getBranding();
		handler.postDelayed( poll, ( branding == null ? new Branding() : branding ).getPollingInterval() * 1000L );
	}

	@Override
	public void sendRequest() {
		MemberAppData memberAppData = MemberAppData.getInstance();
		if ( memberAppData.getAccountKey() != null ) {
			requestData( Utils.getOnlineCareBaseUrl( getActivity() ), UPDATES_PATH, RestClientService.GET, memberAppData.getAccountKey(),
					memberAppData.getDeviceToken(), null );
		}
	}
}
