/*
 * Posts a request that creates a transfer engagement with a chosen provider from an existing
 * engagement, then reports the result to the hosting activity. newInstance stores the provider and
 * the encrypted id of the source engagement as arguments. sendRequest reads them back and posts
 * the provider id, account key and source id, using the account key and device token as
 * credentials. handleRestClientResult passes a 201 body, parsed into EngagementInfo, to the
 * success callback, and a 400 body carrying an error reason to the error callback. Every other
 * outcome goes to handleRestClientError.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Responder fragments manage the asynchronous interaction with the API.
 */
public class CreateTransferVidyoEngagementFragment extends RestClientResponderFragment {
	protected static final String LOG_TAG = CreateTransferVidyoEngagementFragment.class.getName();
	private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/transferEngagement";
	private static final String PROVIDER = "provider";
	private static final String PROVIDER_ID = "providerId";
	private static final String TRANSFER_FROM_ENGAGEMENT_ID = "transferFromEngagementId";
	private static final String ACCOUNT_KEY = "accountKey";

	/**
	 * Creates a new instance of this fragment.
	 * 
	 * @return A new instance of fragment CreateTransferVidyoEngagementFragment.
	 */
	public static CreateTransferVidyoEngagementFragment newInstance(Provider provider, Identity transferFromEngagementIdentity) {
		CreateTransferVidyoEngagementFragment fragment = new CreateTransferVidyoEngagementFragment();
		Bundle args = new Bundle();
		args.putParcelable(PROVIDER, provider);
		// Only the encrypted id string of the source engagement is kept, so the Identity must not
		// be null here.
		args.putString(TRANSFER_FROM_ENGAGEMENT_ID, transferFromEngagementIdentity.getEncryptedId());
		fragment.setArguments(args);
		return fragment;
	}

	public interface OnTransferVidyoEngagementCreatedListener {
		/**
		 * Called when an engagement is transferred.
		 * 
		 * @param engagementInfo information about the transferred engagement.
		 */
		public void onTransferVidyoEngagementCreated(EngagementInfo engagementInfo);
		/**
		 * The error callback receives a new, empty EngagementInfo, not data from the response;
		 * only the reason carries information.
		 */
		public void onTransferVidyoEngagementCreatedError(EngagementInfo engagementInfo, RestClientErrorReason reason);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast runs early, so an activity that does not implement the listener fails with
		// ClassCastException here instead of when the response arrives.
		getListener();
	}

	public OnTransferVidyoEngagementCreatedListener getListener() {
		return (OnTransferVidyoEngagementCreatedListener) getActivity();
	}

	@Override
	public void handleRestClientResult(int resultCode, String resultMsg) {
		// 201 is the success code for this POST; a 200 would fall through to
		// handleRestClientError.
		if (resultCode == 201) {
			Gson gson = new Gson();
			EngagementInfo engagementInfo = gson.fromJson(resultMsg, EngagementInfo.class);
			addRequestDataToEngagementInfo(engagementInfo);
			getListener().onTransferVidyoEngagementCreated(engagementInfo);
		} else if (resultCode == 400 && resultMsg != null) {
			Gson gson = new Gson();
			RestClientError error = gson.fromJson(resultMsg, RestClientError.class);

			// A 400 body that parses but has no error reason is treated like any other failure.
			if (error != null && error.getOlcError() != null) {
				EngagementInfo engagementInfo = new EngagementInfo();
				RestClientErrorReason olcError = error.getOlcError();
				getListener().onTransferVidyoEngagementCreatedError(engagementInfo, olcError);
			} else {
				handleRestClientError(resultCode, resultMsg);
			}
		} else {
			handleRestClientError(resultCode, resultMsg);
		}
	}

	@Override
	public void sendRequest() {
		Bundle arguments = getArguments();
		Provider provider = arguments.getParcelable(PROVIDER);
		String transferFromEngagementId = arguments.getString(TRANSFER_FROM_ENGAGEMENT_ID);
		MemberAppData memberAppData = MemberAppData.getInstance();
		String userName = memberAppData.getAccountKey();
		String password = memberAppData.getDeviceToken();

		Bundle params = new Bundle();
		params.putString(PROVIDER_ID, provider.getId().getEncryptedId());
		// The account key travels twice, once as the credential user name and once as a form
		// parameter.
		params.putString(ACCOUNT_KEY, memberAppData.getAccountKey());
		params.putString(TRANSFER_FROM_ENGAGEMENT_ID, transferFromEngagementId);

		requestData(Utils.getOnlineCareBaseUrl(getActivity()), VIDYO_ENGAGEMENT_PATH, RestClientService.POST, userName, password,
				params);
	}

	/**
	 * The provider and the quick-transfer flag are set from the request arguments after parsing,
	 * so the listener always sees them on success.
	 */
	private void addRequestDataToEngagementInfo(EngagementInfo engagementInfo) {
		Bundle arguments = getArguments();
		Provider provider = arguments.getParcelable(PROVIDER);
		engagementInfo.setQuickTransfer(true);
		engagementInfo.setProvider(provider);
	}
}
