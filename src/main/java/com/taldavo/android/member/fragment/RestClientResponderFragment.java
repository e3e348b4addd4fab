/*
 * Base for retained fragments that each send one REST request through RestClientService and
 * deliver its result to a subclass. onActivityCreated calls checkRequestStatus, which calls the
 * subclass's sendRequest; that calls requestData, which starts the service with resultReceiver.
 * The receiver passes the reply through onRestClientResult and processRestClientResult to
 * handleRestClientResult, and subclasses call handleRestClientError to map failures to dialogs or
 * screens. requestStatus and the cached code and response record the request's progress, so
 * results that arrive while the fragment is detached or paused are held and replayed later. A
 * shared CustomIndeterminate progress dialog is kept open while any registered responder is still
 * waiting.
 */
package com.taldavo.android.member.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.SplashActivity;
import com.taldavo.android.member.activity.setup.AccessNotEnabledActivity;
import com.taldavo.android.member.activity.setup.ScheduledMaintenanceActivity;
import com.taldavo.android.member.application.MyApplication;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.CustomIndeterminate;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.text.MessageFormat;

/**
 * RestClientResponderFragment - intermediate fragment that handles communication between the REST ws client and the UI
 * fragments.
 * 
 */
public abstract class RestClientResponderFragment extends Fragment {

	private static final String SCHEDULED_MAINTENANCE_TAG = "scheduledMaintenanceFragment";
	private static final String TAG = RestClientResponderFragment.class.getName();
	/**
	 * Tag under which showCustomErrorDialog shows its dialog through CustomAlertDialogFragment.
	 */
	private static final String ERROR_DIALOG_TAG = "ErrorDialog";

	/**
	 * Null means no request sent yet, inProgress is set by requestData, and complete is set by
	 * onRestClientResult; the value is saved by name and restored with valueOf.
	 */
	protected enum RequestStatus {
		inProgress, complete;
	}

	/**
	 * Null means no result is held; the response may be null even when a code is set, because an
	 * empty body becomes null.
	 */
	private Integer cachedResultCode;
	private String cachedResultResponse;

	protected transient RequestStatus requestStatus;

	/**
	 * Read in onAttach so processRestClientResult can still show it when a subclass throws.
	 */
	private String generalErrorText;

	/**
	 * True between onPause and onResume; while set, incoming results are held instead of
	 * processed.
	 */
	private transient boolean fragmentPaused;
	/**
	 * Set only when a result arrived while an activity was attached but paused, so onResume knows
	 * to replay it.
	 */
	private transient boolean returnResultOnResume;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// Keeps this instance, its resultReceiver and the request state across activity
		// recreation, so a reply arriving mid-rotation reaches the same object.
		setRetainInstance( true );
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Leaves the shared progress dialog and destroys it only when no responder remains
		// registered, so another fragment's pending request keeps it showing.
		if ( showProgressDialog() ) {
			CustomIndeterminate dialog = CustomIndeterminate.getInstance();
			if ( dialog != null ) {
				dialog.unregisterResponder( this );
				if ( dialog.hasNoResponders() ) {
					CustomIndeterminate.destroyInstance( "RestClientresponder - on destroy" );
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		fragmentPaused = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		fragmentPaused = false;
		// Replays only what onRestClientResult held while paused; results held while detached are
		// replayed by checkRequestStatus instead.
		if ( returnResultOnResume && cachedResultCode != null ) {
			returnResultOnResume = false;
			LogUtil.d( TAG, "onResume. results held while paused for " + getClass().getSimpleName() );
			// Afterwards the held result is cleared unless cacheResult keeps it, as a subclass may
			// do for a 200.
			processRestClientResult( cachedResultCode, cachedResultResponse );
			// result is accounted for, clear values
			if ( !cacheResult( cachedResultCode ) ) {
				clearCache();
			}
		}
	}

	@Override
	public void onAttach( Activity activity ) {
		super.onAttach( activity );
		// Read here, while an activity is attached, because getString needs one.
		generalErrorText = getString( R.string.error_network_failure );
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );
		// Restores what onSaveInstanceState wrote, using the same keys; nothing was written if no
		// request had been sent.
		if ( savedInstanceState != null ) {
			String requestStatusString = savedInstanceState.getString( "requestStatus" );
			// if there was a pending request, retrieve the status and any new results
			if ( requestStatusString != null ) {
				requestStatus = RequestStatus.valueOf( requestStatusString );
				// A saved 200 comes back as 200 and sets cachedResultCode; the default of -1 marks
				// a missing key and leaves the field untouched.
				int resultCode = savedInstanceState.getInt( "cachedResultCode", -1 );
				// -1 means no result code was saved
				if ( resultCode != -1 ) {
					cachedResultCode = resultCode;
				}
				cachedResultResponse = savedInstanceState.getString( "cachedResultResponse" );
			}
		}
		// Sends or replays only for an activity that is still running.
		if ( getActivity() != null && !getActivity().isFinishing() ) {
			checkRequestStatus( savedInstanceState );
		}
	}

	/**
	 * @return the result receiver
	 */
	public ResultReceiver getResultReceiver() {
		return resultReceiver;
	}

	/**
	 * Default true registers this fragment with the shared progress dialog; a subclass that
	 * returns false skips every dialog step.
	 */
	public boolean showProgressDialog() {
		return true;
	}

	/**
	 * Default false makes each result single-use; when true, the held result is processed again on
	 * each later checkRequestStatus with a complete status.
	 */
	public boolean cacheResult( Integer code ) {
		return false;
	}

	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		// Nothing is saved before the first request, so a restored fragment with no status sends
		// afresh.
		if ( requestStatus != null ) {
			outState.putString( "requestStatus", requestStatus.toString() );
			if ( cachedResultCode != null ) {
				outState.putInt( "cachedResultCode", cachedResultCode );
			}
			outState.putString( "cachedResultResponse", cachedResultResponse );
		}
	}

