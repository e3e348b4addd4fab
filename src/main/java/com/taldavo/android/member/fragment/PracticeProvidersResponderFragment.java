package com.taldavo.android.member.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.PracticeProviders;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * PracticeProvidersResponderFragment - gets the providers of a practice for the member's state and
 * language: online, on-demand specialties and offline, or those whose names match a search text.
 */
public class PracticeProvidersResponderFragment extends RestClientResponderFragment {

	private static final String PRACTICE_PATH = "/restws/mem/entities/practice/";
	private static final String PRACTICE = "practice";
	private static final String STATE = "state";
	private static final String SEARCH_TEXT = "searchText";

	public static PracticeProvidersResponderFragment newInstance( Practice practice, String state ) {
		return newInstance( practice, state, null );
	}

	public static PracticeProvidersResponderFragment newInstance( Practice practice, String state, String searchText ) {
		PracticeProvidersResponderFragment fragment = new PracticeProvidersResponderFragment();
		Bundle args = new Bundle();
		args.putParcelable( PRACTICE, practice );
		args.putString( STATE, state );
		args.putString( SEARCH_TEXT, searchText );
		fragment.setArguments( args );
		return fragment;
	}

	public interface OnPracticeProvidersUpdatedListener {
		void onPracticeProvidersUpdated( PracticeProviders practiceProviders, String searchText );
	}

	/**
	 * A 200 result is kept, so a re-created screen gets the providers again without a second request.
	 */
	@Override
	public boolean cacheResult( Integer code ) {
		return code != null && code == 200;
	}

	@Override
	public void handleRestClientResult( int httpStatus, String data ) {
		if ( httpStatus == 200 && data != null ) {
			( (OnPracticeProvidersUpdatedListener) getActivity() ).onPracticeProvidersUpdated(
					new Gson().fromJson( data, PracticeProviders.class ), getArguments().getString( SEARCH_TEXT ) );
		}
		else {
			handleRestClientError( httpStatus, data );
		}
	}

	@Override
	public void sendRequest() {
		MemberAppData memberAppData = MemberAppData.getInstance();
		Practice practice = getArguments().getParcelable( PRACTICE );
		Bundle params = new Bundle();
		params.putString( STATE, getArguments().getString( STATE ) );
		String languageSpoken = memberAppData.getLanguageKey( true );
		if ( !TextUtils.isEmpty( languageSpoken ) ) {
			params.putString( "languageSpoken", languageSpoken );
		}
		String searchText = getArguments().getString( SEARCH_TEXT );
		if ( !TextUtils.isEmpty( searchText ) ) {
			params.putString( SEARCH_TEXT, searchText );
		}
		String path = PRACTICE_PATH + practice.getId().getEncryptedId() + "/providers";
		requestData( Utils.getOnlineCareBaseUrl( getActivity() ), path, RestClientService.GET, memberAppData.getAccountKey(),
				memberAppData.getDeviceToken(), params );
	}
}
