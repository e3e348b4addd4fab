package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * GetAccountInfoResponderFragment - gets the member of the account, keeps it and the member's state in
 * {@link MemberAppData}, and tells the trackers who the user is.
 */
public class GetAccountInfoResponderFragment extends RestClientResponderFragment {

	private static final String MEMBER_PATH = "/restws/mem/entities/member";
	private static final String ACCOUNT_KEY = "accountKey";

	public static GetAccountInfoResponderFragment newInstance( String accountKey ) {
		GetAccountInfoResponderFragment fragment = new GetAccountInfoResponderFragment();
		Bundle args = new Bundle();
		args.putString( ACCOUNT_KEY, accountKey );
		fragment.setArguments( args );
		return fragment;
	}

	public interface OnAccountInfoRetrievedListener {
		void onAccountInfoRetrieved( Member member );
	}

	public OnAccountInfoRetrievedListener getListener() {
		return (OnAccountInfoRetrievedListener) getActivity();
	}

	@Override
	public void handleRestClientResult( int httpStatus, String data ) {
		if ( httpStatus == 200 && data != null ) {
			Member member = new Gson().fromJson( data, Member.class );
			MemberAppData memberAppData = MemberAppData.getInstance();
			memberAppData.setMemberInfo( member );
			memberAppData.setStateCode( member.getStateCode() );
			EventTrackerCollection eventTrackers = memberAppData.getEventTrackerCollection();
			if ( eventTrackers != null ) {
				eventTrackers.setUserId( member );
			}
			getListener().onAccountInfoRetrieved( member );
		}
		else {
			handleRestClientError( httpStatus, data );
		}
	}

	@Override
	public void sendRequest() {
		requestData( Utils.getOnlineCareBaseUrl( getActivity() ), MEMBER_PATH, RestClientService.GET,
				getArguments().getString( ACCOUNT_KEY ), MemberAppData.getInstance().getDeviceToken(), null );
	}
}
