package com.taldavo.android.member.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.matchmaker.MatchmakerStatus;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Polls the matchmaker status at a fixed rate from onStart until onStop and routes each status to
 * a matching callback on the host.
 */
public class MatchmakerPollingResponderFragment extends RestClientResponderFragment {

	private static final String MATCHMAKER_STATUS_PATH = "/restws/mem/commands/matchmakerCommand/matchmakerStatus";
	private static final String DEPENDENT = "dependent";
	private static final String DEPENDENT_ID = "dependentId";

	private static final String LOG_TAG = MatchmakerPollingResponderFragment.class.getName();

	/** threading uses this tag to identify the fragment */
	public static final String MATCHMAKER_POLLING_RESPONDER_TAG = "matchmakerPollingResponder";

	/** message code used to trigger the polling request */
	public static final int POLLING_REQUEST = 0;

	/**
	 * Lower bound in ms for the first poll after a timer start, even if the last response is older
	 * than the interval.
	 */
	final long minPollingDelay = 1000; // ms delay before first request
	long pollingInterval; // ms delay between requests
	Timer pollingTimer;
	/**
	 * Created during construction, so the handler runs on the constructing thread's Looper. Timer
	 * ticks only post to it.
	 */
	Handler message_handler = new MessageHandler(this);
	String baseUrl;
	/**
	 * True between onStart and onStop.
	 */
	boolean started = false;

	public static MatchmakerPollingResponderFragment newInstance(Dependent dependent) {
		MatchmakerPollingResponderFragment fragment = new MatchmakerPollingResponderFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable(DEPENDENT, dependent);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Using the fragment life cycle because we may not be attached to an activity yet in the constructor. onCreate is called after the fragment is attached
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Interval in ms, taken from a resource so it can vary per build configuration.
		pollingInterval = getResources().getInteger(R.integer.matchmakerPollingInterval);
		baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		resetRequestStatus();
	}

	/**
	 * Action the polling onStart
	 */
	@Override
	public void onStart() {
		LogUtil.d(LOG_TAG, "onStart called");

		super.onStart();
		started = true;
		// Each start builds a new timer, and startPollingTimer cancels any existing one first, so
		// starts never stack timers.
		startPollingTimer();
	}

	/**
	 * Kills the polling timer on onStop.
	 */
	@Override
	public void onStop() {
		LogUtil.d(LOG_TAG, "onStop called");

		super.onStop();
		started = false;
		if(pollingTimer != null) {
			killPollingTimer();
		}
	}

	/**
	 * Get the host as callback listener
	 * 
	 * @return the listener, or null if there is no host or it does not support the correct interface
	 */
	public OnMatchmakerPollingListener getListener() {
		OnMatchmakerPollingListener listener = null;
		Activity activity = getActivity();
		if(activity != null) {
			try {
				// A host without the interface yields null instead of throwing. Callers that use
				// the result must allow for null.
				listener = (OnMatchmakerPollingListener)activity;
			} catch(ClassCastException cce) {
				// do nothing for now
			}
		}
		return listener;
	}

	/**
	 * Interface that this fragment's host must support.
	 */
	public interface OnMatchmakerPollingListener {
		public void onCreated();

		public void onAwaitingContactPermission(Provider provider, ProviderInfo providerInfo);

		public void onContactingProvider(Provider provider, ProviderInfo providerInfo);

		public void onProviderAccepted(Provider provider, ProviderInfo providerInfo);

		public void onProviderListExhausted();

		public void onRequestGone();

		public void onTicketAcquired();
	}

	/**
	 * We don't want ANY popups for this
	 */
	@Override
	public boolean showProgressDialog() {
		return false;
	}

	public String getPollingPath() {
		return MATCHMAKER_STATUS_PATH;
	}

	/**
	 * Make a matchmaker_status poll request.
	 * 
	 */
	@Override
	public void sendRequest() {
		// Make sure we still have a user account key.
		Activity activity = getActivity();
		if(activity != null) {
			MemberAppData appData = MemberAppData.getInstance();

			String user = appData.getAccountKey();
			if(user != null) {
				String password = appData.getDeviceToken();

				Dependent dependent = getArguments().getParcelable(DEPENDENT);

				Bundle extraParams = new Bundle();
				if(dependent != null) {
					extraParams.putString(DEPENDENT_ID, dependent.getId().getEncryptedId());
				}
				requestData(baseUrl, MATCHMAKER_STATUS_PATH, RestClientService.GET, user, password, extraParams);
			}

		}
	}

	@Override
	public void processRestClientResult(int responseCode, String responseData) {
		// Runtime exceptions from parsing or callbacks are logged and swallowed, so
		// resetRequestStatus below still runs and the next tick can poll again.
		try {
			handleRestClientResult(responseCode, responseData);

		} catch(RuntimeException ex) {
			LogUtil.e(LOG_TAG, "runtime exception in processRestClientResult result=" + responseData, ex);
		}
		resetRequestStatus();
	}

