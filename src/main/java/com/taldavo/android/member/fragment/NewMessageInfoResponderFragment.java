package com.taldavo.android.member.fragment;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.contacts.Contacts;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * NewMessageInfoResponderFragment - gets the contacts that the member can write a new message to.
 */
public class NewMessageInfoResponderFragment extends RestClientResponderFragment {

	private static final String CONTACTS_PATH = "/restws/mem/entities/secureMessages/contacts";

	public interface OnContactInfoUpdatedListener {
		void onContactInfoUpdated( Contacts contacts );
	}

	@Override
	public void handleRestClientResult( int httpStatus, String data ) {
		if ( httpStatus == 200 ) {
			( (OnContactInfoUpdatedListener) getActivity() ).onContactInfoUpdated(
					data == null ? null : new Gson().fromJson( data, Contacts.class ) );
		}
		else {
			handleRestClientError( httpStatus, data );
		}
	}

	@Override
	public void sendRequest() {
		MemberAppData memberAppData = MemberAppData.getInstance();
		requestData( Utils.getOnlineCareBaseUrl( getActivity() ), CONTACTS_PATH, RestClientService.GET, memberAppData.getAccountKey(),
				memberAppData.getDeviceToken(), null );
	}
}
