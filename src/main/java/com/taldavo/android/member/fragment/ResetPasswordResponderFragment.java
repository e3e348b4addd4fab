package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.enrollment.NewAccount;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ResetPasswordResponderFragment - asks for a password reset link for the member that the e-mail, last
 * name and date of birth identify.
 */
public class ResetPasswordResponderFragment extends RestClientResponderFragment {

	private static final String RESET_PASSWORD_PATH = "/restws/anon/commands/resetPassword";
	private static final String EMAIL = "email";
	private static final String LAST_NAME = "lastName";
	private static final String DOB = "dob";

	public static ResetPasswordResponderFragment newInstance( NewAccount account ) {
		ResetPasswordResponderFragment fragment = new ResetPasswordResponderFragment();
		Bundle args = new Bundle();
		args.putString( EMAIL, account.getEmail() );
		args.putString( LAST_NAME, account.getLastName() );
		args.putString( DOB, account.getDob() );
		fragment.setArguments( args );
		return fragment;
	}

	public interface ResetPasswordListener {
		void onResetPassword( String linkTimeToLive );

		void onResetPasswordError();
	}

	public ResetPasswordListener getListener() {
		return (ResetPasswordListener) getActivity();
	}

	@Override
	public void handleRestClientResult( int httpStatus, String data ) {
		if ( httpStatus == 200 && data != null ) {
			try {
				getListener().onResetPassword( new JSONObject( data ).getString( "linkTimeToLive" ) );
			}
			catch ( JSONException e ) {
				throw new IllegalStateException( "reset password answer without linkTimeToLive", e );
			}
		}
		else if ( httpStatus == 400 || httpStatus == 404 ) {
			getListener().onResetPasswordError();
		}
		else {
			handleRestClientError( httpStatus, data );
		}
	}

	@Override
	public void sendRequest() {
		requestData( Utils.getOnlineCareBaseUrl( getActivity() ), RESET_PASSWORD_PATH, RestClientService.POST,
				getString( R.string.online_care_anon_user ), getString( R.string.online_care_anon_password ),
				new Bundle( getArguments() ) );
	}
}
