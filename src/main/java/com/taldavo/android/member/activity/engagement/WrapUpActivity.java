/*
 * Shows the summary a member sees after a visit ends and guides them through the closing steps
 * before the screen goes away. The activity reads the engagement details and the summary from its
 * launching intent. It places a fragment that lays out the summary sections, and on a fresh start
 * it opens a rating dialog whose score decides whether an app-store rating prompt may appear
 * later. When Done is tapped, the fragment sends the feedback answer and then the summary email
 * request through view-less responder fragments, whose callbacks come back to the activity in that
 * order. Each path ends in checkForTransfer, which opens the next visit with a transfer provider,
 * asks for a store rating, or finishes; a shared-preferences flag set before the store opens makes
 * the fragment close the activity when the member returns.
 */
package com.taldavo.android.member.activity.engagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.AgendaItem;
import com.taldavo.android.member.entities.engagement.Diagnose;
import com.taldavo.android.member.entities.engagement.Prescription;
import com.taldavo.android.member.entities.engagement.WrapUp;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.pharmacies.Pharmacy;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.AnswerConsumerFeedbackQuestionResponderFragment;
import com.taldavo.android.member.fragment.ConsumerRatingsDialogFragment;
import com.taldavo.android.member.fragment.ConsumerRatingsResponderFragment;
import com.taldavo.android.member.fragment.WrapUpSendEmailResponderFragment;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.PharmacyUtils;
import com.taldavo.android.member.util.PhoneNumberFormatter;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements the three responder callbacks so the results of the ratings, feedback and email
 * requests arrive back here, where each one moves the closing flow one step further.
 */
