package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HealthPlanCardImageResponderFragment - gets the picture of a health plan's card, as Base64.
 */
public class HealthPlanCardImageResponderFragment extends RestClientResponderFragment {

	private static final String HEALTH_PLAN_PATH = "/restws/mem/entities/healthPlan/";
	private static final String HEALTH_PLAN_ID = "healthPlanId";

	public static HealthPlanCardImageResponderFragment newInstance( String encryptedHealthPlanId ) {
		HealthPlanCardImageResponderFragment fragment = new HealthPlanCardImageResponderFragment();
		Bundle args = new Bundle();
		args.putString( HEALTH_PLAN_ID, encryptedHealthPlanId );
		fragment.setArguments( args );
		return fragment;
	}

	public interface OnHealthPlanCardImageRetrievedListener {
		void onHealthPlanCardImageRetrieved( String healthPlanCardImage );
	}

	@Override
	public void handleRestClientResult( int httpStatus, String data ) {
		if ( httpStatus == 200 && data != null ) {
			try {
				( (OnHealthPlanCardImageRetrievedListener) getActivity() )
						.onHealthPlanCardImageRetrieved( new JSONObject( data ).getString( "cardImage" ) );
			}
			catch ( JSONException e ) {
				throw new IllegalStateException( "card image answer without cardImage", e );
			}
		}
		else {
			handleRestClientError( httpStatus, data );
		}
	}

	@Override
	public void sendRequest() {
		MemberAppData memberAppData = MemberAppData.getInstance();
		String path = HEALTH_PLAN_PATH + getArguments().getString( HEALTH_PLAN_ID ) + "/cardImage";
		requestData( Utils.getOnlineCareBaseUrl( getActivity() ), path, RestClientService.GET, memberAppData.getAccountKey(),
				memberAppData.getDeviceToken(), null );
	}
}
