/*
 * Shows the progress of a matchmaker search for a provider as one of three screens: contacting,
 * accepted, or waiting for the patient's choice. The host activity drives it by calling
 * showContactingProvider, showProviderAccepted or showProviderChoice. Each of these sets the
 * headers, buttons, waiting indicator and disclaimer, records the state through updateCurrent, and
 * fills the shared provider card through showProviderInfo. User clicks go back to the activity
 * through OnMatchmakerSearchListener as cancel, continue, or contact/skip feedback. The state,
 * providers and the waiting and detail flags are saved in onSaveInstanceState and replayed in
 * onCreateView, and the show methods need the views that onCreateView looks up.
 */
package com.taldavo.android.member.activity.engagement;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.Disclaimer;
import com.taldavo.android.member.entities.provider.info.Language;
import com.taldavo.android.member.entities.provider.info.LegalEntity;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.util.CustomAlertDialogFragment;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;

public class MatchmakerSearchFragment extends Fragment {

    /**
     * Tag under which the disclaimer dialog is shown, so that showDisclaimers can find an open one
     * and not stack a second.
     */
    private static final String SHOW_DISCLAIMERS_DIALOG_TAG = "showDisclaimersDialog";
    /**
     * Bundle keys for the values that onSaveInstanceState writes and onCreateView reads back.
     */
    private static final String CURRENT_PROVIDER = "currentProvider";
    private static final String CURRENTLY_WAITING = "currentlyWaiting";
    /**
     * Argument key under which newInstance stores the contact policy string.
     */
    private static final String CONTACT_POLICY = "contactPolicy";
    private static final String CURRENT_STATE = "currentState";
    private static final String CURRENT_PROVIDER_INFO = "currentProviderInfo";
    private static final String CURRENT_LAST_PROVIDER = "currentLastProvider";
    private static final String CURRENTLY_DETAILED = "currentlyDetailed";

    /**
     * Which screen the fragment shows; saved as a Serializable so the same screen can be rebuilt
     * after recreation.
     */
    private enum MatchmakerSearchState {
        CONTACTING, ACCEPTED, CHOICE
    }

    /**
     * Null until one of the public show methods runs; onCreateView restores nothing when the saved
     * value is null.
     */
    private MatchmakerSearchState currentState = null;

    private Provider currentProvider = null;
    private ProviderInfo currentProviderInfo = null;
    /**
     * Provider proposed before the current one, as passed to showProviderChoice; the other two
     * states store null here.
     */
    private Provider currentLastProvider = null;
    /**
     * Mirrors whether the waiting indicator runs; only yesImWaiting and noImNotWaiting change it,
     * apart from the restore in onCreateView.
     */
    private boolean currentlyWaiting = false;
    /**
     * Set true by showDetailsInfo and otherwise only by restore, so once the details are expanded,
     * later accepted screens open expanded.
     */
    private boolean currentlyDetailed = false;

    private View mmSearchView;

    private View cancelButton;
    private View cancelLink;

    private View searchHeader;
    private View readyHeader;
    private TextView chooseHeader;

    private TextView ready;

    private View profile;
    private View detailInfo;

    private ImageView image;
    private TextView providerName;
    private TextView specialty;
    private RatingBar rating;

    private View continueButton;
    private View contactButton;
    private View skip;

    private TextView waiting;
    /**
     * Drawn below the waiting text; started and stopped together with that text's visibility.
     */
    private AnimationDrawable waitingAnimation;

    private View disclaimerSection;
    private TextView disclaimerText;
    private ImageView disclaimerImage;
    private CheckBox disclaimerCheckBox;

    /**
     * Static factory method for instantiation.
     *
     * @param contactPolicyString
     * @return A new instance of this fragment
     */
    public static MatchmakerSearchFragment newInstance(final String contactPolicyString) {

        // The contact policy goes into the arguments bundle, which the framework keeps across
        // fragment recreation.
        final MatchmakerSearchFragment instance = new MatchmakerSearchFragment();

        final Bundle args = new Bundle();
        args.putString(CONTACT_POLICY, contactPolicyString);

        // stash the args on the new fragment
        instance.setArguments(args);

        return instance;
    }

