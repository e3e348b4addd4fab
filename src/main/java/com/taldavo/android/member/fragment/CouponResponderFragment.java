package com.taldavo.android.member.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.billing.Coupon;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Applies a coupon code to an engagement and passes the host activity the engagement with its
 * costs updated from the reply.
 */
public class CouponResponderFragment extends RestClientResponderFragment {
	private static final String ENGAGEMENT_PATH = "/restws/mem/entities/engagement/";
	private static final String APPLY_ANDROID_COUPON_PATH = "/applyAndroidCoupon";
	private static final String ENGAGEMENT_INFO = "engagementInfo";
	private static final String COUPON_CODE = "couponCode";

	/**
	 * Creates a new instance of this fragment.
	 * 
	 * @return A new instance of fragment CouponResponderFragment.
	 */
	public static CouponResponderFragment newInstance(EngagementInfo engagementInfo, String couponCode) {
		CouponResponderFragment fragment = new CouponResponderFragment();
		Bundle args = new Bundle();
		args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
		args.putString(COUPON_CODE, couponCode);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The interface the activity triggering this fragment must implement.
	 */
	public interface OnCouponAppliedListener {
		/**
		 * Called when a coupon is applied.
		 * 
		 * @param engagementInfo for the current engagement.
		 * @param couponMessage information about the coupon returned from the API server.
		 */
		public void onCouponApplied(EngagementInfo engagementInfo, Coupon couponMessage);
	}

	/**
	 * Called after onCreate(Bundle) and before onCreateView(LayoutInflater, ViewGroup, Bundle).
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListener(); // to trigger exception if caller does not implement
		// interface.
	}

	/**
	 * We have a listener/parent activity that implements OnCouponAppliedListener. Give a cast convenience method.
	 * 
	 * @return OnCouponAppliedListener
	 */
	public OnCouponAppliedListener getListener() {
		// Throws ClassCastException when the host activity does not implement
		// OnCouponAppliedListener.
		return (OnCouponAppliedListener) getActivity();
	}

	@Override
	public void handleRestClientResult(int resultCode, String resultMsg) {
		// Success needs both 200 and a body. A 200 with a null body goes to handleRestClientError.
		if (resultCode == 200 && resultMsg != null) {
			EngagementInfo engagementData = getArguments().getParcelable(ENGAGEMENT_INFO);
			Gson gson = new Gson();
			Coupon couponMessage = gson.fromJson(resultMsg, Coupon.class);

			// set the info that changed
			engagementData.setEngagementCost(couponMessage.getNewCost());
			engagementData.setEngagementExtensionCost(couponMessage.getNewExtensionCopay());
			engagementData.setZeroCostEngagement(couponMessage.isNewZeroCostEngagement());
			engagementData.setTransferCostChanged(couponMessage.isTransferCostChanged());
			getListener().onCouponApplied(engagementData, couponMessage);
		} else if (resultCode == 400 && resultMsg != null) {
			// Any 400 with a body is reported as an invalid coupon. The body itself is not read.
			invalidCouponAlert(getString(R.string.valid_coupon_alert), getActivity());
		} else {
			handleRestClientError(resultCode, resultMsg);
		}
	}

	/**
	 * Show an alert if we had a problem applying a coupon code.
	 * 
	 * @param msg to show.
	 * @param activity the activity to find views and notify listeners, <i>must</i> be the parent activity of the
	 *        fragment.
	 */
	private void invalidCouponAlert(String msg, final Activity activity) {
		boolean singleButton = true;
		final CustomAlertDialogBuilderParams alertParams = new CustomAlertDialogBuilderParams();
		alertParams.buildOneButtonDialog(msg, R.string.misc_ok, singleButton);

		// The host activity must contain a couponTextField view, or setText throws. On OK, the
		// field is cleared and the responder tagged "CouponResponderFragment" is removed, with the
		// removal put on the back stack.
		final CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
			@Override
			public void onPositiveClick(int dialogId) {
				TextView couponCodeView = (TextView) activity.findViewById(R.id.couponTextField);
				couponCodeView.setText("");
				FragmentTransaction transaction = getFragmentManager().beginTransaction();

				Fragment prev = getFragmentManager().findFragmentByTag("CouponResponderFragment");
				if (prev != null) {
					transaction.remove(prev);
				}
				transaction.addToBackStack(null);
				transaction.commit();
			}
			
			@Override
			public void onNegativeClick(int dialogId) {
				// nothing
			}
		};

		CustomAlertDialogFragment.showDialog(getActivity(), "invalid_coupon", alertParams, listener);
	}

	@Override
	public void sendRequest() {
		MemberAppData memberAppData = MemberAppData.getInstance();
		Bundle arguments = getArguments();
		EngagementInfo engagementInfo = arguments.getParcelable(ENGAGEMENT_INFO);
		String couponCode = arguments.getString(COUPON_CODE);
		String engagementId = engagementInfo.getEngagementId().getEncryptedId();
		// The engagement id goes in the path, e.g. "/restws/mem/entities/engagement/" + id +
		// "/applyAndroidCoupon". The code itself is sent as the "couponCode" parameter.
		String uri = ENGAGEMENT_PATH + engagementId + APPLY_ANDROID_COUPON_PATH;
		String userName = memberAppData.getAccountKey();
		String password = memberAppData.getDeviceToken();
		Bundle params = new Bundle();
		params.putString(COUPON_CODE, couponCode);
		requestData(Utils.getOnlineCareBaseUrl(getActivity()), uri, RestClientService.PUT, userName, password, params);
	}
}
