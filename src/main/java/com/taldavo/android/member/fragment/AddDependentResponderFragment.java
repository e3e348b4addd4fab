/*
 * Posts a new dependent's details to the dependents endpoint and reports the outcome to the
 * hosting activity through OnAddDependentListener. newInstance stores the Dependent in the
 * arguments, optionally with an eligibility request id for a retry or an ignore-eligibility flag.
 * sendRequest builds a form Bundle from these, uses the account key and device token as
 * credentials, and passes everything to requestData in the parent class. handleRestClientResult
 * then branches on the status code: 201 gives the dependent its server identity and reports it as
 * added, 202 carries an eligibility request to perform, 400 with a body carries a parsed error,
 * and any other status goes to the parent's handleRestClientError. The host activity must
 * implement the listener, which onActivityCreated checks by casting.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.member.EligibilityRequest;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An invisible fragment which adds a {@link Dependent} via the OnlineCare REST service.
 *
 */
public class AddDependentResponderFragment extends RestClientResponderFragment {
	
    /**
     * Logcat tag.
     */ 
	protected final static String LOG_TAG = AddDependentResponderFragment.class.getName();
	
    /**
	 * Person properties in Fragment Arguments Bundle
	 */
	private static final String DEPENDENT = "dependent";
	/**
	 * Optional argument, present only when the matching newInstance overload was used; sendRequest
	 * checks for the key before adding the field.
	 */
	private static final String REQUEST_ID = "eligibilityRequestId";
	/**
	 * Optional argument; because sendRequest checks for the key, not its value, even false is sent
	 * when this overload was used.
	 */
	private static final String IGNORE_ELIGIBILITY = "ignoreEligibility";
	
    /** 
	 * For identifying this Responder Fragment in the FragmentManager.
	 */	
	public static final String ADD_DEPENDENT_RESPONDER_TAG = "AddDependentResponderFragment";
	
	/**
	 * Relative path, appended to the base URL by requestData.
	 */
	private static final String ADD_DEPENDENT_PATH = "/restws/mem/entities/dependents";
	
	// ----------------------------------------
	// Standard Factory Method Pattern
	// ----------------------------------------
	
	public static AddDependentResponderFragment newInstance(Dependent dependent) {
		// Carries only the dependent, so neither optional field goes into the request.
		AddDependentResponderFragment f = new AddDependentResponderFragment();
		final Bundle args = new Bundle();
        args.putParcelable(DEPENDENT, dependent);
        f.setArguments(args);
        return f;
	}
	
	public static AddDependentResponderFragment newInstance(Dependent dependent, String eligibilityRequestId) {
		AddDependentResponderFragment f = new AddDependentResponderFragment();
		final Bundle args = new Bundle();
        args.putParcelable(DEPENDENT, dependent);
        // Used on an eligibility retry to send back the id of the earlier request.
        args.putString(REQUEST_ID, eligibilityRequestId);
        f.setArguments(args);
        return f;
	}
	
	public static AddDependentResponderFragment newInstance(Dependent dependent, boolean ignoreEligibility) {
		AddDependentResponderFragment f = new AddDependentResponderFragment();
		final Bundle args = new Bundle();
        args.putParcelable(DEPENDENT, dependent);
        // The flag is stored even when false, so the request always includes it for this overload.
        args.putBoolean(IGNORE_ELIGIBILITY, ignoreEligibility);
        f.setArguments(args);
        return f;
	}
	
