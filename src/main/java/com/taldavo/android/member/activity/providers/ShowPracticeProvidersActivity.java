package com.taldavo.android.member.activity.providers;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.engagement.StartVisitActivity;
import com.taldavo.android.member.activity.menudrawer.AbsMenuDrawerActivity;
import com.taldavo.android.member.activity.menudrawer.AbsSimpleTextMenuDrawerItem;
import com.taldavo.android.member.activity.messages.NewMessageActivity;
import com.taldavo.android.member.entities.Branding;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.practices.Practices;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.PracticeProviders;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.fragment.GetAccountInfoResponderFragment;
import com.taldavo.android.member.fragment.MemberDependentResponderFragment;
import com.taldavo.android.member.fragment.MemberUpdatesPollingResponderFragment;
import com.taldavo.android.member.fragment.PracticeProvidersResponderFragment;
import com.taldavo.android.member.fragment.PracticesResponderFragment;
import com.taldavo.android.member.fragment.ProviderInfoResponderFragment;
import com.taldavo.android.member.util.CustomIndeterminate;
import com.taldavo.android.member.util.LogUtil;

/**
 * The activity presents a list of providers for a specific practice. This activity can also start {@linkplain StartVisitActivity}, which initiates a visit with any {@linkplain Provider} that the App Member selects from the provided list of
 * providers.
 *
 */
