/*
 * Shows a dialog that collects a provider rating and an engagement rating for one engagement and
 * hands them to a ConsumerRatingsResponderFragment, which sends them to the API. onCreate reads
 * two installation flags from MemberAppData: whether the provider rating bar is shown, and whether
 * rating is optional. When rating is required, the dialog cannot be cancelled and has no OK
 * button; each rating change checks whether every shown bar is nonzero, then sends and dismisses.
 * When rating is optional, nothing is sent until OK is pressed, and OK dismisses the dialog even
 * if no ratings were entered.
 */
package com.taldavo.android.member.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.AbsAlertDialogFragment;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.LogUtil;

public class ConsumerRatingsDialogFragment extends AbsAlertDialogFragment {
	private static final String LOG_TAG = ConsumerRatingsDialogFragment.class.getName();
	private static final String ENGAGEMENT_INFO = "engagementInfo";
	/**
	 * Both ratings start at 0, which hasDataToSend treats as not yet rated; they hold the
	 * whole-star part of the bar value.
	 */
	private int ratingProvider;
	private int ratingEngagement;
	private boolean showProviderRatings;
	private boolean engagementRatingsOptional;

	public static ConsumerRatingsDialogFragment newInstance(EngagementInfo engagementInfo) {
		ConsumerRatingsDialogFragment fragment = new ConsumerRatingsDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InstallationConfiguration installConfig = MemberAppData.getInstance().getInstallationConfiguration();
		// Both flags must be read here because onCreateDialog, the listeners and hasDataToSend all
		// branch on them.
		showProviderRatings = installConfig.isShowProviderRatings();
		engagementRatingsOptional = installConfig.isEngagementRatingsOptional();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.cust_dialog);

		// In required mode, back presses and outside touches cannot close the dialog, so the only
		// way out is to finish rating.
		if (!engagementRatingsOptional) {
			setCancelable(false);
		}

		dialog.setTitle(R.string.consumer_ratings_description);

		View dialogView = dialog.getLayoutInflater().inflate(R.layout.consumer_ratings_dialog_fragment, null);
		sizeDialogView(dialog, dialogView, new CustomAlertDialogBuilderParams());

		TextView providerLabel = (TextView) dialogView.findViewById(R.id.consumer_ratings_provider_label);
		RatingBar rbProvider = (RatingBar) dialogView.findViewById(R.id.consumer_ratingbar_provider);
		RatingBar rbEngagement = (RatingBar) dialogView.findViewById(R.id.consumer_ratingbar_engagement);
		Button okButton = (Button) dialogView.findViewById(R.id.consumer_ratings_button_ok);

		// With provider ratings hidden, ratingProvider stays 0 and is still passed to the
		// responder, but hasDataToSend ignores it.
		if (!showProviderRatings) {
			LogUtil.d(LOG_TAG, "not showing provider ratings");
			providerLabel.setVisibility(View.GONE);
			rbProvider.setVisibility(View.GONE);
		}

		if (!engagementRatingsOptional) {
			LogUtil.d(LOG_TAG, "ratings required, removing buttons");
			okButton.setVisibility(View.GONE);
		}

		rbProvider.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// The cast drops the fraction, so 3.5 stars becomes 3, and a half star becomes 0,
				// which counts as unrated.
				ratingProvider = (int) rating;
				LogUtil.d(LOG_TAG, "provider rating set to " + ratingProvider);
				sendIfReadyWhenRequired();
			}
		});

		rbEngagement.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				ratingEngagement = (int) rating;
				LogUtil.d(LOG_TAG, "engagement rating set to " + ratingEngagement);
				sendIfReadyWhenRequired();
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendConsumerRatings();
				getDialog().dismiss();
			}
		});

		return dialog;
	}

	/**
	 * In optional mode this does nothing, so rating changes only store values and wait for OK.
	 */
	private void sendIfReadyWhenRequired() {
		if (!engagementRatingsOptional && hasDataToSend()) {
			sendConsumerRatings();
			getDialog().dismiss();
		}
	}

	/**
	 * Any earlier responder under the same tag is removed in the same transaction that adds the
	 * new one, so only one ratings request is attached at a time.
	 */
	private void sendConsumerRatings() {
		if (hasDataToSend()) {
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();

			// send the ratings to the API
			ConsumerRatingsResponderFragment responder = (ConsumerRatingsResponderFragment) fragmentManager
					.findFragmentByTag("ConsumerRatingsResponderFragment");

			if (responder != null) {
				transaction.remove(responder);
			}

			EngagementInfo engagementInfo = getArguments().getParcelable(ENGAGEMENT_INFO);
			responder = ConsumerRatingsResponderFragment.newInstance(engagementInfo, ratingProvider, ratingEngagement);
			transaction.add(responder, "ConsumerRatingsResponderFragment");

			transaction.commit();
			LogUtil.d(LOG_TAG, "sent consumer ratings to server");

		} else {
			LogUtil.d(LOG_TAG, "not sending consumer ratings, no data");
		}
	}

	/**
	 * With provider ratings shown, both values must be above 0: provider 4 with engagement 0 gives
	 * false, and provider 4 with engagement 2 gives true. Otherwise only the engagement rating
	 * counts.
	 */
	private boolean hasDataToSend() {
		boolean hasData = true;

		if (showProviderRatings) {
			hasData = ratingProvider > 0 && ratingEngagement > 0;
		} else {
			hasData = ratingEngagement > 0;
		}

		return hasData;
	}
}
