/*
 * Runs an on-demand Matchmaker search as a series of screens and headless server-call fragments
 * inside one activity. The mode screen picks a contact policy. startSearching then adds a create
 * responder, and its success callback adds the polling responder and the search screen together.
 * Polling callbacks update the search screen with each provider's state and keep lastProvider
 * current. Continue passes lastProvider and engagementResource to the engagement responder, whose
 * success opens ReviewInsuranceActivity. Cancel, exhaustion and expired-ticket paths add their own
 * responder or screen. isCurrentlySearching ties these together: back press checks it, request
 * creation sets it, and killPollingTimer clears it.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.engagement.EngagementResource;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.MatchmakerCancelRequestResponderFragment;
import com.taldavo.android.member.fragment.MatchmakerCreateRequestResponderFragment;
import com.taldavo.android.member.fragment.MatchmakerPollingResponderFragment;
import com.taldavo.android.member.fragment.MatchmakerProcessPermissionFeedbackRequestResponderFragment;
import com.taldavo.android.member.fragment.VidyoEngagementResponderFragment;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;

/**
 * The activity with the common UI for Matchmaker functionality.  Delegates most things to its Fragments:
 * the mode selection, the searching screen with its polling responder, and the responders that create,
 * cancel and answer the Matchmaker request on the server.
 */
