/*
 * Lets the member edit their health plan subscription and submit it through a chain of fragments
 * and activities. onCreate adds a retained headless UpdateHealthPlanFragment, a HealthPlanFragment
 * editor seeded with the member's current subscription, and a polling fragment. The Done button
 * validates the editor and adds an UpdateHealthPlanResponderFragment. That fragment reports back
 * through the listener methods here: success returns the subscription as RESULT_OK and finishes,
 * while errors show dialogs or open other screens. When the responder asks for an eligibility
 * check, EDICheckActivity runs for a result. That result is stored in onActivityResult and handled
 * in onPostResume, where a new responder submits the eligibility request id.
 */
package com.taldavo.android.member.activity.healthplan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.setup.EDICheckActivity;
import com.taldavo.android.member.activity.setup.EDIHealthPlanFeedControlledActivity;
import com.taldavo.android.member.activity.setup.HealthPlanCardImageActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.Subscription;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.EligibilityRequest;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.fragment.HealthPlanCardImageResponderFragment;
import com.taldavo.android.member.fragment.MemberUpdatesPollingResponderFragment;
import com.taldavo.android.member.fragment.UpdateHealthPlanResponderFragment;
import com.taldavo.android.member.restws.RestClientEnrollmentError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;

/**
 * An Activity to display Member's health plan information and allow the
 * Member to update it. Uses {@link HealthPlanFragment} to 
 * populate and read health plan information.
 * 
 */
