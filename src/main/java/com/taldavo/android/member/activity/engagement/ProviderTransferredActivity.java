/*
 * Shows a screen announcing that an engagement is being moved from its current provider to another
 * one, with the new provider's name, specialty, photo and an optional no-charge notice, and offers
 * Decline or Continue. Continuing either sends the member back to StartVisitActivity or, for a
 * quick transfer, adds a headless fragment that creates the transferred engagement. The creation
 * callback routes on cost-calculation status and eligibility error: a cost check runs in another
 * activity whose result is handled in onPostResume, after which a coupon is applied, the
 * engagement is started, or it is cancelled. Starting opens VideoEngagementActivity, cancelling
 * restarts intake, and start errors show dialogs.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.billing.Coupon;
import com.taldavo.android.member.entities.billing.EligibilityExceptionType;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.CancelEngagementResponderFragment;
import com.taldavo.android.member.fragment.CouponResponderFragment;
import com.taldavo.android.member.fragment.CreateTransferVidyoEngagementFragment;
import com.taldavo.android.member.fragment.StartVidyoEngagementResponderFragment;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.text.MessageFormat;

/**
 * Receives the callbacks of the responder fragments this activity adds and of the alert dialogs it
 * shows, so every network outcome of the transfer lands back here.
 */
public class ProviderTransferredActivity extends BaseApplicationFragmentActivity
		implements CreateTransferVidyoEngagementFragment.OnTransferVidyoEngagementCreatedListener,
		CancelEngagementResponderFragment.OnCancelEngagementListener,
		StartVidyoEngagementResponderFragment.OnStartVidyoEngagementListener,
		CouponResponderFragment.OnCouponAppliedListener,
		CustomAlertDialogFragment.CustomAlertDialogListener {

	private static final String CANCEL_ENGAGEMENT_RESPONDER_TAG = "CancelEngagementResponderTag";

	private static final String ENGAGEMENT_ERROR_DIALOG_TAG = "EngagementErrorDialog";

	/**
	 * Dialog ids passed to CustomAlertDialogFragment.newInstance and matched again in
	 * onPositiveClick; both ids make OK finish the activity.
	 */
	private static final int ENGAGEMENT_EXPIRED_DIALOG = 0;
	private static final String ENGAGEMENT_EXPIRED_DIALOG_TAG = "EngagementExpiredDialog";

	private static final String ENGAGEMENT_INFO = "engagementInfo";
	private static final int ENGAGEMENT_INVALID_DISPOSITION_DIALOG = 1;
	private static final String ENGAGEMENT_INVALID_DISPOSITION_DIALOG_TAG = "EngagementInvalidDispositionDialog";

	/**
	 * Request code for the cost-check activity; it is an Integer so that
	 * CHECK_COST_STATUS.equals(activityResult) is simply false while activityResult is null.
	 */
	private static final Integer CHECK_COST_STATUS = 1000;
	protected static final String LOG_TAG = ProviderTransferredActivity.class.getName();


	/**
	 * Request code and data of the last RESULT_OK activity result, kept from onActivityResult
	 * until onPostResume handles them and resets both to null.
	 */
	private Integer activityResult;
	private Intent activityResultData;
	private Identity transferFromEngagementId;
	private Provider transferToProvider;
	private Dependent dependent;
	/**
	 * Chooses the path in continueTransfer: true creates the transfer engagement in place, false
	 * restarts intake at StartVisitActivity.
	 */
	private boolean quickTransfer;

	/**
	 * Create an Intent to start {@link com.taldavo.android.member.activity.engagement.ProviderTransferredActivity}
	 */
	public static Intent makeIntent(Context context, EngagementInfo engagementInfo) {
		// The EngagementInfo extra is the only input onCreate reads; it must carry the current
		// provider and the transfer-to provider.
		final Intent intent = new Intent(context, ProviderTransferredActivity.class);
		intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowHomeEnabled(false);
		}

		// Build the layout and default values
		setContentView(R.layout.provider_transferred);
		final Intent intent = getIntent();
		// getParcelableExtra returns null when the extra is absent, so an intent not built by
		// makeIntent makes the next line throw a NullPointerException.
		final EngagementInfo engagementInfo = intent.getParcelableExtra(ENGAGEMENT_INFO);

		transferFromEngagementId = engagementInfo.getEngagementId();
		transferToProvider = engagementInfo.getTransferToProvider();
		dependent = engagementInfo.getDependent();
		quickTransfer = engagementInfo.isQuickTransfer();

		final Provider p = engagementInfo.getProvider();
		// Name of the provider being transferred from; it fills the transfer text and the
		// no-charge notice, while the views below show the transfer-to provider.
		final String providerName = p.getFirstName() + " " + p.getLastName();

		final TextView message = (TextView) findViewById(R.id.provider_transferred_text);
		final Provider transferProvider = engagementInfo.getTransferToProvider();

		// An absent specialty becomes an empty string, so neither the formatted text nor the
		// specialty view ever shows "null".
		String transferProviderSpecialty = "";
		if (transferProvider.getSpecialty() != null) {
			transferProviderSpecialty = transferProvider.getSpecialty().getTitle();
		}
		final String transferText = getString(R.string.provider_transferred,
				providerName, transferProvider.getFirstName(), transferProvider.getLastName(),
				transferProviderSpecialty);
		// The formatted resource string is rendered through Html.fromHtml, so any markup it
		// contains is styled rather than shown literally.
		message.setText(Html.fromHtml(transferText));

		final TextView noChargeMessage = (TextView) findViewById(R.id.provider_transferred_no_charge);
		// Provider Image & Name
		final ImageView providerImage = (ImageView) findViewById(R.id.pt_provider_details_image);

		final TextView providerNameTextView = (TextView) findViewById(R.id.pt_provider_details_first_name_last_name);
		final TextView specialtyTextView = (TextView) findViewById(R.id.pt_provider_details_specialty);

		final String providerFullName =
				transferProvider.getFirstName() + " " + transferProvider.getLastName();
		// The provider image arrives as a Base64 string; it is decoded to bytes and then to a
		// bitmap, and with no image the layout's default picture stays.
		if (null != transferProvider.getProviderImage()) {
			byte[] decodedString =
					Base64.decode(transferProvider.getProviderImage(), Base64.DEFAULT);
			Bitmap providerImageBitMap =
					BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
			providerImage.setImageBitmap(providerImageBitMap);
		}

		providerNameTextView.setText(providerFullName);
		specialtyTextView.setText(transferProviderSpecialty);

		// Zero-cost engagements hide the notice entirely; all others show it with the original
		// provider's name.
		if (engagementInfo.isZeroCostEngagement()) {
			noChargeMessage.setVisibility(View.GONE);
		} else {
			noChargeMessage.setText(getString(R.string.provider_transferred_no_charge,
					providerName));
		}

		final Button btnDecline = (Button) findViewById(R.id.provider_transferred_decline);
		btnDecline.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Declining only closes this screen; no engagement is created or cancelled here.
				finish();
			}
		});

		final Button btnContinue = (Button) findViewById(R.id.provider_transferred_continue);
		btnContinue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				continueTransfer();
			}
		});

	}

	private void continueTransfer() {
		if (quickTransfer) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			CreateTransferVidyoEngagementFragment responder =
					CreateTransferVidyoEngagementFragment.newInstance(transferToProvider,
							transferFromEngagementId);
			ft.add(responder, "CreateTransferVidyoEngagementFragment");
			ft.commit();
		} else {
			final Intent intent =
					StartVisitActivity.makeIntent(this, transferToProvider, transferFromEngagementId,
							dependent);
			// CLEAR_TOP brings an existing StartVisitActivity back in front of the activities
			// above it, and finishing this screen keeps it out of the back stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are stored. Fragment work is deferred to onPostResume, because
		// committing transactions here, before the activity's state is restored, can throw
		// IllegalStateException.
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
		if (CHECK_COST_STATUS.equals(activityResult)) {
			LogUtil.d(LOG_TAG, "handling check eligibility result");

			// The literal key "engagementInfo" matches ENGAGEMENT_INFO, which is the key
			// CostCheckBeforeEngagementActivity receives its input under via makeIntent.
			EngagementInfo engInfo = activityResultData.getParcelableExtra("engagementInfo");
			// Same eligibility test as in onTransferVidyoEngagementCreated: a null error or any
			// type other than the two inaccurate-subscriber-info types proceeds, and those two
			// cancel the engagement.
			if (!EligibilityExceptionType.INACCURATE_PRIMARY_SUBSCRIBER_INFO.toString().equals(
					engInfo.getEligRequestError())
					&& !EligibilityExceptionType.INACCURATE_DEPENDENT_SUBSCRIBER_INFO.toString()
					.equals(engInfo.getEligRequestError())) {
				startEngagementOrCancel(engInfo);
			} else {
				sendCancelEngagement(engInfo);
			}

		}
		// Cleared on every resume so a later resume cannot handle the same result twice.
		activityResult = null;
		activityResultData = null;
	}

	/**
	 * Handle engagement creation.
	 */
	@Override
	public void onTransferVidyoEngagementCreated(EngagementInfo engagementInfo) {
		// Routing by cost status: "FAILED" cancels; "PROCESSING" opens the cost check and resumes
		// in onPostResume; null or any other value goes straight to the eligibility test. For
		// example, status "DONE" with no eligibility error reaches startEngagementOrCancel.
		if (engagementInfo.getCostCalculationStatus() != null && engagementInfo.getCostCalculationStatus()
				.equals("FAILED")) {
			sendCancelEngagement(engagementInfo);
		} else if (engagementInfo.getCostCalculationStatus() != null && engagementInfo.getCostCalculationStatus()
				.equals("PROCESSING")) {
			Intent intent = CostCheckBeforeEngagementActivity.makeIntent(this, engagementInfo);
			startActivityForResult(intent, CHECK_COST_STATUS);
		} else {
			if (!EligibilityExceptionType.INACCURATE_PRIMARY_SUBSCRIBER_INFO.toString().equals(
					engagementInfo.getEligRequestError())
					&& !EligibilityExceptionType.INACCURATE_DEPENDENT_SUBSCRIBER_INFO.toString()
					.equals(engagementInfo.getEligRequestError())) {
				startEngagementOrCancel(engagementInfo);
			} else {
				sendCancelEngagement(engagementInfo);
			}

		}
	}


    private void startEngagementOrCancel(EngagementInfo engagementInfo) {
        final String coupon = engagementInfo.getCouponCode();
        // If there is an unvalidated coupon, apply that first
        if (engagementInfo.isQuickTransfer() && !Utils.isBlank(coupon)) {
            applyCoupon(engagementInfo, coupon);
        } else if (engagementInfo.isQuickTransfer() && !engagementInfo.isTransferCostChanged() || (engagementInfo.isZeroCostEngagement() && !engagementInfo.isResidencyCheckRequired())) {
            sendStartEngagament(engagementInfo);
        } else {
            sendCancelEngagement(engagementInfo);
        }
    }


    private void applyCoupon(EngagementInfo engagementInfo, String coupon) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        CouponResponderFragment responder = CouponResponderFragment.newInstance(engagementInfo, coupon);
        ft.add(responder, "CouponResponderFragment");
        ft.commit();
    }

    @Override
    public void onCouponApplied(EngagementInfo engagementInfo, Coupon coupon) {
        // After a coupon, only an unchanged-cost quick transfer starts; the zero-cost alternative
        // from startEngagementOrCancel is not checked here.
        if (engagementInfo.isQuickTransfer() && !engagementInfo.isTransferCostChanged()){
            sendStartEngagament(engagementInfo);
        } else {
            sendCancelEngagement(engagementInfo);
        }
    }

    private void sendStartEngagament(EngagementInfo engagementInfo) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		StartVidyoEngagementResponderFragment responder = new StartVidyoEngagementResponderFragment();
		Bundle args = new Bundle();
		args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
		responder.setArguments(args);
		ft.add(responder, "StartVidyoEngagementResponderFragment");
		// Unlike the other transactions, this one uses commitAllowingStateLoss, so a commit after
		// the state has been saved is dropped silently instead of throwing.
		ft.commitAllowingStateLoss();
	}

	private void sendCancelEngagement(EngagementInfo engagementInfo) {
		LogUtil.d(LOG_TAG, "Engagement was canceled before provider connected.");
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		CancelEngagementResponderFragment responder =
				CancelEngagementResponderFragment.newInstance(engagementInfo);
		// The tag is only used to add the headless fragment; nothing here looks it up again.
		ft.add(responder, CANCEL_ENGAGEMENT_RESPONDER_TAG);
		ft.commit();
	}

	/**
	 * Same navigation as the non-quick branch of continueTransfer, reached after any cancellation.
	 */
	private void restartIntake() {
		final Intent intent =
				StartVisitActivity.makeIntent(this, transferToProvider, transferFromEngagementId,
						dependent);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public void onTransferVidyoEngagementCreatedError(EngagementInfo engagementInfo,
													  RestClientErrorReason reason) {
		// Only PROVIDER_OFFLINE is handled, by moving to ProviderDeclinedActivity with the same
		// engagement; other reasons take no action and the screen stays open.
		if(reason == RestClientErrorReason.PROVIDER_OFFLINE) {
			Intent intent = new Intent(this, ProviderDeclinedActivity.class);
			intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * On our Cancel Engagement callback, we just go back to the beginning of intake.
	 */
	@Override
	public void onCancelEngagement(boolean canceled) {
		// The canceled flag is ignored, so intake restarts whether or not the cancel call
		// succeeded.
		restartIntake();
	}

	/**
	 * Start the transferred engagement.
	 */
	@Override
	public void onStartVidyoEngagement(final EngagementInfo engagementInfo) {
		final Intent intent = new Intent(this, VideoEngagementActivity.class);
		intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
		startActivity(intent);
		finish();
	}

	/**
	 * Handle engagement error.
	 */
	@Override
	public void onStartVidyoEngagementError(EngagementInfo engagementInfo,
											RestClientErrorReason reason) {
		// Show an error message
		final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
		final String messageText;
		// Create message
		if (RestClientErrorReason.ENG_EXPIRED.equals(reason)) {
			messageText = getString(R.string.appointment_error_expired);
			final FragmentTransaction ft = getFragmentTransaction(ENGAGEMENT_EXPIRED_DIALOG_TAG);
			params.buildOneButtonDialog(Html.fromHtml(messageText), R.string.misc_ok, false);
			final CustomAlertDialogFragment dialogFragment = CustomAlertDialogFragment.newInstance(
					ENGAGEMENT_EXPIRED_DIALOG, params
			);
			dialogFragment.setListener(this);
			dialogFragment.show(ft, ENGAGEMENT_EXPIRED_DIALOG_TAG);
		} else if (RestClientErrorReason.ENG_INVALID_DISPOSITION.equals(reason)) {
			final String phoneNumber =
					MemberAppData.getInstance().getInstallationConfiguration().getCsrPhoneNumber();
			messageText = getString(R.string.appointment_error_invalid, phoneNumber);
			final FragmentTransaction ft =
					getFragmentTransaction(ENGAGEMENT_INVALID_DISPOSITION_DIALOG_TAG);
			params.buildOneButtonDialog(Html.fromHtml(messageText), R.string.misc_ok, false);
			final CustomAlertDialogFragment dialogFragment = CustomAlertDialogFragment.newInstance(
					ENGAGEMENT_INVALID_DISPOSITION_DIALOG, params
			);
			dialogFragment.setListener(this);
			dialogFragment.show(ft, ENGAGEMENT_INVALID_DISPOSITION_DIALOG_TAG);
		} else {
			messageText = MessageFormat.format(
					getResources().getString(R.string.error_network_other), getResources().getString(R.string.app_name)
			);
			FragmentTransaction ft = getFragmentTransaction(ENGAGEMENT_ERROR_DIALOG_TAG);
			params.buildOneButtonDialog(messageText, R.string.misc_ok, false);
			params.setTitleResId(R.string.error_general_title);
			// The generic dialog is created without an id or listener, so its OK does not reach
			// onPositiveClick and the screen stays open.
			CustomAlertDialogFragment.newInstance(params).show(ft, ENGAGEMENT_ERROR_DIALOG_TAG);
		}
	}

	// Call back from CustomAlertDialogFragment

	@Override
	public void onPositiveClick(int id) {
		// Ids other than the two engagement-error dialogs fall through with no action.
		switch (id) {
			case ENGAGEMENT_EXPIRED_DIALOG:
			case ENGAGEMENT_INVALID_DISPOSITION_DIALOG:
				finish();
				break;
		}

	}

	@Override
	public void onNegativeClick(int id) {
	}

	/**
	 * Returns an uncommitted transaction that removes any dialog already shown under the same tag
	 * and is added to the back stack; DialogFragment.show then adds the new dialog and commits it.
	 */
	private FragmentTransaction getFragmentTransaction(String dialogTag) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag(dialogTag);
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		return ft;
	}
}