public class MatchmakerActivity extends BaseApplicationFragmentActivity implements
    MatchmakerCreateRequestResponderFragment.OnMatchmakerCreateRequestListener,
    MatchmakerPollingResponderFragment.OnMatchmakerPollingListener,
    MatchmakerCancelRequestResponderFragment.OnMatchmakerCancelRequestListener,
    MatchmakerProcessPermissionFeedbackRequestResponderFragment.OnMatchmakerProcessPermissionFeedbackRequestListener,
    VidyoEngagementResponderFragment.OnVidyoEngagementCreatedListener,
    MatchmakerSearchFragment.OnMatchmakerSearchListener,
    MatchmakerProvidersExhaustedFragment.OnMatchmakerProvidersExhaustedListener,
    MatchmakerModeFragment.OnMatchmakerModeListener,
    MatchmakerRequestGoneFragment.OnMatchmakerRequestRestartListener {
    
    /**
     * Intent extra key that makeIntent writes the EngagementResource under and onCreate reads it
     * back from.
     */
    public static final String ENGAGEMENT = "engagement";
    private static final String LOG_TAG = MatchmakerActivity.class.getName();
    
    /**
     * The two contact-policy values. MatchmakerModeFragment picks one, and it is passed on to the
     * create responder and the search and exhausted screens; AUTOMATIC stays in effect until a
     * mode is chosen.
     */
    public static final String CONTACT_POLICY_APPROVAL_REQUIRED = "APPROVAL_REQUIRED";
    public static final String CONTACT_POLICY_AUTOMATIC = "AUTOMATIC";
    
    /**
     * Keys for the saved-state bundle written in onSaveInstanceState and read in onCreate.
     * ENGAGEMENT_INFO is instead the extra key handed to ProviderDeclinedActivity.
     */
    private static final String CONTACT_POLICY = "contactPolicy";
    private static final String LAST_PROVIDER = "lastProvider";
    private static final String IS_CURRENTLY_SEARCHING = "isCurrentlySearching";
    private static final String ENGAGEMENT_INFO = "engagementInfo";

    /** The dialog tag when telling the user that a matchmaker task already exists */
    private static final String TASK_EXISTS_DIALOG = "taskExistsDialog";
    /** The dialog tag when asking the user to confirm canceling the search */
    private static final String VERIFY_CANCEL_TAG = "verifyCancelTag";
    
    /**
     * Read from the launch Intent on every onCreate, so it is not part of the saved-state bundle.
     * onProviderAccepted mutates it before createEngagement hands it to the engagement responder.
     */
    private EngagementResource engagementResource;
    private String contactPolicy = CONTACT_POLICY_AUTOMATIC;
    /**
     * The provider most recently contacted or accepted, and the one createEngagement uses. A new
     * search or a declined permission sets it back to null.
     */
    private Provider lastProvider = null;
    /**
     * True from request creation until killPollingTimer runs; onBackPressed uses it to decide
     * between confirming a cancel and normal back navigation.
     */
    private boolean isCurrentlySearching = false;
    /**
     * Once set by a provider callback it stays true for the rest of this instance's life,
     * including across restarted searches.
     */
    private boolean hasBeenShownAProvider = false;
	/**
	 * Set by showSearchingFragment or looked up by tag after recreation. Polling callbacks
	 * dereference it directly, so they depend on the search screen having been added first.
	 */
	private MatchmakerSearchFragment searchFragment = null;
    /**
     * Kept so killPollingTimer and the permission-feedback callback can reach the polling
     * responder without a tag lookup.
     */
    private MatchmakerPollingResponderFragment matchmakerPollingResponderFragment = null;
    
    /**
     * Creates the Intent for starting this activity.
     * @param context the current Context.
     * @param engagementResource the EngagementResource to pass to the resulting activity.
     * @return the initialized Intent.
     */
    public static Intent makeIntent(Context context, EngagementResource engagementResource) {
    	Intent intent = new Intent(context, MatchmakerActivity.class);
    	intent.putExtra(ENGAGEMENT, engagementResource);
    	return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        LogUtil.d(LOG_TAG, "onCreate called");
        // Hides the home icon only when an action bar exists.
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayShowHomeEnabled(false);
        this.engagementResource = getIntent().getParcelableExtra(ENGAGEMENT);
        
        // Only the first creation adds the mode screen. After recreation the FragmentManager
        // restores its fragments itself, so adding them again would duplicate them; the fields are
        // instead re-pointed at the restored instances.
        if (savedInstanceState == null){
        	FragmentManager fm = getSupportFragmentManager();
        	FragmentTransaction ft = fm.beginTransaction();
        	
            MatchmakerModeFragment fragment = MatchmakerModeFragment.newInstance(engagementResource.getOnDemandSpecialty());
            ft.add(android.R.id.content, fragment, "MatchmakerModeFragment");
            ft.commit();
        } else {
        	isCurrentlySearching = savedInstanceState.getBoolean(IS_CURRENTLY_SEARCHING);
        	lastProvider = savedInstanceState.getParcelable(LAST_PROVIDER);
        	contactPolicy = savedInstanceState.getString(CONTACT_POLICY);
        	FragmentManager fm = getSupportFragmentManager();
        	// The tags must match those used in showSearchingFragment. Both lookups give null if
        	// recreation happens before a search was shown.
        	searchFragment = (MatchmakerSearchFragment)fm.findFragmentByTag("MatchmakerSearchFragment");
        	matchmakerPollingResponderFragment = (MatchmakerPollingResponderFragment)fm.findFragmentByTag("matchmakerPollingResponder");
        }
	}

	@Override
	public void onSaveInstanceState(Bundle save) {
    	super.onSaveInstanceState(save);
        if (save != null) {
        	save.putString(CONTACT_POLICY, contactPolicy);
			save.putParcelable(LAST_PROVIDER, lastProvider);
			save.putBoolean(IS_CURRENTLY_SEARCHING, isCurrentlySearching);
        }
    }
    
    @Override
    public void onBackPressed() {
        Log.d(LOG_TAG, "matchmaker activity back pressed");
    	// While searching, back opens the cancel confirmation, and confirming finishes the
    	// activity once the server cancel returns; otherwise back behaves normally.
    	if(isCurrentlySearching){
    		Log.d(LOG_TAG, "cancel search");
    		confirmAndCancel(true);
    	}
    	else {
    		super.onBackPressed();
    	}
    }
    
    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "matchmaker activity ondestroy");
		// Stops the polling responder's timer before teardown; this also clears
		// isCurrentlySearching.
		killPollingTimer();
    	super.onDestroy();
    }
    
    public void startSearching(String contactPolicy){
    	// The field is set first because startSearching() reads it when building the create
    	// responder.
    	this.contactPolicy = contactPolicy;
    	startSearching();
    }
    
    /**
     * Sets up the MatchmakerCreateRequestResponderFragment and creates the Matchmaker request on the server.
     */
    public void startSearching() {
    	// A fresh search forgets the provider from any previous search.
    	lastProvider = null;
    	FragmentManager fm = getSupportFragmentManager();
    	FragmentTransaction ft = fm.beginTransaction();
        // Any earlier create responder under this tag is removed in the same transaction, so only
        // the new one carries the tag afterwards.
        Fragment fragment = fm.findFragmentByTag("matchmakerCreateRequestResponder");
        if (fragment != null) ft.remove(fragment);
        Fragment responderFragment = MatchmakerCreateRequestResponderFragment.newInstance(contactPolicy, engagementResource);
        ft.add(responderFragment, "matchmakerCreateRequestResponder");
        ft.commit();
    }

    @Override
    public void onMatchmakerRequestCreated() {
    	Log.i(LOG_TAG, "matchmaker request created");
        // The flag is set before the screens are added, so a back press from here on asks to
        // cancel.
        isCurrentlySearching = true;
        showSearchingFragment();
    }
    
    @Override
    public void onMatchmakerRequestCreateError(int status) {
    	// 409 means the server already has a Matchmaker task and shows a dialog; any other status
    	// is ignored here.
    	if (status == 409) {
    		CustomAlertDialogFragment.showSimpleDialog(this, TASK_EXISTS_DIALOG, getString(R.string.matchmaker_create_error_task_exists));
    	}
    }
    
    /**
     * Adds the MatchmakerPollingResponderFragment and shows the MatchmakerSearchFragment.
     */
    private void showSearchingFragment(){
    	FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
    	// The polling responder and the search screen are committed in one transaction, so polling
    	// callbacks never arrive without searchFragment set.
    	matchmakerPollingResponderFragment = MatchmakerPollingResponderFragment.newInstance(engagementResource.getDependent());
        ft.add(matchmakerPollingResponderFragment, "matchmakerPollingResponder");
        
    	searchFragment = MatchmakerSearchFragment.newInstance(contactPolicy);
    	// Added, not replaced, into the content container, so the mode screen stays beneath the
    	// search screen.
    	ft.add(android.R.id.content, searchFragment, "MatchmakerSearchFragment");
        
		ft.commit();
    }
    
    @Override
    public void onProviderListExhausted() {
    	FragmentManager fm = getSupportFragmentManager();
    	FragmentTransaction ft = fm.beginTransaction();
    	// The flag tells the exhausted screen whether any provider was ever presented during this
    	// activity.
    	Fragment fragment = MatchmakerProvidersExhaustedFragment.newInstance(contactPolicy, hasBeenShownAProvider);
    	ft.add(android.R.id.content, fragment, "MatchmakerProvidersExhaustedFragment");
        ft.commit();
    }
    
    @Override
    public void onCreated() {
    	Log.i(LOG_TAG, "matchmaker request created");        
    }
    
    @Override
    public void onTicketAcquired() {
    	Log.i(LOG_TAG, "ticket acquired");        
    }
        
    @Override
    public void onAwaitingContactPermission(Provider provider, ProviderInfo providerInfo) {
		// This is the approval-required path: the user chooses, and lastProvider is passed so the
		// screen can compare against the previous provider.
		hasBeenShownAProvider = true;
		searchFragment.showProviderChoice(provider, providerInfo, lastProvider);
    }
    
    @Override
    public void onContactingProvider(Provider provider, ProviderInfo providerInfo) {
		hasBeenShownAProvider = true;
		searchFragment.showContactingProvider(provider, providerInfo);
		// Recorded after the screen update; createEngagement later uses this provider.
		lastProvider = provider;
    }
    
    @Override
    public void onProviderAccepted(Provider provider, ProviderInfo providerInfo) {
        Log.d(LOG_TAG, "Provider accepted - "+provider.fullName());
    	killPollingTimer(); // stops the polling timer but keeps the fragment
    	
    	// Copies the provider's privacy disclaimer and legal entity into the shared
    	// engagementResource before createEngagement passes it on.
    	engagementResource.setPrivacyDisclaimer(providerInfo.getPrivacyDisclaimer());
    	engagementResource.setLegalEntity(providerInfo.getLegalEntity());
		searchFragment.showProviderAccepted(provider, providerInfo);
		lastProvider = provider;
    }
    
    /**
     * Stops polling and adds a MatchmakerCancelRequestResponderFragment that cancels the
     * Matchmaker request on the server.  This method does not change the UI.
     * 
     * @param bFinishAfterCancel true if this activity should call finish method after cancel, false otherwise
     */
    public void cancelSearching(boolean bFinishAfterCancel) {
    	Log.i(LOG_TAG, "canceling matchmaker request");
        // killPollingTimer also clears isCurrentlySearching, so a later back press won't ask to
        // cancel again.
        killPollingTimer(); // stops the polling timer but keeps the fragment
    	
        FragmentManager fm = getSupportFragmentManager();
    	FragmentTransaction ft = fm.beginTransaction();

    	Fragment fragment = fm.findFragmentByTag("matchmakerCancelRequestResponder");
        if (fragment != null) ft.remove(fragment);
        Fragment responderFragment = MatchmakerCancelRequestResponderFragment.newInstance(engagementResource.getDependent(), bFinishAfterCancel);
        ft.add(responderFragment, "matchmakerCancelRequestResponder");
        // Allowing state loss lets the cancel go through even when it is triggered after the
        // activity's state was saved, where a plain commit would throw.
        ft.commitAllowingStateLoss();      
    }

    @Override
    public void onMatchmakerRequestCanceled(boolean bFinishAfterCancel) {
    	Log.i(LOG_TAG, "matchmaker request canceled");
    	// Both callers in this class pass true, so a confirmed cancel ends the activity once the
    	// server cancel returns.
    	if (bFinishAfterCancel) finish();
    }    
    
    private void killPollingTimer() {
        // Cleared even when no polling responder exists yet.
        isCurrentlySearching = false;
        if (matchmakerPollingResponderFragment != null) {
            matchmakerPollingResponderFragment.killPollingTimer();
        }
    }
    
    public void processPermissionFeedback(boolean bApproved, Provider provider) {
    	// A declined provider is forgotten so Continue cannot create an engagement with it.
    	if(!bApproved) lastProvider = null;
    	
    	FragmentManager fm = getSupportFragmentManager();
    	FragmentTransaction ft = fm.beginTransaction();

    	// remove any previous responder fragment
    	Fragment fragment = fm.findFragmentByTag("matchmakerProcessPermissionFeedbackRequestResponder");
        if (fragment != null) ft.remove(fragment);
        Fragment responderFragment = MatchmakerProcessPermissionFeedbackRequestResponderFragment.newInstance(engagementResource.getDependent(), bApproved, provider);
        ft.add(responderFragment, "matchmakerProcessPermissionFeedbackRequestResponder");
        ft.commit();        
    }
    
    @Override 
    public void onMatchmakerProcessPermissionFeedbackRequested() {
    	Log.i(LOG_TAG, "matchmaker permission feedback requested");
    	// Once the server has taken the feedback, the polling responder is asked to send a
    	// request.
    	matchmakerPollingResponderFragment.sendRequest();
    }

    public void createEngagement() {
    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // lastProvider is null here if no provider was contacted or accepted.
        Fragment responderFragment = VidyoEngagementResponderFragment.newInstance(lastProvider, engagementResource);
        ft.add(responderFragment, "VidyoEngagementResponderFragment");
        ft.commit();
    }
    
    @Override
    public void onVidyoEngagementCreated(EngagementInfo engagementInfo) {
    	Intent intent = ReviewInsuranceActivity.makeIntent(this, engagementInfo, null, true);
        // Finishes so back from the next screen does not return to the search.
        startActivity(intent);
        finish();
    }
    
    /**
     * Handles a provider that is offline or a ticket that no longer exists.
     */
	@Override
	public void onVidyoEngagementCreatedError(EngagementInfo engagementInfo, RestClientErrorReason reason) {
        Log.d(LOG_TAG, "onVidyoEngagementCreatedError - reason = "+reason);
        // Only two reasons are acted on: an offline provider opens ProviderDeclinedActivity, and
        // an expired ticket shows the request-gone screen. Any other reason is only logged.
        if (reason == RestClientErrorReason.PROVIDER_OFFLINE) {
            // handle provider being offline
            Log.e(LOG_TAG, "handling vidyoengagementcreatederror - showing ProviderDeclinedActivity");
            Intent intent = new Intent(this, ProviderDeclinedActivity.class);
            intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
            startActivity(intent);
            finish();			
        } else if (reason == RestClientErrorReason.MATCHMAKER_NO_TICKET_AVAILABLE) {
            // handle a ticket that no longer exists
            Log.e(LOG_TAG, "handling vidyoengagementcreatederror - ticket expired");
			// The request-gone screen's search-again button leads back to startSearching through
			// onMatchmakerRequestRestart.
			onRequestGone();
        }
		
	}
	
    /********************************
     * Handlers for fragment events *
     ********************************/
	
	@Override
    public void onMatchmakerSearchContinueClick() {
		createEngagement();
    }
    
    @Override
    public void onPermissionFeedbackClick(boolean approved, Provider provider) {
    	processPermissionFeedback(approved, provider);
    }
    
    @Override
    public void onMatchmakerCancelClick() {
    	// The cancel button follows the same confirm-then-finish path as back.
    	confirmAndCancel(true);
    }
    
    @Override
    public void onExhaustedFinishClick() {
    	finish();
    }
    
    @Override
    public void onExhaustedRestartClick() {
    	// A restart reuses the contactPolicy from the last mode selection.
    	startSearching();
    }
	
    @Override
    public void onModeSelectedSoStart(String mode) {
    	// The mode string is a contact policy value, stored before the search starts.
    	startSearching(mode);
    }
    
    @Override
	public void onRequestGone() {
        Log.d(LOG_TAG, "on request gone - showing fragment");
		
    	FragmentManager fm = getSupportFragmentManager();
    	FragmentTransaction ft = fm.beginTransaction();
    	// Added over the existing content, like the other result screens.
    	Fragment fragment = MatchmakerRequestGoneFragment.newInstance();
    	ft.add(android.R.id.content, fragment, "MatchmakerRequestGoneFragment");
        ft.commit();		
	}	
	
    @Override
    public void onMatchmakerRequestRestart() {
    	startSearching();
    }
    
	/**
	 * Utility method that begins a FragmentTransaction which removes the fragment with the given tag
	 * and is added to the back stack.
	 * @param tag the tag of the fragment to remove
	 * @return the uncommitted FragmentTransaction
	 */
	private FragmentTransaction getFragmentTransaction(String tag) {
	    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
	    if (prev != null) {
	        ft.remove(prev);
	    }
	    // Adding to the back stack means popping it restores the removed fragment.
	    ft.addToBackStack(null);
	    return ft;
	}

    
    private void confirmAndCancel(final boolean bFinishAfterCancel) {
        getFragmentTransaction(VERIFY_CANCEL_TAG);
        
        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildTwoButtonDialog(getString(R.string.matchmaker_search_cancel_verify), R.string.matchmaker_search_cancel_button, R.string.matchmaker_search_goback_button, true);
        CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
            @Override
            public void onPositiveClick(int id) {
            	// Confirming stops polling and cancels on the server with the captured finish
            	// flag.
            	cancelSearching(bFinishAfterCancel);
            }
            // Go back does nothing, so the search keeps running.
            @Override
            public void onNegativeClick(int id) {
            }
        };
        CustomAlertDialogFragment.showDialog(this, VERIFY_CANCEL_TAG, params, listener);
    }
 
}
