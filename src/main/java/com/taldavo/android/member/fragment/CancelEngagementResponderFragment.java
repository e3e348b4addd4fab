package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

/**
 * Responder fragments manage the asynchronous interaction with the API.
 */
public class CancelEngagementResponderFragment extends RestClientResponderFragment {
	/**
	 * The endpoint is built in sendRequest as VIDYO_ENGAGEMENT_PATH + encrypted engagement id +
	 * CANCEL_PATH, e.g. "/restws/mem/entities/vidyoEngagement/" + id + "/cancel/".
	 */
	protected static final String LOG_TAG = CancelEngagementResponderFragment.class.getName();
	private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";
	private static final String CANCEL_PATH = "/cancel/";
	private static final String ENGAGEMENT_INFO = "engagementInfo";

	/**
	 * Creates a new instance of this fragment.
	 * 
	 * @return A new instance of fragment CancelEngagementResponderFragment.
	 */
	public static CancelEngagementResponderFragment newInstance(EngagementInfo engagementInfo) {
		CancelEngagementResponderFragment fragment = new CancelEngagementResponderFragment();
		Bundle args = new Bundle();
		args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
		fragment.setArguments(args);
		return fragment;
	}

	public interface OnCancelEngagementListener {
		/**
		 * Called when the engagement has been canceled.
		 * 
		 * @param success true if successful, false otherwise.
		 */
		public void onCancelEngagement(boolean success);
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
	 * We have a listener/parent activity that implements OnCancelEngagementListener. Give a cast convenience method.
	 * 
	 * @return OnCancelEngagementListener
	 */
	public OnCancelEngagementListener getListener() {
		// The cast throws ClassCastException when the host activity does not implement
		// OnCancelEngagementListener. When the fragment is detached, getActivity() is null, so
		// this returns null.
		return (OnCancelEngagementListener) getActivity();
	}

	@Override
	public void handleRestClientResult(int resultCode, String resultMsg) {
		// Only HTTP 200 counts as success. Every other code reports false, and
		// handleRestClientError is not called here.
		getListener().onCancelEngagement(resultCode == 200);
	}

	@Override
	public void sendRequest() {
		MemberAppData memberAppData = MemberAppData.getInstance();
		// The engagement must have been passed through newInstance. Without it, getParcelable
		// returns null and the next step throws.
		EngagementInfo engagementInfo = getArguments().getParcelable(ENGAGEMENT_INFO);
		String userName = memberAppData.getAccountKey();
		String password = memberAppData.getDeviceToken();

		String uri = VIDYO_ENGAGEMENT_PATH + engagementInfo.getEngagementId().getEncryptedId() + CANCEL_PATH;

		requestData(Utils.getOnlineCareBaseUrl(getActivity()), uri, RestClientService.PUT, userName, password, null);
	}
}
