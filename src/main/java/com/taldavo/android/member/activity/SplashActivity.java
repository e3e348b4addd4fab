package com.taldavo.android.member.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.appointments.CheckForAppointmentActivity;
import com.taldavo.android.member.activity.appointments.StartAppointmentActivity;
import com.taldavo.android.member.activity.setup.TutorialActivity;
import com.taldavo.android.member.application.MyApplication;
import com.taldavo.android.member.entities.Branding;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.UriType;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.fragment.AuthenticateForEngagementResponderFragment;
import com.taldavo.android.member.fragment.BrandingResponderFragment;
import com.taldavo.android.member.fragment.GetAccountInfoResponderFragment;
import com.taldavo.android.member.fragment.InstallationConfigurationResponderFragment;
import com.taldavo.android.member.gcm.GcmRegistrationIdTask;
import com.taldavo.android.member.tracking.CrashlyticsInitializer;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.CustomIndeterminate;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.text.MessageFormat;

/**
 * The main splash activity that handles setup and flow for the rest of the application.
 */
public class SplashActivity extends BaseApplicationFragmentActivity implements
        BrandingResponderFragment.OnBrandingUpdatedListener,
        InstallationConfigurationResponderFragment.OnInstallationConfigUpdatedListener,
        AuthenticateForEngagementResponderFragment.AuthenticateMemberForEngagementListener,
        GetAccountInfoResponderFragment.OnAccountInfoRetrievedListener {

    private static final String LOG_TAG = SplashActivity.class.getName();

    // Configurable splash time
    private int _splashTime = 5000;
    private static final String BYPASS_SPLASH_TIME = "bypassSplashTime";
    private boolean bypassSplashTime = false;

    // runnable that is added as a callback in onResume
    private final Runnable splashRunnable = new Runnable() {
        @Override
        public void run() {
            getInstallationConfig();
        }
    };
    private Handler handler;

    private static final String BRANDING_RESPONDER_TAG = "BrandingResponderFragment";
    private static final String INSTALLATION_CONFIG_RESPONDER_TAG = "InstallationConfigResponderFragment";
    private static final String INTERNET_REQUIRED_DIALOG_TAG = "InternetRequiredDialog";
    private static final String THN_PAIRING_CODE_ERROR_TAG = "THNPairingCodeErrorDialog";
    private static final String AUTHENTICATE_FOR_ENGAGEMENT_RESPONDER_TAG = "AuthenticateForEngagementResponderFragment";
    private static final String THN_ENGAGEMENT_ERROR_TAG = "THNEngagementErrorDialog";
    private static final String ACCOUNT_INFO_RESPONDER_TAG = "AccountInfoResponder";


    /*
     *
     * Fragments
     *
     */

    // Note that logo visibility in the splash relies on the fragment lifecycle
    static public class SplashFragment extends Fragment {
        static SplashFragment newInstance() {
            SplashFragment fragment = new SplashFragment();
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            setRetainInstance(true);
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.splash, container, false);
        }

        @Override
        public void onPause() {
            super.onPause();
            LogUtil.d(LOG_TAG, "onPause called");
            getActivity().findViewById(R.id.splash_logo_background).setVisibility(View.GONE);
        }

        @Override
        public void onResume() {
            super.onResume();
            LogUtil.d(LOG_TAG, "onResume called");
            getActivity().findViewById(R.id.splash_logo_background).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The intent method for constructing an intent
     *
     * @param context           the activity context
     * @param bypassSplashTime  if non-null, whether the splash delay should be bypassed
     * @return the intent for this activity
     */
    public static Intent makeIntent(Context context, Boolean bypassSplashTime) {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        if (bypassSplashTime != null) {
            intent.putExtra(BYPASS_SPLASH_TIME, bypassSplashTime);
        }

        return intent;
    }

	/*
	 *
	 * Life Cycle Methods
	 *
	 */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.d(LOG_TAG, "onCreate called");

        // resetting before authenticating anything
        isReauthenticationRequired = false;

        /*
         * This section should only be gone through once when the app is first launched. Initialize
         * setup and handle any launched URIs.
         */
        // get flag that determines if the splash delay should be bypassed
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            this.bypassSplashTime = bundle.getBoolean(BYPASS_SPLASH_TIME);
        }
        // Only on a fresh start, not when restoring saved state
        if (savedInstanceState == null) {

            CrashlyticsInitializer.initialize(this);

            // instantiate memApp data and set its deviceID and deviceToken members.
            configMemberAppData();

            // determine how the app was launched from the Intent
            setAppLaunchedUriType(getIntent());

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment fragment = SplashFragment.newInstance();
            ft.add(android.R.id.content, fragment);
            ft.commit();

            // if appropriate bypass the splash screen time
            if (bypassSplashTime) {
                LogUtil.d(LOG_TAG, "bypassing the splash time");
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                if (handler != null) {
                    handler.removeCallbacks(splashRunnable);
                    handler = null;
                }
            }
        }

        if (!bypassSplashTime) {
            if (handler == null) {
                LogUtil.d(LOG_TAG, "handler created");
                handler = new Handler();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        LogUtil.d(LOG_TAG, "onResume called");

        // clear out any authenticated data
        MemberAppData memAppData = MemberAppData.getInstance();
        LogUtil.d(LOG_TAG, "Clearing MemberAppData");
        memAppData.clearAccount();

        // Track launch
        EventTrackerCollection eventTrackers = memAppData.getEventTrackerCollection();
        if (eventTrackers != null) {
            eventTrackers.trackAppLaunchFromSplash(this);
        }

        if (handler != null) {
            LogUtil.d(LOG_TAG, "starting splash delay");
            handler.removeCallbacks(splashRunnable);
            handler.postDelayed(splashRunnable, _splashTime);
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Dismiss the dialog fragment automatically.
        FragmentManager fm = getSupportFragmentManager();
        Fragment internetRequired = fm.findFragmentByTag(INTERNET_REQUIRED_DIALOG_TAG);
        if (internetRequired != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(internetRequired);
            ft.commit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (handler != null) {
            LogUtil.d(LOG_TAG, "removing splashRunnable callback");
            handler.removeCallbacks(splashRunnable);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LogUtil.d(LOG_TAG, "onDestroy called");

        MemberAppData memAppData = MemberAppData.getInstance();
        EventTrackerCollection eventTrackers = memAppData.getEventTrackerCollection();
        if (eventTrackers != null) {
            eventTrackers.destroyTrackers();
        }
    }

    /*
     *
     * Fragment Callback Methods
     *
     */

    /**
     * Callback from the {@link InstallationConfigurationResponderFragment} when the configuration has been updated.
     */
    @Override
    public void onInstallationConfigUpdated() {
        LogUtil.d(LOG_TAG, "Installation config received. Retrieving branding config");
        // initiate the registrationId task
        new Thread(new GcmRegistrationIdTask(getApplicationContext(), getString(R.string.gcm_project_number))).start();
        // get the branding information
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        BrandingResponderFragment brandingResponder = (BrandingResponderFragment) fm.findFragmentByTag(BRANDING_RESPONDER_TAG);
        if (brandingResponder != null) {
            ft.remove(brandingResponder);
        }
        brandingResponder = BrandingResponderFragment.newInstance(this);
        ft.add(brandingResponder, BRANDING_RESPONDER_TAG);
        ft.commitAllowingStateLoss();
    }

    /**
     * Callback from the {@link BrandingResponderFragment} when the branding configuration has been updated.
     */
    @Override
    public void onBrandingUpdated() {
        CustomIndeterminate.destroyInstance("splash - branding updated");
        startApp();
    }

    /**
     * Callback from the {@link BrandingResponderFragment} when the branding configuration has failed.
     */
    @Override
    public void onBrandingFailed() {
        LogUtil.d(LOG_TAG, "Could not retrieve branding information");
        CustomIndeterminate.destroyInstance("splash - branding failed");
        // if branding information failed, reset the branding object
        MemberAppData memAppData = MemberAppData.getInstance();
        Branding branding = memAppData.getBranding();
        if (branding == null) {
            branding = new Branding();
            memAppData.setBranding(branding);
        }
        branding.reset();
        startApp();
    }

    /**
     * Instantiate {@link MemberAppData} and set its {@link MyApplication#setDeviceId()} and
     * {@link MyApplication#setDeviceToken} members.
     */
    private void configMemberAppData() {
        // Ensure that a device id and device token are set for this Member at startup.
        MyApplication app = (MyApplication) getApplication();
        app.setDeviceId();
        app.setDeviceToken();

        // accessing screen size in MemberAppData
        MemberAppData memAppData = MemberAppData.getInstance();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        memAppData.setDeviceHeight(displaymetrics.heightPixels);
        memAppData.setDeviceWidth(displaymetrics.widthPixels);
    }

    /**
     * Handle two scenarios. First, the app is launched normally. Proceed accordingly. Second, the app is launched with a
     * Telehealth Now engagement URI. In this case, authenticate the member for the engagement.
     */
    private void startApp() {
        MemberAppData memAppData = MemberAppData.getInstance();
        UriType uriType = memAppData.getLaunchedUriType();

        // check if THN engagement
        if (uriType != null && uriType.getLaunchedURI() == UriType.APP_START_FROM_APPOINTMENT) {
            // THN engagement arrival. Authenticate the engagement and go to next screen.
            String engagementId = uriType.getParams().get("engagementId");

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            AuthenticateForEngagementResponderFragment responder = AuthenticateForEngagementResponderFragment.newInstance(engagementId);
            ft.add(responder, AUTHENTICATE_FOR_ENGAGEMENT_RESPONDER_TAG);
            ft.commitAllowingStateLoss();
        } else {
            // normal arrival
            processNormalLaunch();
        }
    }

    /*
     *
     * Utility Methods
     *
     */

    /**
     * Start the retrieval of the installation configuration, or ask the user to retry
     * when there is no internet connection.
     */
    private void getInstallationConfig() {
        if (Utils.isInternetConnected(this)) {
            BrandingResponderFragment brandingResponder = BrandingResponderFragment.newInstance(this);
            CustomIndeterminate.initInstance(this, brandingResponder);

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            InstallationConfigurationResponderFragment installationConfigResponder = (InstallationConfigurationResponderFragment)
                    fm.findFragmentByTag(INSTALLATION_CONFIG_RESPONDER_TAG);
            if (installationConfigResponder != null) {
                ft.remove(installationConfigResponder);
            }
            LogUtil.d(LOG_TAG, "Retrieving installation config");
            installationConfigResponder = InstallationConfigurationResponderFragment.newInstance();
            ft.add(installationConfigResponder, INSTALLATION_CONFIG_RESPONDER_TAG);
            ft.commitAllowingStateLoss();
        } else {
            String messageText = MessageFormat.format(getString(R.string.error_no_connection),
                    getString(R.string.app_name));
            CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
                @Override
                public void onPositiveClick(int id) {
                    handler.postDelayed(splashRunnable, _splashTime);
                }

                @Override
                public void onNegativeClick(int id) {

                }
            };
            // display dialog
            CustomAlertDialogFragment.showSimpleDialog(this, INTERNET_REQUIRED_DIALOG_TAG, messageText, listener);
        }
    }

    /**
     * Grab data off of the {@link Intent} and record how the app was launched.
     *
     * @param intent the intent passed in from the activity.
     */
    public void setAppLaunchedUriType(Intent intent) {
        MemberAppData memAppData = MemberAppData.getInstance();
        EventTrackerCollection eventTrackers = memAppData.getEventTrackerCollection();
        UriType uriType = new UriType();
        Uri data = intent.getData();
        if (data != null) {

            String pairingCode = data.getQueryParameter("pairingCode");
            // THN pairing code ignored, alert failure to user
            if (!TextUtils.isEmpty(pairingCode)) {
                CustomAlertDialogFragment.showSimpleDialog(this, THN_PAIRING_CODE_ERROR_TAG,
                        R.string.telehealth_now_pairing_code_error);
                memAppData.setLaunchedUriType(uriType);
                return;
            }

            // Check for Telehealth Now engagement invite
            String engagementId = data.getQueryParameter("engagementId");
            if (engagementId != null) {
                uriType.setLaunchedURI(UriType.APP_START_FROM_APPOINTMENT);
                uriType.addParam("engagementId", engagementId);

                // THN launch, tracking
                if (eventTrackers != null) {
                    eventTrackers.trackTelehealthInvite();
                }
            }
        } else {
            // check for a received message id
            String messageId = intent.getStringExtra("new_message");
            if (!TextUtils.isEmpty(messageId)) {
                uriType.setLaunchedURI(UriType.APP_START_FROM_NEW_MESSAGE_NOTIFICATION);
            } else {
                // if no Uri found, set to Unknown
                uriType.setLaunchedURI(UriType.APP_START_REGULAR);
            }
        }
        memAppData.setLaunchedUriType(uriType);
    }

    /**
     * Process a normal launch of the application.
     * <ul>
     * <li>If the {@link MemberAppData#getDeviceId()} is non-empty,
     * send to {@link EnterPasscodeActivity}.  This is a returning user task flow. The member enters the passcode as re-authentication of device.</li>
     * <li>If the {@link MemberAppData#getDeviceToken()} is non-empty && {@link MemberAppData#getDeviceId()} is empty,
     * send to {@link LoginActivity}</li>
     * <li>Else if the member has never logged in before, send to the
     * {@link TutorialActivity} </li>
     * </ul>
     */
    private void processNormalLaunch() {
        MemberAppData memAppData = MemberAppData.getInstance();
        Intent intent;

        if (!TextUtils.isEmpty(memAppData.getDeviceId())) {
            intent = new Intent(this, EnterPasscodeActivity.class);
        } else if (!TextUtils.isEmpty(memAppData.getDeviceToken())) {
            intent = new Intent(this, LoginActivity.class);
        } else {
            intent = new Intent(this, TutorialActivity.class);
        }
        startActivity(intent);
    }

	/*
     * 
	 * Fragment Callback Methods
	 * 
	 */

    @Override
    public void onMemberAuthenticationForEngagementSuccessful() {
        MemberAppData memAppData = MemberAppData.getInstance();
        String accountKey = memAppData.getAccountKey();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment responder = fm.findFragmentByTag(ACCOUNT_INFO_RESPONDER_TAG);
        if (responder != null) {
            ft.remove(responder);
        }
        responder = GetAccountInfoResponderFragment.newInstance(accountKey);
        ft.add(responder, ACCOUNT_INFO_RESPONDER_TAG);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onAccountInfoRetrieved(Member member) {

        Log.d(LOG_TAG, "onAccountInfoRetrieved Called");

        // go directly to start appointment screen or check for appointment
        MemberAppData memAppData = MemberAppData.getInstance();
        UriType uriType = memAppData.getLaunchedUriType();
        Intent intent;

        if (uriType.getLaunchedURI() == UriType.APP_START_FROM_APPOINTMENT) {
            String engagementId = uriType.getParams().get("engagementId");
            intent = StartAppointmentActivity.makeIntent(this, engagementId, true);
        } else {
            intent = new Intent(this, CheckForAppointmentActivity.class);
        }

        startActivity(intent);
    }

    @Override
    public void onMemberAuthenticationForEngagementFailed() {

        MemberAppData memAppData = MemberAppData.getInstance();
        Intent intent;

        if (!TextUtils.isEmpty(memAppData.getDeviceId())) {
            intent = new Intent(this, EnterPasscodeActivity.class);
        } else {
            intent = new Intent(this, LoginActivity.class);
        }

        startActivity(intent);
    }

    @Override
    public void onMemberAuthenticationForEngagementError() {

        // display error message to user
        CustomAlertDialogFragment.showSimpleDialog(this, THN_ENGAGEMENT_ERROR_TAG,
                R.string.telehealth_now_engagement_not_found);
    }
}