	// ----------------------------------------
	// Lifecycle Callbacks
	// ----------------------------------------
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// ensure that the listener is valid
		getListener(); // will throw ClassCastException if not
	}
	
	/**
	 * The callback interface through which this Fragment communicates with containing Activities.
	 */
	public interface OnAddDependentListener {
        /**
         * eligibilityError is null when the server sent none or sent a code that matches no
         * RestClientErrorReason constant.
         */
        public void onAddDependentAdded(Dependent dependent, RestClientErrorReason eligibilityError);
        /**
         * Called on 202; the request passed in has already been marked as being for a dependent.
         */
        public void onPerformEligibilityCheck(Dependent dependent, EligibilityRequest req);
        /**
         * Called only on 400 when the body is non-null.
         */
        public void onAddDependentError(Dependent dependent, RestClientError err);
    }

    public OnAddDependentListener getListener() {
        // Returns null when the fragment is detached, since getActivity is then null.
        return (OnAddDependentListener) getActivity();
    }
    
	// ----------------------------------------
	// Overriding RestClientResponderFragment
	// ----------------------------------------	
	@SuppressWarnings("deprecation")
	@Override
	public void handleRestClientResult(final int statusCode, final String result) {
		
		Bundle args = getArguments();
		// The Dependent from the arguments is updated in place and handed to the listener.
		Dependent dependent = args.getParcelable(DEPENDENT);
	
		// 201 means the dependent was created, possibly with an eligibility problem noted in the
		// body.
		if (statusCode == HttpURLConnection.HTTP_CREATED) {
			
			RestClientErrorReason error = null;
			try{
				// If parsing fails partway, the exception is only logged and the dependent is
				// still reported as added, with no id set and any eligibility code that was
				// already read.
				JSONObject jsonResult = new JSONObject(result);
				
				// get the optional eligibilityError
				if(jsonResult.has("eligibilityError")){
					final String errorCode = jsonResult.getString("eligibilityError");
					// valueOf needs the code to match a RestClientErrorReason constant name
					// exactly; the dependent was created either way, so an unknown code is no error.
					try {
						error = RestClientErrorReason.valueOf(errorCode);
					} catch (IllegalArgumentException unknown) {
						error = null;
					}
				}
				
				// get the dependent json
				JSONObject dependentObject = jsonResult.getJSONObject("dependent");
				// Both ids are required; if either is missing, getString throws JSONException and
				// setId is skipped.
				final String encryptedId = dependentObject.getString("encryptedId");
				final String persistentId = dependentObject.getString("persistentId");
				
				Identity personId = new Identity();
				personId.setEncryptedId(encryptedId);
				personId.setPersistentId(persistentId);
				
				dependent.setId(personId);
			}
			catch(JSONException je){
				LogUtil.d(LOG_TAG, "failed to get dependent for json : " + result);
			}
			
			// Runs for every 201, including when the JSON could not be parsed.
			MemberAppData appData = MemberAppData.getInstance();
			EventTrackerCollection eventTrackers = appData.getEventTrackerCollection();
			// the added dependent can be edited by the current user
			dependent.setCanEditDependent(true);
			// track this event
			eventTrackers.trackChildEnrollment();
			// return either null or an error code (eligibility-based) in the callback
			getListener().onAddDependentAdded(dependent, error);
		}
		else if(statusCode == HttpURLConnection.HTTP_ACCEPTED){
			// sending/resending an eligibility request. Do not post a message.
			Gson gson = new Gson();
			// The 202 body is read as an EligibilityRequest, which the listener then carries out.
			EligibilityRequest eligibilityRequest = gson.fromJson(result, EligibilityRequest.class);
			eligibilityRequest.setForDependent(true);
			getListener().onPerformEligibilityCheck(dependent, eligibilityRequest);
		}
		else if(statusCode == HttpURLConnection.HTTP_BAD_REQUEST && result != null){
			
			// The 400 body is parsed as a RestClientError and passed to the listener with the
			// dependent.
			Gson gson = new Gson();
			RestClientError restAPIError = gson.fromJson(result, RestClientError.class);
			
			getListener().onAddDependentError(dependent, restAPIError);
		}
		else{
			// error handling in super class
			handleRestClientError(statusCode, result);
		}
	}
	
	@Override
	public void sendRequest() {
		MemberAppData appData = MemberAppData.getInstance();
		
		// Used below to validate the relationship code before it is sent.
		InstallationConfiguration configuration = appData.getInstallationConfiguration();
		
		final String baseUrl = Utils.getOnlineCareBaseUrl(this.getActivity());
		// With no account key, nothing is sent and no listener is called.
		final String accountKey = appData.getAccountKey();
		
		if(accountKey != null){

			// The account key acts as the user name and the device token as the password for
			// requestData.
			final String username = accountKey;
			final String password = appData.getDeviceToken();

			// Prepare the request body
			Dependent dependent = getArguments().getParcelable(DEPENDENT);
			
			Bundle data = new Bundle();
			data.putString("firstName", dependent.getFirstName());
			data.putString("middleInitial", dependent.getMiddleInitial());
			data.putString("lastName", dependent.getLastName());
			data.putString("dob", dependent.getDob());
			data.putString("gender", dependent.getGender());
			// Assumes the dependent has a subscription; every subscription field below
			// dereferences it.
			data.putString("subscriberId", dependent.getSubscription().getSubscriberId());
			// Sends an empty string when the subscription has no health plan, and otherwise the
			// plan's encrypted id.
			data.putString("healthPlanId", dependent.getSubscription().getHealthPlan() != null ? dependent.getSubscription().getHealthPlan().getId().getEncryptedId() : "");
			data.putString("subscriberSuffix", dependent.getSubscription().getSuffix());
			// An int code that isValidRelationshipCode rejects is sent as an empty string; a valid
			// code such as 2 is sent as "2".
			data.putString("relToPrimSubscriber", configuration.isValidRelationshipCode(dependent.getSubscription().getSubscriberRelationship()) ? Integer.toString(dependent.getSubscription().getSubscriberRelationship()) : "");
			data.putString("primSubscriberFirstName", dependent.getSubscription().getSubscriberFirstName());
			data.putString("primSubscriberLastName", dependent.getSubscription().getSubscriberLastName());
			data.putString("primSubscriberDob", dependent.getSubscription().getSubscriberDateOfBirth());			
			data.putString("accountKey", accountKey);
			
			if(getArguments().containsKey(REQUEST_ID)){
				// added for eligibility retry
				data.putString("eligibilityRequestId", getArguments().getString(REQUEST_ID));
			}
			
			if(getArguments().containsKey(IGNORE_ELIGIBILITY)){
				// allow the consumer to ignore eligibility
				data.putBoolean("ignoreEligibility", getArguments().getBoolean(IGNORE_ELIGIBILITY));
			}
			
			// The POST is sent by the parent class, and the reply comes back through
			// handleRestClientResult.
			requestData(baseUrl, ADD_DEPENDENT_PATH, RestClientService.POST, username, password, data);
		}
	}
}
