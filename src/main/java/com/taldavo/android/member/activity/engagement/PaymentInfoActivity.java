/*
 * Payment needs a logged-in device, meaning a device token and an account key; without them it
 * asks for login and stops. Otherwise it shows the cost in the installation's currency, the first
 * card on file, a coupon field and a start button. Coupon and start requests run through responder
 * fragments that have no view, and their results arrive through the listener methods this activity
 * implements. A coupon result replaces engagementInfo and redraws the cost. A successful start
 * opens the video visit, and a failed one shows a dialog chosen by error reason. engagementInfo is
 * saved across recreation, so an applied coupon survives a rotation.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.entities.billing.Coupon;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.CouponResponderFragment;
import com.taldavo.android.member.fragment.StartVidyoEngagementResponderFragment;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.CustomAlertDialogFragment;

import java.text.NumberFormat;
import java.util.Currency;

/**
 * Payment of a visit: its cost, the card on file with its CVV, a coupon, then the start of the visit.
 */
public class PaymentInfoActivity extends BaseApplicationFragmentActivity implements
        CouponResponderFragment.OnCouponAppliedListener, StartVidyoEngagementResponderFragment.OnStartVidyoEngagementListener {

    private static final String ENGAGEMENT_INFO = "engagementInfo";
    private static final String APPOINTMENT = "appointment";
    private static final String MATCHMAKER_FLOW = "matchMakerFlow";
    /**
     * Tags under which the responder fragments and the error dialog are added.
     */
    private static final String COUPON_RESPONDER_TAG = "CouponResponderFragment";
    private static final String START_RESPONDER_TAG = "StartVidyoEngagementResponderFragment";
    private static final String START_ERROR_DIALOG_TAG = "StartEngagementErrorDialog";

    private EngagementInfo engagementInfo;
    private EditText cvvText;

    /**
     * The appointment extra is written only when one is given.
     */
    public static Intent makeIntent(Context context, EngagementInfo engagementInfo, Appointment appointment, boolean matchMakerFlow) {
        Intent intent = new Intent(context, PaymentInfoActivity.class);
        intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
        if (appointment != null) {
            intent.putExtra(APPOINTMENT, appointment);
        }
        intent.putExtra(MATCHMAKER_FLOW, matchMakerFlow);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MemberAppData memberAppData = MemberAppData.getInstance();
        // Returning here leaves no content view and no fields set, so nothing below runs.
        if (memberAppData.getDeviceToken() == null || memberAppData.getAccountKey() == null) {
            requestLogin(false);
            return;
        }
        setContentView(R.layout.payment_info);
        // Saved state wins over the intent because it may hold coupon-adjusted info.
        engagementInfo = savedInstanceState == null ? getIntent().<EngagementInfo>getParcelableExtra(ENGAGEMENT_INFO)
                : savedInstanceState.<EngagementInfo>getParcelable(ENGAGEMENT_INFO);
        cvvText = (EditText) findViewById(R.id.payment_info_cvv);
        final EditText couponText = (EditText) findViewById(R.id.couponTextField);
        showCost();
        findViewById(R.id.payment_info_apply_coupon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = couponText.getText().toString().trim();
                if (!TextUtils.isEmpty(code)) {
                    getSupportFragmentManager().beginTransaction()
                            .add(CouponResponderFragment.newInstance(engagementInfo, code), COUPON_RESPONDER_TAG).commit();
                }
            }
        });
        findViewById(R.id.payment_info_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cvv = cvvText.getText().toString().trim();
                // A CVV must be 3 or 4 digits, so "123" and "1234" pass while "12" and "12a" fail;
                // a zero-cost visit skips the check.
                if (!engagementInfo.isZeroCostEngagement() && !cvv.matches("\\d{3,4}")) {
                    cvvText.setError(getString(R.string.payment_info_cvv_invalid));
                    return;
                }
                // A zero-cost visit sends no CVV even when one was typed.
                engagementInfo.setCvvCode(engagementInfo.isZeroCostEngagement() ? null : cvv);
                getSupportFragmentManager().beginTransaction()
                        .add(StartVidyoEngagementResponderFragment.newInstance(engagementInfo), START_RESPONDER_TAG).commit();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(ENGAGEMENT_INFO, engagementInfo);
    }

    private void showCost() {
        // Formats in the default locale with the configured currency code: a cost of 49 with code
        // USD in a US locale shows $49.00.
        NumberFormat currency = NumberFormat.getCurrencyInstance();
        currency.setCurrency(Currency.getInstance(MemberAppData.getInstance().getInstallationConfiguration().getCurrencyCode()));
        ((TextView) findViewById(R.id.payment_info_cost)).setText(engagementInfo.isZeroCostEngagement()
                ? getString(R.string.payment_info_no_cost) : currency.format(engagementInfo.getEngagementCost()));
        // The card section is shown only for a paid visit with at least one card, and only the
        // first card is displayed.
        boolean card = !engagementInfo.isZeroCostEngagement() && engagementInfo.getCreditCards() != null
                && !engagementInfo.getCreditCards().isEmpty();
        findViewById(R.id.payment_info_card_section).setVisibility(card ? View.VISIBLE : View.GONE);
        if (card) {
            ((TextView) findViewById(R.id.payment_info_card)).setText(engagementInfo.getCreditCards().get(0).toString());
        }
    }

    @Override
    public void onCouponApplied(EngagementInfo engagementInfo, Coupon coupon) {
        // The returned info replaces the held one, so the next start and any saved state use it.
        this.engagementInfo = engagementInfo;
        showCost();
    }

    @Override
    public void onStartVidyoEngagement(EngagementInfo engagementInfo) {
        // The info goes on under the same ENGAGEMENT_INFO key.
        Intent intent = new Intent(this, VideoEngagementActivity.class);
        intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
        startActivity(intent);
        finish();
    }

    @Override
    public void onStartVidyoEngagementError(EngagementInfo engagementInfo, RestClientErrorReason errorReason) {
        // An incorrect CVV and a declined card each get their own message; every other reason,
        // null included, gets the general failure message.
        int message = RestClientErrorReason.CREDIT_CARD_INCORRECT_CVV.equals(errorReason) ? R.string.payment_info_cvv_incorrect
                : RestClientErrorReason.CREDIT_CARD_DECLINED_ERROR.equals(errorReason) ? R.string.payment_info_card_declined
                : R.string.payment_info_start_failed;
        CustomAlertDialogFragment.showSimpleDialog(this, START_ERROR_DIALOG_TAG, message);
    }
}
