package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.IVREngagement.IVREngagementInfo;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.EngagementResource;
import com.taldavo.android.member.entities.engagement.Topic;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * IVREngagementResponderFragment - creates a phone visit: the provider calls the member back at the number
 * given in the intake.
 */
public class IVREngagementResponderFragment extends RestClientResponderFragment {

	private static final String IVR_ENGAGEMENT_PATH = "/restws/mem/entities/ivrEngagement/";
	private static final String PROVIDER = "provider";
	private static final String ENGAGEMENT = "engagement";

	public static IVREngagementResponderFragment newInstance( Provider provider, EngagementResource engagementResource ) {
		IVREngagementResponderFragment fragment = new IVREngagementResponderFragment();
		Bundle args = new Bundle();
		args.putParcelable( PROVIDER, provider );
		args.putParcelable( ENGAGEMENT, engagementResource );
		fragment.setArguments( args );
		return fragment;
	}

	public interface OnIVREngagementCreatedListener {
		void onIVREngagementCreated( IVREngagementInfo ivrEngagementInfo );

		void onIVREngagementCreatedError( IVREngagementInfo ivrEngagementInfo, RestClientErrorReason error );
	}

	public OnIVREngagementCreatedListener getListener() {
		return (OnIVREngagementCreatedListener) getActivity();
	}

	@Override
	public void handleRestClientResult( int httpStatus, String data ) {
		Gson gson = new Gson();
		Provider provider = getArguments().getParcelable( PROVIDER );
		if ( ( httpStatus == 200 || httpStatus == 201 ) && data != null ) {
			IVREngagementInfo info = gson.fromJson( data, IVREngagementInfo.class );
			info.setProvider( provider );
			getListener().onIVREngagementCreated( info );
		}
		else if ( ( httpStatus == 400 || httpStatus == 410 ) && data != null
				&& gson.fromJson( data, RestClientError.class ).getOlcError() == RestClientErrorReason.PROVIDER_OFFLINE ) {
			// the listener acts on an offline provider; any other refusal is shown as an error
			IVREngagementInfo info = new IVREngagementInfo();
			info.setProvider( provider );
			getListener().onIVREngagementCreatedError( info, RestClientErrorReason.PROVIDER_OFFLINE );
		}
		else {
			handleRestClientError( httpStatus, data );
		}
	}

	@Override
	public void sendRequest() {
		MemberAppData memberAppData = MemberAppData.getInstance();
		Provider provider = getArguments().getParcelable( PROVIDER );
		EngagementResource resource = getArguments().getParcelable( ENGAGEMENT );
		Bundle params = new Bundle();
		params.putString( "providerId", provider.getId().getEncryptedId() );
		params.putString( "dependentId", resource.getDependentId() );
		ArrayList<String> topicIds = new ArrayList<String>();
		for ( Topic topic : resource.getTopics() ) {
			if ( topic.isSelected() ) {
				topicIds.add( topic.getId().getEncryptedId() );
			}
		}
		params.putStringArray( "engagementTopicIds", topicIds.toArray( new String[topicIds.size()] ) );
		params.putString( "engagementTopic", resource.getOtherTopic() );
		if ( resource.getTriageIntake() != null && resource.getTriageAnswers() != null ) {
			params.putString( "triageIntakeId", resource.getTriageIntake().getId().getEncryptedId() );
			params.putStringArray( "triageIntakeAnswers", resource.getTriageAnswers().toArray( new String[0] ) );
		}
		if ( resource.getLegalEntity() == null && resource.getPrivacyDisclaimer() != null ) {
			params.putStringArray( "disclaimerIds", new String[] { resource.getPrivacyDisclaimer().getId().getEncryptedId() } );
		}
		params.putString( "callback", resource.getPhoneNumber() );
		params.putString( "shareHealthSummary", Boolean.toString( resource.isShareHealthSummary() ) );
		params.putString( "emailSummary", Boolean.toString( resource.isEmailSummary() ) );
		params.putString( "feedbackAnswer", resource.getFeedbackAnswer() );
		requestData( Utils.getOnlineCareBaseUrl( getActivity() ), IVR_ENGAGEMENT_PATH, RestClientService.POST, memberAppData.getAccountKey(),
				memberAppData.getDeviceToken(), params );
	}
}
