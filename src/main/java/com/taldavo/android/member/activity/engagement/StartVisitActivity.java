/*
 * Runs the whole on-demand visit flow inside one activity, and ends by handing off to payment,
 * video, phone or matchmaker screens. The makeIntent overloads pack a provider, specialty,
 * appointment, dependents or transfer id into the Intent, and onCreate reads them back and shows
 * the get-started screen. Each screen's continue callback writes its input into the shared
 * engagementResource. It then either adds a headless responder fragment for a server call, whose
 * listener callback resumes the flow, or moves on through the showNextAfter chain, which skips
 * disabled steps. The chain ends in startMatchmaker for a specialty, or in
 * createOrUpdateEngagement, whose result leads to a cost check, an eligibility dialog, payment or
 * starting the video call. Results from child activities are recorded in onActivityResult and
 * acted on only in onPostResume.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.widget.CompoundButton;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.setup.EDIHealthPlanFeedControlledActivity;
import com.taldavo.android.member.activity.setup.HealthPlanCardImageActivity;
import com.taldavo.android.member.entities.Admittance;
import com.taldavo.android.member.entities.IVREngagement.IVREngagementInfo;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.Subscription;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.entities.billing.EligibilityExceptionType;
import com.taldavo.android.member.entities.engagement.Allergies;
import com.taldavo.android.member.entities.engagement.Conditions;
import com.taldavo.android.member.entities.engagement.EngagementResource;
import com.taldavo.android.member.entities.engagement.Medication;
import com.taldavo.android.member.entities.engagement.Medications;
import com.taldavo.android.member.entities.engagement.Topic;
import com.taldavo.android.member.entities.engagement.Vitals;
import com.taldavo.android.member.entities.healthSummary.HealthSummaryResponse;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.entities.member.EligibilityRequest;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.pharmacies.Pharmacy;
import com.taldavo.android.member.entities.providers.MobileAvailability;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.DependentHealthSummaryResponderFragment;
import com.taldavo.android.member.fragment.EngagementBuilderResponderFragment;
import com.taldavo.android.member.fragment.HealthPlanCardImageResponderFragment;
import com.taldavo.android.member.fragment.HealthSummaryResponderFragment;
import com.taldavo.android.member.fragment.IVREngagementResponderFragment;
import com.taldavo.android.member.fragment.MedicationsResponderFragment;
import com.taldavo.android.member.fragment.StartIVREngagementResponderFragment;
import com.taldavo.android.member.fragment.StartVidyoEngagementResponderFragment;
import com.taldavo.android.member.fragment.UpdateHealthPlanResponderFragment;
import com.taldavo.android.member.fragment.UpdateMemberHealthHistoryResponderFragment;
import com.taldavo.android.member.fragment.UpdateMemberMedicationsResponderFragment;
import com.taldavo.android.member.fragment.UpdateMemberVitalsResponderFragment;
import com.taldavo.android.member.fragment.VidyoEngagementResponderFragment;
import com.taldavo.android.member.fragment.VidyoEngagementUpdateResponderFragment;
import com.taldavo.android.member.restws.RestClientEnrollmentError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.CustomAlertDialogFragment.CustomAlertDialogListener;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Host for the on-demand visit flow.
 */
