/*
 * Guides a member from a chosen engagement to either the video visit or the payment screen,
 * optionally showing an insurance review first. Each step is run by a responder fragment or a
 * child activity, and its callback on this activity starts the next step: health plan update, then
 * cost request, then the eligibility error dialog, then either start or payment. The
 * engagementInfo field is replaced by the cost result. A cost check that is still processing goes
 * to a child activity for a result. That result is stored in onActivityResult and acted on later
 * in onPostResume, so those two calls must run in that order.
 */
package com.taldavo.android.member.activity.engagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.setup.EDIHealthPlanFeedControlledActivity;
import com.taldavo.android.member.activity.setup.HealthPlanCardImageActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.Subscription;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.entities.billing.EligibilityExceptionType;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.EligibilityRequest;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.GetEngagementCostResponderFragment;
import com.taldavo.android.member.fragment.HealthPlanCardImageResponderFragment;
import com.taldavo.android.member.fragment.StartVidyoEngagementResponderFragment;
import com.taldavo.android.member.fragment.UpdateHealthPlanResponderFragment;
import com.taldavo.android.member.restws.RestClientEnrollmentError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.text.MessageFormat;

/**
 * Implements the listener interfaces so the review fragment, the responder fragments and the
 * dialogs can call back into this activity when each step finishes.
 */
