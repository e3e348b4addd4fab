package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.practices.Practices;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * PracticesResponderFragment - fragment that handles communication between the REST ws client and the UI entities.
 * This handles the call to Get Practices
 * 
 */
@SuppressWarnings( "javadoc" )
public class PracticesResponderFragment extends RestClientResponderFragment {

	/**
	 * Appended to the online-care base URL. The request authenticates with the account key as user
	 * and the device token as password.
	 */
	private static final String PRACTICES_PATH = "/restws/mem/entities/member/practices";

	public PracticesResponderFragment() {
		super();
	}

	public static PracticesResponderFragment newInstance() {
		PracticesResponderFragment fragment = new PracticesResponderFragment();
		return fragment;
	}

	/**
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		// Calling getListener() here makes a host activity that does not implement
		// OnPracticesUpdatedListener fail with ClassCastException when it attaches, rather than
		// later when results arrive.
		super.onActivityCreated( savedInstanceState );
		getListener();
	}

	/**
	 * 
	 * Callback interface that indicates when the list of all practices has been updated
	 * 
	 */
	public interface OnPracticesUpdatedListener {
		void onPracticesUpdated( Practices practices );
	}

	public OnPracticesUpdatedListener getListener() {
		return (OnPracticesUpdatedListener) getActivity();
	}

	/**
	 * @see com.taldavo.android.member.fragment.RestClientResponderFragment#cacheResult(Integer)
	 */
	@Override
	public boolean cacheResult( Integer code ) {
		boolean cache = false;
		// Only a 200 result is kept after delivery, so a re-created activity gets the practices
		// again without a second request.
		if ( code != null && code.equals( 200 ) ) {
			cache = true;
		}
		return cache;
	}

	@Override
	public void handleRestClientResult( int httpStatus, String data ) {

		if ( ( httpStatus == 200 ) && ( data != null ) ) {
			// Create a Gson instance to deserialize the RestWS JSON response
			Gson gson = new Gson();
			Practices practices = gson.fromJson( data, Practices.class );
			// The flag is true only for two or more practices; one practice sets it false.
			MemberAppData.getInstance().setHasMultiplePractices( practices.getPractices().length > 1 );

			getListener().onPracticesUpdated( practices );
		}
		else {
			handleRestClientError( httpStatus, data );
		}
	}

	@Override
	public void sendRequest() {
		Bundle params = new Bundle();
		MemberAppData memberAppData = MemberAppData.getInstance();
		String accountKey = memberAppData.getAccountKey();
		String deviceToken = memberAppData.getDeviceToken();
		// Without an account key no request is sent, so requestStatus stays null and a later call
		// can still send.
		if ( accountKey != null ) {
			requestData( Utils.getOnlineCareBaseUrl( getActivity() ), PRACTICES_PATH, RestClientService.GET,
					accountKey, deviceToken, params );
		}
	}
}
