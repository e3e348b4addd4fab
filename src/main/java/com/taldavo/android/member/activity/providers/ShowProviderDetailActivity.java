/*
 * Shows one provider's profile and lets the member start a visit or write a message to that
 * provider. The activity first checks that a device token and an account key are present. On first
 * creation it adds a details fragment, built from the launching intent's extras, and a headless
 * polling fragment. On recreation the fragment manager restores both into the same container. The
 * fragment reads the practice, provider and provider info from its arguments, fills the layout,
 * and wires the talk and message buttons, whose clicks come back to the activity through
 * OnProviderInfoButtonClickedListener. Every path that starts a visit ends with the activity
 * calling finish().
 */
package com.taldavo.android.member.activity.providers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.engagement.StartVisitActivity;
import com.taldavo.android.member.activity.messages.NewMessageActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.provider.info.Language;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.MobileAvailability;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.states.State;
import com.taldavo.android.member.fragment.MemberDependentResponderFragment;
import com.taldavo.android.member.fragment.MemberUpdatesPollingResponderFragment;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.EngagementUtils;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.taldavo.android.member.widget.ExpandableTextView;

import java.security.InvalidParameterException;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Hosts the details fragment and answers its callbacks. It keeps the provider from the intent so
 * that the dependents callback, which only receives the dependents, can still build the visit
 * intent.
 */