public class ReviewInsuranceActivity extends BaseApplicationFragmentActivity implements ReviewInsuranceFragment.ReviewInsuranceListener,
        HealthPlanCardImageResponderFragment.OnHealthPlanCardImageRetrievedListener, UpdateHealthPlanResponderFragment.OnHealthPlanUpdatedListener,
        GetEngagementCostResponderFragment.OnGetEngagementCostListener, 
        StartVidyoEngagementResponderFragment.OnStartVidyoEngagementListener, CustomAlertDialogFragment.CustomAlertDialogListener {
    /**
     * Read from the launching intent in onCreate and then overwritten by onGetEngagementCost. The
     * cost request and the dependent lookup in onReviewInsuranceContinue use whatever value it
     * holds at that time.
     */
    private EngagementInfo engagementInfo;
    /**
     * Null when makeIntent was given no appointment. It is passed on to the payment screen as is.
     */
    private Appointment appointment;
    /**
     * When true, a health plan member skips the review fragment and goes straight to the cost
     * request.
     */
    private boolean matchMakerFlow;
    private static final String ENGAGEMENT_INFO = "engagementInfo";
    private static final String APPOINTMENT = "appointment";
    private static final String MATCH_MAKER_FLOW = "matchMakerFlow";
    private static final String ENGAGEMENT_INVALID_DISPOSITION_DIALOG_TAG = "EngagementInvalidDispositionDialog";
    private static final String ENGAGEMENT_ERROR_DIALOG_TAG = "EngagementErrorDialog";
    // request code of the cost check; its result is handled once the activity has resumed
    private static final Integer CHECK_COST_STATUS = 100;
    /**
     * Request code of the last RESULT_OK result, or null when none is pending. It is cleared at
     * the end of every onPostResume.
     */
    private Integer activityResult;
    /**
     * Intent returned with that result. It is expected to carry the engagementInfo extra when
     * activityResult is the cost check code.
     */
    private Intent activityResultData;
    private static final String INSURANCE_ERROR_DIALOG_TAG = "EnrollmentErrorDialog";
    private static final String INSURANCE_ERROR_OTHER_DIALOG_TAG = "EnrollmentErrorOtherDialog";

    private static final String ELIGIBILITY_INFO_ERROR_DIALOG_TAG = "EligibilityInfoErrorDialog";
    /**
     * Dialog ids 0 and 1 make onPositiveClick finish the activity; any other id is ignored there.
     */
    private static final int ENGAGEMENT_EXPIRED_DIALOG = 0;
    private static final int ENGAGEMENT_INVALID_DISPOSITION_DIALOG = 1;
    /**
     * The appointment extra is only written when non-null. A launch without one therefore reads
     * back null in onCreate and in onStartVidyoEngagementError.
     */
    public static Intent makeIntent(Context context, EngagementInfo engagementInfo, Appointment appointment, boolean matchMakerFlow) {
        Intent intent = new Intent(context, ReviewInsuranceActivity.class);
        intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
        if (appointment != null) {
            intent.putExtra(APPOINTMENT, appointment);
        }
        intent.putExtra(MATCH_MAKER_FLOW, matchMakerFlow);
        return intent;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }
        MemberAppData memberAppData = MemberAppData.getInstance();
        // Without a device token or account key, the activity asks for login and stops setup here,
        // so the engagement fields stay unset.
        if (memberAppData.getDeviceToken() == null || memberAppData.getAccountKey() == null) {
            requestLogin(false);
            return;
        }
        Intent intent = getIntent();
        engagementInfo = intent.getParcelableExtra(ENGAGEMENT_INFO);
        appointment = intent.getParcelableExtra(APPOINTMENT);
        matchMakerFlow = intent.getBooleanExtra(MATCH_MAKER_FLOW, false);
        
        // With health plan info hidden, the review is skipped and the passed engagementInfo is
        // treated as the cost result, with no cost request made. A recreated screen has taken
        // that step already.
        if (!memberAppData.getInstallationConfiguration().isShowHealthPlanInfo()) {
            // The savedInstanceState check keeps a recreated activity from starting the payment or
            // engagement step a second time.
            if (savedInstanceState == null) {
                onGetEngagementCost(engagementInfo);
            }
            return;
        }
        
        // A health plan member in the match maker flow skips the review and goes straight to the
        // cost check, whose retained responder answers a recreated screen.
        if (matchMakerFlow && memberAppData.getMemberInfo().isHP()) {
            if (savedInstanceState == null) {
                getEngagementCost();
            }
            return;
        }
        // The review fragment is only added on first creation; after recreation the
        // FragmentManager restores it.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // do a simple add to the transaction
            Subscription subscription = null;
            boolean dependent = false;
            Member member = MemberAppData.getInstance().getMemberInfo();
            // For a dependent visit, the dependent's subscription is shown. When it has no health
            // plan, the member's plan is copied onto that subscription object so the review opens
            // prefilled.
            if (engagementInfo.getDependent() != null) {
                subscription = engagementInfo.getDependent().getSubscription();
                // check if we have a sub and if we need to set it
                if (subscription.getHealthPlan() == null && member.getSubscription() != null
                        && member.getSubscription().getHealthPlan() != null) {
                    // the dependent has no health plan yet, use the member's
                    subscription.setHealthPlan(member.getSubscription().getHealthPlan());
                }
                dependent = true;
            } else {
                subscription = member.getSubscription();
            }
            // The dependent flag tells the fragment whose subscription it is showing.
            ReviewInsuranceFragment insuranceFragment = ReviewInsuranceFragment.newInstance(subscription, dependent, matchMakerFlow);
            ft.add(android.R.id.content, insuranceFragment);
            ft.commit();
        }

    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are kept; a cancelled child activity leaves both fields null, so
        // onPostResume does nothing.
        if (resultCode == Activity.RESULT_OK) {
            LogUtil.d(LOG_TAG, "on activity result called");
            activityResult = requestCode;
            activityResultData = data;
        }
    }
    
    @Override
    protected void onPostResume() {
        super.onPostResume();
        LogUtil.d(LOG_TAG, "onPostResume called");
        // Handling is deferred to here because onActivityResult runs before the activity resumes,
        // while the dialog or fragment added next needs a resumed activity. Calling equals on the
        // constant also covers the case where activityResult is null.
        if (CHECK_COST_STATUS.equals(activityResult)){
            LogUtil.d(LOG_TAG, "handling check eligibility result");
            // this is the result after we did a foreground elig check
            EngagementInfo engagementInfo = activityResultData.getParcelableExtra(ENGAGEMENT_INFO);
            
            // check if we have any errors reported here
            if (EligibilityExceptionType.INACCURATE_PRIMARY_SUBSCRIBER_INFO.toString().equals(engagementInfo.getEligRequestError())
                    || EligibilityExceptionType.INACCURATE_DEPENDENT_SUBSCRIBER_INFO.toString()
                    .equals(engagementInfo.getEligRequestError())) {
                showEligibilityDataErrorDialog(engagementInfo);
                }else{
                    showPaymentOrStartEngagement(engagementInfo);
                }
        }
        // reset flags
        activityResult = null;
        activityResultData = null;
    }
    
    @Override
    public void onReviewInsuranceContinue(Subscription subscription) {
        MemberAppData memberAppData = MemberAppData.getInstance();

        // health plan members go straight to the cost check
        if (memberAppData.getMemberInfo().isHP()) {
            getEngagementCost();
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment responderFragment = UpdateHealthPlanResponderFragment.newInstance(subscription, engagementInfo.getDependent(), true);
        // The responder is added without a view, under a tag, so it does background work only.
        ft.add(responderFragment, "UpdateHealthPlanResponder");
        ft.commit();
    }
    
    @Override
    public void onHealthPlanCardImageRetrieved(String url) {
        LogUtil.d(LOG_TAG, "onHealthPlanCardImageRetrieved Called");
        // Called by the card image responder with the image URL, which is handed to the viewer
        // activity.
        Intent intent = HealthPlanCardImageActivity.makeIntent(this, url);
        startActivity(intent);
    }
    
    @Override
    public void onHealthPlanUpdated(Subscription subscription) {
        // A successful update requests the cost; an unchanged plan in onHealthPlanNotModified does
        // the same.
        getEngagementCost();
    }

    @Override
    public void onHealthPlanNotModified() {
        getEngagementCost();
    }
    
    @Override
    public void onHealthPlanUpdatedError(Subscription subscription, RestClientEnrollmentError error) {
        LogUtil.d(LOG_TAG, "onHealthPlanUpdatedError Called");
        // Only two reasons are handled. A feed-controlled plan opens its own screen, and an
        // enrollment error shows a dialog. Any other reason shows nothing and the review stays
        // open.
        RestClientErrorReason reason = error.getOlcError();
        if (reason == RestClientErrorReason.VALIDATION_HP_FEED_CONTROLLED) {
            Intent intent = new Intent(this, EDIHealthPlanFeedControlledActivity.class);
            startActivity(intent);
        } else if (reason == RestClientErrorReason.VALIDATION_ENROLLMENT_ERROR) {
            // TextUtils.isEmpty treats both null and empty as missing, so the generic update error
            // string is used in both cases.
            CustomAlertDialogFragment.showSimpleDialog(this, INSURANCE_ERROR_DIALOG_TAG,
                    TextUtils.isEmpty(error.getMessage()) ? getString(R.string.health_plan_update_error) : error.getMessage());
        }
    }

	@Override
	public void onHealthPlanUpdatedPerformEligibilityCheck(Subscription subscription,
			EligibilityRequest eligibilityRequest) {
		// When the update asks for an eligibility check, the member sees the generic health plan
		// update error dialog.
		CustomAlertDialogFragment.showSimpleDialog(this, INSURANCE_ERROR_DIALOG_TAG,
	                R.string.health_plan_update_error);
	}

    /**
     * Each call adds a new cost responder built from the current engagementInfo, under the same
     * tag. Its answer arrives in onGetEngagementCost or onGetEngagementCostError.
     */
    private void getEngagementCost() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment responderFragment = GetEngagementCostResponderFragment.newInstance(engagementInfo);
        ft.add(responderFragment, "GetEngagementCostResponderFragment");
        ft.commit();
    }
    
    @Override
    public void onGetEngagementCost(EngagementInfo engagementInfo) {
        // store it in case it's needed
        this.engagementInfo = engagementInfo;

        // The checks run in order. A FAILED status shows the network error, with the app name put
        // into the text by MessageFormat. PROCESSING waits on a child activity. An inaccurate-info
        // eligibility error shows the data dialog. Anything else, including a null status, goes on
        // to payment or start.
        if (engagementInfo.getCostCalculationStatus() != null && engagementInfo.getCostCalculationStatus().equals("FAILED")) {

            String messageText = MessageFormat.format(getResources().getString(R.string.error_network_other),
                    getResources().getString(R.string.app_name));

            CustomAlertDialogFragment.showSimpleDialog(this, ENGAGEMENT_ERROR_DIALOG_TAG, messageText);

        } else if (engagementInfo.getCostCalculationStatus() != null && engagementInfo
                .getCostCalculationStatus().equals("PROCESSING")) {
            // if cost calc is processing, need to wait for that to finish
            Intent intent = CostCheckBeforeEngagementActivity.makeIntent(this, engagementInfo);
            // The result comes back under code 100 and is picked up in onPostResume.
            startActivityForResult(intent, CHECK_COST_STATUS);
            
        } else if (EligibilityExceptionType.INACCURATE_PRIMARY_SUBSCRIBER_INFO.toString()
                .equals(engagementInfo.getEligRequestError()) || EligibilityExceptionType.INACCURATE_DEPENDENT_SUBSCRIBER_INFO
                .toString().equals(engagementInfo.getEligRequestError())) {
            showEligibilityDataErrorDialog(engagementInfo);

        } else {
            //check if this engagement is zero cost
            showPaymentOrStartEngagement(engagementInfo);
        
    }
    }
    
    @Override
    public void onGetEngagementCostError(EngagementInfo engagementInfo, RestClientErrorReason reason) {
        // Only PROVIDER_OFFLINE is acted on. The activity finishes so that going back does not
        // return to this flow.
        if (reason == RestClientErrorReason.PROVIDER_OFFLINE) {
            // provider went offline; offer to find another
            Intent intent = new Intent(this, ProviderDeclinedActivity.class);
            intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
            startActivity(intent);
            finish();
        } 
    }
    


    @Override
    public void onStartVidyoEngagement(EngagementInfo engagementInfo) {
        // The video screen receives the started engagement, and this activity finishes so it is
        // not left in the back stack.
        Intent intent = new Intent(this, VideoEngagementActivity.class);
        intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
        startActivity(intent);
        finish();
    }

    @Override
    public void onStartVidyoEngagementError(EngagementInfo engagementInfo, RestClientErrorReason reason) {
        CustomAlertDialogBuilderParams buildParams = new CustomAlertDialogBuilderParams();
        // An invalid disposition error shows a phone number to call. The appointment's practice
        // number is used, or the installation's CSR number when there is no appointment or its
        // number is blank. Html.fromHtml renders any markup in the string.
        if (RestClientErrorReason.ENG_INVALID_DISPOSITION.equals(reason)) {
            Appointment appt = getIntent().getParcelableExtra(ReviewInsuranceActivity.APPOINTMENT);
            String pracPhone;
            if (appt == null || Utils.isBlank(appt.getPracticePhoneNumber())) {
                pracPhone = MemberAppData.getInstance().getInstallationConfiguration().getCsrPhoneNumber();
            } else {
                pracPhone = appt.getPracticePhoneNumber();
            }
            CustomAlertDialogFragment.showSimpleDialog(this, ENGAGEMENT_INVALID_DISPOSITION_DIALOG_TAG,
                    Html.fromHtml(getString(R.string.appointment_error_invalid, pracPhone)));
        } else {
            String messageText = MessageFormat.format(getResources().getString(R.string.error_network_other),
                    getResources().getString(R.string.app_name));

            CustomAlertDialogFragment.showSimpleDialog(this, ENGAGEMENT_ERROR_DIALOG_TAG, messageText);
        }
    }

    @Override
    public void onPositiveClick(int dialogId) {
        // Case 0 falls through into case 1, so both ids finish the activity.
        switch (dialogId) {
            case ENGAGEMENT_EXPIRED_DIALOG:
            case ENGAGEMENT_INVALID_DISPOSITION_DIALOG:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onNegativeClick(int dialogId) {
    }
    /**
     * Removes any fragment already under the given tag and puts the transaction on the back stack.
     * The transaction is returned uncommitted, so the caller must add its fragment and commit.
     */
    private FragmentTransaction getFragmentTransaction(String subtag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(subtag);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        return ft;
    }

    private void showEligibilityDataErrorDialog(final EngagementInfo engagementInfo){

        String messageText;
        InstallationConfiguration installationConfiguration = MemberAppData.getInstance().getInstallationConfiguration();
        String csrNum = installationConfiguration.getCsrPhoneNumber();
        // A non-null dependentId picks the dependent wording; both texts include the CSR phone
        // number.
        if (engagementInfo.getDependentId() != null) {
            messageText = getString(R.string.edi_error_dependent_eligibility_info, csrNum);
        } else {
            messageText = getString(R.string.edi_error_eligibility_info, csrNum);
        }

        // Converting the Html result to a plain String turns the markup into text and drops its
        // styling.
        String styledMessage = Html.fromHtml(messageText).toString();
        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildTwoButtonDialog(styledMessage, R.string.misc_confirm_info, R.string.misc_skip, false);
        // The confirm button only closes the dialog, leaving the member on this screen. The skip
        // button continues with the same engagementInfo.
        CustomAlertDialogFragment.CustomAlertDialogListener customAlertDialogListener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
            @Override
            public void onPositiveClick(int dialogId) {
                // dismiss
            }

            @Override
            public void onNegativeClick(int dialogId) {
                showPaymentOrStartEngagement(engagementInfo);
            }
        };
        CustomAlertDialogFragment.showDialog(this, ELIGIBILITY_INFO_ERROR_DIALOG_TAG, params, customAlertDialogListener);
    }

    private void showPaymentOrStartEngagement(EngagementInfo engagementInfo){
        // The visit starts right away only when it costs nothing and no residency check is needed;
        // otherwise the payment screen opens and this activity finishes.
        if (engagementInfo.isZeroCostEngagement() && !engagementInfo.isResidencyCheckRequired()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            StartVidyoEngagementResponderFragment startVidyoEngagementFragment = new StartVidyoEngagementResponderFragment();
            Bundle args = new Bundle();
            args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
            startVidyoEngagementFragment.setArguments(args);
            ft.add(startVidyoEngagementFragment, "StartVidyoEngagementResponderFragment");
            // commitAllowingStateLoss lets the start responder be added even if the activity's
            // state has already been saved, for example when called from a dialog callback; in
            // that case the transaction can be lost on recreation.
            ft.commitAllowingStateLoss();
        }else{
            // The appointment and matchMakerFlow values received at launch are passed on
            // unchanged.
            Intent intent = PaymentInfoActivity.makeIntent(this, engagementInfo, appointment, matchMakerFlow);
            startActivity(intent);
            finish();
        }

    }
}
