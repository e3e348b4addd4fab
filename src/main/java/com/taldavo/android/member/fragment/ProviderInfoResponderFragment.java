/*
 * Fetches the detailed info for one provider and hands it to the host activity. newInstance stores
 * the Provider as a parcelable argument. When the base class calls sendRequest, it builds the info
 * path from the provider's encrypted id and sends a GET with the account key and device token as
 * basic-auth credentials. A 200 with a body is parsed with Gson and passed to
 * OnProviderInfoUpdatedListener; any other result goes to the base class's error handling.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * ProviderInfoResponderFragment - fragment that handles communication between the REST ws client and the UI entities.
 * This handles the call to Get Provider Info
 * 
 */
@SuppressWarnings("javadoc")
public class ProviderInfoResponderFragment extends RestClientResponderFragment {

	private static final String MEM_PROVIDER_PATH = "/restws/mem/entities/provider/";
	/**
	 * Argument key under which newInstance stores the Provider that sendRequest reads back, so the
	 * fragment must be created through newInstance.
	 */
	private static final String PROVIDER = "provider";
	private static final String INFO_PATH = "/info";

	public ProviderInfoResponderFragment() {
		super();
	}

	public static ProviderInfoResponderFragment newInstance( Provider provider ) {
		ProviderInfoResponderFragment fragment = new ProviderInfoResponderFragment();
		Bundle args = new Bundle();
		args.putParcelable( PROVIDER, provider );
		fragment.setArguments( args );
		return fragment;
	}

	/**
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );
		// The returned listener is discarded; calling getListener casts the activity now, so a
		// host that doesn't implement OnProviderInfoUpdatedListener fails with ClassCastException
		// here rather than when the result arrives.
		getListener();
	}

	/**
	 * 
	 * Callback interface that indicates when the provider info has been updated
	 * 
	 */
	public interface OnProviderInfoUpdatedListener {
		void onProviderInfoUpdated( ProviderInfo info );
	}

	public OnProviderInfoUpdatedListener getListener() {
		return (OnProviderInfoUpdatedListener) getActivity();
	}

	@Override
	public void handleRestClientResult( int httpStatus, String data ) {

		// The base class turns an empty body into null, so a 200 with no body is routed to the
		// error handler.
		if ( ( httpStatus == 200 ) && ( data != null ) ) {
			// Create a Gson instance to deserialize the RestWS JSON response
			Gson gson = new Gson();
			ProviderInfo providerInfo = gson.fromJson( data, ProviderInfo.class );
			getListener().onProviderInfoUpdated( providerInfo );
		}
		else {
			handleRestClientError( httpStatus, data );
		}
	}

	@Override
	public void sendRequest() {
		Provider provider = getArguments().getParcelable( PROVIDER );
		String moreDataId = getResources().getString( R.string.home_loadMore );
		// A provider whose encrypted id equals the home_loadMore string sends nothing, and
		// requestStatus stays null.
		if ( !provider.getId().getEncryptedId().equals( moreDataId ) ) {
			MemberAppData memberAppData = MemberAppData.getInstance();
			String providerId = provider.getId().getEncryptedId();
			String accountKey = memberAppData.getAccountKey();
			if ( accountKey != null ) {
				// For an encrypted id "abc" the path is "/restws/mem/entities/provider/abc/info".
				String path = MEM_PROVIDER_PATH + providerId + INFO_PATH;
				String user = accountKey;
				String password = memberAppData.getDeviceToken();
				// Null params means the service intent carries no EXTRA_PARAMS extra.
				requestData( Utils.getOnlineCareBaseUrl( getActivity() ), path, RestClientService.GET, user, password,
						null );
			}
		}
	}
}