    /**
     * The host activity must implement OnMatchmakerSearchListener, or this cast throws
     * ClassCastException on the first click that reports to it.
     */
    private OnMatchmakerSearchListener getListener() {
        return (OnMatchmakerSearchListener) getActivity();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mmSearchView = inflater.inflate(R.layout.matchmaker_search_fragment, container, false);

        cancelButton = mmSearchView.findViewById(R.id.matchmaker_search_cancel_btn);
        // The cancel button and the cancel link report the same event; the accepted screen shows
        // the link, and hurryUpAndWait shows the button.
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                getListener().onMatchmakerCancelClick();
            }
        });

        cancelLink = mmSearchView.findViewById(R.id.matchmaker_search_cancel_link);
        cancelLink.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                getListener().onMatchmakerCancelClick();
            }
        });

        searchHeader = mmSearchView.findViewById(R.id.matchmaker_search_header);
        readyHeader = mmSearchView.findViewById(R.id.matchmaker_search_ready_header);
        chooseHeader = (TextView) mmSearchView.findViewById(R.id.matchmaker_search_header_choose);
        ready = (TextView) mmSearchView.findViewById(R.id.matchmaker_search_ready);

        profile = mmSearchView.findViewById(R.id.mm_provider_details_view_profile);
        detailInfo = mmSearchView.findViewById(R.id.mm_provider_details_info_section);

        image = (ImageView) mmSearchView.findViewById(R.id.mm_provider_details_image);
        providerName = (TextView) mmSearchView.findViewById(R.id.mm_provider_details_first_name_last_name);
        specialty = (TextView) mmSearchView.findViewById(R.id.mm_provider_details_specialty);
        rating = (RatingBar) mmSearchView.findViewById(R.id.mm_provider_details_ratingBar);

        continueButton = mmSearchView.findViewById(R.id.matchmaker_search_continue_btn);
        contactButton = mmSearchView.findViewById(R.id.matchmaker_search_contact_btn);
        skip = mmSearchView.findViewById(R.id.matchmaker_search_skip);

        waiting = (TextView) mmSearchView.findViewById(R.id.matchmaker_waiting);
        // The animation is loaded as a drawable and set as the bottom compound drawable, so it
        // shows only while the waiting text is visible.
        waitingAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.matchmaker_waiting_animation);
        waiting.setCompoundDrawablesWithIntrinsicBounds(null, null, null, waitingAnimation);

        disclaimerSection = mmSearchView.findViewById(R.id.matchmaker_disclaimer_section);
        disclaimerText = (TextView) mmSearchView.findViewById(R.id.matchmaker_disclaimer_checkbox_text);
        disclaimerImage = (ImageView) mmSearchView.findViewById(R.id.matchmaker_disclaimer_image);
        disclaimerCheckBox = (CheckBox) mmSearchView.findViewById(R.id.matchmaker_disclaimer_checkbox);

        final TextView csrFooter = (TextView) mmSearchView.findViewById(R.id.matchmaker_csr_footer);
        // The footer text is built from a format string and the CSR phone number in the
        // installation configuration.
        final String csrText = getString(R.string.matchmaker_csr_footer, MemberAppData.getInstance().getInstallationConfiguration().getCsrPhoneNumber());
        csrFooter.setText(csrText);

        // After recreation, the saved screen is rebuilt, because views and their listeners are new
        // and hold none of the earlier settings.
        if (savedInstanceState != null) {
            final MatchmakerSearchState previousState = (MatchmakerSearchState) savedInstanceState.getSerializable(CURRENT_STATE);

            if (previousState != null) {
                // The waiting flag is restored first because showProviderChoice reads it: for the
                // same provider as before, it stays in waiting mode only if currentlyWaiting is
                // already true.
                currentlyWaiting = savedInstanceState.getBoolean(CURRENTLY_WAITING);
                if (currentlyWaiting) {
                    yesImWaiting();
                } else {
                    noImNotWaiting();
                }
                final Provider prov = savedInstanceState.getParcelable(CURRENT_PROVIDER);
                final ProviderInfo provInfo = savedInstanceState.getParcelable(CURRENT_PROVIDER_INFO);

                final Provider lastProv = savedInstanceState.getParcelable(CURRENT_LAST_PROVIDER);
                // Read before the redraw below, so that expanded details stay expanded.
                currentlyDetailed = savedInstanceState.getBoolean(CURRENTLY_DETAILED);
                // Replays the show method for the saved state with the saved providers, which sets
                // visibilities, texts and listeners again.
                switch (previousState) {
                    case ACCEPTED:
                        showProviderAccepted(prov, provInfo);
                        break;

                    case CHOICE:
                        showProviderChoice(prov, provInfo, lastProv);
                        break;

                    case CONTACTING:
                        showContactingProvider(prov, provInfo);
                        break;

                    default:
                        break;
                }
            }
        } else {
            // On a fresh start the fragment begins in waiting mode, and currentState stays null
            // until the host calls a show method.
            yesImWaiting();
        }

        getActivity().setTitle(R.string.your_provider_title);
        return mmSearchView;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Any of these values can be null, for example before the first show call; the restore
        // code handles a null state by skipping the replay.
        outState.putSerializable(CURRENT_STATE, currentState);
        outState.putParcelable(CURRENT_PROVIDER, currentProvider);
        outState.putParcelable(CURRENT_PROVIDER_INFO, currentProviderInfo);
        outState.putParcelable(CURRENT_LAST_PROVIDER, currentLastProvider);
        outState.putBoolean(CURRENTLY_WAITING, currentlyWaiting);
        outState.putBoolean(CURRENTLY_DETAILED, currentlyDetailed);
    }

    /**
     * The parameters shadow the fields, hence the explicit this; each show method calls it so that
     * save and validateAndContinue see the latest values.
     */
    private void updateCurrent(final MatchmakerSearchState currentState, final Provider currentProvider, final ProviderInfo currentProviderInfo, final Provider currentLastProvider) {
        this.currentState = currentState;
        this.currentProvider = currentProvider;
        this.currentProviderInfo = currentProviderInfo;
        this.currentLastProvider = currentLastProvider;
    }

    /**
     * Starts the waiting indicator and clears the last provider, but leaves headers and buttons as
     * they were, so the rest of the layout stays as inflated or as the previous screen left it.
     */
    public void showContactingProvider(final Provider provider, final ProviderInfo providerInfo) {
        // Matchmaker is contacting provider
        yesImWaiting();
        updateCurrent(MatchmakerSearchState.CONTACTING, provider, providerInfo, null);
        showProviderInfo(provider, providerInfo);
    }

    /**
     * Swaps the search and choice headers for the ready header, offers continue and the cancel
     * link, and shows the privacy disclaimer that validateAndContinue checks.
     */
    public void showProviderAccepted(final Provider provider, final ProviderInfo providerInfo) {
        // Provider has accepted
        final String providerFullName = provider.getFirstName() + " " + provider.getLastName();

        searchHeader.setVisibility(View.GONE);
        chooseHeader.setVisibility(View.GONE);

        ready.setText(getString(R.string.matchmaker_search_ready, providerFullName));
        readyHeader.setVisibility(View.VISIBLE);

        continueButton.setVisibility(View.VISIBLE);
        // A new listener is attached on each call, replacing any earlier one on the same button.
        continueButton.setOnClickListener(new ContinueOnClickListener());
        cancelButton.setVisibility(View.GONE);
        cancelLink.setVisibility(View.VISIBLE);
        contactButton.setVisibility(View.GONE);
        skip.setVisibility(View.GONE);

        setupDisclaimer(providerInfo);

        // If the details were already expanded, for example before a rotation, they are shown
        // directly instead of the collapsed profile row.
        if (!currentlyDetailed) {
            profile.setVisibility(View.VISIBLE);
            profile.setOnClickListener(new DetailsOnClickListener(providerInfo));
            detailInfo.setVisibility(View.GONE);
        } else {
            showDetailsInfo(providerInfo);
        }

        // The provider has accepted, so the waiting indicator stops before the state is recorded.
        noImNotWaiting();
        updateCurrent(MatchmakerSearchState.ACCEPTED, provider, providerInfo, null);

        showProviderInfo(provider, providerInfo);
    }

    // Shows the privacy disclaimer section; the image opens the disclaimer dialog
    private void setupDisclaimer(final ProviderInfo providerInfo) {
        disclaimerSection.setVisibility(View.VISIBLE);

        final LegalEntity legalEntity = providerInfo.getLegalEntity();
        final Disclaimer disclaimer = providerInfo.getPrivacyDisclaimer();

        final String disclaimerTitle = (legalEntity != null) ? getString(R.string.legal_entity_nopp_title) : disclaimer.getTitle();

        disclaimerSection.setVisibility(View.VISIBLE);
        disclaimerText.setText(getString(R.string.your_visit_privacy_policy, disclaimerTitle));
        disclaimerImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the disclaimer and the legal entity are handed to the dialog, whichever of
                // them is present.
                showDisclaimers(disclaimer, legalEntity);
            }
        });
    }

    /**
     * Looks up the tag first so that repeated taps while the dialog is open do not show a second
     * copy.
     */
    private void showDisclaimers(Disclaimer disclaimer, LegalEntity legalEntity) {
        final FragmentManager fm = getFragmentManager();
        final Fragment prev = fm.findFragmentByTag(SHOW_DISCLAIMERS_DIALOG_TAG);
        if (prev == null) {
            ShowDisclaimerDialogFragment.newInstance(disclaimer, legalEntity).show(fm, SHOW_DISCLAIMERS_DIALOG_TAG);
        }

    }

    /**
     * Shows a proposed provider with contact and skip buttons, hides the disclaimer, and collapses
     * the details row to the profile link.
     */
    public void showProviderChoice(final Provider provider, final ProviderInfo providerInfo, final Provider lastProvider) {
        // Matchmaker is waiting on patient's choice
        final String providerFullName = provider.getFirstName() + " " + provider.getLastName();
        // The header is built from an optional "previous provider unavailable" sentence followed
        // by the choose sentence.
        final StringBuilder chooseHeaderText = new StringBuilder();

        searchHeader.setVisibility(View.GONE);
        chooseHeader.setVisibility(View.VISIBLE);

        profile.setVisibility(View.VISIBLE);
        profile.setOnClickListener(new DetailsOnClickListener(providerInfo));
        detailInfo.setVisibility(View.GONE);

        cancelButton.setVisibility(View.GONE);
        skip.setVisibility(View.VISIBLE);
        skip.setOnClickListener(new SkipProviderOnClickListener(provider));
        contactButton.setVisibility(View.VISIBLE);
        contactButton.setOnClickListener(new ContactProviderOnClickListener(provider));

        disclaimerSection.setVisibility(View.GONE);

        // With no last provider, waiting stops. With the same provider, waiting mode is kept only
        // if it is already on, and hurryUpAndWait hides contact and skip again. With a different
        // provider, waiting stops and the header names the earlier provider first.
        if (lastProvider == null) {
            noImNotWaiting();
        } else if (isSameProvider(provider, lastProvider)) {
            if (currentlyWaiting) {
                hurryUpAndWait();
            }
        } else {
            noImNotWaiting();
            final String lastProviderFullName = lastProvider.getFirstName() + " " + lastProvider.getLastName();
            chooseHeaderText.append(getString(R.string.matchmaker_search_header_choose_prev_unavail, lastProviderFullName));
            // Separates the prefix sentence from the choose sentence that follows.
            chooseHeaderText.append(" ");
        }

        chooseHeaderText.append(getString(R.string.matchmaker_search_header_choose, providerFullName));
        chooseHeader.setText(chooseHeaderText);

        // The last provider is kept only in this state, so a restore can rebuild the same header.
        updateCurrent(MatchmakerSearchState.CHOICE, provider, providerInfo, lastProvider);
        showProviderInfo(provider, providerInfo);
    }

    /**
     * Fills the provider card shared by all three screens; it runs last in each show method.
     */
    private void showProviderInfo(final Provider provider, final ProviderInfo providerInfo) {

        final String providerFullName = provider.getFirstName() + " " + provider.getLastName();

        // The large image is a Base64 string decoded to bytes and then to a bitmap; when it is
        // null the ImageView keeps whatever it showed before.
        if (providerInfo.getLargeImage() != null) {
            final byte[] decodedString = Base64.decode(providerInfo.getLargeImage(), Base64.DEFAULT);
            final Bitmap providerImageBitMap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            image.setImageBitmap(providerImageBitMap);
        }

        providerName.setText(providerFullName);
        providerName.setSelected(true);
        specialty.setText(provider.getSpecialty().getTitle());
        // The bar has five stars and shows the provider's rating on that scale.
        rating.setNumStars(5);
        rating.setRating(providerInfo.getRating());
        rating.setVisibility(View.VISIBLE);
    }

    /**
     * Compares the persistent ids of the two providers; if either provider is null, the method
     * returns true.
     */
    private boolean isSameProvider(Provider first, Provider second) {
        if (first == null || second == null)
            return true;
        return first.getId().getPersistentId().equals(second.getId().getPersistentId());
    }

    /**
     * Continue goes through validateAndContinue so the disclaimer checkbox is checked first.
     */
    private class ContinueOnClickListener implements OnClickListener {

        @Override
        public void onClick(final View v) {
            validateAndContinue();
        }

    }

    /**
     * Reads currentProviderInfo, which showProviderAccepted set through updateCurrent, so Continue
     * must only be visible after that call. An unchecked box shows a dialog naming the disclaimer,
     * and a checked box reports continue to the host.
     */
    private void validateAndContinue() {
        if (!(disclaimerCheckBox.isChecked())) {
            final LegalEntity legalEntity = currentProviderInfo.getLegalEntity();
            final Disclaimer disclaimer = currentProviderInfo.getPrivacyDisclaimer();

            final String disclaimerTitle = (legalEntity != null) ? getString(R.string.legal_entity_nopp_title) : disclaimer.getTitle();
            final String message = getString(R.string.your_visit_privacy_policy_unchecked, disclaimerTitle);

            // The dialog is shown under the tag privacyDialog.
            CustomAlertDialogFragment.showSimpleDialog(getActivity(), "privacyDialog", message);
        } else {
            getListener().onMatchmakerSearchContinueClick();
        }

    }

    /**
     * Holds the provider info captured when the listener was made, so a tap expands the details of
     * that provider.
     */
    private class DetailsOnClickListener implements OnClickListener {
        private ProviderInfo providerInfo = null;

        public DetailsOnClickListener(final ProviderInfo providerInfo) {
            this.providerInfo = providerInfo;
        }

        @Override
        public void onClick(final View v) {
            // The collapsed profile row is hidden before the details section is shown in its
            // place.
            profile.setVisibility(View.GONE);
            showDetailsInfo(providerInfo);
        }

    }

    /**
     * Sets the flag so the expansion is saved, and removes the profile listener so the expansion
     * cannot run again for this view.
     */
    private void showDetailsInfo(final ProviderInfo providerInfo) {
        currentlyDetailed = true;
        detailInfo.setVisibility(View.VISIBLE);
        profile.setOnClickListener(null);

        showLanguagesSpoken(providerInfo);

        showEducationAndExperience(providerInfo);
    }

    /**
     * Waiting mode after the user's decision: contact and skip are hidden so no second answer can
     * be sent, and only cancel remains.
     */
    private void hurryUpAndWait() {
        yesImWaiting();
        contactButton.setVisibility(View.GONE);
        skip.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
    }

    /**
     * The flag, the text visibility and the animation change together, so a saved flag matches
     * what was on screen.
     */
    private void yesImWaiting() {
        currentlyWaiting = true;
        waiting.setVisibility(View.VISIBLE);
        waitingAnimation.start();
    }

    /**
     * Counterpart of yesImWaiting: clears the flag, hides the text and stops the animation.
     */
    private void noImNotWaiting() {
        currentlyWaiting = false;
        waiting.setVisibility(View.GONE);
        waitingAnimation.stop();
    }

    /**
     * Skip reports the provider as not approved.
     */
    private class SkipProviderOnClickListener extends PermissionFeedbackOnClickListener {
        public SkipProviderOnClickListener(final Provider provider) {
            super(provider);
        }

        /**
         * Each subclass returns the resource id of the button it serves.
         */
        @Override
        protected int getId() {
            return R.id.matchmaker_search_skip;
        }

        @Override
        protected boolean isApproved() {
            return false;
        }

    }

    /**
     * Contact reports the provider as approved.
     */
    private class ContactProviderOnClickListener extends PermissionFeedbackOnClickListener {

        public ContactProviderOnClickListener(final Provider provider) {
            super(provider);
        }

        @Override
        protected int getId() {
            return R.id.matchmaker_search_contact_btn;
        }

        @Override
        protected boolean isApproved() {
            return true;
        }

    }

    /**
     * Shared click handling for contact and skip: subclasses supply only the approval value and
     * the button id.
     */
    private abstract class PermissionFeedbackOnClickListener implements OnClickListener {

        private Provider provider = null;

        public PermissionFeedbackOnClickListener(final Provider provider) {
            this.provider = provider;
        }

        @Override
        public void onClick(final View v) {
            // The fragment enters waiting mode before reporting, so the buttons are gone before
            // the host acts on the answer.
            hurryUpAndWait();

            // The provider is the one captured when the listener was created, not the current
            // field.
            getListener().onPermissionFeedbackClick(isApproved(), provider);
        }

        protected abstract int getId();

        protected abstract boolean isApproved();
    }

    /**
     * Joins the language display names with the delimiter resource followed by a space; if the
     * delimiter is ",", English and Spanish give "English, Spanish".
     */
    private void showLanguagesSpoken(final ProviderInfo providerInfo) {
        final TextView languagesTextView = (TextView) mmSearchView.findViewById(R.id.mm_provider_details_languages);
        if (providerInfo.getLanguages() != null && providerInfo.getLanguages().length > 0) {
            final StringBuilder stringBuilder = new StringBuilder();
            final String delimiter = getString(R.string.format_list_delimiter);
            final Language[] languages = providerInfo.getLanguages();
            stringBuilder.append(languages[0].getDisplayName());
            for (int i = 1; i < languages.length; i++) {
                stringBuilder.append(delimiter).append(" ").append(languages[i].getDisplayName());
            }
            languagesTextView.setText(stringBuilder.toString());
        } else {
            // With a null or empty language array, the value, its label and its divider are all
            // hidden, so no empty row remains.
            languagesTextView.setVisibility(View.GONE);
            final View languagesLabelView = mmSearchView.findViewById(R.id.mm_provider_details_languages_label);
            languagesLabelView.setVisibility(View.GONE);
            final View languagesDividerView = mmSearchView.findViewById(R.id.mm_provider_details_languages_divider);
            languagesDividerView.setVisibility(View.GONE);
        }
    }

    /**
     * Fills education, years of experience and board certificates, hiding each value with its
     * label (and divider, where there is one) when the data is missing.
     */
    private void showEducationAndExperience(final ProviderInfo providerInfo) {
        final TextView educationTextView = (TextView) mmSearchView.findViewById(R.id.mm_provider_details_education);
        final TextView yearsExperienceTextView = (TextView) mmSearchView.findViewById(R.id.mm_provider_details_yearsExperience);
        final View certificationsSection = mmSearchView.findViewById(R.id.mm_provider_details_certifications_section);
        final TextView certificationsTextView = (TextView) mmSearchView.findViewById(R.id.mm_provider_details_certification);

        if (providerInfo.getEducation() != null) {
            if (providerInfo.getEducation().getGradYear() != null) {
                // gradYear is passed to the Date constructor, so it is read as milliseconds since
                // the epoch.
                final Date graduationDate = new Date(providerInfo.getEducation().getGradYear());
                if (providerInfo.getEducation().getSchoolName() != null && providerInfo.getEducation().getSchoolName().length() > 0) {
                    final String educationFormat = getString(R.string.providerDetails_details_value_education);
                    // The format receives the school name as argument 0 and the graduation date as
                    // argument 1.
                    educationTextView.setText(MessageFormat.format(educationFormat, providerInfo.getEducation().getSchoolName(), graduationDate));
                } else {
                    // A graduation date without a school name hides the education row, but the
                    // years of experience are still shown.
                    educationTextView.setVisibility(View.GONE);
                    final View educationLabelView = mmSearchView.findViewById(R.id.mm_provider_details_education_label);
                    educationLabelView.setVisibility(View.GONE);
                    final View educationDividerView = mmSearchView.findViewById(R.id.mm_provider_details_education_divider);
                    educationDividerView.setVisibility(View.GONE);
                }

                final String yearsExperienceFormat = getString(R.string.providerDetails_details_value_yearsExperience);
                final Calendar graduationCal = Calendar.getInstance();
                graduationCal.setTime(graduationDate);
                final int graduationYear = graduationCal.get(Calendar.YEAR);
                final int currentYear = Calendar.getInstance().get(Calendar.YEAR);
                // The experience is a difference of calendar years only: graduating late in year Y
                // and looking early in year Y+1 gives 1.
                final int yearsExperience = currentYear - graduationYear;
                yearsExperienceTextView.setText(MessageFormat.format(yearsExperienceFormat, yearsExperience));
            } else {
                if (providerInfo.getEducation().getSchoolName() != null && providerInfo.getEducation().getSchoolName().length() > 0) {
                    educationTextView.setText(providerInfo.getEducation().getSchoolName());
                } else {
                    educationTextView.setVisibility(View.GONE);
                    final View educationLabelView = mmSearchView.findViewById(R.id.mm_provider_details_education_label);
                    educationLabelView.setVisibility(View.GONE);
                    final View educationDividerView = mmSearchView.findViewById(R.id.mm_provider_details_education_divider);
                    educationDividerView.setVisibility(View.GONE);
                }
                yearsExperienceTextView.setVisibility(View.GONE);
                final View yearsExperienceLabelView = mmSearchView.findViewById(R.id.mm_provider_details_yearsExperience_label);
                yearsExperienceLabelView.setVisibility(View.GONE);
            }
        } else {
            educationTextView.setVisibility(View.GONE);
            final View educationLabelView = mmSearchView.findViewById(R.id.mm_provider_details_education_label);
            educationLabelView.setVisibility(View.GONE);
            final View educationDividerView = mmSearchView.findViewById(R.id.mm_provider_details_education_divider);
            educationDividerView.setVisibility(View.GONE);
            yearsExperienceTextView.setVisibility(View.GONE);
            final View yearsExperienceLabelView = mmSearchView.findViewById(R.id.mm_provider_details_yearsExperience_label);
            yearsExperienceLabelView.setVisibility(View.GONE);
        }

        // Certificates are joined with a comma and a space; a null or empty array hides the whole
        // section.
        if (providerInfo.getBoardCertificates() != null && providerInfo.getBoardCertificates().length > 0) {
            certificationsSection.setVisibility(View.VISIBLE);
            certificationsTextView.setText(TextUtils.join(", ", providerInfo.getBoardCertificates()));
        } else {
            certificationsSection.setVisibility(View.GONE);
        }
    }

    /**
     * The host activity implements this interface, and getListener casts the activity to it for
     * every click that is reported.
     */
    public interface OnMatchmakerSearchListener {

        /**
         * Called when the Continue button is clicked.
         */
        void onMatchmakerSearchContinueClick();

        /**
         * Called when the Cancel button is clicked.
         */
        void onMatchmakerCancelClick();

        /**
         * Called when the Skip or Contact button is clicked
         *
         * @param approve Boolean to determine if the click was Contact or Skip
         * @param provider Provider
         */
        void onPermissionFeedbackClick(final boolean approve, final Provider provider);

    }

}
