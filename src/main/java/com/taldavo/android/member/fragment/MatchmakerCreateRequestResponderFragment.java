package com.taldavo.android.member.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.EngagementResource;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.Utils;

/**
 * Fragment for issuing a create_request command at the beginning of a matchmaker workflow.
 */
public class MatchmakerCreateRequestResponderFragment extends RestClientResponderFragment {

	private static final String MATCHMAKER_CREATE_REQUEST_PATH = "/restws/mem/commands/matchmakerCommand/createRequest";

	private static final String LANGUAGE_SPOKEN = "languageSpoken";
	private static final String ONDEMAND_SPECIALTY_ID = "onDemandSpecialtyId";
	private static final String DEPENDENT_ID = "dependentId";

	/**
	 * The value "matchingMode" is both the argument Bundle key and the request parameter name, so
	 * changing it changes what the server receives.
	 */
	private static final String CONTACT_POLICY = "matchingMode";
	private static final String ENGAGEMENT = "engagement";

	protected static final String LOG_TAG = MatchmakerCreateRequestResponderFragment.class.getName();

	/** threading uses this tag to identify the fragment */
	public static final String MATCHMAKER_CREATE_REQUEST_RESPONDER_TAG = "matchmakerCreateRequestResponder";

	/**
	 * Create an instance of this fragment, storing the contact policy and the engagement.
	 * @param contactPolicy
	 *            the matching mode of the request.
	 * @param engagement
	 *            the EngagementResource holding the OnDemandSpecialty and optional Dependent.
	 * @return a fragment instance
	 */
	public static MatchmakerCreateRequestResponderFragment newInstance(String contactPolicy, EngagementResource engagement) {
		// The engagement must hold an OnDemandSpecialty, because sendRequest reads its id without
		// a null check. The Dependent is optional.
		MatchmakerCreateRequestResponderFragment fragment = new MatchmakerCreateRequestResponderFragment();
		Bundle bundle = new Bundle();
		bundle.putString(CONTACT_POLICY, contactPolicy);
		bundle.putParcelable(ENGAGEMENT, engagement);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Make sure that the host will handle callbacks
	 * 
	 * @return the listener
	 * @throws ClassCastException
	 *             if the host does not support the correct interface
	 */
	public OnMatchmakerCreateRequestListener getListener() {
		return (OnMatchmakerCreateRequestListener)getActivity();
	}

	/**
	 * Interface that this fragment's host must support.
	 */
	public interface OnMatchmakerCreateRequestListener {
		public void onMatchmakerRequestCreated();

		public void onMatchmakerRequestCreateError(int responseCode);
	}

	/**
	 * Handle the result from the matchmaker request URL.
	 * 
	 * @param responseCode
	 *            the HTTP code.
	 * @param responseData
	 *            the data returned by the service.
	 * 
	 */
	@Override
	public void handleRestClientResult(int responseCode, String responseData) {
		// On success the body is ignored, and only the status code matters.
		if(responseCode == 200) {
			Log.d(LOG_TAG, "Got back 200/OK from matchmaker create request");
			getListener().onMatchmakerRequestCreated();
		} else if(responseCode == 409) { // conflict
			Log.d(LOG_TAG, "Got back 409/CONFLICK from matchmaker create request");
			getListener().onMatchmakerRequestCreateError(responseCode);
		} else {
			Log.e(LOG_TAG, "Did not get back a 200/OK from matchmaker create request.  Code = " + responseCode + ". Result = \n" + responseData);
			
			// getActivity() can be null if the user leaves the current activity before the rest finishes
			Activity activity = getActivity();
			if (activity != null) {
				CustomAlertDialogFragment.showSimpleDialog(getActivity(), "matchmaker_create_error", 
						getString(R.string.matchmaker_create_error));
			}
		}
	}

	/**
	 * Make a matchmaker request with the given contact policy and languages spoken.
	 * 
	 */
	@Override
	public void sendRequest() {
		// Make sure we still have a user account key.
		MemberAppData appData = MemberAppData.getInstance();
		// Read before the account check, while the activity is still consulted.
		String url = Utils.getOnlineCareBaseUrl(getActivity());

		String user = appData.getAccountKey();
		// Without an account key nothing is sent and no callback ever fires, so the host gets no
		// answer.
		if (user != null) {
			String password = appData.getDeviceToken();
			Bundle args = getArguments();

			String contactPolicy = args.getString(CONTACT_POLICY);
			EngagementResource engagement = args.getParcelable(ENGAGEMENT);
			// The language parameter is omitted when the key is null or empty.
			String languageSpoken = appData.getLanguageKey(true);
			String onDemandSpecialtyId = engagement.getOnDemandSpecialty().getId().getEncryptedId();

			Bundle extraParams = new Bundle();
			extraParams.putString(CONTACT_POLICY, contactPolicy);
			if (!TextUtils.isEmpty(languageSpoken)) {
				extraParams.putString(LANGUAGE_SPOKEN, languageSpoken);
			}
			extraParams.putString(ONDEMAND_SPECIALTY_ID, onDemandSpecialtyId);
			if (engagement.getDependent() != null) {
				extraParams.putString(DEPENDENT_ID, engagement.getDependent().getId().getEncryptedId());
			}

			Log.d(LOG_TAG, "Sending matchmaker create request");

			requestData(url, MATCHMAKER_CREATE_REQUEST_PATH, RestClientService.POST, user, password, extraParams);
		}
	}
}
