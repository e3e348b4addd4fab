package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Fragment for reporting back whether an engagement is free and cost info.
 */

public class GetEngagementCostResponderFragment extends RestClientResponderFragment {

	private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";
	private static final String CALCULATE_COST = "/calculateCost";

	/**
	 * newInstance, sendRequest and mergeEngagementInfo must all use this same constant for the
	 * arguments to be found.
	 */
	private static final String ENGAGEMENT_INFO = "enagegementInfo";

	protected static final String LOG_TAG = GetEngagementCostResponderFragment.class.getName();

	
	/**
	 * Create an instance of this fragment, storing the pertinent EngagementInfo.
	 * @param engagementInfo the EngagementInfo
	 * @return a fragment instance
	 */
	public static GetEngagementCostResponderFragment newInstance(EngagementInfo engagementInfo) {
		GetEngagementCostResponderFragment fragment = new GetEngagementCostResponderFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable(ENGAGEMENT_INFO, engagementInfo);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Called when this fragment's activity has been created and this fragment's view hierarchy instantiated.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListener();
	}

	/**
	 * Make sure that the host will handle callbacks
	 * 
	 * @return the listener
	 * @throws ClassCastException if the host does not support the correct interface
	 */
	public OnGetEngagementCostListener getListener() {
		return (OnGetEngagementCostListener)getActivity();
	}

	/**
	 * Interface that this fragment's host must support.
	 */
	public interface OnGetEngagementCostListener {
		public void onGetEngagementCost(EngagementInfo engagementInfo);
		
		public void onGetEngagementCostError(EngagementInfo engagementInfo, RestClientErrorReason error);
	}
	
	/**
	 * Handle the result from the calculate cost URL.
	 * 
	 * @param responseCode the HTTP code.
	 * @param responseData the data returned by the service - an EngagementInfo as JSON if 200, a RestClientError as JSON if 400
	 * 
	 */
	@Override
	public void handleRestClientResult(int responseCode, String responseData) {
		if(responseCode == 200) {
			Gson gson = new Gson();
			EngagementInfo engagementInfo = gson.fromJson(responseData, EngagementInfo.class);
			// The server's EngagementInfo lacks the locally chosen practice, provider, dependent,
			// sharing flag and callback, so those are copied in before the callback.
			mergeEngagementInfo(engagementInfo);
			getListener().onGetEngagementCost(engagementInfo);
		} else if(responseCode == 400 && responseData != null) {
			Gson gson = new Gson();
			RestClientError error = gson.fromJson(responseData, RestClientError.class);
			if(error != null && error.getOlcError() != null) {
				// The error callback gets a fresh EngagementInfo that holds only the fields copied
				// from the arguments and no server cost data.
				EngagementInfo engagementInfo = new EngagementInfo();
				RestClientErrorReason reason = error.getOlcError();
				mergeEngagementInfo(engagementInfo);
				getListener().onGetEngagementCostError(engagementInfo, reason);
			} else {
				handleRestClientError(responseCode, responseData);
			}
		} else {
			handleRestClientError(responseCode, responseData);
		}
	}

	/**
	 * Make the request.
	 */
	@Override
	public void sendRequest() {
		EngagementInfo engagementInfo = getArguments().getParcelable(ENGAGEMENT_INFO);
		MemberAppData appData = MemberAppData.getInstance();
		String user = appData.getAccountKey();
		String password = appData.getDeviceToken();
		// Produces VIDYO_ENGAGEMENT_PATH, then the encrypted engagement id, then "/calculateCost".
		String url = VIDYO_ENGAGEMENT_PATH + engagementInfo.getEngagementId().getEncryptedId() + CALCULATE_COST;
		requestData(Utils.getOnlineCareBaseUrl(getActivity()), url, RestClientService.GET, user, password, null);
	}
	
	/**
	 * Copy the original info stored in the arguments into the EngagementInfo built from the server response.
	 * 
	 * @param engagementInfo the EngagementInfo to fill in
	 */
	private void mergeEngagementInfo(EngagementInfo engagementInfo) {
		// Exactly these five fields are copied, and they overwrite any values the server sent for
		// them. All other fields keep what was parsed.
		EngagementInfo oldEngagementInfo = getArguments().getParcelable(ENGAGEMENT_INFO);
		engagementInfo.setPractice(oldEngagementInfo.getPractice());
		engagementInfo.setProvider(oldEngagementInfo.getProvider());
		engagementInfo.setDependent(oldEngagementInfo.getDependent());
		engagementInfo.setShareHealthSummary(oldEngagementInfo.isShareHealthSummary());
		engagementInfo.setCallback(oldEngagementInfo.getCallback());
	}
}