	/**
	 * check request status and results
	 * @param savedInstanceState
	 */
	public void checkRequestStatus( Bundle savedInstanceState ) {
		// if no request sent in this session, send it
		if ( !isRequestSent() ) {
			LogUtil.d( TAG, "checkRequestStatus. send request for " + getClass().getSimpleName() );
			// Subclasses call requestData from here; if they send nothing, requestStatus stays
			// null and the next checkRequestStatus tries again.
			sendRequest();
		}
		else {
			// a request has been sent before.
			if ( isRequestComplete() && cachedResultCode != null ) {
				// For example, a 200 that arrived while detached is processed here once the new
				// activity attaches.
				LogUtil.d( TAG, "checkRequestStatus. request is complete and have cached result for " + getClass().getSimpleName() );
				// result of request has been saved already and an activity is now attached
				processRestClientResult( cachedResultCode, cachedResultResponse );
				// do not process repeatedly, clear values
				if ( !cacheResult( cachedResultCode ) ) {
					clearCache();
				}

			}
			else if ( isRequestComplete() ) {
				// results came back but it was already handled
				LogUtil.d( TAG, "checkRequestStatus. result already handled for " + getClass().getSimpleName() );
			}
			else {
				// request is still in-progress. Do nothing but wait for it to return.
				LogUtil.d( TAG, "checkRequestStatus. request sent but not complete for " + getClass().getSimpleName() );
			}
		}
	}

	/**
	 * Every reply, success or failure, enters here from resultReceiver; the status becomes
	 * complete before any delivery, so checkRequestStatus won't resend.
	 */
	public void onRestClientResult( int httpStatus, byte[] response ) {
		requestStatus = RequestStatus.complete;

		String strResults = null;
		if ( response != null && response.length > 0 ) {
			// Decoded with the platform default charset; a null or zero-length body stays null.
			strResults = new String( response );
		}

		Activity activity = getActivity();

		// Detached and paused replies are both held; they differ only in which callback later
		// replays them.
		if ( activity == null || fragmentPaused ) {
			if ( fragmentPaused ) {
				LogUtil.d( TAG, "onRestClientResult. activity is paused. saving result for "
						+ getClass().getSimpleName() );
			}
			else {
				LogUtil.d( TAG, "onRestClientResult. activity is detached. saving result for "
						+ getClass().getSimpleName() );
			}
			// delay processing the result until the user has navigated back (if null)
			// or returned from going to the OS
			cachedResultCode = httpStatus;
			// When the activity is null, returnResultOnResume stays false and the result waits for
			// onActivityCreated to call checkRequestStatus.
			cachedResultResponse = strResults;
			// an attached but paused fragment delivers it in onResume
			returnResultOnResume = activity != null;
		}
		else {
			// activity attached, so process any new result
			processRestClientResult( httpStatus, strResults );
			// keep the result only if the subclass wants it cached
			if ( cacheResult( httpStatus ) ) {
				// Kept only for codes the subclass caches, so checkRequestStatus can replay them
				// on a later attach.
				cachedResultCode = httpStatus;
				cachedResultResponse = strResults;
			}
		}
	}