public class UpdateHealthPlanActivity extends BaseApplicationFragmentActivity implements
		HealthPlanCardImageResponderFragment.OnHealthPlanCardImageRetrievedListener,
		UpdateHealthPlanResponderFragment.OnHealthPlanUpdatedListener {

	private static final String ENROLLMENT_ERROR_OTHER_DIALOG_TAG = "EnrollmentErrorOtherDialog";
	/**
	 * Tag for the dialog showing the enrollment-error message. The eligibility tag below
	 * identifies the two-button eligibility dialog.
	 */
	private static final String ENROLLMENT_ERROR_DIALOG_TAG = "EnrollmentErrorDialog";
	private static final String ELIGIBILITY_INFO_ERROR_DIALOG_TAG = "EligibilityInfoErrorDialog";
	/**
	 * Extra key for a Subscription. It is used in the intents sent to and received from
	 * EDICheckActivity, and in the result returned to the opening screen.
	 */
	private static final String SUBSCRIPTION = "subscription";
	private static final String ELIGIBILITY_REQUEST = "eligibilityRequest";
	/**
	 * Tag for the responder fragment. Each place that adds a responder first removes any existing
	 * one under this tag, so at most one runs at a time.
	 */
	private static final String UPDATE_HEALTH_PLAN_RESPONDER_TAG = "UpdateHealthPlanResponderFragment";
	/**
	 * Request code for EDICheckActivity; onPostResume compares the stored result against it.
	 */
	private static final Integer CHECK_ELIGIBILITY = 1;
	/**
	 * Request code and data from the last RESULT_OK child result. They are kept until onPostResume
	 * and then cleared.
	 */
	private Integer activityResult;
	private Intent activityResultData;
	
	

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		LogUtil.d(LOG_TAG, "onCreate returned");

		// Controls the presence of the home button in the action bar
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		setContentView(R.layout.update_health_plan);

		// If the state is being restored, there's no need to redo the
		// fragments; they will be recreated for us.
		if (savedInstanceState == null) {
			final FragmentManager fm = getSupportFragmentManager();
			final FragmentTransaction ft = fm.beginTransaction();

			// remove any previous instances of UpdateHealthPlanFragment
			final UpdateHealthPlanFragment oldUpdate = (UpdateHealthPlanFragment) fm
					.findFragmentByTag("UpdateFragment");
			if (oldUpdate != null) {
				// Remove fragment with the same tag, if it exists.
				ft.remove(oldUpdate);
			}

			// Headless controller fragment: it has no container and is found by its tag.
			final Fragment fragment = UpdateHealthPlanFragment.newInstance();
			ft.add(fragment, "UpdateFragment");

			Member member = MemberAppData.getInstance().getMemberInfo();
			// The editor starts from the member's stored subscription, read from MemberAppData.
			final Fragment healthPlanFragment = HealthPlanFragment.newInstance(
					member.getSubscription(), false);
			ft.add(R.id.health_plan_fragment, healthPlanFragment);

			// Add the 'updates' fragment for this activity.
			MemberUpdatesPollingResponderFragment memberUpdatesPollingResponderFragment = new MemberUpdatesPollingResponderFragment();
			ft.add(memberUpdatesPollingResponderFragment,
					"memberUpdatesPollingResponder");

			// Tell the system to perform all the transactions since the last
			// commit point.
			ft.commit();
		}

	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// this is called after onActivityResult, we are certain the Activity is in RESUMED state (as fragments)
		LogUtil.d(LOG_TAG, "onPostResume called");
		// Acting here rather than in onActivityResult means the fragment transaction is committed
		// once the activity and its fragments are resumed. The eligibility request id from
		// EDICheckActivity is passed to the new responder together with the returned subscription.
		if (activityResult == CHECK_ELIGIBILITY){
			final EligibilityRequest eligibilityRequest = activityResultData
					.getParcelableExtra(ELIGIBILITY_REQUEST);
			final Subscription subscription = activityResultData
					.getParcelableExtra(SUBSCRIPTION);
			final FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment responderFragment = fm
					.findFragmentByTag(UPDATE_HEALTH_PLAN_RESPONDER_TAG);
			if (responderFragment != null) {
				ft.remove(responderFragment);
			}
			responderFragment = UpdateHealthPlanResponderFragment
					.newInstance(subscription, null, eligibilityRequest.getEligibilityRequestId());
			ft.add(responderFragment, UPDATE_HEALTH_PLAN_RESPONDER_TAG);
			ft.commit();
		}
		//clear activity result
		activityResult = 0;
		activityResultData = null;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// Child activity (like EDICheckActivity) correctly finished
		if (resultCode == Activity.RESULT_OK) {
			LogUtil.d(LOG_TAG, "on activity result called");
			// Only successful results are recorded. A cancelled child leaves the cleared values,
			// so onPostResume does nothing.
			activityResult = requestCode;
			activityResultData = data;
		}
	}

	/**
	 * Health plan card image retrieved.
	 *
	 * @param healthPlanCardImage the health plan card image
	 */
	@Override
	public void onHealthPlanCardImageRetrieved(final String healthPlanCardImage) {
		LogUtil.d(LOG_TAG, "onHealthPlanCardImageRetrieved Called");
		// The image string received from the responder is passed straight to the card image
		// screen.
		final Intent intent = HealthPlanCardImageActivity.makeIntent(this,
				healthPlanCardImage);
		startActivity(intent);
	}

	@Override
	public void onHealthPlanUpdated(Subscription subscription) {
		LogUtil.d(LOG_TAG, "onHealthPlanUpdated Called");
		final Intent intent = new Intent();
		// MyHealthPlanFragment reads this extra under the same key and redraws with it.
		intent.putExtra(SUBSCRIPTION, subscription);
		setResult(Activity.RESULT_OK, intent);
	
		finish();
	}
	
	@Override
	public void onHealthPlanNotModified(){
		// The opening screen acts only on RESULT_OK, so the displayed plan stays unchanged.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public void onHealthPlanUpdatedError(Subscription subscription,
			RestClientEnrollmentError error) {
		LogUtil.d(LOG_TAG, "onHealthPlanUpdatedError Called");
		// Only these three reasons get a response. Any other reason leaves the form on screen with
		// no message.
		final RestClientErrorReason reason = error.getOlcError();
		if (reason == RestClientErrorReason.VALIDATION_BAD_ELIG_INFO) {
				showEligibilityDataErrorDialog(subscription);
		} else if (reason == RestClientErrorReason.VALIDATION_HP_FEED_CONTROLLED) {
			final Intent intent = new Intent(this , EDIHealthPlanFeedControlledActivity.class);
			startActivity(intent);
		} else if (reason == RestClientErrorReason.VALIDATION_ENROLLMENT_ERROR) {
			// Shows the server's message if there is one, and otherwise the generic update-error
			// string.
			CustomAlertDialogFragment.showSimpleDialog(
					this,
					ENROLLMENT_ERROR_DIALOG_TAG,
					TextUtils.isEmpty(error.getMessage()) ? getString(R.string.health_plan_update_error)
							: error.getMessage());

		}
	}

	
	@Override
	public void onHealthPlanUpdatedPerformEligibilityCheck(
			Subscription subscription, EligibilityRequest eligibilityRequest) {
		LogUtil.d(LOG_TAG, "onHealthPlanUpdatedPerformEligibilityCheck Called");
		final Intent intent = new Intent(this, EDICheckActivity.class);
		intent.putExtra(ELIGIBILITY_REQUEST, eligibilityRequest);
		intent.putExtra(SUBSCRIPTION, subscription);
		// With CLEAR_TOP, an EDICheckActivity already in the task is brought forward and the
		// activities above it are cleared, instead of a second copy being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent,CHECK_ELIGIBILITY);
				
	}

	// function to create and display dialog for Eligibility error
	private void showEligibilityDataErrorDialog(final Subscription subscription) {
		final InstallationConfiguration installationConfiguration = MemberAppData
				.getInstance().getInstallationConfiguration();
		// Get the csr number from installation configuration and add to message
		// so that customer service number is dynamically rendered.
		final String csrPhoneNumber = installationConfiguration
				.getCsrPhoneNumber();

		// The customer service number from the installation configuration is formatted into the
		// message, which is HTML and is rendered through Html.fromHtml.
		final String messageText = getString(
				R.string.edi_error_eligibility_info, csrPhoneNumber);

		final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
		params.buildTwoButtonDialog(Html.fromHtml(messageText),
				R.string.misc_confirm_info,
				R.string.misc_skip, false);
		final CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {

			// Confirm does nothing here, so the member stays on this screen with the form as
			// entered.
			@Override
			public void onPositiveClick(int id) {
			}

			@Override
			public void onNegativeClick(int id) {
				// Skip resubmits the same subscription through a new responder created with the
				// extra true argument, replacing any current responder.
				final FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				Fragment responderFragment = fm
						.findFragmentByTag(UPDATE_HEALTH_PLAN_RESPONDER_TAG);
				if (responderFragment != null) {
					ft.remove(responderFragment);
				}
				responderFragment = UpdateHealthPlanResponderFragment
						.newInstance(subscription, null, true);
				ft.add(responderFragment, UPDATE_HEALTH_PLAN_RESPONDER_TAG);
				ft.commit();
			}

		};

		CustomAlertDialogFragment.showDialog(this, ELIGIBILITY_INFO_ERROR_DIALOG_TAG,
				params, listener);
	}

	/**
	 * The Fragment to display the current Member's health plan information, and
	 * allow the Member to update it by supplying additional information.
	 */
	public static class UpdateHealthPlanFragment extends Fragment {
		/**
		 * These views belong to the activity's layout, not to this fragment, which inflates no
		 * view.
		 */
		private EditText hiddenFieldText;
		private Button doneBtn;
		private HealthPlanFragment fragment;

		static UpdateHealthPlanFragment newInstance() {
			return new UpdateHealthPlanFragment();
		}

		@Override
		public void onCreate(final Bundle savedInstanceState) {
			// Make sure this fragment's state is not lost
			setRetainInstance(true);

			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(final LayoutInflater inflater,
				final ViewGroup container, final Bundle savedInstanceState) {
			// Looks up views in the activity's own layout, which the activity sets before adding
			// this fragment.
			hiddenFieldText = (EditText) getActivity().findViewById(
					R.id.update_health_plan_hidden_field);
			doneBtn = (Button) getActivity().findViewById(
					R.id.update_health_plan_btnDone);
			// Find the HealthPlanFragment of the current layout; a recreated screen has a new one.
			fragment = (HealthPlanFragment) getFragmentManager()
					.findFragmentById(R.id.health_plan_fragment);
			
			setupFields();
			// getView() has no view yet while onCreateView is running, so the fragment stays
			// headless.
			return getView();
		}

		private void setupFields() {
			doneBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// Moves focus to the hidden field, away from the form's inputs, before the
					// values are checked.
					hiddenFieldText.requestFocus();
					// The checks short-circuit in order: subscriber ID, then suffix, then primary
					// DOB. The first failure skips the later checks. The combined plan check runs
					// only if all three pass.
					if(fragment.validateSubscriberId() && fragment.validateSubscriberSuffix() && fragment.validatePrimarySubscriberDob()) {
						if (!fragment.isHealthPlanInfoValid()) {
							fragment.displayHealthPlanInfoErrors();
						} else {

							final Subscription subscription = fragment
									.getSubscription();
							
						    final FragmentTransaction ft = getFragmentManager()
							        .beginTransaction();
						        final Fragment previous = getFragmentManager().findFragmentByTag(UPDATE_HEALTH_PLAN_RESPONDER_TAG);
						        if (previous != null) {
						            ft.remove(previous);
						        }
					            // start a new UpdateHealthPlanResponderFragment, passing the UI value to it
						        final Fragment responderFragment = UpdateHealthPlanResponderFragment.newInstance(
						            subscription, null);
						        ft.add(responderFragment, UPDATE_HEALTH_PLAN_RESPONDER_TAG);
						        ft.commit();
					        }
					    }
				}
			});
		}
	}
}