public class StartVisitActivity extends BaseApplicationFragmentActivity implements

        GetStartedFragment.GetStartedListener,
        EngagementBuilderResponderFragment.OnEngagementBuilderListener,
        YourVisitFragment.YourVisitListener,
        HealthSummaryListener,
        UpdateMemberHealthHistoryResponderFragment.OnMemberHealthHistoryUpdatedListener,
        MedicalHistoryFragment.MedicalHistoryListener,
        MedicationsFragment.MedicationsListener,
        VitalsFragment.VitalsListener,
        MedicationsResponderFragment.OnMedicationsRetrievedListener,
        UpdateMemberMedicationsResponderFragment.OnMemberMedicationsUpdatedListener,
        DependentHealthSummaryResponderFragment.OnDependentHealthSummaryUpdatedListener,
        HealthSummaryResponderFragment.OnHealthSummaryUpdatedListener,
        ReviewInsuranceFragment.ReviewInsuranceListener,
        HealthPlanCardImageResponderFragment.OnHealthPlanCardImageRetrievedListener,
        UpdateHealthPlanResponderFragment.OnHealthPlanUpdatedListener,

        IVREngagementResponderFragment.OnIVREngagementCreatedListener,
        StartIVREngagementResponderFragment.OnIVREngagementStartedListener,

        VidyoEngagementResponderFragment.OnVidyoEngagementCreatedListener,
        StartVidyoEngagementResponderFragment.OnStartVidyoEngagementListener,
        VidyoEngagementUpdateResponderFragment.OnVidyoEngagementUpdatedListener,

        UpdateMemberVitalsResponderFragment.OnMemberVitalsUpdatedListener,

        CustomAlertDialogListener {

    protected static final String LOG_TAG = StartVisitActivity.class.getName();
    // Intent extra keys written by the makeIntent overloads and read back in onCreate; both sides
    // must use the same constant, or the value arrives as null.
    private static final String PROVIDER = "provider";

    private static final String APPOINTMENT = "appointment";

    private static final String DEPENDENTS = "dependents";
    private static final String ONDEMAND_SPECIALTY = "onDemandSpecialty";
    private static final String TRANSFER_FROM_ENGAGEMENT_ID = "transferFromEngagementId";

    // Fragment tags for the error dialogs; getFragmentTransaction looks up the expired and
    // invalid-disposition tags to remove an earlier dialog before showing a new one with the same
    // tag.
    private static final String INSURANCE_ERROR_DIALOG_TAG = "EnrollmentErrorDialog";
    private static final String INSURANCE_ERROR_OTHER_DIALOG_TAG = "EnrollmentErrorOtherDialog";
    private static final String MEDICATIONS_NOT_FOUND_DIALOG = "MedicationsNotFoundDialogTag";
    private static final String ENGAGEMENT_ERROR_DIALOG_TAG = "EngagementErrorDialog";

    private static final String ENGAGEMENT_EXPIRED_DIALOG_TAG = "EngagementExpiredDialog";
    private static final String ENGAGEMENT_INVALID_DISPOSITION_DIALOG_TAG = "EngagementInvalidDispositionDialog";
    private static final String HEALTH_SUMMARY_UNCHECKED_DIALOG_TAG = "HealthSummaryUncheckedDialog";
    private static final String ELIGIBILITY_INFO_ERROR_DIALOG_TAG = "EligibilityInfoErrorDialog";

    // Request code for CostCheckBeforeEngagementActivity, boxed as Integer so onPostResume can
    // call equals on it with the nullable activityResult; a null activityResult matches neither
    // request code.
    private static final Integer CHECK_COST_STATUS = 1000;
    private static final String IVR_ENGAGEMENT_INFO = "ivrEngagementInfo";
    // Request code for MedicationsListActivity; its result is a Medication under the MEDICATION
    // key, which onPostResume adds to the current MedicationsFragment.
    private static final Integer MEDICATIONS_LIST_RESULT = 1010;
    private static final String ENGAGEMENT_INFO = "engagementInfo";
    private static final String MEDICATION = "medication";
    // Dialog ids passed to CustomAlertDialogFragment.newInstance in onVidyoEngagementUpdatedError;
    // onPositiveClick switches on them to finish the activity.
    private static final int ENGAGEMENT_EXPIRED_DIALOG = 0;
    private static final int ENGAGEMENT_INVALID_DISPOSITION_DIALOG = 1;
    // Read from the Intent in onCreate; it stays null when the activity was started through the
    // onDemandSpecialty overload, which never writes a PROVIDER extra.
    private Provider provider = null;

    // State shared by the whole flow: set in onEngagementRetrieved, filled by each continue
    // callback, read by the showNextAfter chain, and handed back across configuration changes
    // through onRetainCustomNonConfigurationInstance.
    private EngagementResource engagementResource;

    private Dependents dependents;

    // Non-null only for the specialty flow; it makes onGetStartedContinue build a specialty
    // engagement and makes showNextAfterVitals go to the matchmaker instead of creating an
    // engagement here.
    private OnDemandSpecialty onDemandSpecialty;

    // Non-null only when started by the transfer overload; it is passed to the provider-based
    // engagement builder.
    private Identity transferFromEngagementId;

    // Non-null only when started from an Appointment; it makes createOrUpdateEngagement update
    // that appointment's engagement instead of creating one, and it is forwarded to the payment
    // and review-insurance screens.
    private Appointment appointment;

    // Request code of the last child result that came back with RESULT_OK, or null when none is
    // pending; onPostResume dispatches on it and then clears it.
    private Integer activityResult;

    // Data Intent that goes with activityResult, cleared together with it in onPostResume.
    private Intent activityResultData;

    /**
     * Convenience method to return the Intent needed to start a StartVisitActivity
     *
     * @param context the Context
     * @param provider the Provider
     * @return intent for this activity
     */
    public static Intent makeIntent(Context context, Provider provider) {

        MemberAppData memberAppData = MemberAppData.getInstance();

        Intent i = new Intent(context, StartVisitActivity.class);
        i.putExtra(PROVIDER, provider);

        // With no dependents given, the signed-in member is wrapped as the only entry and adding
        // dependents is turned off, so onCreate still finds a Dependents extra.
        Dependents d = new Dependents();
        d.setCanAddDependents(false);

        Dependent f = new Dependent(memberAppData.getMemberInfo());
        d.setMember(f);

        i.putExtra(DEPENDENTS, d);

        return i;
    }

    // Same as the provider-only overload, except that a caller-supplied Dependents is forwarded as
    // is; only a null argument falls back to the signed-in member alone.
    public static Intent makeIntent(Context context, Provider provider, Dependents dependents) {
        Intent i = new Intent(context, StartVisitActivity.class);
        i.putExtra(PROVIDER, provider);
        if (dependents != null) i.putExtra(DEPENDENTS, dependents);
        else {
            Dependents d = new Dependents();
            d.setCanAddDependents(false);

            MemberAppData memberAppData = MemberAppData.getInstance();

            Dependent f = new Dependent(memberAppData.getMemberInfo());
            d.setMember(f);

            i.putExtra(DEPENDENTS, d);
        }

        return i;
    }

    /**
     * Convenience method to return the Intent needed to start a StartVisitActivity
     * from an onDemandSpecialty.
     *
     * @param context the Context
     * @param onDemandSpecialty the onDemandSpecialty from which to load a Provider
     * @return intent for this activity
     */
    public static Intent makeIntent(Context context, OnDemandSpecialty onDemandSpecialty, Dependents dependents) {
        Intent i = new Intent(context, StartVisitActivity.class);
        // No PROVIDER extra is written here, so provider is null in onCreate and the flow is
        // driven by the specialty instead.
        i.putExtra(ONDEMAND_SPECIALTY, onDemandSpecialty);
        if (dependents != null) i.putExtra(DEPENDENTS, dependents);
        else {
            Dependents d = new Dependents();
            d.setCanAddDependents(false);

            MemberAppData memberAppData = MemberAppData.getInstance();

            Dependent f = new Dependent(memberAppData.getMemberInfo());
            d.setMember(f);
            i.putExtra(DEPENDENTS, d);
        }
        return i;
    }

    /**
     * Convenience method to return the Intent needed to start a StartVisitActivity
     * from an Appointment.
     *
     * @param context the Context
     * @param appointment the Appointment
     * @return intent for this activity
     */
    public static Intent makeIntent(Context context, Appointment appointment) {
        MemberAppData memberAppData = MemberAppData.getInstance();

        Intent i = new Intent(context, StartVisitActivity.class);
        i.putExtra(APPOINTMENT, appointment);
        // The provider comes from the appointment itself, so the visit is built against the
        // appointment's provider.
        i.putExtra(PROVIDER, appointment.getProvider());
        Dependents d = new Dependents();
        d.setCanAddDependents(false);
        // When the appointment belongs to a dependent, that dependent becomes the single existing
        // entry and no member is set; otherwise the signed-in member is used, as in the other
        // overloads.
        if (appointment != null && appointment.getDependent() != null) {
            List<Dependent> existing = new ArrayList<Dependent>();
            existing.add(appointment.getDependent());
            d.setExisting(existing);
        }
        else {
            Dependent f = new Dependent(memberAppData.getMemberInfo());

            d.setMember(f);
        }
        i.putExtra(DEPENDENTS, d);

        return i;
    }

    /**
     * Convenience method to return the Intent needed to start a StartVisitActivity
     * for a transferred engagement
     *
     * @param context the Context
     * @param provider the newly chosen Provider
     * @param transferFromEngagementId the id of the previous engagement which was transferred
     * @return intent for this activity
     */
    public static Intent makeIntent(Context context, Provider provider,
            Identity transferFromEngagementId, Dependent dependent) {

        MemberAppData memberAppData = MemberAppData.getInstance();

        Intent i = new Intent(context, StartVisitActivity.class);
        i.putExtra(PROVIDER, provider);
        Dependents d = new Dependents();
        d.setCanAddDependents(false);
        // A non-null dependent from the transferred engagement is carried over as the single
        // existing entry, so the new visit is for the same person; null falls back to the
        // signed-in member.
        if (dependent != null) {
            List<Dependent> existing = new ArrayList<Dependent>();
            existing.add(dependent);
            d.setExisting(existing);
        }
        else {
            Dependent f = new Dependent(memberAppData.getMemberInfo());
            d.setMember(f);
        }
        i.putExtra(DEPENDENTS, d);
        // Read in onCreate and passed only to the provider-based
        // EngagementBuilderResponderFragment; the specialty path ignores it.
        i.putExtra(TRANSFER_FROM_ENGAGEMENT_ID, transferFromEngagementId);
        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Action Bar icon should not be clickable
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowHomeEnabled(false);

        MemberAppData memberAppData = MemberAppData.getInstance();
        // Without both a device token and an account key, no extras are read and no screen is
        // added; requestLogin takes over instead.
        if (memberAppData.getDeviceToken() == null
                || memberAppData.getAccountKey() == null) {
            requestLogin(false);
        } else {

            // Load data from the Intent created in makeIntent (see above)
            Intent i = getIntent();
            // getParcelableExtra returns null for any key the chosen makeIntent overload did not
            // write, so for example provider and appointment are both null in the specialty flow.
            provider = i.getParcelableExtra(PROVIDER);
            onDemandSpecialty = i.getParcelableExtra(ONDEMAND_SPECIALTY);
            dependents = i.getParcelableExtra(DEPENDENTS);
            appointment = i.getParcelableExtra(APPOINTMENT);
            transferFromEngagementId = i.getParcelableExtra(TRANSFER_FROM_ENGAGEMENT_ID);

            // Only on first creation: after recreation the FragmentManager restores the current
            // screen and its back stack, and adding here again would put a second get-started
            // screen over it.
            if (savedInstanceState == null) {
                // Start the visit flow with the get started screen
                final FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment f = GetStartedFragment.newInstance(provider, onDemandSpecialty, dependents);
                ft.add(android.R.id.content, f);
                ft.commit();
            }

            // Restore engagement resource from a configuration change
            engagementResource = (EngagementResource) getLastCustomNonConfigurationInstance();
        }
    }

    // The object returned here is what getLastCustomNonConfigurationInstance hands to the next
    // onCreate, which keeps the visit data across a rotation without parceling it.
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Force engagement resource retention across configuration changes
        return engagementResource;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Cancelled or failed results are not recorded, so a backed-out cost check or medication
        // pick leaves activityResult null and onPostResume does nothing. Handling is deferred to
        // onPostResume so that fragment lookups, dialogs and transactions run only once the
        // activity is resumed again.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            LogUtil.d(LOG_TAG, "on activity result called");
            activityResult = requestCode;
            activityResultData = data;
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        LogUtil.d(LOG_TAG, "onPostResume called");

        // Any pending child result is dispatched by its request code here and then cleared at the
        // end, so the same result is never applied again on a later resume.
        final FragmentManager fm = getSupportFragmentManager();

        if (CHECK_COST_STATUS.equals(activityResult)) {
            LogUtil.d(LOG_TAG, "handling check eligibility result");
            // The cost-check activity returns the updated EngagementInfo under ENGAGEMENT_INFO;
            // from here it takes the same eligibility-or-payment decision as
            // onVidyoEngagementCreated, minus the FAILED and PROCESSING checks.
            final EngagementInfo engagementInfo = activityResultData.getParcelableExtra(ENGAGEMENT_INFO);

            if (EligibilityExceptionType.INACCURATE_PRIMARY_SUBSCRIBER_INFO.toString().equals(engagementInfo.getEligRequestError())
                    || EligibilityExceptionType.INACCURATE_DEPENDENT_SUBSCRIBER_INFO.toString().equals(engagementInfo.getEligRequestError())) {
                // show dialog letting user correct info
                showEligibilityDataErrorDialog(engagementInfo);

            } else {
                showPaymentOrStartEngagement(engagementInfo);

            }
        } else if (MEDICATIONS_LIST_RESULT.equals(activityResult)) {
            LogUtil.d(LOG_TAG, "handling medications list result");
            // The cast relies on MedicationsFragment being the screen in android.R.id.content when
            // the medication list result arrives.
            final MedicationsFragment medsFrag = (MedicationsFragment) fm.findFragmentById(android.R.id.content);
            final Medication medication = activityResultData.getParcelableExtra(MEDICATION);
            medsFrag.addMedication(medication);

        }
        // clear any activity result data
        activityResult = null;
        activityResultData = null;

    }

    @Override
    public void onGetStartedContinue(Dependent dependent, String phoneNumber) {
        // A null dependent is logged as a visit for the member; the value is passed unchanged to
        // the engagement builder either way.
        if (dependent != null) {
            LogUtil.d(LOG_TAG, "onGetStartedContinue Called for dependent");
        } else {
            LogUtil.d(LOG_TAG, "onGetStartedContinue Called");
        }

        // Create the EngagementBuilder so we can make the getEngagementBuilder call.
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        Fragment f;
        // A specialty takes precedence: its builder gets neither provider nor transfer id.
        // Otherwise the provider builder also receives transferFromEngagementId, which is null
        // unless the transfer overload started this activity.
        if (onDemandSpecialty != null) {
            f = EngagementBuilderResponderFragment.newInstance(onDemandSpecialty, dependent, phoneNumber);
        } else {
            f = EngagementBuilderResponderFragment.newInstance(provider, dependent, transferFromEngagementId, phoneNumber);
        }

        // Added without a container, as a headless fragment; the built engagement comes back
        // through onEngagementRetrieved.
        ft.add(f, "EngagementBuilderResponderTag");
        ft.commit();
    }

    @Override
    public void onEngagementRetrieved(EngagementResource engagement) {
        LogUtil.d(LOG_TAG, "onEngagementRetrieved Called");

        final Admittance admittance = engagement.getAdmittance();
        // Block reasons are checked before the pool warning. Any of the three cases only shows a
        // dialog and leaves engagementResource and the current screen unchanged, so the flow does
        // not advance; poolConstrained reuses the generic "other" message.
        if (admittance != null && "noRelationship".equals(admittance.getBlockReason())) {
            CustomAlertDialogFragment.showSimpleDialog(this, "error_block_no_relationship",
                    R.string.providerDetails_block_noRelationship);
        } else if (admittance != null && "other".equals(admittance.getBlockReason())) {
            CustomAlertDialogFragment.showSimpleDialog(this, "error_block_other",
                    R.string.providerDetails_block_other);
        } else if (admittance != null && "poolConstrained".equals(admittance.getWarning())) {
            CustomAlertDialogFragment.showSimpleDialog(this, "error_block_poolConstrained",
                    R.string.providerDetails_block_other);
        } else {

            // Track a reference to the engagement resource
            engagementResource = engagement;

            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            setTitle(R.string.your_visit_title);

            // If all states are disabled, default to no other visit info states
            final boolean allStatesDisabled =
                    !engagementResource.isAllergiesEnabled()
                            && !engagementResource.isConditionsEnabled()
                            && !engagementResource.isMedicationsEnabled()
                            && !engagementResource.isVitalsEnabled();
            final Fragment f = YourVisitFragment.newInstance(engagementResource, provider, onDemandSpecialty, allStatesDisabled);
            ft.replace(android.R.id.content, f);
            // Each screen is added to the back stack, so Back returns to the previous step with
            // its fragment state intact.
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    @Override
    public void onYourVisitContinue(final Pharmacy pharmacy,
            final List<Topic> topics,
            final String otherTopic,
            final ArrayList<String> triageAnswers,
            final Boolean shareHealthSummary,
            final Boolean emailSummary,
            final Uri attachedImageUri,
            final String feedbackAnswer) {
        LogUtil.d(LOG_TAG, "onYourVisitContinue Called");

        // Store data from this view in the engagement resource
        engagementResource.setPharmacy(pharmacy);
        engagementResource.setTopics(topics);
        engagementResource.setOtherTopic(otherTopic);
        engagementResource.setFeedbackAnswer(feedbackAnswer);
        engagementResource.setTriageAnswers(triageAnswers);

        // Nullable flags and image leave the value the resource already holds when null, so going
        // back and continuing again does not reset them.
        if (shareHealthSummary != null) {
            engagementResource.setShareHealthSummary(shareHealthSummary);
        }
        if (emailSummary != null) {
            engagementResource.setEmailSummary(emailSummary);
        }
        if (attachedImageUri != null) {
            // Only the Uri's string form is stored on the resource.
            engagementResource.setAttachedImageFilename(attachedImageUri.toString());
        }

        final FragmentManager fm = getSupportFragmentManager();
        showNextAfterYourVisit(fm);
    }

    @Override
    public void requestHealthSummary() {

        MemberAppData memberAppData = MemberAppData.getInstance();
        String accountKey = memberAppData.getAccountKey();
        // An empty or null dependent id selects the member's own summary; any other value fetches
        // that dependent's summary.
        String dependentId = engagementResource.getDependentId();

        // Without an account key nothing is requested, so no summary screen appears.
        if (accountKey != null) {
            // Launch Health Summary retrieval
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            Fragment f;
            if (TextUtils.isEmpty(dependentId)) {
                f = HealthSummaryResponderFragment.newInstance(accountKey);
            } else {
                f = DependentHealthSummaryResponderFragment.newInstance(accountKey, dependentId);
            }
            // Both responders share one tag, and both end in the same ShowHealthSummaryActivity
            // launch.
            ft.add(f, "HealthSummaryResponderFragment");
            ft.commit();
        }
    }

    @Override
    public void onHealthSummaryUpdated(HealthSummaryResponse healthSummaryResponse) {
        // Opened on top of this activity, which stays in place so the user returns to the same
        // visit step.
        Intent i = new Intent(this, ShowHealthSummaryActivity.class);
        i.putExtra("healthSummaryResponse", healthSummaryResponse);
        startActivity(i);
    }

    @Override
    public void onDependentHealthSummaryUpdated(HealthSummaryResponse healthSummaryResponse) {
        Intent i = new Intent(this, ShowHealthSummaryActivity.class);
        i.putExtra("healthSummaryResponse", healthSummaryResponse);
        startActivity(i);

    }

    @Override
    public void onHealthSummaryUnChecked(CompoundButton buttonView) {
        // Warns when the share-health-summary box is cleared. The positive button accepts the
        // unchecked state; the negative button checks the box again, undoing the user's change.
        final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildTwoButtonDialog(
                getString(R.string.share_health_summary_warning),
                R.string.share_health_summary_warning_button_positive,
                R.string.share_health_summary_warning_button_negative,
                false);

        final CustomAlertDialogListener listener = new CustomAlertDialogListener() {

            @Override
            public void onPositiveClick(final int id) {

            }

            @Override
            public void onNegativeClick(final int id) {
                buttonView.setChecked(true);
            }
        };

        CustomAlertDialogFragment.showDialog(this,
                HEALTH_SUMMARY_UNCHECKED_DIALOG_TAG, params, listener);
    }

    @Override
    public void onMedicalHistoryContinue(final Conditions conditions, final Allergies allergies, final Boolean shareHealthSummary) {

        // Store data from this view in the engagement resource
        if (conditions != null) {
            // Null wrappers leave the resource's current conditions or allergies as they were.
            engagementResource.setConditions(conditions.getConditions());
        }
        if (allergies != null) {
            engagementResource.setAllergies(allergies.getAllergies());
        }

        if (shareHealthSummary != null) {
            engagementResource.setShareHealthSummary(shareHealthSummary);
        }

        // Update the member's health history only if something was modified
        final FragmentManager fm = getSupportFragmentManager();
        // The server update runs only when a wrapper reports a modification, and the chain resumes
        // in onMemberHealthHistoryUpdated; otherwise it advances at once. Both routes pick the
        // next screen through showNextAfterMedicalHistory.
        if ((conditions != null && conditions.hasModifiedConditions())
                || (allergies != null && allergies.hasModifiedAllergies())) {
            final FragmentTransaction ft = fm.beginTransaction();
            Fragment f = UpdateMemberHealthHistoryResponderFragment.newInstance(
                    engagementResource.getDependent(), conditions, allergies);

            ft.add(f, "UpdateMemberHealthHistoryFragment");
            ft.commit();
        } else {
            showNextAfterMedicalHistory(fm);
        }
    }

    @Override
    public void onMemberHealthHistoryUpdated() {
        LogUtil.d(LOG_TAG, "onMemberHealthHistoryUpdated called");
        final FragmentManager fm = getSupportFragmentManager();
        showNextAfterMedicalHistory(fm);
    }

    @Override
    public void onMedicationsRetrieved(Medications medications) {
        LogUtil.d(LOG_TAG, "onMedicationsRetrieved called");
        // A null item list shows the not-found dialog; any non-null list, even an empty one, opens
        // the list activity.
        if (medications.getItems() != null) {
            //launch Medications activity for result.
            Intent i = MedicationsListActivity.makeIntent(this, medications);
            // The picked medication comes back through onActivityResult and onPostResume, which
            // adds it to the current MedicationsFragment.
            startActivityForResult(i, MEDICATIONS_LIST_RESULT);
        } else {
            CustomAlertDialogFragment.showSimpleDialog(this,
                    MEDICATIONS_NOT_FOUND_DIALOG, R.string.medications_not_found);
        }
    }

    @Override
    public void onMedicationsContinue(ArrayList<Medication> medicationList, final Boolean shareHealthSummary) {

        // Store data from this view in the engagement resource
        engagementResource.setMedications(medicationList);

        if (shareHealthSummary != null) {
            engagementResource.setShareHealthSummary(shareHealthSummary);
        }

        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        // Unlike medical history, the medication update is sent on every continue, and the chain
        // only advances once onMemberMedicationsUpdated arrives.
        Fragment f = UpdateMemberMedicationsResponderFragment
                .newInstance(engagementResource.getDependent(), medicationList);
        ft.add(f, "UpdateMemberMedicationsResponderFragment");
        ft.commit();
    }

    @Override
    public void onMemberMedicationsUpdated() {
        final FragmentManager fm = getSupportFragmentManager();
        showNextAfterMedications(fm);
    }

    @Override
    public void onVitalsContinue(Vitals vitals, final Boolean shareHealthSummary) {

        // Store data from this view in the engagement resource
        engagementResource.setVitals(vitals);

        if (shareHealthSummary != null) {
            engagementResource.setShareHealthSummary(shareHealthSummary);
        }

        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        // The vitals update is also sent on every continue; the flow moves on only in
        // onMemberVitalsUpdated.
        Fragment f = UpdateMemberVitalsResponderFragment
                .newInstance(engagementResource.getDependent(), vitals);
        ft.add(f, "UpdateMemberVitalsResponderFragment");
        ft.commit();
    }

    @Override
    public void onMemberVitalsUpdated() {
        final FragmentManager fm = getSupportFragmentManager();
        showNextAfterVitals(fm);
    }

    @Override
    public void onReviewInsuranceContinue(final Subscription subscription) {
        final FragmentManager fm = getSupportFragmentManager();

        final FragmentTransaction ft = fm.beginTransaction();
        // The flow resumes in a health-plan callback: both updated and not modified go on to
        // createOrUpdateEngagement, while the error and eligibility-check callbacks show a message
        // and stop there.
        Fragment f = UpdateHealthPlanResponderFragment.newInstance(subscription, engagementResource.getDependent(), true);
        ft.add(f, "UpdateHealthPlanResponder");
        ft.commit();
    }

    @Override
    public void onHealthPlanCardImageRetrieved(String cardImage) {
        LogUtil.d(LOG_TAG, "onHealthPlanCardImageRetrieved Called");
        // Shows the card image in its own activity on top of this one.
        Intent i = HealthPlanCardImageActivity.makeIntent(this, cardImage);
        startActivity(i);
    }

    @Override
    public void onHealthPlanUpdated(Subscription subscription) {
        createOrUpdateEngagement();
    }

    @Override
    public void onHealthPlanNotModified() {
        createOrUpdateEngagement();
    }

    @Override
    public void onHealthPlanUpdatedError(Subscription subscription, RestClientEnrollmentError enrollmentError) {
        LogUtil.d(LOG_TAG, "onHealthPlanUpdatedError Called");
        RestClientErrorReason reason = enrollmentError.getOlcError();

        // A feed-controlled plan opens an explanation screen; an enrollment error shows a dialog;
        // any other reason shows nothing, and the flow does not advance in any of these cases.
        if (reason == RestClientErrorReason.VALIDATION_HP_FEED_CONTROLLED) {

                /*
                * Launch a new activity to alert the user this Health Plan
                * cannot be added
                */
            Intent intent = new Intent(this, EDIHealthPlanFeedControlledActivity.class);
            startActivity(intent);

        } else if (reason == RestClientErrorReason.VALIDATION_ENROLLMENT_ERROR) {
            // An empty or null server message falls back to the generic update-error text.
            String errorMessage = TextUtils.isEmpty(enrollmentError.getMessage())
                    ? getString(R.string.health_plan_update_error) : enrollmentError.getMessage();
            CustomAlertDialogFragment.showSimpleDialog(this,
                    INSURANCE_ERROR_DIALOG_TAG, errorMessage);
        }
    }

    @Override
    public void onHealthPlanUpdatedPerformEligibilityCheck(Subscription subscription, EligibilityRequest request) {
        LogUtil.d(LOG_TAG, "onHealthPlanUpdatedPerformEligibilityCheck Called");
        // Shows the generic update-error dialog; the engagement is not created from this callback.
        CustomAlertDialogFragment.showSimpleDialog(this,
                INSURANCE_ERROR_DIALOG_TAG, R.string.health_plan_update_error);
    }

    /**
     * Contains logic to determine what needs to be displayed AFTER the your visit fragment.
     */
    private void showNextAfterYourVisit(final FragmentManager fm) {
        if (engagementResource.getDependent() != null) {
            LogUtil.d(LOG_TAG, "showNextAfterYourVisit called for dependent");
        } else {
            LogUtil.d(LOG_TAG, "showNextAfterYourVisit called");
        }

        // The medical history screen is skipped only when both allergies and conditions are
        // disabled; skipping cascades down the chain.
        if (!engagementResource.isAllergiesEnabled() && !engagementResource.isConditionsEnabled()) {
            showNextAfterMedicalHistory(fm);
        } else {
            final FragmentTransaction ft = fm.beginTransaction();
            boolean showHealthSummary = false;
            // The share-health-summary option goes on the last health-info screen. Here it is
            // shown only when neither medications nor vitals follow; e.g. allergies enabled,
            // medications and vitals disabled gives true.
            if (!engagementResource.isMedicationsEnabled() && !engagementResource.isVitalsEnabled()) {
                showHealthSummary = Boolean.TRUE;
            }
            // Built from the values already stored in the resource, so returning to this step
            // shows what was entered before.
            Conditions conditions = new Conditions(engagementResource.getConditions());
            Allergies allergies = new Allergies(engagementResource.getAllergies());

            // The last argument tells the screen whether the visit is for a dependent.
            final Fragment f = MedicalHistoryFragment.newInstance(conditions, allergies, onDemandSpecialty, showHealthSummary, engagementResource.getDependent() != null);
            ft.replace(android.R.id.content, f);
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /**
     * Contains logic to determine what needs to be displayed AFTER the medical history fragment.
     */
    private void showNextAfterMedicalHistory(final FragmentManager fm) {
        if (engagementResource.getDependent() != null) {
            LogUtil.d(LOG_TAG, "showNextAfterMedicalHistory called for dependent");
        } else {
            LogUtil.d(LOG_TAG, "showNextAfterMedicalHistory called");
        }
        if (engagementResource.isMedicationsEnabled()) {
            final FragmentTransaction ft = fm.beginTransaction();
            boolean showHealthSummary = false;
            // Medications is the last health-info screen only when vitals is disabled, so it shows
            // the health-summary option only then.
            if (!engagementResource.isVitalsEnabled()) {
                showHealthSummary = Boolean.TRUE;
            }
            final Fragment f = MedicationsFragment.newInstance(engagementResource.getMedications(), onDemandSpecialty, showHealthSummary, engagementResource.getDependent() != null);
            ft.replace(android.R.id.content, f);
            ft.addToBackStack(null);
            ft.commit();
        } else {
            // With medications disabled, control falls through to the vitals decision without
            // showing anything.
            showNextAfterMedications(fm);
        }
    }

    /**
     * Contains logic to determine what needs to be displayed AFTER the medications fragment.
     */
    private void showNextAfterMedications(final FragmentManager fm) {
        if (engagementResource.getDependent() != null) {
            LogUtil.d(LOG_TAG, "showNextAfterMedications called for dependent");
        } else {
            LogUtil.d(LOG_TAG, "showNextAfterMedications called");
        }
        if (engagementResource.isVitalsEnabled()) {
            final FragmentTransaction ft = fm.beginTransaction();
            // Vitals is always the last health-info screen when enabled, so it always shows the
            // health-summary option.
            final Fragment f = VitalsFragment.newInstance(engagementResource.getVitals(), onDemandSpecialty, Boolean.TRUE, engagementResource.getDependent() != null);
            ft.replace(android.R.id.content, f);
            ft.addToBackStack(null);
            ft.commit();
        } else {
            showNextAfterVitals(fm);
        }
    }

    /**
     * Contains logic to determine what needs to be displayed AFTER the vitals fragment.
     */
    private void showNextAfterVitals(final FragmentManager fm) {
        final MemberAppData memberAppData = MemberAppData.getInstance();
        final Member member = memberAppData.getMemberInfo();
        if (engagementResource.getDependent() != null) {
            LogUtil.d(LOG_TAG, "showNextAfterVitals called for dependent");
        } else {
            LogUtil.d(LOG_TAG, "showNextAfterVitals called");
        }

        final InstallationConfiguration installConfig = memberAppData.getInstallationConfiguration();

        // The specialty flow skips insurance review and engagement creation and goes to the
        // matchmaker; otherwise insurance is reviewed only when the installation enables health
        // plan info and member.isHP() is false, and in any other case the engagement is created at
        // once.
        if (onDemandSpecialty != null) {
            startMatchmaker();
        } else if (installConfig.isShowHealthPlanInfo() && !member.isHP()) {
            LogUtil.d(LOG_TAG, "showing review insurance");
            final FragmentTransaction ft = fm.beginTransaction();
            Subscription subscription;
            boolean isDependent = false;
            if (engagementResource.getDependent() != null) {
                isDependent = true;
                subscription = engagementResource.getDependent().getSubscription();
                // A dependent without a health plan is given the member's plan when the member has
                // one; this changes the dependent's Subscription object in place before the review
                // screen shows it.
                if (subscription.getHealthPlan() == null && member.getSubscription() != null && member.getSubscription().getHealthPlan() != null) {
                    subscription.setHealthPlan(member.getSubscription().getHealthPlan());
                }
            } else {
                subscription = member.getSubscription();
            }
            // The last argument is false in this branch, because the specialty case was handled
            // above.
            Fragment f = ReviewInsuranceFragment.newInstance(subscription, isDependent, onDemandSpecialty != null);
            ft.replace(android.R.id.content, f);
            ft.addToBackStack(null);
            ft.commit();
        } else {
            createOrUpdateEngagement();
        }
    }

    @Override
    public void onVidyoEngagementCreated(EngagementInfo engagementInfo) {
        // FAILED ends the activity with no message; PROCESSING waits in
        // CostCheckBeforeEngagementActivity, whose result returns here through onPostResume; a
        // null or any other status proceeds straight away.
        if (engagementInfo.getCostCalculationStatus() != null && engagementInfo.getCostCalculationStatus().equals("FAILED")) {
            finish();
        } else if (engagementInfo.getCostCalculationStatus() != null && engagementInfo.getCostCalculationStatus().equals("PROCESSING")) {
            // wait for the cost calculation to finish
            Intent i = CostCheckBeforeEngagementActivity.makeIntent(this, engagementInfo);
            startActivityForResult(i, CHECK_COST_STATUS);
        } else {
            // Either inaccurate-subscriber error lets the user correct the data first; all other
            // outcomes go on to payment or the call.
            if (EligibilityExceptionType.INACCURATE_PRIMARY_SUBSCRIBER_INFO.toString().equals(engagementInfo.getEligRequestError())
                    || EligibilityExceptionType.INACCURATE_DEPENDENT_SUBSCRIBER_INFO.toString().equals(engagementInfo.getEligRequestError())) {
                // show dialog letting user correct info
                showEligibilityDataErrorDialog(engagementInfo);
            } else {
                // show the payment or start engagement screen as appropriate
                showPaymentOrStartEngagement(engagementInfo);
            }
        }
    }

    private void showEligibilityDataErrorDialog(EngagementInfo engagementInfo) {
        final InstallationConfiguration installationConfiguration = MemberAppData.getInstance().getInstallationConfiguration();
        final String csrPhoneNumber = installationConfiguration.getCsrPhoneNumber();
        String eligibilityErrorMessage;
        // A dependent id in the engagement selects the dependent wording; both messages have the
        // support phone number formatted in and are rendered as HTML.
        if (engagementInfo.getDependentId() != null) {
            eligibilityErrorMessage = getString(R.string.edi_error_dependent_eligibility_info, csrPhoneNumber);
        } else {
            eligibilityErrorMessage = getString(R.string.edi_error_eligibility_info, csrPhoneNumber);
        }

        final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildTwoButtonDialog(
                Html.fromHtml(eligibilityErrorMessage),
                R.string.misc_confirm_info,
                R.string.misc_skip,
                false);
        // Confirm opens insurance review and ends this flow; Skip continues as if there were no
        // eligibility error.
        final CustomAlertDialogListener listener = new CustomAlertDialogListener() {
            @Override
            public void onPositiveClick(final int id) {
                startReviewInsuranceActivity(engagementInfo);
            }

            @Override
            public void onNegativeClick(final int id) {
                showPaymentOrStartEngagement(engagementInfo);
            }
        };

        CustomAlertDialogFragment.showDialog(this, ELIGIBILITY_INFO_ERROR_DIALOG_TAG, params, listener);
    }

    private void startReviewInsuranceActivity(EngagementInfo engagementInfo) {
        Intent i = ReviewInsuranceActivity.makeIntent(this, engagementInfo, appointment, onDemandSpecialty != null);
        startActivity(i);
        // This activity is finished so Back from the review screen does not return to the visit
        // flow.
        finish();
    }

    private void showPaymentOrStartEngagement(EngagementInfo engagementInfo) {
        // Only a zero-cost engagement with no residency check starts the call directly from here;
        // every other case goes to the payment screen, which takes over the flow.
        if (engagementInfo.isZeroCostEngagement() && !engagementInfo.isResidencyCheckRequired()) {
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            StartVidyoEngagementResponderFragment f = new StartVidyoEngagementResponderFragment();
            Bundle args = new Bundle();
            args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
            f.setArguments(args);
            ft.add(f, "StartVidyoEngagementResponderFragment");
            // The engagement travels as the fragment's argument under ENGAGEMENT_INFO.
            // commitAllowingStateLoss lets the commit go through even after state has been saved,
            // at the cost of losing it if the activity is then recreated.
            ft.commitAllowingStateLoss();
        } else {
            Intent i = PaymentInfoActivity.makeIntent(this, engagementInfo, appointment, onDemandSpecialty != null);
            startActivity(i);
            finish();
        }
    }

    @Override
    public void onVidyoEngagementCreatedError(EngagementInfo engagementInfo, RestClientErrorReason error) {
        // Only a provider-offline error is handled, by opening the declined screen and finishing;
        // other errors leave the current screen as it is.
        if (error == RestClientErrorReason.PROVIDER_OFFLINE) {
            Intent i = new Intent(this, ProviderDeclinedActivity.class);
            i.putExtra(ENGAGEMENT_INFO, engagementInfo);
            startActivity(i);
            finish();
        }
    }

    @Override
    public void onStartVidyoEngagement(final EngagementInfo engagementInfo) {
        // The call screen receives the started engagement, and this activity finishes so Back does
        // not return to the visit form.
        Intent i = new Intent(this, VideoEngagementActivity.class);
        i.putExtra(ENGAGEMENT_INFO, engagementInfo);
        startActivity(i);
        finish();
    }

    @Override
    public void onStartVidyoEngagementError(EngagementInfo engagementInfo, RestClientErrorReason error) {
        final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        if (RestClientErrorReason.ENG_EXPIRED.equals(error)) {
            String messageText;
            // The appointment is read from the Intent again; a non-blank practice phone number
            // selects the message that asks the user to call the practice.
            Appointment appt = getIntent().getParcelableExtra(APPOINTMENT);
            if (appt != null && !Utils.isBlank(appt.getPracticePhoneNumber())) {
                messageText = getString(R.string.appointment_error_expired_call, appt.getPracticePhoneNumber());
            } else {
                messageText = getString(R.string.appointment_error_expired);
            }

            CustomAlertDialogFragment.showSimpleDialog(this, ENGAGEMENT_EXPIRED_DIALOG_TAG, Html.fromHtml(messageText), this);
        } else if (RestClientErrorReason.ENG_INVALID_DISPOSITION.equals(error)) {
            String phoneNumber;
            Appointment appt = getIntent().getParcelableExtra(APPOINTMENT);
            // The practice number is preferred; the installation's support number is used when
            // there is no appointment or its number is blank.
            if (appt != null && !Utils.isBlank(appt.getPracticePhoneNumber())) {
                phoneNumber = appt.getPracticePhoneNumber();
            } else {
                phoneNumber = MemberAppData.getInstance().getInstallationConfiguration().getCsrPhoneNumber();
            }
            String messageText = getString(R.string.appointment_error_invalid, phoneNumber);
            CustomAlertDialogFragment.showSimpleDialog(this, ENGAGEMENT_INVALID_DISPOSITION_DIALOG_TAG, Html.fromHtml(messageText), this);
        } else {
            // Any other error shows the generic network message with the app name formatted in.
            final String msg = MessageFormat.format(getResources().getString(R.string.error_network_other), getResources().getString(R.string.app_name));
            CustomAlertDialogFragment.showSimpleDialog(this, ENGAGEMENT_ERROR_DIALOG_TAG, msg);
        }
    }

    @Override
    public void onVidyoEngagementUpdated(EngagementInfo engagementInfo) {

        // Same decision as onVidyoEngagementCreated, reached after updating an appointment's
        // engagement.
        if (engagementInfo.getCostCalculationStatus() != null && engagementInfo.getCostCalculationStatus().equals("FAILED")) {
            finish();
        } else if (engagementInfo.getCostCalculationStatus() != null && engagementInfo.getCostCalculationStatus().equals("PROCESSING")) {
            // wait for the cost calculation to finish
            Intent i = CostCheckBeforeEngagementActivity.makeIntent(this, engagementInfo);
            startActivityForResult(i, CHECK_COST_STATUS);
        } else {
            if (EligibilityExceptionType.INACCURATE_PRIMARY_SUBSCRIBER_INFO.toString().equals(engagementInfo.getEligRequestError())
                    || EligibilityExceptionType.INACCURATE_DEPENDENT_SUBSCRIBER_INFO.toString().equals(engagementInfo.getEligRequestError())) {
                // show dialog letting user correct info
                showEligibilityDataErrorDialog(engagementInfo);
            } else {
                // show the payment or start engagement screen as appropriate
                showPaymentOrStartEngagement(engagementInfo);
            }
        }
    }

    @Override
    public void onVidyoEngagementUpdatedError(EngagementInfo engagementInfo, RestClientErrorReason error) {
        // Provider-offline behaves as on creation; expired and invalid-disposition errors show
        // one-button dialogs whose ids make onPositiveClick finish the activity, and other errors
        // show nothing.
        if (error == RestClientErrorReason.PROVIDER_OFFLINE) {
            Intent i = new Intent(this, ProviderDeclinedActivity.class);
            i.putExtra(ENGAGEMENT_INFO, engagementInfo);
            startActivity(i);
            finish();
        } else if (RestClientErrorReason.ENG_EXPIRED.equals(error)) {
            // Removes any earlier expired dialog and adds the new one to the back stack before
            // showing it.
            final FragmentTransaction ft = getFragmentTransaction(ENGAGEMENT_EXPIRED_DIALOG_TAG);

            final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
            String messageText;
            Appointment appt = getIntent().getParcelableExtra(APPOINTMENT);
            if (appt != null && !Utils.isBlank(appt.getPracticePhoneNumber())) {
                messageText = getString(R.string.appointment_error_expired_call, appt.getPracticePhoneNumber());
            } else {
                messageText = getString(R.string.appointment_error_expired);
            }
            params.buildOneButtonDialog(Html.fromHtml(messageText), R.string.misc_ok, false);

            // The dialog id ENGAGEMENT_EXPIRED_DIALOG is what onPositiveClick checks to end the
            // activity when OK is pressed.
            final CustomAlertDialogFragment dialogFragment = CustomAlertDialogFragment.newInstance(ENGAGEMENT_EXPIRED_DIALOG, params);
            dialogFragment.setListener(this);
            dialogFragment.show(ft, ENGAGEMENT_EXPIRED_DIALOG_TAG);
        } else if (RestClientErrorReason.ENG_INVALID_DISPOSITION.equals(error)) {
            final FragmentTransaction ft = getFragmentTransaction(ENGAGEMENT_INVALID_DISPOSITION_DIALOG_TAG);

            final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
            String phoneNumber;
            Appointment appt = getIntent().getParcelableExtra(APPOINTMENT);
            if (appt != null && !Utils.isBlank(appt.getPracticePhoneNumber())) {
                phoneNumber = appt.getPracticePhoneNumber();
            } else {
                phoneNumber = MemberAppData.getInstance().getInstallationConfiguration().getCsrPhoneNumber();
            }
            String messageText = getString(R.string.appointment_error_invalid, phoneNumber);
            params.buildOneButtonDialog(Html.fromHtml(messageText), R.string.misc_ok, false);

            // The dialog id ENGAGEMENT_INVALID_DISPOSITION_DIALOG is what onPositiveClick checks
            // to end the activity when OK is pressed.
            final CustomAlertDialogFragment dialogFragment = CustomAlertDialogFragment.newInstance(ENGAGEMENT_INVALID_DISPOSITION_DIALOG, params);
            dialogFragment.setListener(this);
            dialogFragment.show(ft, ENGAGEMENT_INVALID_DISPOSITION_DIALOG_TAG);
        }
    }

    @Override
    public void onIVREngagementStarted(IVREngagementInfo ivrEngagementInfo) {
        // showing phone call complete activity
        final Intent i = new Intent(this, PhoneConnectionCompleteActivity.class);
        // The completion screen receives the started phone engagement, and this activity finishes.
        i.putExtra(IVR_ENGAGEMENT_INFO, ivrEngagementInfo);
        startActivity(i);
        finish();
    }

    @Override
    public void onIVREngagementCreated(final IVREngagementInfo ivrEngagementInfo) {
        // A created phone engagement is started right away by a headless responder that receives
        // it as an argument; the result arrives in onIVREngagementStarted.
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        final StartIVREngagementResponderFragment f = new StartIVREngagementResponderFragment();
        final Bundle args = new Bundle();
        args.putParcelable(IVR_ENGAGEMENT_INFO, ivrEngagementInfo);
        f.setArguments(args);
        ft.add(f, "startIVREngagementResponderFragment");
        ft.commit();
    }

    @Override
    public void onIVREngagementCreatedError(final IVREngagementInfo ivrEngagementInfo, final RestClientErrorReason error) {

        if (error == RestClientErrorReason.PROVIDER_OFFLINE) {
            final Intent i = new Intent(this, ProviderDeclinedActivity.class);
            //convert to engagementInfo to work with ProviderDeclinedActivity
            final EngagementInfo engagementInfo = new EngagementInfo();
            engagementInfo.setProvider(ivrEngagementInfo.getProvider());
            i.putExtra(ENGAGEMENT_INFO, engagementInfo);
            startActivity(i);
            finish();
        }

    }

    @Override
    public void onPositiveClick(final int id) {
        // Ids 0 and 1 end the activity; any other id, including clicks from simple dialogs that
        // name this activity as listener, does nothing here.
        switch (id) {
            case ENGAGEMENT_EXPIRED_DIALOG:
            case ENGAGEMENT_INVALID_DISPOSITION_DIALOG: {
                finish();
                break;
            }
        }
    }

    @Override
    public void onNegativeClick(final int id) {

    }

    /**
     * Updates the engagement for an appointment, otherwise creates a phone or video engagement.
     */
    private void createOrUpdateEngagement() {
        // An appointment takes precedence over the provider's availability; otherwise a provider
        // available by phone gets a phone engagement, and every other provider gets a video
        // engagement.
        if (appointment != null) {
            updateEngagement();
        } else if (MobileAvailability.PHONE_AVAILABLE.equals(provider.getMobileAvailability())) {
            createIVREngagement();
        } else {
            createEngagement();
        }
    }

    private void startMatchmaker() {
        final Intent i = MatchmakerActivity.makeIntent(this, engagementResource);
        // Clear top so we don't stack intents and mess up the back button
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    private void createIVREngagement() {
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Headless responder that creates the phone engagement; it reports through
        // onIVREngagementCreated or onIVREngagementCreatedError.
        final Fragment responderFragment = IVREngagementResponderFragment.newInstance(provider, engagementResource);
        ft.add(responderFragment, "IVREngagementResponderFragment");
        ft.commit();
    }

    /**
     * Calls the VidyoEngagementResponderFragment to create the engagement
     */
    private void createEngagement() {
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Its result arrives in onVidyoEngagementCreated or onVidyoEngagementCreatedError.
        final Fragment responderFragment = VidyoEngagementResponderFragment.newInstance(provider, engagementResource);
        ft.add(responderFragment, "VidyoEngagementResponderFragment");
        ft.commit();
    }

    /**
     * Calls the VidyoEngagementUpdateResponderFragment to update an existing engagement
     */
    private void updateEngagement() {
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The appointment tells the responder which existing engagement to update; its result
        // arrives in onVidyoEngagementUpdated or onVidyoEngagementUpdatedError.
        final Fragment responderFragment = VidyoEngagementUpdateResponderFragment.newInstance(provider, engagementResource, appointment);
        ft.add(responderFragment, "VidyoEngagementUpdateResponderFragment");
        ft.commit();
    }

    /**
     * Retrieves the fragment transaction for the given tag.
     *
     * @param tag the fragment tag
     * @return the fragment transaction
     */
    private FragmentTransaction getFragmentTransaction(final String tag) {
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        final Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);

        // Removing a dialog that already has this tag keeps two copies of the same dialog from
        // stacking.
        if (prev != null) {
            ft.remove(prev);
        }

        // DialogFragment.show commits this transaction, so the dialog becomes a back stack entry
        // and Back pops it.
        ft.addToBackStack(null);

        return ft;
    }

    /**
     * Retained fragment holding the engagement resource for the visit activity.
     */
    public static class StartVisitStateFragment extends Fragment {

        EngagementResource engagementResource;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A retained instance survives the host activity being recreated on a configuration
            // change, so the engagement reference set here is kept with it.
            setRetainInstance(true);

        }

        /**
         * called to track a reference to the EngagementResource
         *
         * @param engagementResource object created when the engagement is built
         */
        public void setEngagementResource(EngagementResource engagementResource) {
            this.engagementResource = engagementResource;
        }

        public EngagementResource getEngagementresource() {
            return engagementResource;
        }

    }

}
