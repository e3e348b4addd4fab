package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.engagement.EngagementResource;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Fragment for building an EngagementResource for any given Provider or OnDemandSpecialty.
 * 
 */
public class EngagementBuilderResponderFragment extends RestClientResponderFragment {

	/** path */
	private static final String ENGAGEMENT_BUILDER_PATH = "/restws/mem/entities/engagementbuilder/buildengagement";

	/** arg. keys */
	private static final String PROVIDER = "provider";
	/**
	 * Keys ending in Id are request parameter names sent in extraParams. The other keys only index
	 * the argument Bundle.
	 */
	private static final String PROVIDER_ID = "providerId";
	private static final String ONDEMAND_SPECIALTY_ID = "onDemandSpecialtyId";
	private static final String ONDEMAND_SPECIALTY = "onDemandSpecialty";
	private static final String DEPENDENT = "dependent";
	private static final String TRANSFER_FROM_ENGAGEMENT_ID = "transferFromEngagementId";
	private static final String DEPENDENT_ID = "dependentId";
	private static final String PHONE_NUMBER = "phoneNumber";

	/**
	 * Create an instance of this fragment for the given Provider
	 * 
	 * @param provider the Provider
	 * @param dependent the Dependent, if applicable
	 * @param transferFromEngagementId the identity of the engagement being transferred from, if applicable
	 * @param phoneNumber the telephone number to reach the user
	 * @return a fragment instance
	 */
	public static EngagementBuilderResponderFragment newInstance(Provider provider, Dependent dependent, Identity transferFromEngagementId,
			String phoneNumber) {
		EngagementBuilderResponderFragment fragment = new EngagementBuilderResponderFragment();
		Bundle args = new Bundle();
		// Only one of PROVIDER or ONDEMAND_SPECIALTY is ever stored. sendRequest reads the
		// provider id whenever no specialty is present, so provider must not be null here.
		args.putParcelable(PROVIDER, provider);
		// Optional values are left out when null, so getParcelable returns null for them later and
		// the resource receives null.
		if (dependent != null)
			args.putParcelable(DEPENDENT, dependent);
		if (transferFromEngagementId != null)
			args.putParcelable(TRANSFER_FROM_ENGAGEMENT_ID, transferFromEngagementId);
		args.putString(PHONE_NUMBER, phoneNumber);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Create an instance of this fragment for the given OnDemandSpecialty
	 * 
	 * @param onDemandSpecialty the OnDemandSpecialty
	 * @param dependent the Dependent, if applicable
	 * @param phoneNumber the telephone number to reach the user
	 * @return a fragment instance
	 */
	public static EngagementBuilderResponderFragment newInstance(OnDemandSpecialty onDemandSpecialty, Dependent dependent, String phoneNumber) {
		EngagementBuilderResponderFragment fragment = new EngagementBuilderResponderFragment();
		Bundle args = new Bundle();
		args.putParcelable(ONDEMAND_SPECIALTY, onDemandSpecialty);
		if (dependent != null)
			args.putParcelable(DEPENDENT, dependent);
		args.putString(PHONE_NUMBER, phoneNumber);
		fragment.setArguments(args);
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
		// now rather than when a result arrives.
		getListener();
	}

	/**
	 * Make sure that the host will handle callbacks
	 * 
	 * @return the listener
	 * @throws ClassCastException
	 *             if the host does not support the correct interface
	 */
	public OnEngagementBuilderListener getListener() {
		return (OnEngagementBuilderListener)getActivity();
	}

	/**
	 * Interface that this fragment's host must support.
	 */

	public interface OnEngagementBuilderListener {
		public void onEngagementRetrieved(EngagementResource engagement);
	}

	/**
	 * Handle the result from the engagement builder URL.
	 * 
	 * @param responseCode
	 *            the HTTP code.
	 * @param responseData
	 *            the data returned by the service - an EngagementResource as JSON on success.
	 * 
	 */
	@Override
	public void handleRestClientResult(int responseCode,
			String responseData) {
		// A non-200 code or a missing body goes to the shared error handling, and the listener is
		// not called.
		if(responseCode == 200 && responseData != null) {
			GsonBuilder gsonBuilder = new GsonBuilder();
			// Date fields in the response are parsed as day-only values in the yyyy-MM-dd pattern.
			gsonBuilder.setDateFormat("yyyy-MM-dd");
			Gson gson = gsonBuilder.create();
			EngagementResource engagementResource = gson.fromJson(responseData, EngagementResource.class);
			// The server response does not carry these request values, so they are filled in
			// before the listener sees the resource.
			addRequestDataToEngagementResource(engagementResource);
			getListener().onEngagementRetrieved(engagementResource);
		} else {
			handleRestClientError(responseCode, responseData);
		}
	}

	/**
	 * Make a query to the builder resource providing either a Provider or OnDemandSPecialty and optionally a Dependent.
	 * 
	 */
	@Override
	public void sendRequest() {
		MemberAppData appData = MemberAppData.getInstance();
		String user = appData.getAccountKey();
		String password = appData.getDeviceToken();
		Bundle args = getArguments();
		Provider provider = args.getParcelable(PROVIDER);
		OnDemandSpecialty onDemandSpecialty = args.getParcelable(ONDEMAND_SPECIALTY);
		Dependent dependent = args.getParcelable(DEPENDENT);

		Bundle extraParams = new Bundle();
		if (onDemandSpecialty != null) {
			// Exactly one of the two ids is sent. The specialty wins if both were somehow stored.
			extraParams.putString(ONDEMAND_SPECIALTY_ID, onDemandSpecialty.getId().getEncryptedId());
		} else {
			extraParams.putString(PROVIDER_ID, provider.getId().getEncryptedId());
		}
		if (dependent != null) {
			extraParams.putString(DEPENDENT_ID, dependent.getId().getEncryptedId());
		}
		requestData(Utils.getOnlineCareBaseUrl(getActivity()), ENGAGEMENT_BUILDER_PATH, RestClientService.GET, user, password, extraParams);
	}
	
	/**
	 * Add the request parameters inserted in the retrieval request to the EngagementResource.
	 * @param engagementResource the EngagementResource
	 */
	private void addRequestDataToEngagementResource(EngagementResource engagementResource) {
		// add some of the request parameters to the engagement resource
		Bundle args = getArguments();
		OnDemandSpecialty onDemandSpecialty = args.getParcelable(ONDEMAND_SPECIALTY);
		Dependent dependent = args.getParcelable(DEPENDENT);
		Identity transferFromEngagementId = args.getParcelable(TRANSFER_FROM_ENGAGEMENT_ID);
		String phoneNumber = args.getString(PHONE_NUMBER);
		// Overwrites whatever the response held for these fields, with null where an argument was
		// never stored.
		engagementResource.setOnDemandSpecialty(onDemandSpecialty);
		engagementResource.setDependent(dependent);
		engagementResource.setTransferFromEngagementIdentity(transferFromEngagementId);
		engagementResource.setPhoneNumber(phoneNumber);
	}
}
