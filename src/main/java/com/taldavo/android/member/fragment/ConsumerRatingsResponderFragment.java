/*
 * Sends the member's two ratings of a finished visit, one for the provider and one for the
 * engagement, with a PUT to the engagement's consumerRatings path. newInstance keeps the
 * EngagementInfo and both ratings as fragment arguments, and sendRequest turns the ratings into
 * decimal strings for the parameters. On 200 or 204 the activity gets the status and the
 * engagement rating it sent, read back from the arguments rather than from the reply. Any other
 * status goes to the shared error handling.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

/**
 * ConsumerRatingsResponderFragment - sends the member's ratings of the provider and of the visit.
 */
public class ConsumerRatingsResponderFragment extends RestClientResponderFragment {

	private static final String ENGAGEMENT_PATH = "/restws/mem/entities/engagement/";
	private static final String ENGAGEMENT_INFO = "engagementInfo";
	private static final String PROVIDER_RATING = "providerRating";
	private static final String ENGAGEMENT_RATING = "engagementRating";

	public static ConsumerRatingsResponderFragment newInstance( EngagementInfo engagementInfo, int providerRating,
			int engagementRating ) {
		ConsumerRatingsResponderFragment fragment = new ConsumerRatingsResponderFragment();
		Bundle args = new Bundle();
		args.putParcelable( ENGAGEMENT_INFO, engagementInfo );
		args.putInt( PROVIDER_RATING, providerRating );
		args.putInt( ENGAGEMENT_RATING, engagementRating );
		fragment.setArguments( args );
		return fragment;
	}

	public interface OnConsumerRatingsListener {
		void onConsumerRatings( int status, int engagementRating );
	}

	@Override
	public void handleRestClientResult( int httpStatus, String data ) {
		// The reply body is not read, so a 204 with no body counts the same as a 200.
		if ( httpStatus == 200 || httpStatus == 204 ) {
			( (OnConsumerRatingsListener) getActivity() ).onConsumerRatings( httpStatus, getArguments().getInt( ENGAGEMENT_RATING ) );
		}
		else {
			handleRestClientError( httpStatus, data );
		}
	}

	@Override
	public void sendRequest() {
		MemberAppData memberAppData = MemberAppData.getInstance();
		EngagementInfo engagementInfo = getArguments().getParcelable( ENGAGEMENT_INFO );
		Bundle params = new Bundle();
		// Integer.toString gives plain decimal text, so a rating of 4 goes as "4" and -1 as "-1",
		// and no range check happens here.
		params.putString( PROVIDER_RATING, Integer.toString( getArguments().getInt( PROVIDER_RATING ) ) );
		params.putString( ENGAGEMENT_RATING, Integer.toString( getArguments().getInt( ENGAGEMENT_RATING ) ) );
		String path = ENGAGEMENT_PATH + engagementInfo.getEngagementId().getEncryptedId() + "/consumerRatings";
		requestData( Utils.getOnlineCareBaseUrl( getActivity() ), path, RestClientService.PUT, memberAppData.getAccountKey(),
				memberAppData.getDeviceToken(), params );
	}
}
