/*
 * Sends the member's answer to a visit's feedback question to the server with a PUT, and tells the
 * hosting activity when the server accepts it. newInstance stores the encrypted engagement id, the
 * question and the answer as fragment arguments. sendRequest later reads them back, puts the
 * question and answer in the request parameters and puts the id into the path. A 200 or 204 reply
 * calls the activity's listener, and any other status goes to the shared error handling.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

/**
 * AnswerConsumerFeedbackQuestionResponderFragment - sends the member's answer to the feedback question of a visit.
 */
public class AnswerConsumerFeedbackQuestionResponderFragment extends RestClientResponderFragment {

	private static final String ENGAGEMENT_PATH = "/restws/mem/entities/engagement/";
	private static final String ENGAGEMENT_ID = "engagementId";
	private static final String FEEDBACK_QUESTION = "feedbackQuestion";
	private static final String FEEDBACK_ANSWER = "feedbackAnswer";

	public static AnswerConsumerFeedbackQuestionResponderFragment newInstance( String encryptedEngagementId,
			String feedbackQuestion, String feedbackAnswer ) {
		AnswerConsumerFeedbackQuestionResponderFragment fragment = new AnswerConsumerFeedbackQuestionResponderFragment();
		Bundle args = new Bundle();
		args.putString( ENGAGEMENT_ID, encryptedEngagementId );
		args.putString( FEEDBACK_QUESTION, feedbackQuestion );
		args.putString( FEEDBACK_ANSWER, feedbackAnswer );
		fragment.setArguments( args );
		return fragment;
	}

	public interface OnConsumerFeedbackUpdatedListener {
		void onConsumerFeedbackUpdated();
	}

	@Override
	public void handleRestClientResult( int httpStatus, String data ) {
		// The hosting activity must implement OnConsumerFeedbackUpdatedListener, or the cast fails
		// with ClassCastException.
		if ( httpStatus == 200 || httpStatus == 204 ) {
			( (OnConsumerFeedbackUpdatedListener) getActivity() ).onConsumerFeedbackUpdated();
		}
		else {
			handleRestClientError( httpStatus, data );
		}
	}

	@Override
	public void sendRequest() {
		MemberAppData memberAppData = MemberAppData.getInstance();
		Bundle params = new Bundle();
		params.putString( FEEDBACK_QUESTION, getArguments().getString( FEEDBACK_QUESTION ) );
		params.putString( FEEDBACK_ANSWER, getArguments().getString( FEEDBACK_ANSWER ) );
		// For the id abc the path is /restws/mem/entities/engagement/abc/consumerFeedback, with
		// the id put in as given and no URL encoding.
		String path = ENGAGEMENT_PATH + getArguments().getString( ENGAGEMENT_ID ) + "/consumerFeedback";
		requestData( Utils.getOnlineCareBaseUrl( getActivity() ), path, RestClientService.PUT, memberAppData.getAccountKey(),
				memberAppData.getDeviceToken(), params );
	}
}
