/*
 * Checks whether an e-mail address belongs to a member, with a GET that has the address as its
 * parameter and the app's anonymous credentials from resources. A 200 reports the address as
 * found, echoing the one that newInstance stored. A 404 or 400 with a body reports not found, with
 * the server's error parsed into RestClientError, and any other status goes to the shared error
 * handling.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * FindMemberResponderFragment - looks up the member of an e-mail address, for a forgotten password.
 */
public class FindMemberResponderFragment extends RestClientResponderFragment {

	private static final String FIND_MEMBER_PATH = "/restws/anon/entities/member/find";
	private static final String EMAIL = "email";

	public static FindMemberResponderFragment newInstance( String email ) {
		FindMemberResponderFragment fragment = new FindMemberResponderFragment();
		Bundle args = new Bundle();
		args.putString( EMAIL, email );
		fragment.setArguments( args );
		return fragment;
	}

	public interface ForgotPasswordFindMemberListener {
		void onForgotPasswordFindMemberFound( String email );

		void onForgotPasswordFindMemberNotFound( RestClientError error );
	}

	public ForgotPasswordFindMemberListener getListener() {
		return (ForgotPasswordFindMemberListener) getActivity();
	}

	@Override
	public void handleRestClientResult( int httpStatus, String data ) {
		// Any 200 counts as found, and the body is not read.
		if ( httpStatus == 200 ) {
			getListener().onForgotPasswordFindMemberFound( getArguments().getString( EMAIL ) );
		}
		else if ( ( httpStatus == 404 || httpStatus == 400 ) && data != null ) {
			getListener().onForgotPasswordFindMemberNotFound( new Gson().fromJson( data, RestClientError.class ) );
		}
		else {
			handleRestClientError( httpStatus, data );
		}
	}

	@Override
	public void sendRequest() {
		Bundle params = new Bundle();
		params.putString( EMAIL, getArguments().getString( EMAIL ) );
		requestData( Utils.getOnlineCareBaseUrl( getActivity() ), FIND_MEMBER_PATH, RestClientService.GET,
				getString( R.string.online_care_anon_user ), getString( R.string.online_care_anon_password ), params );
	}
}
