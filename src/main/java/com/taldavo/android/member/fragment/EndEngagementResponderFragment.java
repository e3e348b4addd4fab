package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

/**
 * Responder fragments manage the asynchronous interaction with the API.
 */
public class EndEngagementResponderFragment extends RestClientResponderFragment {
	protected static final String LOG_TAG = EndEngagementResponderFragment.class.getName();
	private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";
	private static final String END_ENGAGEMENT_PATH = "/endEngagement/";
	private static final String ENGAGEMENT_INFO = "engagementInfo";

	/**
	 * Creates a new instance of this fragment.
	 * 
	 * @return A new instance of fragment EndEngagementResponderFragment.
	 */
	public static EndEngagementResponderFragment newInstance(EngagementInfo engagementInfo) {
		EndEngagementResponderFragment fragment = new EndEngagementResponderFragment();
		Bundle args = new Bundle();
		args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
		fragment.setArguments(args);
		return fragment;
	}

	public interface OnEndEngagementListener {
		/**
		 * Called when the engagement has been ended.
		 * 
		 * @param success true if successful, false otherwise.
		 */
		public void onEndEngagement(boolean success);
	}

	/**
	 * Called after onCreate(Bundle) and before onCreateView(LayoutInflater, ViewGroup, Bundle).
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListener(); // to trigger exception if caller does not implement
		// interface.
	}

	/**
	 * We have a listener/parent activity that implements OnEndEngagementListener. Give a cast convenience method.
	 * 
	 * @return OnEndEngagementListener
	 */
	public OnEndEngagementListener getListener() {
		// Throws ClassCastException when the host activity does not implement
		// OnEndEngagementListener. When detached, getActivity() is null and so is the result.
		return (OnEndEngagementListener) getActivity();
	}

	@Override
	public void handleRestClientResult(int resultCode, String resultMsg) {
		// Only HTTP 200 counts as success. Every other code reports false, and
		// handleRestClientError is not called.
		getListener().onEndEngagement(resultCode == 200);
	}

	@Override
	public void sendRequest() {
		MemberAppData memberAppData = MemberAppData.getInstance();
		EngagementInfo engagementInfo = getArguments().getParcelable(ENGAGEMENT_INFO);
		String userName = memberAppData.getAccountKey();
		String password = memberAppData.getDeviceToken();

		// Gives e.g. "/restws/mem/entities/vidyoEngagement/" + encrypted id + "/endEngagement/".
		// The engagement must have been passed through newInstance, or this throws.
		String uri = VIDYO_ENGAGEMENT_PATH + engagementInfo.getEngagementId().getEncryptedId() + END_ENGAGEMENT_PATH;

		requestData(Utils.getOnlineCareBaseUrl(getActivity()), uri, RestClientService.PUT, userName, password, null);
	}
}