	/**
	 * @param httpStatus
	 * @param response
	 */
	public void processRestClientResult( int httpStatus, String response ) {
		LogUtil.d( TAG, "processRestClientResult for " + getClass().getSimpleName() );
		// A RuntimeException from the subclass, such as a Gson parse failure, closes the progress
		// dialog, shows the general network error and clears the held result so it is not
		// replayed.
		try {
			handleRestClientResult( httpStatus, response );
		}
		catch ( RuntimeException ex ) {
			if ( showProgressDialog() ) {
				CustomIndeterminate.destroyInstance( "RestClientresponder - error" );
			}
			LogUtil.e( TAG, "runtime exception in processRestClientResult result=" + response, ex );
			showCustomErrorDialog( getActivity(), null, generalErrorText );
			clearCache();
		}

	}

	/**
	 * request data
	 * @param baseUrl
	 * @param path
	 * @param verb
	 * @param user
	 * @param password
	 * @param params
	 */
	public void requestData( String baseUrl, String path, int verb, String user, String password, Bundle params ) {
		// Bail if no activity
		Activity activity = getActivity();
		// Checks run in order: an activity must be attached, no request may already be recorded,
		// and the device must be online; each failure returns without changing requestStatus.
		if ( activity == null ) {
			LogUtil.w( TAG, "requestData for " + getClass().getSimpleName() + " - no activity, exiting." );
			return;
		}

		// if this request has been sent before, do not send a duplicate request
		else if ( isRequestSent() ) {
			LogUtil.w( TAG, "requestData for " + getClass().getSimpleName() + " - request already sent. exiting." );
			return;
		}
		// return if there is no internet connection
		else if ( !Utils.isInternetConnected( activity.getApplicationContext() ) ) {
			LogUtil.e( TAG, "requestData for " + getClass().getSimpleName() + " - no internet connection. exiting." );
			// The no-connection message is formatted with the app name as its first argument.
			showCustomErrorDialog( getActivity(), null, MessageFormat.format( getString( R.string.error_no_connection ),
					getString( R.string.app_name ) ) );
			return;
		}
		// A request will be sent now
		requestStatus = RequestStatus.inProgress;

		// Registers this fragment with the shared progress dialog that onReceiveResult and
		// onDestroy later unregister from.
		if ( showProgressDialog() ) {
			CustomIndeterminate.initInstance( activity, this );
			CustomIndeterminate.showDialog();
		}
		// create service intent for the REST client service
		Intent intent = new Intent( activity, RestClientService.class );
		// The request URI is the base URL and the path joined as given, with no separator added.
		intent.setData( Uri.parse( baseUrl + path ) );
		if ( params != null ) {
			intent.putExtra( RestClientService.EXTRA_PARAMS, params );
		}
		intent.putExtra( RestClientService.EXTRA_HTTP_VERB, verb );
		// The service replies through this receiver, whose Handler posts onReceiveResult to the
		// thread that built the fragment.
		intent.putExtra( RestClientService.EXTRA_RESULT_RECEIVER, resultReceiver );
		intent.putExtra( RestClientService.EXTRA_HTTP_BASICAUTH_USER, user );
		// The same filename parameter is sent with every request, whatever its verb or path.
		intent.putExtra( RestClientService.EXTRA_FILENAME_PARAM, "attachedImage" );
		intent.putExtra( RestClientService.EXTRA_HTTP_BASICAUTH_PASSWORD, password );
		// Runs after the standard extras, so a subclass can add to or replace any of them.
		addRequestExtras( intent );
		activity.startService( intent );
	}

	/**
	 * Lets a subclass add to the service intent of its request; nothing by default.
	 */
	protected void addRequestExtras( Intent intent ) {}

	public abstract void handleRestClientResult( int httpStatus, String response );

	/**
	 * @return true if the request was sent.
	 */
	public boolean isRequestSent() {
		// Any non-null status counts, so a complete request also blocks a new requestData call
		// until resetRequestStatus runs.
		return requestStatus != null;
	}

	/**
	 * @return true if the request was sent and completed.
	 */
	public boolean isRequestComplete() {
		return RequestStatus.complete.equals( requestStatus );
	}

	/**
	 * set request status to null
	 */
	public void resetRequestStatus() {
		LogUtil.d( TAG, "reset request status for " + getClass().getSimpleName() );
		// Lets requestData send again; the held result is left untouched.
		requestStatus = null;
	}

	/**
	 * clear cached result
	 */
	public void clearCache() {
		LogUtil.d( TAG, "clearing Cache for " + getClass().getSimpleName() );
		cachedResultCode = null;
		cachedResultResponse = null;
	}

