package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.EngagementStatus;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Fragment for checking EngagementStatus
 */
public class EngagementStatusResponderFragment extends RestClientResponderFragment {

	private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";
	private static final String ENGAGEMENT_STATUS_PATH = "/engagementStatus/";
	private static final String ENGAGEMENT_INFO = "engagementInfo";
	protected static final String LOG_TAG = EngagementStatusResponderFragment.class.getName();

	public static EngagementStatusResponderFragment newInstance(EngagementInfo engagementInfo) {
		EngagementStatusResponderFragment fragment = new EngagementStatusResponderFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable(ENGAGEMENT_INFO, engagementInfo);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Called when this fragment's activity has been created and this
	 * fragment's view hierarchy instantiated.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Called only for its cast, so a host lacking the interface fails with ClassCastException
		// at creation time.
		getListener();
	}

	/**
	 * Make sure that the host will handle callbacks
	 * 
	 * @return the listener
	 * @throws ClassCastException
	 *             if the host does not support the correct interface
	 */
	public OnEngagementStatusListener getListener() {
		return (OnEngagementStatusListener)getActivity();
	}

	/**
	 * Interface that this fragment's host must support.
	 */
	public interface OnEngagementStatusListener {
		public void onEngagementStatus(EngagementStatus engagmentStatus);
	}

	/**
	 * We don't want ANY popups for this
	 */
	@Override
	public boolean showProgressDialog() {
		return false;
	}
	
	/**
	 * Handle the result from the engagement status URL.
	 * 
	 * @param responseCode
	 *            the HTTP code.
	 * @param responseData
	 *            the data returned by the service - an EngagementStatus as JSON on success.
	 * 
	 */
	@Override
	public void handleRestClientResult(int responseCode, String responseData) {
		LogUtil.d(LOG_TAG, "EngagmentStatusResponse: " + responseCode);
		EngagementStatus status = null;
		
		// The listener is always called. Failure is reported as an empty status with successful
		// set to false, not through handleRestClientError.
		if (responseCode == 200 && responseData != null) {
			Gson gson = new Gson();
			status = gson.fromJson(responseData, EngagementStatus.class);
			// Set after parsing, so any value in the JSON for this flag is replaced.
			status.setSuccessful(true);
		} else {
			status = new EngagementStatus();
			status.setSuccessful(false);
		}
		
		getListener().onEngagementStatus(status);
	}

	/**
	 * Request the status of the engagement stored in the arguments.
	 * 
	 */
	@Override
	public void sendRequest() {
		MemberAppData appData = MemberAppData.getInstance();
		EngagementInfo info = getArguments().getParcelable(ENGAGEMENT_INFO);
		String user = appData.getAccountKey();
		String password = appData.getDeviceToken();
		// Produces VIDYO_ENGAGEMENT_PATH, then the encrypted id, then "/engagementStatus/", which
		// keeps the trailing slash.
		String url = VIDYO_ENGAGEMENT_PATH + info.getEngagementId().getEncryptedId() +  ENGAGEMENT_STATUS_PATH;
		requestData(Utils.getOnlineCareBaseUrl(getActivity()), url, RestClientService.GET, user, password, null);
	}
}