public class ShowProviderDetailActivity extends BaseApplicationFragmentActivity
        implements OnProviderInfoButtonClickedListener,
        MemberDependentResponderFragment.OnExistingDependentListener {

    /**
     * These keys are shared by makeIntent, newInstance and the fragment's reads in onCreateView.
     * onCreate passes the intent extras to the fragment unchanged as its arguments, so a key
     * changed in one place must change in all of them.
     */
    private static final String PROVIDER_INFO = "providerInfo";
    private static final String PRACTICE = "practice";
    private static final String PROVIDER = "provider";
    /**
     * Set in onCreate only when the login check passes, and read by onExistingDependentsRetrieved.
     * On the requestLogin path it stays null.
     */
    private Provider provider;
    private Dependents dependents;

    /**
     * Puts the three objects under the same keys ProviderInfoFragment reads from its arguments.
     * That works because onCreate copies this intent's extras straight into the fragment.
     */
    public static Intent makeIntent(Context context, Practice practice, Provider provider,
                                    ProviderInfo providerInfo) {
        Intent intent = new Intent(context, ShowProviderDetailActivity.class);
        intent.putExtra(PRACTICE, practice);
        intent.putExtra(PROVIDER, provider);
        intent.putExtra(PROVIDER_INFO, providerInfo);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MemberAppData memberAppData = MemberAppData.getInstance();
        // Without a device token or account key, no layout is set and no fragment is added.
        // requestLogin(false) takes over instead.
        if (memberAppData.getDeviceToken() == null || memberAppData.getAccountKey() == null) {
            requestLogin(false);
        } else {
            provider = getIntent().getParcelableExtra(PROVIDER);

            // The restored fragments need the layout's container too.
            setContentView(R.layout.provider_details);

            // Fragments are added only on first creation. After a configuration change the
            // fragment manager re-adds the saved fragments itself, so adding them again here would
            // put a second details fragment into the same container.
            if (savedInstanceState == null) {

                // Create the details fragment and add it as the primary content.
                ProviderInfoFragment details = new ProviderInfoFragment();
                // The whole extras bundle becomes the arguments, so practice, provider and
                // providerInfo arrive under their keys. No "index" is put in, so getShownIndex
                // returns its default of 0 for this fragment.
                details.setArguments(getIntent().getExtras());

                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.provider_details_content, details);

                MemberUpdatesPollingResponderFragment memberUpdatesPollingResponderFragment =
                        new MemberUpdatesPollingResponderFragment();
                // Added with a tag and no container view, so this fragment has no UI of its own.
                // The tag is how it can be looked up by name.
                ft.add(memberUpdatesPollingResponderFragment, "memberUpdatesPollingResponder");

                ft.commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up arrow behaves like back. The event still falls through to the superclass, and
            // its result is what gets returned.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static nested class, so the system can recreate it with the no-argument constructor;
     * everything it shows comes from its arguments bundle. It renders the provider's profile and
     * decides which actions are enabled.
     */
    public static class ProviderInfoFragment extends Fragment {
        /**
         * Bound to the host activity in onAttach and cleared in onDetach. Click handlers call it,
         * so they depend on the fragment still being attached.
         */
        OnProviderInfoButtonClickedListener listener;
        Practice practice;
        Provider provider;
        ProviderInfo providerInfo;

        /**
         * Decides how a talk request proceeds, using the availability on provider rather than on
         * providerInfo. If the provider is not phone-available, wifi is not forced and wifi is
         * off, a two-button dialog appears: its positive choice continues anyway through
         * startVidyoActivity and its negative choice does nothing. If wifi is forced in that same
         * situation, a one-button notice is shown and nothing starts. Otherwise phone availability
         * starts the visit screen directly and finishes the host, and any other availability goes
         * through startVidyoActivity.
         */
        private final View.OnClickListener talkClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                // A click can arrive after the fragment is detached. In that case getActivity() is
                // null, and the wifi check and the dialogs both need a context, so the click is
                // ignored.
                if (activity != null) {
                    boolean forceWifiVidyoConnectivity = EngagementUtils.isForceWifiVidyoConnectivity();
                    MobileAvailability availability = provider.getMobileAvailability();
                    // Both dialog branches require the provider not to be phone-available. With
                    // phone availability the wifi state and the forced-wifi flag are never
                    // consulted.
                    if (!MobileAvailability.PHONE_AVAILABLE.equals(availability)
                            && !forceWifiVidyoConnectivity && !Utils.isWifiConnected(getActivity())) {
                        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
                        params.buildTwoButtonDialog(
                                getString(R.string.provider_details_forceWifiVidyoConnectivity_description),
                                R.string.provider_details_wifi_connect,
                                R.string.provider_details_wifi_try_later,
                                true);
                        params.setPositiveButtonTextStyleId(R.style.TextAppearance_TaldaVo_Nano);
                        params.setNegativeButtonTextStyleId(R.style.TextAppearance_TaldaVo_Nano);
                        CustomAlertDialogFragment.CustomAlertDialogListener listener =
                                new CustomAlertDialogFragment.CustomAlertDialogListener() {
                                    @Override
                                    public void onPositiveClick(int id) {
                                        startVidyoActivity();
                                    }

                                    @Override
                                    public void onNegativeClick(int id) {
                                    }
                                };

                        // The tag names this dialog instance in the fragment manager. The listener
                        // set above is what runs startVidyoActivity when the positive button is
                        // pressed.
                        CustomAlertDialogFragment.showDialog(
                                getActivity(), "wants_wifi", params, listener);
                    } else if (!MobileAvailability.PHONE_AVAILABLE.equals(availability)
                            && forceWifiVidyoConnectivity && !Utils.isWifiConnected(getActivity())) {
                        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
                        params.buildOneButtonDialog(R.string.provider_details_wifi_required,
                                R.string.misc_ok, true);
                        // No listener is passed, so dismissing this notice takes no further action
                        // and the member stays on the details screen.
                        CustomAlertDialogFragment.showDialog(
                                getActivity(), "needs_wifi", params, null);
                    } else {
                        // Reached when wifi is connected, when the provider is phone-available, or
                        // in both cases.
                        if (!MobileAvailability.PHONE_AVAILABLE.equals(availability)) {
                            startVidyoActivity();
                        } else {
                            Intent intent = StartVisitActivity.makeIntent(getActivity(),
                                    provider);
                            startActivity(intent);
                            // finish current Activity
                            listener.onTalkNowClicked();
                        }
                    }
                }
            }
        };

        /**
         * Hands the provider and providerInfo from the arguments to the host, which opens the
         * new-message screen. It relies on the listener set in onAttach.
         */
        private final View.OnClickListener messageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMessageClicked(provider, providerInfo);
            }
        };

        /**
         * Create a new instance of ProviderInfoFragment with the given arguments.
         */
        public static ProviderInfoFragment newInstance(int index, Practice practice, Provider provider,
                                                       ProviderInfo providerInfo) {
            ProviderInfoFragment f = new ProviderInfoFragment();

            Bundle args = new Bundle();
            args.putInt("index", index);
            args.putParcelable(PRACTICE, practice);
            args.putParcelable(PROVIDER, provider);
            args.putParcelable(PROVIDER_INFO, providerInfo);
            f.setArguments(args);

            return f;
        }

        /**
         * The hosting activity must implement OnProviderInfoButtonClickedListener.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            try {
                // A host of the wrong type fails here, at attach time, with a message naming the
                // activity, rather than later on the first button click.
                listener = (OnProviderInfoButtonClickedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnProviderInfoButtonClickedListener");
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Dropping the reference means the fragment no longer points at an activity that is
            // being destroyed. Any later click that reaches listener would then find it null.
            listener = null;
        }

        public int getShownIndex() {
            // Returns 0 when the arguments have no "index" entry, as happens when the activity
            // builds the fragment from intent extras.
            return getArguments().getInt("index", 0);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            if (container == null) {
                // No containing frame, so there is no view hierarchy to create.
                return null;
            }

            MemberAppData memAppData = MemberAppData.getInstance();
            // Inflate the layout for this fragment
            View v = inflater.inflate(R.layout.provider_details_fragment,
                    container, false);
            // The fields are reloaded from the arguments every time the view is created. The click
            // listeners read these fields, so they always act on the latest values.
            practice = getArguments().getParcelable(PRACTICE);
            provider = getArguments().getParcelable(PROVIDER);
            providerInfo = getArguments().getParcelable(PROVIDER_INFO);

            // Without provider or providerInfo the fragment shows no view at all. The practice is
            // allowed to be null.
            if (provider == null || providerInfo == null) {
                return null;
            }

            ImageView imageView = (ImageView) v.findViewById(R.id.provider_details_image);

            // The large image arrives as a Base64 string. It is decoded to bytes, and then to a
            // bitmap over the full byte range; with no image, the layout's default drawable stays
            // in place.
            if (providerInfo.getLargeImage() != null) {
                byte[] decodedString = Base64.decode(providerInfo.getLargeImage(),
                        Base64.DEFAULT);
                Bitmap providerImageBitMap = BitmapFactory.decodeByteArray(decodedString, 0,
                        decodedString.length);
                imageView.setImageBitmap(providerImageBitMap);
            }

            TextView textView = (TextView) v.findViewById(R.id.provider_details_first_name_last_name);
            textView.setText(provider.getFirstName() + " " + provider.getLastName());
            textView.setSelected(true);

            textView = (TextView) v.findViewById(R.id.provider_details_specialty);
            textView.setText(provider.getSpecialty().getTitle());

            RatingBar ratingBar = (RatingBar) v.findViewById(R.id.provider_details_ratingBar);
            // Forces a five-star scale, whatever the layout declares, before setting the rating
            // from providerInfo.
            ratingBar.setNumStars(5);
            ratingBar.setRating(providerInfo.getRating());

            View cannotPrescribeView = v.findViewById(R.id.provider_details_cannot_prescribe_section);
            View cannotPrescribeDivider = v.findViewById(R.id.provider_details_cannot_prescribe_divider);

            TextView availableNowText = (TextView) v.findViewById(R.id.provider_details_available_now);
            TextView warningTextView = (TextView) v.findViewById(R.id.provider_details_warning);

            TextView costTextView = (TextView) v.findViewById(R.id.provider_details_cost);
            TextView languagesTextView = (TextView) v.findViewById(R.id.provider_details_languages);
            TextView educationTextView = (TextView) v.findViewById(R.id.provider_details_education);
            TextView yearsExperienceTextView =
                    (TextView) v.findViewById(R.id.provider_details_yearsExperience);

            Button talkNowButton = (Button) v.findViewById(R.id.provider_details_btnTalkNow);
            View messageSection = v.findViewById(R.id.provider_details_btnMessage_section);
            Button messageButton = (Button) v.findViewById(R.id.provider_details_btnMessage_button);

            ExpandableTextView textGreetingView = (ExpandableTextView) v.findViewById(R.id.provider_details_text_greeting);

            View certificationsSection = v.findViewById(R.id.provider_details_certifications_section);
            TextView certificationsTextView = (TextView)v.findViewById(R.id.provider_details_certifications);

            // This availability comes from providerInfo, while the talk click listener reads
            // provider.getMobileAvailability(). The button's label and enabled state follow this
            // value, but what a click does follows the other one.
            MobileAvailability availability = providerInfo.getAvailability();
            // check for any value at all
            if (availability != null) {
                // check for special availability handling
                if (provider.getMobileAvailability() != null) {
                    // nothing for now
                }
            }

            // Web states are split by the number of patients waiting. With 0 (or fewer) the text
            // reads as available, uses the available colour and the talk label. With 1 it uses the
            // single-waiting string, the busy colour and the wait label. With 3 the many-waiting
            // pattern is run through MessageFormat with the count 3, again with the busy colour
            // and wait label.
            if (MobileAvailability.WEB_AVAILABLE.equals(availability)
                    || MobileAvailability.WEB_BUSY.equals(availability)) {

                if (providerInfo.getPatientsWaiting() == 1) {
                    String patientWaitingTxt =
                            getString(R.string.home_provider_patients_waiting_one);
                    availableNowText.setText(patientWaitingTxt);
                    availableNowText.setTextColor(getResources().getColor(
                            R.color.provider_busy));
                    talkNowButton.setText(R.string.home_providerButtons_wait);
                } else if (providerInfo.getPatientsWaiting() > 1) {
                    String patientsWaitingTxt =
                            getString(R.string.home_provider_patients_waiting_many);
                    String patientsWaitingFormatted = MessageFormat.format(
                            patientsWaitingTxt, providerInfo.getPatientsWaiting());
                    availableNowText.setText(patientsWaitingFormatted);
                    availableNowText.setTextColor(getResources().getColor(
                            R.color.provider_busy));
                    talkNowButton.setText(R.string.home_providerButtons_wait);
                } else {
                    availableNowText.setText(R.string.home_provider_available);
                    availableNowText.setTextColor(getResources().getColor(
                            R.color.provider_available));
                    talkNowButton.setText(R.string.home_providerButtons_talk);
                }
                talkNowButton.setOnClickListener(talkClickListener);
                talkNowButton.setEnabled(true);
            } else {
                // web unavailable
                if (MobileAvailability.PHONE_AVAILABLE.equals(availability)) {
                    availableNowText.setText(R.string.home_provider_available);
                    availableNowText.setTextColor(getResources().getColor(
                            R.color.provider_phone_available));
                    talkNowButton.setText(R.string.home_providerButtons_talk);
                    talkNowButton.setOnClickListener(talkClickListener);
                    talkNowButton.setEnabled(true);
                } else if (MobileAvailability.ON_CALL.equals(availability)) {
                    if (providerInfo.getPatientsWaiting() == 1) {
                        String patientWaitingTxt =
                                getString(R.string.home_provider_patients_waiting_one);
                        availableNowText.setText(patientWaitingTxt);
                    } else if (providerInfo.getPatientsWaiting() > 1) {
                        String patientsWaitingTxt =
                                getString(R.string.home_provider_patients_waiting_many);
                        String patientsWaitingFormatted = MessageFormat.format(
                                patientsWaitingTxt, providerInfo.getPatientsWaiting());
                        availableNowText.setText(patientsWaitingFormatted);
                    } else {
                        availableNowText.setText(R.string.home_provider_on_call);
                    }
                    availableNowText.setTextColor(getResources().getColor(
                            R.color.provider_on_call));
                    talkNowButton.setText(R.string.home_providerButtons_wait);
                    talkNowButton.setOnClickListener(talkClickListener);
                    talkNowButton.setEnabled(true);
                } else {
                    availableNowText.setText(R.string.home_provider_unavailable);
                    availableNowText.setTextColor(getResources().getColor(
                            R.color.provider_unavilable));
                    talkNowButton.setText(R.string.home_providerButtons_talk);
                    talkNowButton.setOnClickListener(null);
                    talkNowButton.setEnabled(false);
                }
            }

            // Both the row and its button get the listener, so a tap anywhere in the row opens a
            // message. When messaging is not accepted the row is hidden and both listeners are
            // cleared.
            if (providerInfo.isAcceptsSecureMessages()) {
                messageSection.setOnClickListener(messageClickListener);
                messageButton.setOnClickListener(messageClickListener);
                messageButton.setEnabled(true);
                messageSection.setVisibility(View.VISIBLE);
            } else {
                messageSection.setOnClickListener(null);
                messageButton.setOnClickListener(null);
                messageButton.setEnabled(false);
                messageSection.setVisibility(View.GONE);
            }

            // Block reasons are checked before warnings, and the first match wins. For example, a
            // blockReason of "other" together with a warning of "poolConstrained" shows the
            // generic block text, not the pool warning. A block disables talk even if the
            // availability section enabled it, so this step must come after that section.
            String warningText = null;
            if (providerInfo.getAdmittance() != null) {
                final String blockReason = providerInfo.getAdmittance().getBlockReason();
                final String warning = providerInfo.getAdmittance().getWarning();
                if ("noRelationship".equals(blockReason)) {
                    talkNowButton.setEnabled(false);
                    warningText = getString(R.string.providerDetails_block_noRelationship);
                } else if ("poolConstrained".equals(blockReason)) {
                    talkNowButton.setEnabled(false);
                    warningText = getString(R.string.providerDetails_block_other);
                } else if ("other".equals(blockReason)) {
                    talkNowButton.setEnabled(false);
                    warningText = getString(R.string.providerDetails_block_other);
                } else if ("confirmRelationship".equals(warning)) {
                    warningText = getString(R.string.providerDetails_warning_confirmRelationship);
                } else if ("poolConstrained".equals(warning)) {
                    warningText = getString(R.string.providerDetails_warning_poolConstrained);
                }
            }

            // The warning view is shown only when one of the known strings matched. Unknown
            // reasons or warnings leave it hidden.
            if (warningText != null) {
                warningTextView.setText(warningText);
                warningTextView.setVisibility(View.VISIBLE);
            } else {
                warningTextView.setVisibility(View.GONE);
            }

            State currentResidence = memAppData.getCurrentResidence();
            String cannotPrescribeLabel = getString(R.string.providerDetails_cannot_prescribe_label);
            // With no residence on record, the cannot-prescribe section is shown regardless of the
            // provider. An error is logged with an exception attached, so the log carries a stack
            // trace.
            if (currentResidence == null) {
                cannotPrescribeView.setVisibility(View.VISIBLE);

                String msg = "Member does not have active residence information";
                LogUtil.e(getTag(), msg, new InvalidParameterException(msg));

            } else if (!Utils.isBlank(cannotPrescribeLabel)
                    && (!provider.isCanPrescribe() || currentResidence.isRxDisabled())) {
                cannotPrescribeView.setVisibility(View.VISIBLE);
                cannotPrescribeDivider.setVisibility(View.VISIBLE);

            } else {
                cannotPrescribeView.setVisibility(View.GONE);
                cannotPrescribeDivider.setVisibility(View.GONE);
            }

            // Starts true and is cleared by any row that has content: cost, practice name,
            // languages, greeting, or education or experience. Certifications do not count. If it
            // is still true at the end, the whole info section is hidden.
            boolean hasNoDetailInfo = true;

            // A zero cost hides the cost row and its divider and does not count as detail.
            // Otherwise the member cost is formatted into the cost string.
            if (providerInfo.isCostIsZero()) {
                View costSectionView = v.findViewById(R.id.provider_details_cost_section);
                costSectionView.setVisibility(View.GONE);
                View costDividerView = v.findViewById(R.id.provider_details_cost_divider);
                costDividerView.setVisibility(View.GONE);
            } else {
                costTextView.setText(getString(R.string.providerDetails_cost,
                        providerInfo.getMemberCost()));
                hasNoDetailInfo = false;
            }

            // A non-empty practice name is enough to keep the info section visible.
            if (providerInfo.getPracticeName() != null && providerInfo.getPracticeName().length() > 0) {
                hasNoDetailInfo = false;
            }

            // Joins the display names with the delimiter resource followed by a space. With a
            // comma delimiter, three languages would read "A, B, C". The first name is appended
            // before the loop, so there is no leading delimiter.
            if (providerInfo.getLanguages() != null && providerInfo.getLanguages().length > 0) {
                StringBuilder stringBuilder = new StringBuilder();
                String delimiter = getString(R.string.format_list_delimiter);
                Language[] languages = providerInfo.getLanguages();
                stringBuilder.append(languages[0].getDisplayName());
                for (int i = 1; i < languages.length; i++) {
                    stringBuilder.append(delimiter).append(" ");
                    stringBuilder.append(languages[i].getDisplayName());
                }

                languagesTextView.setText(stringBuilder.toString());
                hasNoDetailInfo = false;
            } else {
                languagesTextView.setVisibility(View.GONE);
                View languagesLabelView = v.findViewById(R.id.provider_details_languages_label);
                languagesLabelView.setVisibility(View.GONE);
                View languagesDividerView = v.findViewById(R.id.provider_details_languages_divider);
                languagesDividerView.setVisibility(View.GONE);
            }

            if (providerInfo.getTextGreeting() != null && providerInfo.getTextGreeting().length() > 0) {
                textGreetingView.setText(providerInfo.getTextGreeting());
                hasNoDetailInfo = false;
            } else {
                textGreetingView.setVisibility(View.GONE);
                View textGreetingDividerView = v.findViewById(R.id.provider_details_text_greeting_divider);
                textGreetingDividerView.setVisibility(View.GONE);
            }

            // The graduation value is treated as milliseconds since the epoch. Its year is taken
            // from a Calendar in the device's default time zone. Experience is the current
            // calendar year minus that year: graduating in year Y and viewing in year Y+12 shows
            // 12.
            if (providerInfo.getEducation() != null) {
                if (providerInfo.getEducation().getGradYear() != null) {
                    Date graduationDate = new Date(providerInfo.getEducation().getGradYear());
                    // When the school name is empty, only the education row, its label and its
                    // divider are hidden. Years of experience are still shown, because a
                    // graduation value exists.
                    if (providerInfo.getEducation().getSchoolName() != null
                            && providerInfo.getEducation().getSchoolName().length() > 0) {
                        String educationFormat =
                                getString(R.string.providerDetails_details_value_education);
                        educationTextView.setText(MessageFormat.format(educationFormat,
                                providerInfo.getEducation().getSchoolName(), graduationDate));
                    } else {
                        educationTextView.setVisibility(View.GONE);
                        View educationLabelView = v.findViewById(R.id.provider_details_education_label);
                        educationLabelView.setVisibility(View.GONE);
                        View educationDividerView = v.findViewById(R.id.provider_details_education_divider);
                        educationDividerView.setVisibility(View.GONE);
                    }

                    String yearsExperienceFormat = getString(
                            R.string.providerDetails_details_value_yearsExperience);
                    Calendar graduationCal = Calendar.getInstance();
                    graduationCal.setTime(graduationDate);
                    int graduationYear = graduationCal.get(Calendar.YEAR);
                    int yearsExperience = Calendar.getInstance().get(Calendar.YEAR) - graduationYear;
                    yearsExperienceTextView.setText(MessageFormat.format(yearsExperienceFormat, yearsExperience));

                    hasNoDetailInfo = false;

                } else {
                    if (providerInfo.getEducation().getSchoolName() != null && providerInfo.getEducation().getSchoolName().length() > 0) {
                        educationTextView.setText(providerInfo.getEducation().getSchoolName());
                        hasNoDetailInfo = false;
                    } else {
                        educationTextView.setVisibility(View.GONE);
                        View educationLabelView = v.findViewById(R.id.provider_details_education_label);
                        educationLabelView.setVisibility(View.GONE);
                        View educationDividerView = v.findViewById(R.id.provider_details_education_divider);
                        educationDividerView.setVisibility(View.GONE);
                    }

                    yearsExperienceTextView.setVisibility(View.GONE);
                    View yearsExperienceLabelView = v.findViewById(R.id.provider_details_yearsExperience_label);
                    yearsExperienceLabelView.setVisibility(View.GONE);
                }
            } else {
                educationTextView.setVisibility(View.GONE);
                View educationLabelView = v.findViewById(R.id.provider_details_education_label);
                educationLabelView.setVisibility(View.GONE);
                View educationDividerView = v.findViewById(R.id.provider_details_education_divider);
                educationDividerView.setVisibility(View.GONE);
                yearsExperienceTextView.setVisibility(View.GONE);
                View yearsExperienceLabelView = v.findViewById(R.id.provider_details_yearsExperience_label);
                yearsExperienceLabelView.setVisibility(View.GONE);
            }

            // Certificates are joined with ", " using each element's string form. The section is
            // hidden when the array is null or empty.
            if (providerInfo.getBoardCertificates() != null && providerInfo.getBoardCertificates().length > 0) {
                certificationsSection.setVisibility(View.VISIBLE);
                certificationsTextView.setText(TextUtils.join(", ", providerInfo.getBoardCertificates()));
            } else {
                certificationsSection.setVisibility(View.GONE);
            }

            // Every detail row was empty or hidden, so the whole info section is removed rather
            // than shown as an empty block.
            if (hasNoDetailInfo) {
                View infoSectionView = v.findViewById(R.id.provider_details_info_section);
                infoSectionView.setVisibility(View.GONE);
            }

            return v;
        }

        /**
         * When the member's info says to show dependents, a headless
         * MemberDependentResponderFragment is added to the host's fragment manager. The flow then
         * continues in the host's onExistingDependentsRetrieved, which starts the visit with those
         * dependents. Otherwise the visit starts at once with only the provider, and the host
         * finishes.
         */
        private void startVidyoActivity() {
            MemberAppData memAppData = MemberAppData.getInstance();
            Member memInfo = memAppData.getMemberInfo();
            if (memInfo.isShowDependentsSection()) {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                MemberDependentResponderFragment responder =
                        MemberDependentResponderFragment.newInstance();
                ft.add(responder, "ExistingDependentResponderFragment");
                ft.commit();
            } else {
                Intent intent = StartVisitActivity.makeIntent(getActivity(), provider);
                startActivity(intent);
                // finish current Activity
                listener.onTalkNowClicked();
            }
        }
    }

    /**
     * Opens the new-message screen for this provider with single-pane mode. Unlike the visit
     * paths, this activity stays open underneath.
     */
    @Override
    public void onMessageClicked(Provider provider, ProviderInfo providerInfo) {

        LogUtil.d(LOG_TAG, "onMessageClicked called");
        Intent intent = new Intent(this, NewMessageActivity.class);
        intent.putExtra("provider", provider);
        intent.putExtra("providerInfo", providerInfo);
        intent.putExtra("dualPane", false);
        startActivity(intent);

    }

	/**
	 * Called once the responder fragment has the member's dependents. It uses the provider field
	 * from the launching intent, starts the visit with the dependents, and then finishes this
	 * screen.
	 */
	@Override
	public void onExistingDependentsRetrieved(Dependents dependents) {
		// initiate new Intent
		LogUtil.d(LOG_TAG, "onExistingDependentsRetrieved called");
		Intent intent = StartVisitActivity.makeIntent(this, provider, dependents);
		startActivity(intent);
        // finish current Activity
		onTalkNowClicked();

	}
	
	public Dependents getDependents() {
		return dependents;
	}

	/**
	 * Each path that starts a visit calls this after startActivity. That way the visit screen
	 * replaces this one instead of stacking on top of it.
	 */
	@Override
	public void onTalkNowClicked() {
		finish();
	}
}