	public abstract void sendRequest();

	/**
	 * Unregisters from the progress dialog before delivery, so a handler that throws or opens an
	 * error dialog doesn't leave the spinner up.
	 */
	private final ResultReceiver resultReceiver = new ResultReceiver( new Handler() ) {

		@Override
		protected void onReceiveResult( int resultCode, Bundle resultData ) {

			if ( showProgressDialog() ) {
				CustomIndeterminate dialog = CustomIndeterminate.getInstance();
				if ( dialog != null ) {
					dialog.unregisterResponder( RestClientResponderFragment.this );
					if ( dialog.hasNoResponders() ) {
						CustomIndeterminate.destroyInstance( "RestClientresponder - on result" );
					}
				}
			}

			byte[] results = null;

			// A missing bundle or key gives a null body, which onRestClientResult passes on as
			// null.
			if ( ( resultData != null ) && ( resultData.containsKey( RestClientService.REST_RESULT ) ) ) {
				results = resultData.getByteArray( RestClientService.REST_RESULT );
			}

			onRestClientResult( resultCode, results );
		}

	};

	public void handleRestClientError( int httpStatus, String response ) {
		LogUtil.e( TAG, "Rest client error httpStatus=" + httpStatus + " response=" + response );

		// Destroys the shared dialog outright, even if other responders are still registered.
		if ( showProgressDialog() ) {
			CustomIndeterminate.destroyInstance( "RestClientresponder - error" );
		}

		String titleText;

		// Without an activity the error can't be shown, so it is only logged once the spinner is
		// closed.
		if ( getActivity() == null ) {
			LogUtil.e( TAG, "Rest client error and no activity" );
			return;
		}
		// error reasons parsed from the response, if any
		RestClientErrorReason olcErrorReason = null;
		RestClientErrorReason umbrellaErrorReason = null;
		// Optional, not always returned
		String csrPhoneNumber = null;

		if ( response != null ) {
			try {
				Gson gson = new Gson();
				// Any parse failure, including a null result, is caught below and leaves every
				// reason and the phone number null.
				RestClientError restClientError = gson.fromJson( response, RestClientError.class );
				if ( restClientError.getCsrPhoneNumber() != null ) {
					csrPhoneNumber = restClientError.getCsrPhoneNumber();
				}
				// parse the error messages from response
				if ( restClientError.getOlcError() != null ) {
					olcErrorReason = restClientError.getOlcError();
				}
				else if ( restClientError.getUmbrellaError() != null ) {
					umbrellaErrorReason = restClientError.getUmbrellaError();
				}
			}
			catch ( RuntimeException ex ) {
				LogUtil.w( TAG, "problem parsing restClientError response for " + getClass().getSimpleName()
						+ ". not valid JSON.", ex );
				if ( httpStatus == 503 ) {
					LogUtil.w( TAG, "... response code is 503, so parsing problem may be ok" );
				}
				LogUtil.d( TAG, "Response body: " + response );
			}
		}

		String messageText;

		// default error title
		titleText = getString( R.string.error_general_title );

		MemberAppData memAppData = MemberAppData.getInstance();
		InstallationConfiguration config = memAppData.getInstallationConfiguration();
		// A number from the server fills the configuration only if it has none, and the messages
		// below read it from the configuration.
		if ( csrPhoneNumber != null && config.getCsrPhoneNumber() == null ) {
			config.setCsrPhoneNumber( csrPhoneNumber );
		}

		// Determine the proper error message from JSON errors plus HTTP Status Codes
		// 0 indicates a network failure
		if ( 0 == httpStatus ) {
			messageText = getString( R.string.error_network_failure );
		}
		else if ( 500 == httpStatus ) {
			messageText = getString( R.string.error_network_500 );
		}
		// service unavailable - the error reason indicates account or system problems
		else if ( 503 == httpStatus ) {
			// A 503 shows a dialog only for the unstable, locked and inactive reasons; disabled
			// access and any other reason switch screens and return without a dialog.
			if ( olcErrorReason == RestClientErrorReason.AUTH_SYSTEM_UNSTABLE ) {
				messageText = getString( R.string.error_system_unstable );
			}
			else if ( olcErrorReason == RestClientErrorReason.AUTH_ACCOUNT_LOCKED ) {
				final String errorTxt = getString( R.string.error_account_locked );
				messageText = MessageFormat.format( errorTxt, config.getCsrPhoneNumber() );
			}
			else if ( olcErrorReason == RestClientErrorReason.AUTH_ACCOUNT_INACTIVE ) {
				final String errorTxt = getString( R.string.error_account_inactive );
				messageText = MessageFormat.format( errorTxt, config.getCsrPhoneNumber() );
			}
			// app access disabled
			else if ( olcErrorReason == RestClientErrorReason.AUTH_IOS_DISABLED ) {
				Intent intent = new Intent( getActivity(), AccessNotEnabledActivity.class );
				intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
				// FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing instance of the
				// target from the back stack.
				startActivity( intent );
				return;
			}
			else {
				Intent intent = new Intent( getActivity(), ScheduledMaintenanceActivity.class );
				intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
				startActivity( intent );
				return;
			}
		}
		else if ( 400 == httpStatus && ( RestClientErrorReason.VERSION_INCOMPATIBLE.equals( olcErrorReason )
				|| RestClientErrorReason.VERSION_INCOMPATIBLE.equals( umbrellaErrorReason ) ) ) {
			messageText = getString( R.string.error_network_400 );
			// override the title
			titleText = getString( R.string.update_required );
		}
		else if ( 401 == httpStatus ) {
			// invalid pairing
			final String errorTxt = getString( R.string.error_account_locked );
			// Uses the account-locked text with the configured phone number, then shows the
			// pairing dialog, which resets the account, instead of the standard one.
			messageText = MessageFormat.format( errorTxt, config.getCsrPhoneNumber() );

			showInvalidPairingDialog( messageText );
			return;
		}
		else if ( 403 == httpStatus ) {
			messageText = getString( R.string.error_network_403 );
		}
		else if ( 409 == httpStatus ) {
			final String errorTxt = getResources().getString( R.string.error_network_409 );
			// The 409 message is formatted with the config_onlineCareWeb string.
			messageText = MessageFormat.format( errorTxt, getString( R.string.config_onlineCareWeb ) );
		}
		else {
			final String errorTxt = getResources().getString( R.string.error_network_other );
			// Any other status, such as 404, shows the generic text formatted with the app name.
			messageText = MessageFormat.format( errorTxt, getString( R.string.app_name ) );
		}

		showCustomErrorDialog( getActivity(), titleText, messageText );
	}