public class WrapUpActivity extends BaseApplicationFragmentActivity implements WrapUpSendEmailResponderFragment.OnWrapUpEmailSentListener,
        ConsumerRatingsResponderFragment.OnConsumerRatingsListener,
        AnswerConsumerFeedbackQuestionResponderFragment.OnConsumerFeedbackUpdatedListener {

    private static final String LOG_TAG = WrapUpActivity.class.getName();

    /**
     * These keys serve both as the launching intent's extra names and as the fragment's argument
     * keys, so both places read the same two objects under the same names.
     */
    private static final String WRAP_UP = "wrapUp";
    private static final String ENGAGEMENT_INFO = "engagementInfo";
    /**
     * Serves both as the shared-preferences key that marks a trip to the store and as the tag of
     * the rating prompt dialog.
     */
    private static final String RATE_APP = "rate_app";

    /**
     * Lowest engagement rating, inclusive, that allows the store prompt: a rating of 4 or 5
     * qualifies, and 3 does not.
     */
    private static final int MINIMUM_HAPPINESS = 4;

    private EngagementInfo engagementInfo;
    private WrapUp wrapUp;
    /**
     * Holds the email checkbox state from Done while the feedback request is in flight, because
     * onConsumerFeedbackUpdated receives no arguments but must still know whether to request the
     * email.
     */
    private boolean isEmailChecked = false;
    /**
     * Set only from the ratings callback, so it stays false, and no store prompt follows, if the
     * rating dialog never reports back.
     */
    private boolean showAppStoreRatings = false;

    private static final String WRAPUP_INFO_FRAGMENT_TAG = "wrapupInfoFragmentTag";
    /**
     * The two responder tags let a repeated request find and remove the previous responder before
     * a fresh one is added.
     */
    private static final String WRAP_UP_SEND_EMAIL_RESPONDER_FRAGMENT = "WrapUpSendEmailResponderFragment";
    private static final String ANSWER_CONSUMER_FEEDBACK_QUESTION_RESPONDER_FRAGMENT = "AnswerConsumerFeedbackQuestionResponderFragment";

    /**
     * @param context the context
     * @param engagementInfo the EngagementInfo object about the engagement being ended.
     * @param wrapUp the WrapUp object returned on engagement end.
     * @return the Intent to start this activity.
     */
    public static Intent makeIntent(Context context, EngagementInfo engagementInfo, WrapUp wrapUp) {
        // Both objects travel as parcelable extras and are read back with getParcelableExtra in
        // onCreate.
        Intent intent = new Intent(context, WrapUpActivity.class);
        intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
        intent.putExtra(WRAP_UP, wrapUp);
        return intent;
    }

    /**
     * Reads the engagement and summary from the intent on every creation, recreation included. It
     * adds the summary fragment and shows the ratings dialog only on a fresh start, because after
     * recreation the fragment manager restores them and adding them again would stack duplicates.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wrapup);

        // Remove action bar home icon.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        final Intent intent = getIntent();
        engagementInfo = intent.getParcelableExtra(ENGAGEMENT_INFO);
        wrapUp = intent.getParcelableExtra(WRAP_UP);

        if (savedInstanceState == null) {

            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();

            // add WrapUpInfoFragment...
            final WrapUpInfoFragment wrapUpInfoFragment = WrapUpInfoFragment.newInstance(wrapUp, engagementInfo);
            ft.add(android.R.id.content, wrapUpInfoFragment, WRAPUP_INFO_FRAGMENT_TAG);
            ft.commit();

            // The rating dialog is shown over the summary right away; its result is what
            // onConsumerRatings records for the later store prompt.
            showConsumerRatingsDialog();
        }
    }

    /**
     * A first back press (repeat count 0) is reported as not processed and never reaches the
     * superclass, so the default back handling is not started from here; repeated back events and
     * all other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean processed;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // called when back button is pressed.
            LogUtil.d(LOG_TAG, "onKeyDown Called");
            processed = false;
        } else {
            processed = super.onKeyDown(keyCode, event);
        }
        return processed;
    }

    /**
     * Runs after the email responder is done; the status is not inspected, so the flow continues
     * to the transfer check whatever the send result was.
     */
    @Override
    public void OnWrapUpEmailSent(final int status) {
        checkForTransfer();
    }

    /**
     * Show the alert dialog asking the user if they want to rate the app.
     */
    public void showRateAppDialog() {
        final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildTwoButtonDialog(getString(R.string.wrapup_rate_app), R.string.wrapup_rate_app_ok, R.string.wrapup_rate_app_no_thanks,
                false);
        final CustomAlertDialogFragment.CustomAlertDialogListener questionListener = new CustomAlertDialogFragment.CustomAlertDialogListener() {

            @Override
            public void onPositiveClick(final int id) {
                // The store URI comes from a string resource filled in with this app's package
                // name.
                final String marketUri = getString(R.string.google_play_market_uri, getPackageName());
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri));
                final SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                // commit writes the flag synchronously before the store opens;
                // WrapUpInfoFragment.onResume reads it when the member comes back and finishes
                // this activity, so the member does not land back on the summary.
                prefs.edit().putBoolean(RATE_APP, true).commit();

                startActivity(intent);
            }

            @Override
            public void onNegativeClick(final int id) {
                // Declining the store prompt ends the wrap-up at once.
                finish();
            }
        };
        CustomAlertDialogFragment.showDialog(this, RATE_APP, params, questionListener);
    }

    /**
     * A transfer is present in the WrapUp object if the engagement has an auto transfer.
     */
    private void checkForTransfer() {
        // Decision order: a transfer takes priority over everything. Without one, the store prompt
        // appears only when both the feature flag and a rating of at least MINIMUM_HAPPINESS allow
        // it; otherwise the screen simply closes.
        final Provider transferToProvider = wrapUp.getTransferToProvider();

        if (transferToProvider != null) {
            // The next visit starts with the transfer provider, the same engagement id and the
            // same dependent, so it continues this engagement; FLAG_ACTIVITY_SINGLE_TOP avoids a
            // second instance when that activity is already on top.
            final Intent intent = StartVisitActivity.makeIntent(this, wrapUp.getTransferToProvider(), engagementInfo.getEngagementId(),
                    engagementInfo.getDependent());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            // Finishing here removes the summary, so going back from the next visit does not
            // return to it.
            finish();
        } else {
            if (shouldShowAppStoreRatings()) {
                showRateAppDialog();
            } else {
                finish();
            }
        }
    }

    /*
     * Interface for updating consumer feedback....
     */
    public void updateConsumerFeedback(final String feedbackQuestion, final String feedbackAnswer, final boolean emailSummary) {
        // The email choice stays in a field until onConsumerFeedbackUpdated, which branches on it.
        isEmailChecked = emailSummary;
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        // Any earlier feedback responder is removed in the same transaction that adds the new one,
        // so a second tap on Done replaces the pending request instead of running two side by
        // side.
        Fragment responder = fm.findFragmentByTag(ANSWER_CONSUMER_FEEDBACK_QUESTION_RESPONDER_FRAGMENT);
        if (responder != null) {
            ft.remove(responder);
        }

        responder = AnswerConsumerFeedbackQuestionResponderFragment.newInstance(engagementInfo.getEngagementId().getEncryptedId(),
                feedbackQuestion, feedbackAnswer);
        // The responder is added without a container view, so it has no UI; it only carries the
        // request and reports back through onConsumerFeedbackUpdated.
        ft.add(responder, ANSWER_CONSUMER_FEEDBACK_QUESTION_RESPONDER_FRAGMENT);
        ft.commit();
    }

    /**
     * Implementation override for #onConsumerFeedbackUpdated in
     * AnswerConsumerFeedbackQuestionResponderFragment.OnConsumerFeedbackUpdatedListener
     */
    @Override
    public void onConsumerFeedbackUpdated() {
        LogUtil.d(LOG_TAG, "consumer feedback updated");

        // Second step of the Done flow: with the email box ticked, the email request goes next and
        // the transfer check follows from OnWrapUpEmailSent; otherwise the transfer check runs
        // directly.
        if (isEmailChecked) {
            requestWrapupEmail();
        } else {
            checkForTransfer();
        }
    }

    /*
     * Requests the wrapup summary email for the member. Once the email is sent, the transfer
     * check follows.
     */
    public void requestWrapupEmail() {

        final MemberAppData memAppData = MemberAppData.getInstance();
        final Member memberInfo = memAppData.getMemberInfo();

        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        // Same replace pattern as for feedback: one email responder under its tag at a time.
        Fragment responder = (WrapUpSendEmailResponderFragment) fm.findFragmentByTag(WRAP_UP_SEND_EMAIL_RESPONDER_FRAGMENT);
        if (responder != null) {
            ft.remove(responder);
        }

        String s;
        // When no member info is loaded, the responder receives an empty address.
        if (memberInfo != null) {
            s = memberInfo.getEmail();
        } else {
            s = "";
        }

        responder = WrapUpSendEmailResponderFragment.newInstance(engagementInfo, s);
        ft.add(responder, WRAP_UP_SEND_EMAIL_RESPONDER_FRAGMENT);
        ft.commit();
    }

    private void showConsumerRatingsDialog() {
        final FragmentManager fm = getSupportFragmentManager();
        final ConsumerRatingsDialogFragment f = ConsumerRatingsDialogFragment.newInstance(engagementInfo);
        // This fixed tag must match the one removeConsumerRatingsDialog looks up.
        f.show(fm, "ConsumerRatingsDialogFragment");
    }

    @Override
    public void onConsumerRatings(final int status, final int engagementRating) {
        LogUtil.d(LOG_TAG, "onConsumerRatings return status = " + status + ". engagementRating = " + engagementRating);
        // The dialog is removed here after it reports, and then the rating sets the store flag:
        // for example a rating of 5 sets it and a rating of 2 clears it. The status value is only
        // logged.
        removeConsumerRatingsDialog();
        setShowAppStoreRatings(engagementRating >= MINIMUM_HAPPINESS);
    }

    private void removeConsumerRatingsDialog() {
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        final ConsumerRatingsDialogFragment f = (ConsumerRatingsDialogFragment) fm.findFragmentByTag("ConsumerRatingsDialogFragment");
        if (f != null) {
            ft.remove(f);
        }
        // The transaction is committed even when no dialog was found, in which case it changes
        // nothing.
        ft.commit();
    }

    public void setShowAppStoreRatings(final boolean show) {
        showAppStoreRatings = show;
    }

    private boolean shouldShowAppStoreRatings() {
        // The boolean resource switches the store prompt on or off for the build; the resource and
        // the member's rating must both allow it.
        final boolean rateAppFeature = getResources().getBoolean(R.bool.rate_app);
        return rateAppFeature && showAppStoreRatings;
    }

    /*
     * This nested class gets initialized from the activity to draw what is needed to display the
     * user continuing with their engagement including auto transfers.
     */
    public static class WrapUpInfoFragment extends Fragment {

        /**
         * Filled from the arguments in onCreateView; the click handlers read them later, so they
         * are null until the view has been created.
         */
        WrapUp wrapUp;
        EngagementInfo engagementInfo;
        Pharmacy pharmacy = null;
        Prescription[] prescriptions = null;
        Diagnose[] diagnoses = null;
        AgendaItem[] followups = null;
        /**
         * Set in onAttach and used by the click handlers to call back into the hosting activity.
         */
        WrapUpActivity activity = null;
        String providerNotes = null;
        String pharmacyCityStateZip = null;
        String engType = "";
        /**
         * These start empty and are replaced from the summary in onCreateView. The disclaimer
         * button listener reads the fields at click time, so it sees the replaced values even
         * though it is registered before they are assigned.
         */
        String sharingConvoTerms1 = "";
        String sharingConvoTerms2 = "";
        /**
         * Done shows this view when feedback is required but unanswered; any spinner selection
         * hides it again.
         */
        View consumerFeedbackErrorView;
        /**
         * Index into the summary's feedback responses; -1 means no answer is chosen, because
         * spinner position 0 is the placeholder.
         */
        int feedbackAnsweredIndex = -1;

        /**
         * Both objects go through the argument bundle so they survive when the system recreates
         * the fragment; onCreateView reads them back from there.
         */
        public static WrapUpInfoFragment newInstance(WrapUp wrapUp, EngagementInfo engagementInfo) {
            final WrapUpInfoFragment f = new WrapUpInfoFragment();
            final Bundle args = new Bundle();
            args.putParcelable(WRAP_UP, wrapUp);
            args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
            f.setArguments(args);
            return f;
        }

        @Override
        public void onAttach(final Activity activity) {
            super.onAttach(activity);
            // Because of this cast, the fragment can only be attached to a WrapUpActivity; any
            // other host throws ClassCastException.
            this.activity = (WrapUpActivity) activity;
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();

            // Counterpart of showRateAppDialog: when the member returns from the store, the flag
            // is found and cleared, so a later wrap-up does not close at once, and the activity
            // finishes.
            final SharedPreferences prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
            boolean ratedApp = prefs.getBoolean(RATE_APP, false);
            if (ratedApp) {
                prefs.edit().putBoolean(RATE_APP, false).commit();
                activity.finish();
            }

        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            // Without a container the fragment has nowhere to place a view, so it returns none and
            // none of the setup below runs.
            if (container == null) {
                return null;
            }

            final PhoneNumberFormatter phoneFormatter = PhoneNumberFormatter.getInstanceForLocale(Locale.getDefault());

            final View wrapUpDetails = inflater.inflate(R.layout.wrapup_fragment, container, false);

            // Arguments are read here, so every field below is filled just before the views are
            // built.
            wrapUp = getArguments().getParcelable(WRAP_UP);
            engagementInfo = getArguments().getParcelable(ENGAGEMENT_INFO);

            // The heading combines the provider's full name and specialty title, with fixed
            // fallback text for each when the engagement has no provider.
            if (wrapUp != null) {
                String providerName;
                if (engagementInfo.getProvider() == null) {
                    providerName = "Your provider";
                } else {
                    providerName = engagementInfo.getProvider().getFirstName() + " " + engagementInfo.getProvider().getLastName();
                }

                final String s = engagementInfo.getProvider() == null ? "Generalist" : engagementInfo
                        .getProvider().getSpecialty().getTitle();

                final TextView heading = (TextView) wrapUpDetails.findViewById(R.id.heading);
                heading.setText(String.format(getString(R.string.wrapup_description), providerName, s));

            }

            final RelativeLayout pharmacyLayout = (RelativeLayout) wrapUpDetails.findViewById(R.id.pharmacy_layout);
            final LinearLayout costLayout = (LinearLayout) wrapUpDetails.findViewById(R.id.cost_layout);

            final TextView txtPharmacyName = (TextView) wrapUpDetails.findViewById(R.id.txt_wrapup_pharmacy_name);
            final TextView txtPharmacyAddress = (TextView) wrapUpDetails.findViewById(R.id.txt_wrapup_pharmacy_address);
            final TextView txtPharmacyCityStateZip = (TextView) wrapUpDetails.findViewById(R.id.txt_wrapup_pharmacy_city_state_zip);
            final TextView txtPharmacyPhone = (TextView) wrapUpDetails.findViewById(R.id.txt_wrapup_pharmacy_phone);
            final TextView txtPharmacyFax = (TextView) wrapUpDetails.findViewById(R.id.txt_wrapup_pharmacy_fax);
            final TextView txtPharmacyType = (TextView) wrapUpDetails.findViewById(R.id.txt_wrapup_pharmacy_type);
            final TextView txtPharmacyEmail = (TextView) wrapUpDetails.findViewById(R.id.txt_wrapup_pharmacy_email);
            final TextView txtMailOrderHeader = (TextView) wrapUpDetails.findViewById(R.id.mailorder_pharmacy_header);
            final TextView txtMailOrderAddress = (TextView) wrapUpDetails.findViewById(R.id.mailorder_pharmacy_address);
            final RelativeLayout prescriptionsLayout = (RelativeLayout) wrapUpDetails.findViewById(R.id.prescriptions_layout);
            final RelativeLayout notesLayout = (RelativeLayout) wrapUpDetails.findViewById(R.id.notes_layout);
            final RelativeLayout diagnosesLayout = (RelativeLayout) wrapUpDetails.findViewById(R.id.diagnoses_layout);
            final RelativeLayout followupsLayout = (RelativeLayout) wrapUpDetails.findViewById(R.id.followup_layout);
            final TextView txtWrapUpNotes = (TextView) wrapUpDetails.findViewById(R.id.txt_wrapup_notes);
            final TextView txtWrapUpCost = (TextView) wrapUpDetails.findViewById(R.id.txt_wrapup_cost);
            final View emailSection = wrapUpDetails.findViewById(R.id.wrapup_email_section);
            final CheckBox checkboxEmailMe = (CheckBox) wrapUpDetails.findViewById(R.id.wrapup_emailMe);
            final View dividerAfterPrescriptions = wrapUpDetails.findViewById(R.id.divider_after_prescriptions);
            final View dividerAfterNotes = wrapUpDetails.findViewById(R.id.divider_after_notes);
            final View dividerAfterDiagnoses = wrapUpDetails.findViewById(R.id.divider_after_diagnoses);
            final TextView txtWrapUpDisclaimer = (TextView) wrapUpDetails.findViewById(R.id.wrapup_disclaimer);
            final TextView txtWrapUpPharmacyDisclaimer = (TextView) wrapUpDetails.findViewById(R.id.txt_wrapup_pharmacy_disclaimer);

            final LinearLayout outerLayout = (LinearLayout) wrapUpDetails.findViewById(R.id.sections_outer_layout);

            final View consumerFeedbackLayout = wrapUpDetails.findViewById(R.id.wrapup_consumer_feedback_layout);
            final TextView consumerFeedbackText = (TextView) wrapUpDetails.findViewById(R.id.wrapup_consumer_feedback_text);
            final View consumerFeedbackView = wrapUpDetails.findViewById(R.id.wrapup_consumer_feedback_view_filter);
            consumerFeedbackErrorView = wrapUpDetails.findViewById(R.id.wrapup_consumer_feedback_error);

            // A health-system message replaces the regular layout: the sections and the email area
            // are hidden and only the link text is shown.
            final boolean bHasHealthSystemMoreInfo = wrapUp != null && !TextUtils.isEmpty(wrapUp.getHealthSystemMoreInfo());
            final TextView healthSystemLinkTextView = (TextView) wrapUpDetails.findViewById(R.id.txt_wrapup_health_system);
            if (wrapUp != null && bHasHealthSystemMoreInfo) {
                outerLayout.setVisibility(View.GONE);
                emailSection.setVisibility(View.GONE);
                healthSystemLinkTextView.setVisibility(View.VISIBLE);

                // The link text is preferred, and an empty one falls back to the URL.
                String s =
                        !TextUtils.isEmpty(wrapUp.getHealthSystemLinkText()) ? wrapUp.getHealthSystemLinkText() : wrapUp
                                .getHealthSystemLinkURL();

                // MessageFormat puts that text into {0} of the summary's template; for example
                // "Visit {0}" with empty link text and URL "x" gives "Visit x". Single quotes in
                // the template act as MessageFormat quote marks.
                final String healthSystemText = MessageFormat.format(wrapUp.getHealthSystemMoreInfo(), s);
                LogUtil.d(LOG_TAG, "healthSystemText=" + healthSystemText);
                healthSystemLinkTextView.setText(healthSystemText);

            } else {
                healthSystemLinkTextView.setVisibility(View.GONE);
                emailSection.setVisibility(View.VISIBLE);

                // The disclaimer button is wired only in this branch, because the email section is
                // hidden in the other one.
                final android.widget.Button btnEmailDisclaimer = (android.widget.Button) wrapUpDetails
                        .findViewById(R.id.btn_email_disclaimer);
                btnEmailDisclaimer.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        btnShowEmailDisclaimerListener(sharingConvoTerms1, sharingConvoTerms2);
                    }
                });
            }

            final android.widget.Button btnWrapUpDone = (android.widget.Button) wrapUpDetails.findViewById(R.id.btn_wrapup_done);
            // The listener keeps the checkbox and reads its state only when Done is tapped.
            btnWrapUpDone.setOnClickListener(new btnDoneClickListener(checkboxEmailMe));

            // Everything below fills the sections from the summary; with no summary, the views
            // keep the defaults from the layout.
            if (wrapUp != null) {

                // wrapup disclaimer text
                String providerName;
                if (engagementInfo.getProvider() == null) {
                    providerName = "Your provider";
                } else {
                    providerName = engagementInfo.getProvider().getFirstName() + " " + engagementInfo.getProvider().getLastName();
                }

                // The disclaimer uses the same provider-name fallback as the heading.
                txtWrapUpDisclaimer.setText(String.format(getString(R.string.wrapup_disclaimer_description), providerName));

                // auto transferred
                final Provider p = wrapUp.getTransferToProvider();
                // A transfer shows its note and relabels Done as continue, which matches
                // checkForTransfer opening the next visit on this path; a missing specialty leaves
                // an empty third placeholder.
                if (p != null) {
                    final TextView transferTextView = (TextView) wrapUpDetails.findViewById(R.id.text_wrapup_transfer);
                    String transferToProviderSpecialty = "";

                    if (p.getSpecialty() != null) {
                        transferToProviderSpecialty = p.getSpecialty().getTitle();
                    }

                    transferTextView.setText(Html.fromHtml(getString(R.string.wrapup_transfer, p.getFirstName(), p.getLastName(),
                            transferToProviderSpecialty)));
                    transferTextView.setVisibility(View.VISIBLE);
                    btnWrapUpDone.setText(R.string.misc_continue);
                }

                sharingConvoTerms1 = wrapUp.getSharingConvoTerms1();
                sharingConvoTerms2 = wrapUp.getSharingConvoTerms2();
                engType = wrapUp.getEngType();

                // For example, a cost of 0 and a copay of 0 with a coupon used still show the cost
                // section, printing a zero amount; only the engagement cost is printed, never the
                // copay.
                final double engagementCost = wrapUp.getCost();
                final double extensionCopay = wrapUp.getExtensionCopay();

                // The cost is hidden for zero cost engagements, and when there is neither a cost,
                // an extension copay, a coupon, a provider waiver nor a residency check.
                if ((engagementInfo.isZeroCostEngagement())
                        || (!(engagementCost > 0) && !(extensionCopay > 0) && !wrapUp.isCouponUsed() && !wrapUp.isProviderWaived() && !engagementInfo
                                .isResidencyCheckRequired())) {
                    costLayout.setVisibility(View.GONE);
                } else {
                    final Locale locale = Locale.getDefault();
                    NumberFormat format = NumberFormat.getCurrencyInstance(locale);
                    // A language-only English locale has no country and therefore no regional
                    // currency, so US formatting is used for it; locales that include a country
                    // keep their own format.
                    if (locale.getDisplayCountry().equals("") && locale.equals(Locale.ENGLISH)) {
                        format = NumberFormat.getCurrencyInstance(Locale.US);
                    }

                    // Use the green color for the cost number
                    final String greenColorCode = getString(R.string.color_green_html_text);
                    // The amount is wrapped in a font tag with the green color from resources,
                    // inserted into the cost string's format placeholder, and rendered through
                    // Html.fromHtml.
                    final String engagementCostTxt = "<font color=\"" + greenColorCode + "\">" + format.format(engagementCost) + "</font>";

                    final String costFormat = "<html>" + getString(R.string.wrapup_cost) + "</html>";

                    txtWrapUpCost.setText(Html.fromHtml(String.format(costFormat, engagementCostTxt)));

                }

                // pharmacy
                pharmacy = wrapUp.getPharmacy();

                // A pharmacy without a name counts as no pharmacy, which hides both its section
                // and its disclaimer.
                if (pharmacy == null || pharmacy.getName() == null || pharmacy.getName().equals("")) {
                    pharmacyLayout.setVisibility(View.GONE);
                    if (txtWrapUpPharmacyDisclaimer != null) {
                        txtWrapUpPharmacyDisclaimer.setVisibility(View.GONE);
                    }
                } else {
                    txtPharmacyName.setText(pharmacy.getName());

                    // A missing second address line leaves the first line followed by a trailing
                    // space.
                    txtPharmacyAddress.setText(pharmacy.getAddress1() + " "
                            + (pharmacy.getAddress2() == null ? "" : pharmacy.getAddress2()));

                    // Produces text such as "Springfield, IL 62701", which is kept in a field as
                    // well as shown.
                    pharmacyCityStateZip = (pharmacy.getCity() + ", " + pharmacy.getState() + " " + pharmacy.getZipCode());

                    txtPharmacyCityStateZip.setText(pharmacyCityStateZip);

                    if (pharmacy.getPhone() != null && !pharmacy.getPhone().equals("")) {
                        // Phone and fax digits are formatted for the default locale; a null or
                        // empty value hides the matching line, and the same applies to email.
                        final String formattedPhone = phoneFormatter.displayStringForDigits(pharmacy.getPhone());

                        txtPharmacyPhone.setText(formattedPhone);
                        txtPharmacyPhone.setVisibility(View.VISIBLE);
                    } else {
                        txtPharmacyPhone.setVisibility(View.GONE);
                    }

                    if (pharmacy.getFax() != null && !pharmacy.getFax().equals("")) {
                        final String formattedFax = phoneFormatter.displayStringForDigits(pharmacy.getFax());

                        txtPharmacyFax.setText(formattedFax);
                        txtPharmacyFax.setVisibility(View.VISIBLE);
                    } else {
                        txtPharmacyFax.setVisibility(View.GONE);
                    }

                    if (pharmacy.getEmail() != null && !pharmacy.getEmail().equals("")) {
                        txtPharmacyEmail.setText(pharmacy.getEmail());
                        txtPharmacyEmail.setVisibility(View.VISIBLE);
                    } else {
                        txtPharmacyEmail.setVisibility(View.GONE);
                    }

                    // Even when pharmacy data exists, the health-system message keeps the pharmacy
                    // section hidden.
                    if (!bHasHealthSystemMoreInfo) {
                        pharmacyLayout.setVisibility(View.VISIBLE);
                        if (txtWrapUpPharmacyDisclaimer != null) {
                            txtWrapUpPharmacyDisclaimer.setVisibility(View.VISIBLE);
                        }
                    } else {
                        pharmacyLayout.setVisibility(View.GONE);
                        txtWrapUpPharmacyDisclaimer.setVisibility(View.GONE);
                    }

                    txtPharmacyType.setText(pharmacy.getSpecialitiesToDisplaystr().toUpperCase());

                    if (pharmacy.isMailOrder()) {
                        // For a mail-order pharmacy, the signed-in member's shipping address is
                        // shown, read from the shared app data.
                        final String address =
                                PharmacyUtils.getFormattedShippingAddress(getActivity(), MemberAppData.getInstance().getMemberInfo());
                        txtMailOrderAddress.setText(address);
                        txtMailOrderHeader.setVisibility(View.VISIBLE);
                        txtMailOrderAddress.setVisibility(View.VISIBLE);
                    } else {
                        txtMailOrderHeader.setVisibility(View.GONE);
                        txtMailOrderAddress.setVisibility(View.GONE);
                    }
                }

                // prescriptions
                prescriptions = wrapUp.getPrescriptions();

                // Each prescription becomes one inflated line reading "description, instructions";
                // a null or empty array hides the section.
                if (prescriptions == null || prescriptions.length <= 0) {
                    prescriptionsLayout.setVisibility(View.GONE);
                } else {
                    final LinearLayout prescriptionTextLayout = (LinearLayout) wrapUpDetails.findViewById(R.id.wrapup_prescription_txt);
                    TextView prescriptionText;
                    for (final Prescription prescription : prescriptions) {
                        prescriptionText = (TextView) inflater.inflate(R.layout.wrapup_email_textline, prescriptionTextLayout, false);
                        prescriptionText.setText(prescription.getDesc() + ", " + prescription.getInstructions());
                        prescriptionTextLayout.addView(prescriptionText);
                    }
                    prescriptionsLayout.setVisibility(View.VISIBLE);
                }

                // provider notes
                providerNotes = wrapUp.getProviderNotes();

                if (providerNotes == null || providerNotes.equals("")) {
                    notesLayout.setVisibility(View.GONE);
                } else {
                    // Notes are rendered as HTML, and LinkMovementMethod makes any links in them
                    // tappable.
                    txtWrapUpNotes.setText(Html.fromHtml(providerNotes));
                    txtWrapUpNotes.setMovementMethod(LinkMovementMethod.getInstance());
                    notesLayout.setVisibility(View.VISIBLE);
                }

                // diagnoses
                diagnoses = wrapUp.getDiagnoses();

                if (diagnoses == null || diagnoses.length <= 0) {
                    diagnosesLayout.setVisibility(View.GONE);
                } else {
                    final LinearLayout diagnosesTextLayout = (LinearLayout) wrapUpDetails.findViewById(R.id.wrapup_conditions_txt);
                    TextView diagnosesText;
                    for (final Diagnose diagnose : diagnoses) {
                        diagnosesText = (TextView) inflater.inflate(R.layout.wrapup_email_textline, diagnosesTextLayout, false);
                        // Diagnosis descriptions are trimmed before display, one line each.
                        diagnosesText.setText(diagnose.getDesc().trim());
                        diagnosesTextLayout.addView(diagnosesText);
                    }
                    diagnosesLayout.setVisibility(View.VISIBLE);
                }

                // follow ups
                followups = wrapUp.getFollowUps();

                if (followups == null || followups.length <= 0) {
                    followupsLayout.setVisibility(View.GONE);
                } else {
                    TextView followupText;

                    final LinearLayout followupTextLayout = (LinearLayout) wrapUpDetails.findViewById(R.id.wrapup_followup_txt);

                    for (final AgendaItem agenda : followups) {
                        followupText = (TextView) inflater.inflate(R.layout.wrapup_email_textline, followupTextLayout, false);

                        // Follow-up type codes: "conv" shows the description alone, while
                        // "enurse", "trackerreminder" and "article" prefix it with a label string;
                        // any other type still adds a line, but no text is set for it here.
                        final String type = agenda.getType();
                        if (type.equals("conv")) {
                            followupText.setText(agenda.getDesc());
                        } else if (type.equals("enurse")) {
                            followupText.setText(getString(R.string.wrapup_type_enurse) + " " + agenda.getDesc());
                        } else if (type.equals("trackerreminder")) {
                            followupText.setText(getString(R.string.wrapup_type_tracker_reminder) + " " + agenda.getDesc());
                        } else if (type.equals("article")) {
                            followupText.setText(getString(R.string.wrapup_type_article) + " " + agenda.getDesc());
                        }

                        followupTextLayout.addView(followupText);
                    }

                    followupsLayout.setVisibility(View.VISIBLE);
                }

                // The dividers after prescriptions and after notes each follow their own section,
                // while the divider after diagnoses shows only when both diagnoses and follow-ups
                // are visible.
                if (isViewVisible(prescriptionsLayout)) {
                    dividerAfterPrescriptions.setVisibility(View.VISIBLE);
                } else {
                    dividerAfterPrescriptions.setVisibility(View.GONE);
                }

                if (isViewVisible(notesLayout)) {
                    dividerAfterNotes.setVisibility(View.VISIBLE);
                } else {
                    dividerAfterNotes.setVisibility(View.GONE);
                }

                if (isViewVisible(diagnosesLayout) && isViewVisible(followupsLayout)) {
                    dividerAfterDiagnoses.setVisibility(View.VISIBLE);
                } else {
                    dividerAfterDiagnoses.setVisibility(View.GONE);
                }

                // When at least one section shows, the disclaimer is hidden only under the
                // health-system message; when no section shows, the whole outer layout and the
                // disclaimer are hidden.
                if (isViewVisible(prescriptionsLayout) || isViewVisible(notesLayout) || isViewVisible(diagnosesLayout)
                        || isViewVisible(followupsLayout)) {
                    if (bHasHealthSystemMoreInfo && txtWrapUpDisclaimer != null) {
                        txtWrapUpDisclaimer.setVisibility(View.GONE);
                    }
                } else {
                    if (outerLayout != null) {
                        outerLayout.setVisibility(View.GONE);
                    }

                    if (txtWrapUpDisclaimer != null) {
                        txtWrapUpDisclaimer.setVisibility(View.GONE);
                    }

                }

                /**** CONSUMER FEEDBACK STUFF *****/
                final boolean isFeedbackshown = wrapUp.isFeedbackShown();
                // With feedback enabled, the question and spinner are shown and Done requires an
                // answer; otherwise the feedback area is hidden and Done skips the feedback step.
                if (isFeedbackshown) {
                    consumerFeedbackText.setText(wrapUp.getFeedbackQuestion());
                    buildConsumerFeedbackDropDown(consumerFeedbackView);
                } else {
                    consumerFeedbackLayout.setVisibility(View.GONE);
                }
            }

            return wrapUpDetails;
        }

        private void buildConsumerFeedbackDropDown(final View view) {
            final Spinner feedbackSpinner = (Spinner) view;

            // The responses array is used as it is; Done later indexes this same array with
            // feedbackAnsweredIndex.
            final String[] choices = wrapUp.getFeedbackResponses();

            // Construct the data source: a placeholder first, then the
            // selections in the order the API returns them.
            final List<String> listData = new ArrayList<String>();

            // Position 0 holds a placeholder, so each answer sits one place after its index in the
            // responses array.
            listData.add(getResources().getString(R.string.wrapup_consumer_feedback_question_placeholderText));

            for (final String s : choices) {
                listData.add(s);
            }

            // Create the adapter
            final SpinnerAdapter adapter = new SpinnerAdapter(getActivity(), listData);
            feedbackSpinner.setAdapter(adapter);
            feedbackSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
                    // Subtracting one maps the spinner position back to the responses: position 0
                    // gives -1 (unanswered), and position 2 gives 1, the second response. Any
                    // selection hides the error.
                    feedbackAnsweredIndex = pos - 1;
                    consumerFeedbackErrorView.setVisibility(View.GONE);
                }

                @Override
                public void onNothingSelected(final AdapterView<?> parent) {

                }
            });

            // The spinner is made visible only after its adapter and listener are set.
            view.setVisibility(View.VISIBLE);
        }

        /**
         * Keeps the placeholder out of the choices: position 0 is disabled and drawn as an empty
         * row in the drop-down, while the closed spinner uses the default row layout, so the
         * placeholder text shows until a choice is made.
         */
        public class SpinnerAdapter extends ArrayAdapter<String> {

            private final List<String> spinnerData;

            public SpinnerAdapter(final Context context, final List<String> l) {
                super(context, R.layout.multiline_consumer_feedback_spinner, l);
                // The list is kept so getDropDownView can read each row's text by position.
                spinnerData = l;
            }

            @Override
            public boolean isEnabled(final int position) {
                return position >= 1;
            }

            @Override
            public boolean areAllItemsEnabled() {
                // Returning false tells the list that some rows are disabled, so it checks
                // isEnabled for each row.
                return false;
            }

            @Override
            public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
                // Each drop-down row is inflated from one of two layouts, depending on whether it
                // is the placeholder.
                final LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view;
                if (position == 0) {
                    view = vi.inflate(R.layout.empty_spinner_dropdown_row, parent, false);
                } else {
                    view = vi.inflate(R.layout.multiline_consumer_feedback_dropdown_item, parent, false);
                    final TextView spinnerLine = (TextView) view.findViewById(android.R.id.text1);
                    spinnerLine.setText(spinnerData.get(position));
                }

                return view;
            }
        }

        /**
         * Builds the dialog text from up to two terms: when both are non-empty, the first and
         * second are joined by a blank line; when only one is set, it appears alone; when neither
         * is set, the dialog is empty.
         */
        public void btnShowEmailDisclaimerListener(final String sharingConvoTerms1, final String sharingConvoTerms2) {
            String dialogText = "";

            if (sharingConvoTerms1 != null && !sharingConvoTerms1.equals("")) {
                dialogText = sharingConvoTerms1;
            }
            if (sharingConvoTerms2 != null && !sharingConvoTerms2.equals("")) {
                if (dialogText.equals("")) {
                    dialogText = sharingConvoTerms2;
                } else {
                    dialogText += "\n\n" + sharingConvoTerms2;
                }
            }

            CustomAlertDialogFragment.showSimpleDialog(activity, "email_disclaimer", dialogText);
        }

        /**
         * Done handler: if feedback is shown but unanswered, it shows the error and stops. An
         * answered question, the chosen answer and the email choice go to the activity, which
         * chains the email and transfer steps. Without feedback, the email or transfer step runs
         * directly.
         */
        protected class btnDoneClickListener implements View.OnClickListener {

            CheckBox emailBox = null;

            btnDoneClickListener(final CheckBox emailBox) {
                this.emailBox = emailBox;
            }

            @Override
            public void onClick(final View v) {
                // This local hides the activity's field of the same name; the value reaches the
                // activity only as an argument.
                final boolean isEmailChecked = emailBox.isChecked();

                if (engagementInfo != null) {
                    // The engagement id is read only for the log lines, with an empty string when
                    // no id is set.
                    final String s = (engagementInfo.getEngagementId() != null) ? engagementInfo.getEngagementId().getEncryptedId() : "";
                    LogUtil.d(LOG_TAG, "======isEmailChecked=" + isEmailChecked);
                    LogUtil.d(LOG_TAG, "engagementId=" + s);
                }

                if (wrapUp.isFeedbackShown() && (feedbackAnsweredIndex == -1)) {
                    consumerFeedbackErrorView.setVisibility(View.VISIBLE);
                } else if (wrapUp.isFeedbackShown()) {
                    final String feedbackQuestion = wrapUp.getFeedbackQuestion();
                    final String[] feedbackAnswers = wrapUp.getFeedbackResponses();
                    // The index is at least 0 here, because the unanswered value -1 is caught in
                    // the first branch.
                    final String feedbackAnswer = feedbackAnswers[feedbackAnsweredIndex];
                    activity.updateConsumerFeedback(feedbackQuestion, feedbackAnswer, isEmailChecked);
                } else {
                    if (isEmailChecked) {
                        activity.requestWrapupEmail();
                    } else {
                        activity.checkForTransfer();
                    }
                }
            }
        }
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both return false, which is what the divider and
     * section checks above rely on.
     */
    private static boolean isViewVisible(final View v) {
        return v.getVisibility() == View.VISIBLE;
    }
}
