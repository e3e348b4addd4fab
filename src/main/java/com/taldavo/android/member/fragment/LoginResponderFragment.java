package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LoginResponderFragment - logs the member in with e-mail and password; the server answers the account key
 * and the device token.
 */
public class LoginResponderFragment extends RestClientResponderFragment {

	private static final String LOGIN_PATH = "/restws/anon/commands/login";
	private static final String EMAIL = "email";
	private static final String PASSWORD = "password";

	public static LoginResponderFragment newInstance( String email, String password ) {
		LoginResponderFragment fragment = new LoginResponderFragment();
		Bundle args = new Bundle();
		args.putString( EMAIL, email );
		args.putString( PASSWORD, password );
		fragment.setArguments( args );
		return fragment;
	}

	public interface OnLoginListener {
		void onLoggedIn( String accountKey, String deviceToken );

		void onLoginFailed( RestClientError error );
	}

	public OnLoginListener getListener() {
		return (OnLoginListener) getActivity();
	}

	@Override
	public void handleRestClientResult( int httpStatus, String data ) {
		if ( httpStatus == 200 && data != null ) {
			try {
				JSONObject keys = new JSONObject( data );
				getListener().onLoggedIn( keys.getString( "accountKey" ), keys.getString( "deviceToken" ) );
			}
			catch ( JSONException e ) {
				throw new IllegalStateException( "login answer without keys", e );
			}
		}
		// a wrong e-mail or password is the member's error, not a pairing to undo
		else if ( ( httpStatus == 400 || httpStatus == 401 ) && data != null ) {
			getListener().onLoginFailed( new Gson().fromJson( data, RestClientError.class ) );
		}
		else {
			handleRestClientError( httpStatus, data );
		}
	}

	@Override
	public void sendRequest() {
		Bundle params = new Bundle( getArguments() );
		params.putString( "deviceToken", MemberAppData.getInstance().getDeviceToken() );
		requestData( Utils.getOnlineCareBaseUrl( getActivity() ), LOGIN_PATH, RestClientService.POST,
				getString( R.string.online_care_anon_user ), getString( R.string.online_care_anon_password ), params );
	}
}