public class ShowPracticeProvidersActivity extends AbsMenuDrawerActivity implements PracticesResponderFragment.OnPracticesUpdatedListener, PracticeProvidersResponderFragment.OnPracticeProvidersUpdatedListener, ProviderInfoResponderFragment.OnProviderInfoUpdatedListener, 
OnProviderInfoButtonClickedListener, MemberDependentResponderFragment.OnExistingDependentListener,GetAccountInfoResponderFragment.OnAccountInfoRetrievedListener, MatchmakerIntroFragment.MatchmakerStarterListener {
    protected static final String LOG_TAG = ShowPracticeProvidersActivity.class.getName();
    static final Integer PROVIDERS_MAX_COUNT = 15;

    /**
     * The default timeout value for this activity, will be overwritten by a value from branding.
     */
    static final Integer DEFAULT_PROVIDER_TIMEOUT = 10000; //in milliseconds

    static final String ACCOUNT_INFO_RESPONDER_TAG = "accountInfoResponder";
    static final String PRACTICE = "practice";
    static final String PRACTICES_RESPONDER_TAG = "PracticesResponder";
    static final String PRACTICE_PROVIDERS_RESPONDER_TAG = "PracticeProvidersResponder";
    static final String PROVIDER_INFO_RESPONDER_TAG = "ProviderInfoResponder";
    static final String EXISITING_DEPENDENT_RESPONDER_TAG = "ExistingDependentResponderFragment";
    static final String SHOWING_SEARCH_RESULTS = "showingSearchResults";

    boolean showingDetails = false;
    boolean showingMatchmakerIntro = false;
    boolean showingSearchResults = false;

    OnDemandSpecialty onDemandSpecialty;
    Practice practice;
    String state, languageKey;
    Provider provider;
    ProviderInfo providerInfo;

    Handler timeoutHandler;
    Dependents dependents;
    
    private boolean bOkToSetTitle = true;
    private AbsSimpleTextMenuDrawerItem myDrawerItem = null;

    public static Intent makeIntent(Context context, Practice practice) {
        Intent intent = new Intent(context, ShowPracticeProvidersActivity.class);
        intent.putExtra(PRACTICE, practice);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(LOG_TAG, "on create called");

        isReauthenticationRequired = true;
        // When the extra is absent, practice is null and init fetches the practice list instead of
        // the providers.
        practice = getIntent().getParcelableExtra(PRACTICE);
        MemberAppData memberAppData = MemberAppData.getInstance();
        state = memberAppData.getStateCode();
        languageKey = memberAppData.getLanguageKey(true);
        setContentView(R.layout.show_providers);
        setTitle(R.string.practice_providers_title);
        // On recreation the fragment manager restores the fragments, so init and the polling
        // responder are added only on the first creation.
        if (savedInstanceState == null) {
            init();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            MemberUpdatesPollingResponderFragment memberUpdatesPollingResponderFragment = new MemberUpdatesPollingResponderFragment();
            ft.add(memberUpdatesPollingResponderFragment, "memberUpdatesPollingResponder");
            ft.commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // A search query reloads the current practice's providers filtered by the query. Any other
        // intent replaces the practice and restarts the flow.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            refreshProviderList(query);
        } else {
            practice = intent.getParcelableExtra(PRACTICE);
            init();
        }

    }

    private void init() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        PracticeListFragment practiceListFragment = (PracticeListFragment) fm.findFragmentById(R.id.practices);
        PracticeProvidersListFragment providerListFragment = (PracticeProvidersListFragment) fm.findFragmentById(R.id.providers);
        SearchedProvidersListFragment searchedProvidersListFragment = (SearchedProvidersListFragment) fm.findFragmentById(R.id.searchedProviders);
        // The practice list is always shown first. The provider list replaces it only when
        // providers arrive in onPracticeProvidersUpdated.
        ft.show(practiceListFragment);
        ft.hide(providerListFragment);
        ft.hide(searchedProvidersListFragment);
        enableMenuDrawer();

        // show the progress spinner while the data loads.
        CustomIndeterminate.initInstance(this, practiceListFragment);
        // The spinner is dismissed in onPracticesUpdated when there are several practices,
        // otherwise in onPracticeProvidersUpdated.
        CustomIndeterminate.showDialog();
        if (practice == null) {
            // The practice list responder is running in the background and will update the activity when it is ready,
            // the progress spinner will still be shown until the actual list is received.
            PracticesResponderFragment responder = PracticesResponderFragment.newInstance();
            ft.add(responder, PRACTICES_RESPONDER_TAG);

        } else {
            // otherwise request the account info and then the provider list.
            String accountKey = MemberAppData.getInstance().getAccountKey();
            GetAccountInfoResponderFragment accountInfoResponder = GetAccountInfoResponderFragment.newInstance(accountKey);
            ft.add(accountInfoResponder, ACCOUNT_INFO_RESPONDER_TAG);
            // CustomIndeterminate will be canceled when the provider list call completes.
        }
        ft.commit();
    }

    @Override
    protected void updateMenuDrawerItemViews() {
    	// The drawer item is updated only once the menu list is filled. Its label depends on
    	// whether the member has several practices.
    	if ((mMenuList != null) && !(mMenuList.isEmpty())){
    		//update the text of the practice list.
    		int nameKey = R.string.menu_practices_display;
    		MemberAppData memberAppData = MemberAppData.getInstance();
    		if (memberAppData.hasMultiplePractices()){
    			nameKey = R.string.practices_title;
    		}
    		getMyDrawerItem().setMenuTextId(nameKey);
    	}
        super.updateMenuDrawerItemViews();
    }
    
    /**
     * The drawer item is looked up on first use and then kept.
     */
    private AbsSimpleTextMenuDrawerItem getMyDrawerItem(){//on demand load of the drawerItem
    	if (myDrawerItem == null) {
    		myDrawerItem = getMenuDrawerItemForActivityClass(getClass());
    	}
		return myDrawerItem;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The practice is saved too, since one chosen from the list is not in the intent.
        outState.putBoolean(SHOWING_SEARCH_RESULTS, showingSearchResults);
        outState.putParcelable(PRACTICE, practice);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        showingSearchResults = savedInstanceState.getBoolean(SHOWING_SEARCH_RESULTS);
        practice = savedInstanceState.getParcelable(PRACTICE);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        LogUtil.d(LOG_TAG, "on resume fragments called");

        // With no practice selected, the practice list is showing and there is no provider list to
        // refresh or show.
        if (practice != null) {

            // This reposts the details timeout that onPause removed. The timeout then starts again
            // from its full length, and only while details are shown.
            handleProviderListTimeout();

            MemberAppData memberAppData = MemberAppData.getInstance();
            // compare the new state or language key to see if we need to refresh our data
            boolean languageKeyChanged = false;
            String currentLanguageKey = memberAppData.getLanguageKey(true);
            // This is a null-safe comparison. Two nulls count as unchanged, and a null on only one
            // side counts as changed.
            if ((currentLanguageKey != null) ? !currentLanguageKey.equals(languageKey) : (languageKey != null)) {
                languageKeyChanged = true;
            }
            boolean stateCodeChanged = false;
            String currentStateCode = memberAppData.getStateCode();
            // This is the same null-safe comparison, for the state code.
            if ((currentStateCode != null) ? !currentStateCode.equals(state) : (state != null)) {
                stateCodeChanged = true;
            }

            // refreshProviderList stores the current state and language key, so a single change
            // triggers only one refresh.
            if (stateCodeChanged || languageKeyChanged) {
                refreshProviderList(null);
            }

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            PracticeProvidersListFragment listFragment = (PracticeProvidersListFragment) fm.findFragmentById(R.id.providers);
            SearchedProvidersListFragment searchedProvidersListFragment = (SearchedProvidersListFragment) fm.findFragmentById(R.id.searchedProviders);
            // The flag restored in onRestoreInstanceState, or set by the last search result,
            // decides which list is shown after a resume.
            if (showingSearchResults) {
                disableMenuDrawer();
                ft.hide(listFragment);
                ft.show(searchedProvidersListFragment);
            } else {
                enableMenuDrawer();
                ft.show(listFragment);
                ft.hide(searchedProvidersListFragment);
            }

            ft.commit();

            supportInvalidateOptionsMenu();
        }
    }

    private void refreshProviderList(String searchText) {
        LogUtil.d(LOG_TAG, "refreshing provider list");

        MemberAppData memberAppData = MemberAppData.getInstance();
        state = memberAppData.getStateCode();
        languageKey = memberAppData.getLanguageKey(true);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // get the list fragments and update them with the proper data.
        PracticeProvidersListFragment listFragment = (PracticeProvidersListFragment) fm.findFragmentById(R.id.providers);
        // clear the list adapter unless this is a search
        if (TextUtils.isEmpty(searchText)) {
            PracticeProvidersListFragment.PracticeProvidersAdapter providersArrayAdapter = (PracticeProvidersListFragment.PracticeProvidersAdapter) listFragment.getListAdapter();
            if (providersArrayAdapter != null) {
                providersArrayAdapter.clear();
            }
        }

        // remove the current details fragment
        Fragment detailsFragment = fm.findFragmentById(R.id.details);
        // The details pane exists only in some layouts, so the fragment may be absent.
        if (detailsFragment != null) {
            ft.remove(detailsFragment);
        }

        // A null search text asks for the full provider list.
        PracticeProvidersResponderFragment responder = PracticeProvidersResponderFragment.newInstance(practice, state, searchText);
        ft.add(responder, PRACTICE_PROVIDERS_RESPONDER_TAG);

        ft.commit();

        //Remove any providers from the details page. The providers list could have changed.
        showNoDetails();
    }

    @Override
    protected void onPause() {

        // The pending timeout is dropped so that the details are not cleared while the activity is
        // paused.
        if (timeoutHandler != null) {
            LogUtil.d(LOG_TAG, "Removing callback from handler");
            timeoutHandler.removeCallbacks(providerListRunnable);
        }

        super.onPause();
    }

    @Override
    public boolean allowSuperOnBackPressed() {
        return false;
    }

    @Override
    public void onBackPressedWithMenuDrawer() {
        LogUtil.d(LOG_TAG, "onBackPressed Called");

        // if we are showing the search results, go back to the provider list
        FragmentManager fm = getSupportFragmentManager();

        SearchedProvidersListFragment searchedProvidersListFragment =
                (SearchedProvidersListFragment) fm.findFragmentById(R.id.searchedProviders);

        LogUtil.d(LOG_TAG, "is searchedProvidersListFragment visible " +
                searchedProvidersListFragment.isVisible());

        // Back from search results reloads the full list rather than just hiding the results.
        if (showingSearchResults) {
            showingSearchResults = false;
            searchedProvidersListFragment.clearSelection();
            refreshProviderList(null);
        } else {
            // if the provider list is visible go back to the practice list,
            // otherwise offer to log out
            PracticeProvidersListFragment providerListFragment =
                    (PracticeProvidersListFragment) fm.findFragmentById(R.id.providers);

            LogUtil.d(LOG_TAG, "is providerListFragment visible " +
                    providerListFragment.isVisible());

            if (providerListFragment.isVisible()) {
                // clears the practice so when we back to the list we can load it again
                practice = null;
                // show the practice's list for the Member.
                showPracticeList();
            } else {
                // The practice list is in front, so back offers to log out.
                showLogOut();
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPracticesUpdated(Practices practices) {
        LogUtil.d(LOG_TAG, "updating practices");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // hide providers shown and show practice selector
        PracticeProvidersListFragment providerListFragment
                = (PracticeProvidersListFragment) fm.findFragmentById(R.id.providers);
        PracticeListFragment practiceListFragment
                = (PracticeListFragment) fm.findFragmentById(R.id.practices);
        SearchedProvidersListFragment searchedProvidersListFragment
                = (SearchedProvidersListFragment) fm.findFragmentById(R.id.searchedProviders);


        // user has multiple practices (or none) so we should prompt them to select a practice before showing the provider list.
        if (practices.getPractices().length != 1) {
            practice = null;
            
            // While the menu drawer is open the title is not set directly; the text is kept in
            // lastTitle instead.
            if(bOkToSetTitle){
            	setTitle(R.string.practices_title);
            }else{
            	lastTitle = getString(R.string.practices_title);
            }
            
            practiceListFragment.updatePractices(practices);
            View detailsView = findViewById(R.id.details);
            // replace the details fragment.
            if (detailsView != null) {
                Fragment noDetailsFragment = new DefaultPracticeDetailsFragment();
                ft.replace(R.id.details, noDetailsFragment, "DefaultPracticeDetailsFragment");
                ft.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            }
            // turn off app wait indicator as there is no data waiting to load.
            
            CustomIndeterminate.destroyInstance(LOG_TAG);
        } else {
            // user has a single practice so we should show the list of providers for that practice.
            practice = practices.getPractices()[0];

            MemberAppData memberAppData = MemberAppData.getInstance();
            String accountKey = memberAppData.getAccountKey();
            practiceListFragment.updatePractices(null);

            // get rid of the old responder.
            Fragment practicesResponder = fm.findFragmentByTag(PRACTICES_RESPONDER_TAG);
            if (practicesResponder != null) {
                ft.remove(practicesResponder);
            }
            // now setup the next responder.
            GetAccountInfoResponderFragment newAccountInfoResponder = GetAccountInfoResponderFragment.newInstance(accountKey);
            // Account info is fetched before the provider list. onAccountInfoRetrieved then starts
            // the providers responder for this practice.
            ft.add(newAccountInfoResponder, ACCOUNT_INFO_RESPONDER_TAG);
        }

        // now swap the fragment.
        providerListFragment.clearSelection();
        ft.hide(providerListFragment);
        ft.show(practiceListFragment);
        ft.hide(searchedProvidersListFragment);
        enableMenuDrawer();
        ft.commit();
    }

    @Override
    public void onPracticeProvidersUpdated(PracticeProviders practiceProviders, String searchText) {
        LogUtil.d(LOG_TAG, "updating providers");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // set practice in case of selection
        practice = practiceProviders.getPractice();

        if(bOkToSetTitle){
        	setTitle(practice.getName());
        }else{
        	lastTitle = practice.getName();
        }
        

        PracticeListFragment practiceListFragment = (PracticeListFragment) fm.findFragmentById(R.id.practices);
        PracticeProvidersListFragment providerListFragment = (PracticeProvidersListFragment) fm.findFragmentById(R.id.providers);
        SearchedProvidersListFragment searchedProvidersListFragment = (SearchedProvidersListFragment) fm.findFragmentById(R.id.searchedProviders);

        practiceListFragment.clearSelection();
        // if not searching, show users and hide the search list
        if (TextUtils.isEmpty(searchText)) {
            providerListFragment.updatePracticeProviders(practiceProviders);
            ft.hide(practiceListFragment);
            ft.show(providerListFragment);
            ft.hide(searchedProvidersListFragment);
            showingSearchResults = false;
            enableMenuDrawer();
        }
        // when searching, show the search results and hide the rest
        else {
            searchedProvidersListFragment.setProviders(practiceProviders.getSearchedProviders(), searchText);
            ft.hide(practiceListFragment);
            ft.hide(providerListFragment);
            ft.show(searchedProvidersListFragment);
            showingSearchResults = true;
            // While search results are shown, the menu drawer stays disabled, and back returns to
            // the full list.
            disableMenuDrawer();
        }
        ft.commit();
        // we got the list, now we can turn off the app wait indicator.
        CustomIndeterminate.destroyInstance(LOG_TAG);
    }

    /**
     * Display the list of available Practices.
     */
    public void showPracticeList() {
        LogUtil.d(LOG_TAG, "show Practice list");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Any earlier practices responder is removed so that the new one is the only fragment
        // under this tag.
        Fragment oldResponder = fm.findFragmentByTag(PRACTICES_RESPONDER_TAG);
        if (oldResponder != null) {
            ft.remove(oldResponder);
        }
        // make responder to get new list
        PracticesResponderFragment responder = PracticesResponderFragment.newInstance();
        ft.add(responder, PRACTICES_RESPONDER_TAG);
        PracticeListFragment practiceListFragment =
                (PracticeListFragment) fm.findFragmentById(R.id.practices);

        PracticeListFragment.PracticesArrayAdapter practicesArrayAdapter = (PracticeListFragment.PracticesArrayAdapter) practiceListFragment.getListAdapter();
        practicesArrayAdapter.clear();

        // The providers responder can still be attached from a previous practice.
        PracticeProvidersResponderFragment ppresponder = (PracticeProvidersResponderFragment) fm.findFragmentByTag(PRACTICE_PROVIDERS_RESPONDER_TAG);
        if (ppresponder != null) {
            ppresponder.clearCache();
        }
        ft.commit();
    }

    /**
     * Display the list of providers within the selected Practice.
     *
     * @param practice The {@linkplain Practice} that represents the selected practice.
     */
    public void showPracticeProvidersList(Practice practice) {
        LogUtil.d(LOG_TAG, "show Practice provider list");
        this.practice = practice;

        FragmentManager fm = getSupportFragmentManager();

        // remove any older responders in case they are leftover from another run.
        FragmentTransaction ft = fm.beginTransaction();
        // Leftover responders are removed so each tag maps to one fragment and no stale callback
        // starts a second load.
        Fragment practicesResponder = fm.findFragmentByTag(PRACTICES_RESPONDER_TAG);
        if (practicesResponder != null) {
            ft.remove(practicesResponder);
        }
        Fragment accountInfoResponder = fm.findFragmentByTag(ACCOUNT_INFO_RESPONDER_TAG);
        if (accountInfoResponder != null) {
            ft.remove(accountInfoResponder);
        }
        // create responder to get the account info; once it is retrieved the practice providers responder is started.
        MemberAppData memberAppData = MemberAppData.getInstance();
        String accountKey = memberAppData.getAccountKey();
        GetAccountInfoResponderFragment newAccountInfoResponder =
                GetAccountInfoResponderFragment.newInstance(accountKey);
        ft.add(newAccountInfoResponder, ACCOUNT_INFO_RESPONDER_TAG);
        PracticeProvidersListFragment providerListFragment =
                (PracticeProvidersListFragment) fm.findFragmentById(R.id.providers);

        PracticeProvidersListFragment.PracticeProvidersAdapter providerListAdapter = (PracticeProvidersListFragment.PracticeProvidersAdapter) providerListFragment.getListAdapter();
        providerListAdapter.clear();

        ft.commit();
    }

    /**
     * Handles a selection of a {@linkplain Provider} from the list of providers. When a Provider is selected, this method triggers a background process to fetch extended provider information and display it to the App Member.
     *
     * @param provider The {@linkplain Provider} that represents the selected Provider.
     */
    public void showDetails(Provider provider) {
        LogUtil.d(LOG_TAG, "Show details for provdier=");
        this.provider = provider;

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // A previous info request is replaced, so only the latest selected provider's info is
        // delivered.
        ProviderInfoResponderFragment responder =
                (ProviderInfoResponderFragment) fm.findFragmentByTag(PROVIDER_INFO_RESPONDER_TAG);
        if (responder != null) {
            ft.remove(responder);
        }
        responder = ProviderInfoResponderFragment.newInstance(provider);
        ft.add(responder, PROVIDER_INFO_RESPONDER_TAG);
        // This commit may run after the state has been saved; it does not throw then, but the
        // change can be lost if the activity is recreated.
        ft.commitAllowingStateLoss();
    }

    public void showNoDetails() {showNoDetails(true);}

    private void showNoDetails(boolean clearSelection) {
        LogUtil.d(LOG_TAG, "Show no details");
        // Resetting this flag stops handleProviderListTimeout from rescheduling until new details
        // are shown.
        showingDetails = false;
        showingMatchmakerIntro = false;
        FragmentManager fm = getSupportFragmentManager();
        PracticeProvidersListFragment listFragment =
                (PracticeProvidersListFragment) fm.findFragmentById(R.id.providers);
        SearchedProvidersListFragment searchedList =
                (SearchedProvidersListFragment) fm.findFragmentById(R.id.searchedProviders);

        // Do not clear the selection if we are showing the matchmaker next. This will clear it too late
        if(clearSelection){
            listFragment.clearSelection();
            searchedList.clearSelection();
        }

        // Only the dual pane layout has a details pane to reset; in single pane there is nothing
        // to replace.
        if (listFragment.dualPane) {
            // Show the Default Details Fragment
            Fragment details = new DefaultProviderDetailsFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.details, details, DefaultProviderDetailsFragment.class.getSimpleName());
            ft.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commitAllowingStateLoss();
        }
    }

    public void startOnDemand(OnDemandSpecialty onDemandSpecialty) {
        LogUtil.d(LOG_TAG, "Start onDemand");
        // Clearing the provider makes onExistingDependentsRetrieved start the visit with the on
        // demand specialty instead of a provider.
        provider = null;
        // The selection is kept here. In single pane it is cleared after the intro activity
        // starts.
        showNoDetails(false);
        // This must follow showNoDetails(false), because that call resets showingMatchmakerIntro
        // to false.
        showingMatchmakerIntro = true;
        this.onDemandSpecialty = onDemandSpecialty;

        FragmentManager fm = getSupportFragmentManager();

        PracticeProvidersListFragment listFragment =
                (PracticeProvidersListFragment) fm.findFragmentById(R.id.providers);
        // Dual pane shows the intro in the details pane. Single pane opens it as its own activity.
        if (listFragment.dualPane) {
            // If we are in the MultiPane start a matchMaker intro fragment
            MatchmakerIntroFragment fragment = MatchmakerIntroFragment
                    .newInstance(onDemandSpecialty);
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.details, fragment, MatchmakerIntroFragment.class.getSimpleName());
            ft.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commitAllowingStateLoss();
        } else {
            // If we are in a SinglePane start the matchMaker intro activity
            Intent intent = MatchmakerIntroActivity.makeIntent(this, onDemandSpecialty);
            // FLAG_ACTIVITY_SINGLE_TOP reuses an instance already on top of the task instead of
            // stacking a second one.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            listFragment.clearSelection();
        }
    }

    @Override
    public void startMatchmaker() {
        LogUtil.d(LOG_TAG, "Start matchmaker");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The member's dependents are fetched first; the visit is started in
        // onExistingDependentsRetrieved.
        MemberDependentResponderFragment responder = MemberDependentResponderFragment.newInstance();
        ft.add(responder, EXISITING_DEPENDENT_RESPONDER_TAG);
        ft.commit();
    }

    /**
     * While provider details are shown, schedules clearing them after a timeout. The timeout comes from the
     * {@linkplain Branding} providers list timeout (in seconds) if set, otherwise the default is used.
     */
    public void handleProviderListTimeout() {
        LogUtil.d(LOG_TAG, "adding provider list timeout handler");
        
        //Start the handler for when we are in the detail page.
        if (showingDetails) {
            //Clear the old timeout.
            if (timeoutHandler != null) {
                LogUtil.d(LOG_TAG, "Removing callback from handler");
                timeoutHandler.removeCallbacks(providerListRunnable);
            }
            timeoutHandler = new Handler();

            // Get the timeout from branding
            MemberAppData memAppData = MemberAppData.getInstance();
            Branding branding = memAppData.getBranding();
            //If there is a branding timeout use that otherwise use the default.
            if(branding != null && branding.getProvidersListTimeout() > 0){
                // The branding timeout is in seconds and is converted to milliseconds here; for
                // example, a value of 30 posts the runnable after 30000 ms. Zero or a negative
                // value falls through to the 10000 ms default.
                timeoutHandler.postDelayed(providerListRunnable, branding.getProvidersListTimeout() * 1000);
            } else {
                timeoutHandler.postDelayed(providerListRunnable, DEFAULT_PROVIDER_TIMEOUT);
            }
        }
    }

    /**
     * When the timeout fires, the details pane is reset and the list selection is cleared.
     */
    private final Runnable providerListRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.d(LOG_TAG, "Provider List Timeout has been reached: Clearing Details");
            showNoDetails();
        }
    };

    /**
     * Called when the {@linkplain ProviderInfoResponderFragment} has finished fetching extended {@linkplain ProviderInfo} and is ready to display that information.
     */

    @Override
    public void onProviderInfoUpdated(ProviderInfo providerInfo) {
        LogUtil.d(LOG_TAG, "provider info updated");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        PracticeProvidersListFragment listFragment = (PracticeProvidersListFragment) fm.findFragmentById(R.id.providers);
        this.providerInfo = providerInfo;

        if (listFragment.dualPane) {
            // Only the dual pane layout keeps details on screen, so only it starts the clearing
            // timeout.
            showingDetails = true;

            // Add the provider list activity timeout.
            handleProviderListTimeout();

            Fragment details = fm.findFragmentById(R.id.details);
            boolean replaceDetails = true;
            if (replaceDetails) {
                // The selected list position is passed along with the practice, provider and info
                // to build the details fragment.
                final int position = listFragment.getSelectedItemPosition();
                details = ShowProviderDetailActivity.ProviderInfoFragment.newInstance(position, practice, provider, providerInfo);

                ft.replace(R.id.details, details, "ProviderInfoFragment");
                ft.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commitAllowingStateLoss();
            }
        } else {
            // start the detail activity.
            Intent intent = ShowProviderDetailActivity.makeIntent(this, practice, provider, providerInfo);
            startActivity(intent);
            // In single pane the details open as their own activity, and the list selection is
            // cleared right away.
            listFragment.clearSelection();
        }
    }

    /**
     * Called with the member's dependents; starts the {@linkplain StartVisitActivity} for the selected provider or on demand specialty.
     */
    @Override
    public void onExistingDependentsRetrieved(Dependents deps) {
        LogUtil.d(LOG_TAG, "onExistingDependentsRetrieved called");
        // go to the start visit activity with a Provider or OnDemandSpecialty
        if (provider != null || onDemandSpecialty != null) {
            Intent intent;
            // When both a provider and a specialty are set, the provider wins. The specialty is
            // used only when no provider is held.
            if (provider == null && onDemandSpecialty != null) {
                intent = StartVisitActivity.makeIntent(this, onDemandSpecialty, deps);

            } else {
                intent = StartVisitActivity.makeIntent(this, provider, deps);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            // Once the visit activity is started, the shown details and the list selection are
            // cleared.
            onTalkNowClicked();
        }
    }

    /**
     * Called when the {@linkplain GetAccountInfoResponderFragment} has finished fetching the account info. The practice provider list responder is started up if a practice
     * has been defined.
     */
    @Override
    public void onAccountInfoRetrieved(Member memberInfo) {
        LogUtil.d(LOG_TAG, "account info retrieved");
        MemberAppData memberAppData = MemberAppData.getInstance();
        // The state is refreshed before the providers are requested, because the responder is
        // built with it.
        state = memberAppData.getStateCode();

        // With no practice chosen there are no providers to fetch, and the account info is only
        // stored.
        if (practice != null) {
            // start the provider list responder
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // remove the old responder.
            Fragment oldResponder = fm.findFragmentByTag(PRACTICE_PROVIDERS_RESPONDER_TAG);
            if (oldResponder != null) {
                ft.remove(oldResponder);
            }

            PracticeProvidersResponderFragment responder =
                    PracticeProvidersResponderFragment.newInstance(practice, state);
            ft.add(responder, PRACTICE_PROVIDERS_RESPONDER_TAG);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * This method is called when the messages button is clicked from the provider info fragment. It starts the new message activity.
     */
    @Override
    public void onMessageClicked(Provider provider, ProviderInfo providerInfo) {
        Intent intent = new Intent(this, NewMessageActivity.class);
        intent.putExtra("provider", provider);
        intent.putExtra("providerInfo", providerInfo);
        intent.putExtra("dualPane", true);
        startActivity(intent);
    }

    /**
     * A custom {@linkplain Fragment} that represents the user's selection of a {@linkplain Practice}.
     */
    public static class DefaultPracticeDetailsFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.practice_default_details, container, false);
        }
    }

    /**
     * A custom {@linkplain Fragment} that represents the user's selection of a {@linkplain Provider}.
     */
    public static class DefaultProviderDetailsFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.provider_default_details, container, false);
        }
    }

	public void resetMenu() {
	}
	@Override
    protected void onMenuDrawerOpened() {
        super.onMenuDrawerOpened();
        // While the drawer is open, practice and provider updates write to lastTitle instead of
        // the title.
        bOkToSetTitle = false;
    }

    @Override
    protected void onMenuDrawerClosed() {
        super.onMenuDrawerClosed();
        // With the drawer closed, titles are set directly again.
        bOkToSetTitle = true;
    }

    /**
     * Called when talk now is clicked from the {@linkplain com.taldavo.android.member.activity.providers.OnProviderInfoButtonClickedListener}.
     * Clears the displayed provider details.
     */
    @Override
    public void onTalkNowClicked() {
        showNoDetails();
    }
}