	/**
	 * override in child classes as needed
	 */
	public void onErrorDialogDismissed() {

	}

	/**
	 * showCustomErrorDialog
	 * @param activity
	 * @param titleText
	 * @param messageText
	 */
	protected void showCustomErrorDialog( Activity activity, String titleText, String messageText ) {

		// Skips the dialog when the activity has gone or is finishing, so nothing is added to a
		// dying activity.
		if ( activity == null || activity.isFinishing() ) {
			return;
		}

		CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
		// The third argument is true here and false in showInvalidPairingDialog.
		params.buildOneButtonDialog( messageText, R.string.misc_ok, true );
		if ( !TextUtils.isEmpty( titleText ) ) {
			params.setTitleText( titleText );
		}

		CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
			@Override
			public void onPositiveClick( int id ) {
				// Subclasses override onErrorDialogDismissed to react when the user confirms the
				// error.
				onErrorDialogDismissed();
			}

			@Override
			public void onNegativeClick( int id ) {}
		};
		CustomAlertDialogFragment.showDialog( getActivity(), ERROR_DIALOG_TAG, params, listener );
	}

	protected CharSequence getProgressDialogMessage() {
		return getString( R.string.home_loading );
	}

	/**
	 * @param messageText
	 */
	private void showInvalidPairingDialog( String messageText ) {

		// The activity captured here is the one used later to build the splash intent.
		Activity activity = getActivity();
		if ( activity == null || activity.isFinishing() ) {
			return;
		}

		CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
		params.buildOneButtonDialog( messageText, R.string.misc_ok, false );

		CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
			@Override
			public void onPositiveClick( int id ) {
				// Clears the stored account, device id and application device id before returning
				// to the splash screen and finishing this activity.
				MemberAppData memberAppData = MemberAppData.getInstance();
				memberAppData.clearAccount();
				// clear the device id so the app starts over from the splash screen
				memberAppData.setDeviceId( null );
				if ( getActivity() != null ) {
					MyApplication app = (MyApplication) getActivity().getApplication();
					app.removeDeviceId();
				}
				Intent intent = SplashActivity.makeIntent( activity, false );
				startActivity( intent );
				getActivity().finish();
			}

			@Override
			public void onNegativeClick( int id ) {}
		};
		CustomAlertDialogFragment.showDialog( getActivity(), "invalid_pairing", params, listener );
	}
}