	/**
	 * Handle the result from the matchmaker request URL.
	 * 
	 * @param responseCode
	 *            the HTTP code.
	 * @param responseData
	 *            the data returned by the service - a MatchmakerStatus as JSON on success.
	 * 
	 */
	@Override
	public void handleRestClientResult(int responseCode, String responseData) {
		// 200 means the request was processed and updated MatchmakerStatus
		// is returned in the body.
		if((responseCode == 200) && (responseData != null)) {
			handlePollingResponse(responseData);
		} else if(responseCode == 410) {
			LogUtil.i(LOG_TAG, "matchmaker service returned GONE");
			getListener().onRequestGone();
		} else {
			super.handleRestClientError(responseCode, responseData);
		}
	}

	/**
	 * The method that gets called when the polling request returns successfully with a responseCode of 200. It delivers the results to the actual UI.
	 * 
	 * @param responseData
	 */
	public void handlePollingResponse(String responseData) {
		// need to convert the returned JSON MatchmakerStatusResource
		// into a Java MatchmakerStatus Noun.
		LogUtil.d(LOG_TAG, "handlingPollingResponse");
		MemberAppData appData = MemberAppData.getInstance();
		// Stored before parsing. startPollingTimer uses it to space the first poll after a restart
		// from the last response.
		appData.setLastMatchmakerPollResponseTimeStamp(System.currentTimeMillis());

		Gson gson = new Gson();
		MatchmakerStatus status = gson.fromJson(responseData, MatchmakerStatus.class);
		OnMatchmakerPollingListener listener = getListener();
		// With no usable host the status is parsed but dropped.
		if(listener != null) {
			LogUtil.i(LOG_TAG, "Matchmaker poll response: " + status.getMatchmakerStatus().toString());
			if(status.getProvider() != null) {
				LogUtil.i(LOG_TAG, "Matchmaker poll response provider: " + status.getProvider().getFirstName() + " "
						+ status.getProvider().getLastName());
			}
			// Any status without a case here is logged and otherwise ignored.
			switch(status.getMatchmakerStatus()) {
				case AWAITING_CONTACT_PERMISSION:
					listener.onAwaitingContactPermission(status.getProvider(), status.getProviderInfo());
					break;
				case CONTACTING_PROVIDER:
					listener.onContactingProvider(status.getProvider(), status.getProviderInfo());
					break;
				case CREATED:
					listener.onCreated();
					break;
				case PROVIDER_ACCEPTED:
					listener.onProviderAccepted(status.getProvider(), status.getProviderInfo());
					break;
				case PROVIDER_LIST_EXHAUSTED:
					listener.onProviderListExhausted();
					break;
				case TICKET_ACQUIRED:
					listener.onTicketAcquired();
					break;
			}
		}
	}

	/**
	 * Start up the repeating polling timer.
	 * 
	 */
	private void startPollingTimer() {
		if(pollingTimer != null) {
			killPollingTimer();
		}
		LogUtil.i(LOG_TAG, "Starting the MatchmakerStatus Polling Timer.");
		MemberAppData appData = MemberAppData.getInstance();
		long now = System.currentTimeMillis();
		// Waits out the rest of the interval since the last response. With a 5000 ms interval and
		// a response 2000 ms ago, the delay is 3000. With a response 9000 ms ago, it is -4000 and
		// is raised to the minimum.
		long pollingDelay = appData.getLastMatchmakerPollResponseTimeStamp() - now + pollingInterval;
		if(pollingDelay < minPollingDelay) {
			pollingDelay = minPollingDelay; // make sure we have a minimum delay.
		}

		LogUtil.d(LOG_TAG, "Polling timer starts in " + pollingDelay + " ms repeating every " + pollingInterval + "ms.");

		pollingTimer = new Timer();
		TimerTask pollingTimerTask = new TimerTask() {
			public void run() {
				// Runs on the Timer's own thread, and posting hands the network request to the
				// handler's thread.
				message_handler.sendEmptyMessage(POLLING_REQUEST);
			}
		};
		// With fixed-rate scheduling, ticks delayed past their time run back to back to catch up.
		pollingTimer.scheduleAtFixedRate(pollingTimerTask, pollingDelay, pollingInterval);
	}

	/**
	 * Kill the polling timer.
	 * 
	 */
	public void killPollingTimer() {

		LogUtil.i(LOG_TAG, "Killing the MatchmakerStatus Timer.");
		if(pollingTimer != null) {
			// A cancelled Timer cannot be scheduled again, so the field is cleared and the next
			// start creates a new one.
			pollingTimer.cancel();
			pollingTimer.purge();
			pollingTimer = null;
		}
	}

	/**
	 * The Message Handler class that sends the poll requests issued by the Polling Timer.
	 * 
	 */
	public static class MessageHandler extends Handler {

		private final WeakReference<MatchmakerPollingResponderFragment> fragmentReference;

		public MessageHandler(MatchmakerPollingResponderFragment fragment) {
			// A weak reference keeps queued messages from holding a destroyed fragment. Once the
			// fragment is collected, ticks do nothing.
			fragmentReference = new WeakReference<MatchmakerPollingResponderFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			MatchmakerPollingResponderFragment fragment = fragmentReference.get();
			switch(msg.what) {
				case POLLING_REQUEST:
					if(fragment != null) {
						// sendRequest itself does nothing when detached or when there is no
						// account key.
						fragment.sendRequest();
					}
					break;
				default:
					break;
			}
		}
	}
}
