/*
 * Logs in the member of this device for one engagement without a password. The engagement id and
 * the device token go as POST parameters, and the app's anonymous credentials from resources fill
 * the slots that member calls fill with the account key and device token. On 200 the accountKey
 * from the JSON answer is stored in MemberAppData before the activity hears of success, so later
 * member requests can use it. A 401 or 403 is reported as failure, a 404 as error, and any other
 * status goes to the shared error handling.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AuthenticateForEngagementResponderFragment - authenticates the member of this device, by its device
 * token, for the engagement of a telehealth invite link. Success keeps the account key in
 * {@link MemberAppData}.
 */
public class AuthenticateForEngagementResponderFragment extends RestClientResponderFragment {

	private static final String AUTHENTICATE_PATH = "/restws/anon/commands/authenticateForEngagement";
	private static final String ENGAGEMENT_ID = "engagementId";

	public static AuthenticateForEngagementResponderFragment newInstance( String engagementId ) {
		AuthenticateForEngagementResponderFragment fragment = new AuthenticateForEngagementResponderFragment();
		Bundle args = new Bundle();
		args.putString( ENGAGEMENT_ID, engagementId );
		fragment.setArguments( args );
		return fragment;
	}

	public interface AuthenticateMemberForEngagementListener {
		void onMemberAuthenticationForEngagementSuccessful();

		void onMemberAuthenticationForEngagementFailed();

		void onMemberAuthenticationForEngagementError();
	}

	public AuthenticateMemberForEngagementListener getListener() {
		return (AuthenticateMemberForEngagementListener) getActivity();
	}

	@Override
	public void handleRestClientResult( int httpStatus, String data ) {
		if ( httpStatus == 200 && data != null ) {
			try {
				// Stored before the listener runs, so the activity can already read the new key
				// when it is called.
				MemberAppData.getInstance().setAccountKey( new JSONObject( data ).getString( "accountKey" ) );
			}
			catch ( JSONException e ) {
				// A 200 answer without an accountKey string, or with a body that is not JSON, ends
				// here as an unchecked exception rather than as a failure callback.
				throw new IllegalStateException( "authentication answer without accountKey", e );
			}
			getListener().onMemberAuthenticationForEngagementSuccessful();
		}
		// the device has no member, or one that the engagement is not for
		else if ( httpStatus == 401 || httpStatus == 403 ) {
			getListener().onMemberAuthenticationForEngagementFailed();
		}
		else if ( httpStatus == 404 ) {
			getListener().onMemberAuthenticationForEngagementError();
		}
		else {
			handleRestClientError( httpStatus, data );
		}
	}

	@Override
	public void sendRequest() {
		Bundle params = new Bundle();
		params.putString( ENGAGEMENT_ID, getArguments().getString( ENGAGEMENT_ID ) );
		params.putString( "deviceToken", MemberAppData.getInstance().getDeviceToken() );
		requestData( Utils.getOnlineCareBaseUrl( getActivity() ), AUTHENTICATE_PATH, RestClientService.POST,
				getString( R.string.online_care_anon_user ), getString( R.string.online_care_anon_password ), params );
	}
}
