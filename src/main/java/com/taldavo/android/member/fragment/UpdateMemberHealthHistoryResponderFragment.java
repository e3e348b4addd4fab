/*
 * Sends the encrypted ids of the current conditions and the current allergies as two string
 * arrays, in a PUT on a path MemberDataPaths builds from the dependent. On success the hosting
 * activity, which must implement OnMemberHealthHistoryUpdatedListener, is only told, and the body
 * is not read.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.Allergies;
import com.taldavo.android.member.entities.engagement.Conditions;
import com.taldavo.android.member.entities.engagement.HealthHistoryItem;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

import java.util.ArrayList;

/**
 * UpdateMemberHealthHistoryResponderFragment - saves which conditions and allergies the member, or a
 * dependent, has.
 */
public class UpdateMemberHealthHistoryResponderFragment extends RestClientResponderFragment {

	private static final String DEPENDENT = "dependent";
	private static final String CONDITIONS = "conditions";
	private static final String ALLERGIES = "allergies";

	public static UpdateMemberHealthHistoryResponderFragment newInstance( Dependent dependent, Conditions conditions,
			Allergies allergies ) {
		UpdateMemberHealthHistoryResponderFragment fragment = new UpdateMemberHealthHistoryResponderFragment();
		Bundle args = new Bundle();
		args.putParcelable( DEPENDENT, dependent );
		args.putParcelable( CONDITIONS, conditions );
		args.putParcelable( ALLERGIES, allergies );
		fragment.setArguments( args );
		return fragment;
	}

	public interface OnMemberHealthHistoryUpdatedListener {
		void onMemberHealthHistoryUpdated();
	}

	@Override
	public void handleRestClientResult( int httpStatus, String data ) {
		// Both 200 and 204 count as saved; anything else goes to handleRestClientError with the
		// status and body.
		if ( httpStatus == 200 || httpStatus == 204 ) {
			( (OnMemberHealthHistoryUpdatedListener) getActivity() ).onMemberHealthHistoryUpdated();
		}
		else {
			handleRestClientError( httpStatus, data );
		}
	}

	/**
	 * The ids of the items that are current.
	 */
	private static String[] currentIds( ArrayList<HealthHistoryItem> items ) {
		// Items that are not current are dropped, so three conditions of which two are current
		// give an array of two ids, and a list with none current gives an empty array.
		ArrayList<String> ids = new ArrayList<String>();
		for ( HealthHistoryItem item : items ) {
			if ( item.isCurrent() ) {
				ids.add( item.getId().getEncryptedId() );
			}
		}
		// The array keeps the order of the items.
		return ids.toArray( new String[ids.size()] );
	}

	@Override
	public void sendRequest() {
		MemberAppData memberAppData = MemberAppData.getInstance();
		Conditions conditions = getArguments().getParcelable( CONDITIONS );
		Allergies allergies = getArguments().getParcelable( ALLERGIES );
		Bundle params = new Bundle();
		// Both the conditions and the allergies must be in the arguments, since their lists are
		// read without a null check.
		params.putStringArray( CONDITIONS, currentIds( conditions.getConditions() ) );
		params.putStringArray( ALLERGIES, currentIds( allergies.getAllergies() ) );
		Dependent dependent = getArguments().getParcelable( DEPENDENT );
		requestData( Utils.getOnlineCareBaseUrl( getActivity() ), MemberDataPaths.of( dependent, "healthHistory" ), RestClientService.PUT,
				memberAppData.getAccountKey(), memberAppData.getDeviceToken(), params );
	}
}
