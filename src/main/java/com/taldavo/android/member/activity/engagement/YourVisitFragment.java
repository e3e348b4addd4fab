/*
 * Builds and runs the intake screen that a member fills in before a visit: topics, pharmacy,
 * triage answers, health-summary sharing, email summary, privacy consent, a feedback question and
 * an optional photo. newInstance packs an engagement resource and flow flags into the arguments,
 * onCreate copies them into fields, and onCreateView binds the views and then calls each setup
 * method, which reads those fields to show, hide or fill its section. Choosing a pharmacy and
 * adding or removing a photo go through child activities, whose results come back in
 * onActivityResult; the pharmacy and the photo URI survive recreation through the saved state.
 * Tapping Continue runs validateAndContinue, which checks feedback, consent and pharmacy in that
 * order before continueAfterValidate gathers the answers and hands them to the hosting activity's
 * YourVisitListener.
 */
package com.taldavo.android.member.activity.engagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.photo.EditPhotoActivity;
import com.taldavo.android.member.activity.photo.TakePhotoActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.engagement.Disclaimer;
import com.taldavo.android.member.entities.engagement.EngagementResource;
import com.taldavo.android.member.entities.engagement.Intake;
import com.taldavo.android.member.entities.engagement.Topic;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.pharmacies.Pharmacy;
import com.taldavo.android.member.entities.provider.info.LegalEntity;
import com.taldavo.android.member.entities.providers.MobileAvailability;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.PharmacyUtils;
import com.taldavo.android.member.util.PhoneNumberFormatter;
import com.taldavo.android.member.util.Utils;
import com.taldavo.android.member.widget.CheckableRelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class YourVisitFragment extends Fragment {
    protected static final String LOG_TAG = YourVisitFragment.class.getName();

    /**
     * Argument keys: newInstance writes them and onCreate reads them back.
     */
    private static final String ENGAGEMENT = "engagement";
    private static final String MATCH_MAKER_FLOW = "matchMakerFlow";
    private static final String IVR_FLOW = "ivrFlow";
    private static final String IGNORE_FORMULARY = "ignoreFormulary";
    /**
     * Dialog tags let the fragment manager find a dialog that is already showing before another
     * one is added.
     */
    private static final String SELECT_PHARMACY_DIALOG_TAG = "selectPharmacyDialog";
    private static final String PHARMACY_END_DATED_DIALOG_TAG = "pharmacyEndDatedDialog";
    private static final String SHOW_DISCLAIMERS_DIALOG_TAG = "showDisclaimersDialog";
    /**
     * Request codes tell the child-activity results apart in onActivityResult, so each one must
     * differ from the others.
     */
    private static final int SELECT_PHARMACY_REQUEST_CODE = 1001;
    private static final String SHOW_SHARE_HEALTH_SUMMARY = "showShareHealthSummary";
    private static final int ADD_PHOTO_REQUEST_CODE = 1003;
    private static final int EDIT_PHOTO_REQUEST_CODE = 1004;
    /**
     * Saved-state keys. PHARMACY is also the extra name under which the pharmacy chooser returns
     * its selection.
     */
    private static final String IMAGE_URI = "imageUri";
    private static final String PHARMACY = "pharmacy";

    /**
     * Implemented by the hosting activity and called once validation passes. shareHealthSummary
     * and emailSummary are null when their section was hidden, and triageAnswers is null when
     * there were no triage questions.
     */
    public interface YourVisitListener {
        public void onYourVisitContinue(Pharmacy pharmacy, List<Topic> topics, String otherTopic, ArrayList<String> triageAnswers, Boolean shareHealthSummary, Boolean emailSummary, Uri imageUri, String feedbackAnswer);
    }

    //@formatter:off
    private boolean forDependent;
    /**
     * Passed to the pharmacy chooser. It is null when the visit is for the member rather than a
     * dependent.
     */
    private Dependent dependent;
    private boolean matchMakerFlow;
    private boolean ivrFlow;
    private boolean ignoreFormulary;
    private boolean showShareHealthSummary;
    /**
     * Controls both whether the pharmacy section is shown and whether validation asks for a
     * pharmacy.
     */
    private boolean providerCanPrescribe;
    private boolean isFeedbackShown;
    /**
     * When set and no pharmacy is present, setupPharmacy shows the end-dated pharmacy dialog.
     */
    private boolean hasEndDatedPharmacy;
    
    /**
     * When non-null, the legal-entity title string replaces the disclaimer's own title in both the
     * consent text and the unchecked-consent message.
     */
    private LegalEntity legalEntity;
    private Disclaimer disclaimer;
    private View shareHealthSummaryView;
    /**
     * Set in onAttach when the activity implements HealthSummaryListener. The health-summary image
     * and checkbox listeners call it.
     */
    HealthSummaryListener healthSummaryListener;
    private TextView shareHealthSummaryText;
    private ImageView shareHealthSummaryImage;
    private CheckBox shareHealthSummaryCheckBox;
    private ImageView disclaimerImage;
    private CheckBox disclaimerCheckBox;
    private View disclaimerDivider;
    private View consumerFeedbackLayout;
    private TextView consumerFeedbackText;
    private View consumerFeedbackView;
    private View consumerFeedbackErrorView;
    private TextView pharmacyTypeText;
    private String feedbackQuestion;
    /**
     * The spinner shows these after a placeholder at index 0, so spinner position p maps to
     * feedbackResponses[p - 1].
     */
    private String[] feedbackResponses;
    /**
     * Stays null until a real response is picked. validateAndContinue blocks Continue while
     * feedback is shown and this is still null.
     */
    private String feedbackAnswer;
    private TextView disclaimerText;
    private LinearLayout triageQuestionList;
    private Button continueButton;
    private LinearLayout topicsList;
    private TextView topicsLabel;
    /**
     * Starts from the engagement, is replaced by the chooser's result, and is restored from saved
     * state on recreation.
     */
    private Pharmacy pharmacy;
    private TextView pharmacyNameText;
    private TextView pharmacyAddress1Text;
    private TextView pharmacyCityStateZipText;
    private TextView pharmacyPhoneText;
    private TextView pharmacyFaxText;
    private TextView pharmacyEmailText;
    private CheckableRelativeLayout otherTopicLayout;
    private EditText otherTopicText;
    private View otherTopicCheck;
    private View pharmacyLayout;
    private View pharmacyView;
    private View pharmacyInfoView;
    private View mailOrderSection;
    private TextView mailOrderAddress;
    private View mailOrderDivider;
    /**
     * The Topic objects are changed in place by the row click listeners, and this same list is
     * passed to the listener on Continue.
     */
    private List<Topic> topics;
    private String otherTopic;
    private Intake triageIntake;
    /**
     * Holds one answer field per triage question, in question order, so answer i belongs to
     * question i when read in continueAfterValidate.
     */
    private List<EditText> triageAnswerEditTextList = new ArrayList<>();
    /**
     * Set in onAttach and called from continueAfterValidate.
     */
    YourVisitListener yourVisitListener;
    private View disclaimerSection;
    private View healthSummaryDivider;
    private View emailSummaryDivider;
    private View emailSummaryView;
    private CheckBox emailSummaryCheckBox;
    //@formatter:on


    private LinearLayout btnPhotoAttach = null;
    private ImageView btnPhotoInfo = null;
    private ImageView addPhotoImage = null;
    private TextView txtPhoto = null;
    /**
     * A non-null value means a photo is attached. It decides whether the attach button adds or
     * edits, and it is sent with the other answers.
     */
    private Uri imageUri = null;

    /**
     * Derives the flow flags from the provider and specialty. ignoreFormulary is true only for a
     * non-null provider that ignores the formulary setting, matchMakerFlow is true whenever a
     * specialty is given, and ivrFlow is true when the provider's mobile availability equals
     * PHONE_AVAILABLE. For example, a null provider with a non-null specialty gives matchMakerFlow
     * true and both other flags false.
     */
    public static YourVisitFragment newInstance(EngagementResource engagementResource, Provider provider, OnDemandSpecialty specialty, boolean showShareHealthSummary) {
        YourVisitFragment fragment = new YourVisitFragment();
        Bundle args = new Bundle();
        args.putParcelable(ENGAGEMENT, engagementResource);
        args.putBoolean(IGNORE_FORMULARY, provider != null && provider.isIgnoresFormularySetting());
        args.putBoolean(MATCH_MAKER_FLOW, specialty != null);
        args.putBoolean(SHOW_SHARE_HEALTH_SUMMARY, showShareHealthSummary);
        args.putBoolean(IVR_FLOW, provider != null && MobileAvailability.PHONE_AVAILABLE.equals(provider.getMobileAvailability()));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Copies everything from the arguments and the engagement into fields before any view exists,
     * because every setup method reads these fields. It needs the arguments built by newInstance
     * with a non-null engagement, since the engagement is dereferenced right away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        EngagementResource engagementResource = args.getParcelable(ENGAGEMENT);
        this.matchMakerFlow = args.getBoolean(MATCH_MAKER_FLOW);
        this.ivrFlow = args.getBoolean(IVR_FLOW);
        this.pharmacy = engagementResource.getPharmacy();
        this.topics = engagementResource.getTopics();
        this.otherTopic = engagementResource.getOtherTopic();
        this.disclaimer = engagementResource.getPrivacyDisclaimer();
        this.ignoreFormulary = args.getBoolean(IGNORE_FORMULARY);
        this.showShareHealthSummary = args.getBoolean(SHOW_SHARE_HEALTH_SUMMARY);
        // The visit counts as being for a dependent exactly when the engagement carries one.
        this.forDependent = engagementResource.getDependent() != null;
        this.dependent = engagementResource.getDependent();
        this.providerCanPrescribe = engagementResource.isProviderCanPrescribe();
        // Feedback is asked only when the engagement requests it and the visit is in the phone
        // (IVR) flow.
        this.isFeedbackShown = engagementResource.isFeedbackShown() && ivrFlow;
        this.feedbackQuestion = engagementResource.getFeedbackQuestion();
        this.feedbackResponses = engagementResource.getFeedbackResponses();
        this.triageIntake = engagementResource.getTriageIntake();
        this.hasEndDatedPharmacy = engagementResource.hasEndDatedPharmacy();
        this.legalEntity = engagementResource.getLegalEntity();

        // The saved state overrides the engagement's pharmacy with the one chosen before
        // recreation and restores any attached photo. All other values are read again from the
        // arguments.
        if (savedInstanceState != null) {
            this.imageUri = savedInstanceState.getParcelable(IMAGE_URI);
            this.pharmacy = savedInstanceState.getParcelable(PHARMACY);
        }
    }

    /**
     * Each cast is tried on its own, so an activity that implements only one interface still gets
     * that one wired up. A listener field stays null when the activity does not implement its
     * interface.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.yourVisitListener = (YourVisitListener) activity;
        } catch (ClassCastException ignore) {}

        try {
            this.healthSummaryListener = (HealthSummaryListener) activity;
        } catch (ClassCastException ignore) {}
    }

    /**
     * Saves the two values that change after creation and are not held in the arguments: the photo
     * URI and the current pharmacy.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putParcelable(IMAGE_URI, imageUri);
            outState.putParcelable(PHARMACY, pharmacy);
        }
    }

    /**
     * Every view field is looked up before any setup method runs, because those methods use the
     * fields directly. The photo widgets are looked up inside setupPhotoStuff, which is why it
     * receives the root view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.your_visit_title);
        View view = inflater.inflate(R.layout.your_visit_fragment, container, false);

        // In the matchmaker flow, the timeline header is swapped for its step-2 image.
        if (matchMakerFlow) {
            ImageView timeLineStep2 = (ImageView) view.findViewById(R.id.engagement_timeline_image);
            timeLineStep2.setImageResource(R.drawable.img_intaketimeline_oncall_step2);
        }

        pharmacyLayout = view.findViewById(R.id.your_visit_pharmacy_section);
        pharmacyView = view.findViewById(R.id.your_visit_choose_pharmacy);
        pharmacyInfoView = view.findViewById(R.id.your_visit_pharmacy_info);
        pharmacyNameText = (TextView) view.findViewById(R.id.your_visit_pharmacy_name);
        pharmacyAddress1Text = (TextView) view.findViewById(R.id.your_visit_pharmacy_address1);
        pharmacyCityStateZipText = (TextView) view.findViewById(R.id.your_visit_pharmacy_cityStateZip);
        pharmacyPhoneText = (TextView) view.findViewById(R.id.your_visit_pharmacy_phone);
        pharmacyFaxText = (TextView) view.findViewById(R.id.your_visit_pharmacy_fax);
        pharmacyEmailText = (TextView) view.findViewById(R.id.your_visit_pharmacy_email);
        topicsLabel = (TextView) view.findViewById(R.id.your_visit_topics_label);
        topicsList = (LinearLayout) view.findViewById(R.id.your_visit_topics_list);
        triageQuestionList = (LinearLayout) view.findViewById(R.id.your_visit_triage_question_list);
        otherTopicLayout = (CheckableRelativeLayout) view.findViewById(R.id.your_visit_other_topic);
        otherTopicText = (EditText) view.findViewById(R.id.your_visit_other_topic_text);
        otherTopicCheck = view.findViewById(R.id.your_visit_other_topic_check);
        shareHealthSummaryView = view.findViewById(R.id.share_health_summary_section);
        shareHealthSummaryCheckBox = (CheckBox) view.findViewById(R.id.share_health_summary_checkbox);
        shareHealthSummaryText = (TextView) view.findViewById(R.id.share_health_summary_checkbox_text);
        shareHealthSummaryImage = (ImageView) view.findViewById(R.id.share_health_summary_image);
        emailSummaryView = view.findViewById(R.id.your_visit_email_summary_section);
        emailSummaryCheckBox = (CheckBox) view.findViewById(R.id.your_visit_email_summary_checkbox);
        disclaimerCheckBox = (CheckBox) view.findViewById(R.id.your_visit_disclaimer_checkbox);
        disclaimerImage = (ImageView) view.findViewById(R.id.your_visit_disclaimer_image);
        disclaimerText = (TextView) view.findViewById(R.id.your_visit_disclaimer_checkbox_text);
        consumerFeedbackLayout = view.findViewById(R.id.your_visit_consumer_feedback_layout);
        consumerFeedbackText = (TextView) view.findViewById(R.id.your_visit_consumer_feedback_text);
        consumerFeedbackView = view.findViewById(R.id.your_visit_consumer_feedback_view_filter);
        consumerFeedbackErrorView = view.findViewById(R.id.your_visit_consumer_feedback_error);
        continueButton = (Button) view.findViewById(R.id.your_visit_continue_btn);
        disclaimerSection = view.findViewById(R.id.your_visit_disclaimer_section);
        disclaimerDivider = view.findViewById(R.id.your_visit_disclaimer_divider);
        mailOrderDivider = view.findViewById(R.id.your_visit_pharmacy_mail_order_divider);
        mailOrderSection = view.findViewById(R.id.your_visit_pharmacy_mail_order_section);
        mailOrderAddress = (TextView) view.findViewById(R.id.your_visit_pharmacy_mailorder_address);
        pharmacyTypeText = (TextView) view.findViewById(R.id.your_visit_pharmacy_type);
        healthSummaryDivider = view.findViewById(R.id.your_visit_health_summary_divider);
        emailSummaryDivider = view.findViewById(R.id.your_visit_email_summary_divider);

        setupTopics();
        setupPharmacy();
        setupShareHealthSummary();
        setupEmailSummary();
        setupDisclaimer();
        setupFeedback();
        setupTriageQuestions();
        setupContinueButton();
        setupPhotoStuff(view);
        
        return view;
    }

    /**
     * Results with any other request code, or with a result that is not OK, are ignored and leave
     * the current state as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_PHARMACY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The chooser returns the pharmacy under the PHARMACY extra, and setupPharmacy then
            // redraws the section for it.
            pharmacy = data.getParcelableExtra(PHARMACY);
            setupPharmacy();
        }

        if (requestCode == ADD_PHOTO_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The photo activity returns the picked image's URI as the intent data.
            photoAdded(data.getData());
        } else if (requestCode == EDIT_PHOTO_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Any OK result from the edit-photo activity is treated as removing the photo.
            photoRemoved();
        }
    }

    /**
     * Builds one checkable row per topic. With no topics, the label and the other-topic check are
     * hidden and the hint changes, so the free-text field becomes the only way to state a topic.
     */
    private void setupTopics() {
        // Clears old rows so that rebuilding never duplicates topics.
        topicsList.removeAllViews();

        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int position = 0;
        
        if (topics == null || topics.isEmpty()) {
            topicsLabel.setVisibility(View.GONE);
            otherTopicCheck.setVisibility(View.GONE);
            otherTopicText.setHint(R.string.your_visit_no_topics);
        } else {
            for (final Topic topic : topics) {
                View v = vi.inflate(R.layout.topics_list_item, topicsList, false);
                TextView title = (TextView) v.findViewById(R.id.topic_name);
                title.setText(topic.getTitle());
                v.setOnClickListener(getTopicOnClickListener(topic));
                // A row starts checked when its topic is already selected, so the view and the
                // model begin in the same state and each toggle keeps them matched.
                if (topic.isSelected()) {
                    ((Checkable) v).setChecked(true);
                }

                topicsList.addView(v, position);
                position++;
            }

            // The watcher keeps the other-topic row checked exactly while its text is non-empty.
            // It is attached only when topics exist.
            otherTopicText.addTextChangedListener(otherTopicTextWatcher);

            
            // Tapping the check clears the text, and the watcher then unchecks the row.
            otherTopicCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    otherTopicText.setText(null);
                }
            });
            
        }

        // Hides the soft keyboard when the free-text field loses focus.
        otherTopicText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
    }

    /**
     * Flips the row's checked state and the topic's selected flag together. Because both start
     * from the same value, they stay matched after any number of taps.
     */
    View.OnClickListener getTopicOnClickListener(final Topic topic) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Checkable) v).toggle();
                topic.setSelected(!topic.isSelected());
            }
        };
    }

    /**
     * Builds one row per triage question, each with its own answer field.
     */
    private void setupTriageQuestions() {
        // Existing rows and their answer fields are cleared so there is exactly one of each per question.
        triageQuestionList.removeAllViews();
        triageAnswerEditTextList.clear();

        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int position = 0;
        
        // A null intake and a null question list are treated the same as an empty list, and the
        // whole list is hidden.
        boolean nullQuestions = triageIntake == null || triageIntake.getQuestions() == null;
        
        if (nullQuestions || triageIntake.getQuestions().isEmpty()) {
            triageQuestionList.setVisibility(View.GONE);
        } else {
            EditText answerEditText;
            for (String intakeQuestion : triageIntake.getQuestions()) {
                View v = vi.inflate(R.layout.triage_question_list_item, triageQuestionList, false);
                TextView questionTextView = (TextView) v.findViewById(R.id.triage_question_text);
                answerEditText = (EditText) v.findViewById(R.id.triage_question_answer_text);
                questionTextView.setText(intakeQuestion);
                // Adding the field in the same loop as the question keeps triageAnswerEditTextList
                // in question order.
                triageAnswerEditTextList.add(answerEditText);
                triageQuestionList.addView(v, position);
                position++;
            }
        }
    }

    /**
     * Puts the pharmacy section in one of three states: hidden when the provider can't prescribe,
     * a choose-pharmacy prompt when there is no pharmacy, or the pharmacy's details. It runs again
     * after the chooser returns, so each branch sets every related visibility explicitly rather
     * than relying on the earlier state.
     */
    private void setupPharmacy() {
        if (!providerCanPrescribe) {
            pharmacyLayout.setVisibility(View.GONE);
        } else {
            if (pharmacy == null) {
                pharmacyLayout.setVisibility(View.VISIBLE);
                pharmacyView.setVisibility(View.VISIBLE);
                pharmacyView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showChoosePharmacy();
                    }
                });
                pharmacyInfoView.setVisibility(View.GONE);
                // The end-dated notice appears only in the no-pharmacy state.
                if (hasEndDatedPharmacy) {
                    CustomAlertDialogFragment.showSimpleDialog(getActivity(), PHARMACY_END_DATED_DIALOG_TAG, R.string.your_visit_end_dated_pharmacy);
                }
            } else {
                pharmacyLayout.setVisibility(View.VISIBLE);
                pharmacyView.setVisibility(View.GONE);
                pharmacyInfoView.setVisibility(View.VISIBLE);
                pharmacyNameText.setText(pharmacy.getName());
                String address;
                // Joins the address lines. With both present, for example "12 Main St" and "Suite
                // 4", the result is "12 Main St, Suite 4"; with only one, that line alone is used;
                // with neither, the result is empty.
                if (pharmacy.getAddress1() != null) {
                    if (pharmacy.getAddress2() != null) {
                        address = pharmacy.getAddress1() + ", " + pharmacy.getAddress2();
                    } else {
                        address = pharmacy.getAddress1();
                    }
                } else {
                    if (pharmacy.getAddress2() != null) {
                        address = pharmacy.getAddress2();
                    } else {
                        address = "";
                    }
                }
                pharmacyAddress1Text.setText(address);
                pharmacyCityStateZipText.setText(pharmacy.getCity() + ", " + pharmacy.getState() + " " + pharmacy.getZipCode());
                pharmacyInfoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showChoosePharmacy();
                    }
                });
                
                // For mail order, the member's shipping address from MemberAppData is shown, and
                // tapping the section reopens the chooser with the current pharmacy passed in.
                if(pharmacy.isMailOrder()){
                    String moaddress = PharmacyUtils.getFormattedShippingAddress(getActivity(), MemberAppData.getInstance().getMemberInfo());
                    mailOrderAddress.setText(moaddress);
                    mailOrderSection.setVisibility(View.VISIBLE);
                    mailOrderDivider.setVisibility(View.VISIBLE);
                    
                    mailOrderSection.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v){
                            showChoosePharmacy(pharmacy);
                        }
                    });    
                   
                } else {
                    mailOrderSection.setVisibility(View.GONE);
                    mailOrderDivider.setVisibility(View.GONE);
                }
                
                // The specialties string is shown in upper case.
                pharmacyTypeText.setText(pharmacy.getSpecialitiesToDisplaystr().toUpperCase());
                
                // One formatter, based on the device's default locale, formats both the phone and
                // the fax.
                PhoneNumberFormatter phoneFormatter = PhoneNumberFormatter.getInstanceForLocale(Locale.getDefault());
                // Phone, fax and email each appear only when non-null and non-empty. Otherwise the
                // line is hidden, so values from a previously shown pharmacy don't linger.
                if (pharmacy.getPhone() != null && !pharmacy.getPhone().equals("")) {
                    String formattedPhone = phoneFormatter.displayStringForDigits(pharmacy.getPhone());
                    pharmacyPhoneText.setText(formattedPhone);
                    pharmacyPhoneText.setVisibility(View.VISIBLE);
                } else {
                    pharmacyPhoneText.setVisibility(View.GONE);
                }

                if (pharmacy.getFax() != null && !pharmacy.getFax().equals("")) {
                    String formattedFax = phoneFormatter.displayStringForDigits(pharmacy.getFax());
                    pharmacyFaxText.setText(formattedFax);
                    pharmacyFaxText.setVisibility(View.VISIBLE);
                } else {
                    pharmacyFaxText.setVisibility(View.GONE);
                }

                if (pharmacy.getEmail() != null && !pharmacy.getEmail().equals("")) {
                    pharmacyEmailText.setText(pharmacy.getEmail());
                    pharmacyEmailText.setVisibility(View.VISIBLE);
                } else {
                    pharmacyEmailText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Picks one of four texts from two flags, whether the visit is for a dependent and whether
     * electronic Rx is enabled in the installation configuration. For example, a dependent visit
     * with electronic Rx enabled uses the dependent medication-history text.
     */
    private void setupShareHealthSummary() {
        if (showShareHealthSummary) {
            shareHealthSummaryView.setVisibility(View.VISIBLE);
            boolean electronicRxEnabled = MemberAppData.getInstance().getInstallationConfiguration().isElectronicRxEnabled();
            String shareHealthSummaryString;
            if (forDependent) {
                if (electronicRxEnabled) {
                    shareHealthSummaryString = getString(R.string.share_health_summary_medication_history_dependent_text);
                } else {
                    shareHealthSummaryString = getString(R.string.share_health_summary_dependent_text);
                }
            } else {
                if (electronicRxEnabled) {
                    shareHealthSummaryString = getString(R.string.share_health_summary_medication_history_text);
                } else {
                    shareHealthSummaryString = getString(R.string.share_health_summary_text);
                }
            }
            shareHealthSummaryText.setText(shareHealthSummaryString);
            // Tapping the image asks the activity for the health summary through
            // healthSummaryListener.
            shareHealthSummaryImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    healthSummaryListener.requestHealthSummary();
                }
            });
            shareHealthSummaryCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only unchecking is reported to the activity, together with the checkbox
                    // itself. Checking the box is read later in continueAfterValidate.
                    if (!isChecked) {
                        healthSummaryListener.onHealthSummaryUnChecked(buttonView);
                    }

                }
            });

            healthSummaryDivider.setVisibility(View.VISIBLE);
        } else {
            shareHealthSummaryView.setVisibility(View.GONE);
            healthSummaryDivider.setVisibility(View.GONE);
        }
    }

    /**
     * The email-summary option exists only in the IVR flow, and continueAfterValidate reads its
     * checkbox only in that flow.
     */
    private void setupEmailSummary(){
        if(ivrFlow){
            emailSummaryView.setVisibility(View.VISIBLE);
            emailSummaryDivider.setVisibility(View.VISIBLE);
        } else {
            emailSummaryView.setVisibility(View.GONE);
            emailSummaryDivider.setVisibility(View.GONE);    
        }
    }

    /**
     * The consent section is hidden in the matchmaker flow, and validateAndContinue skips the
     * consent check in that flow too. Otherwise a null legalEntity needs a non-null disclaimer,
     * because its title is read.
     */
    private void setupDisclaimer() {
        if (matchMakerFlow) {
            disclaimerSection.setVisibility(View.GONE);
            disclaimerDivider.setVisibility(View.GONE);
        } else {
            String title;
            if (legalEntity != null) {
                title = getString(R.string.legal_entity_nopp_title);
            } else {
                title = disclaimer.getTitle();
            }
            disclaimerSection.setVisibility(View.VISIBLE);
            disclaimerDivider.setVisibility(View.VISIBLE);
            disclaimerText.setText(getString(R.string.your_visit_privacy_policy, title));
            disclaimerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDisclaimers();
                }
            });
        }
    }

    /**
     * The question text and drop-down are filled only when feedback is shown; otherwise the whole
     * feedback block is hidden.
     */
    private void setupFeedback() {
        if (isFeedbackShown) {
            consumerFeedbackText.setText(feedbackQuestion);
            buildConsumerFeedbackDropDown(consumerFeedbackView);
        } else {
            consumerFeedbackLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Expects the given view to be a Spinner. Its list is the placeholder followed by the
     * responses, so responses ["Yes", "No"] give [placeholder, "Yes", "No"]; picking position 2
     * stores "No", and position 0 stores null.
     */
    private void buildConsumerFeedbackDropDown(View view) {
        Spinner cfdPopup = (Spinner) view;
        List<String> listData = new ArrayList<>();
        listData.add(getResources().getString(R.string.wrapup_consumer_feedback_question_placeholderText));
        for (String response : feedbackResponses) {
            listData.add(response);
        }
        cfdPopup.setAdapter(new YourVisitFragment.SpinnerAdapter(getActivity(), listData));
        cfdPopup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (pos >= 1 && pos <= feedbackResponses.length) {
                    YourVisitFragment.this.feedbackAnswer = YourVisitFragment.this.feedbackResponses[pos - 1];
                } else {
                    YourVisitFragment.this.feedbackAnswer = null;
                }
                // Any selection hides the missing-answer error, including a selection that resets
                // the answer to null.
                consumerFeedbackErrorView.setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
            }
        });

        view.setVisibility(View.VISIBLE);
    }

    private void setupContinueButton() {
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndContinue();
            }
        });
    }

    /**
     * Checks run in a fixed order and stop at the first failure: unanswered feedback shows an
     * inline error, unchecked consent outside the matchmaker flow shows a dialog, and a
     * prescribing provider with no pharmacy prompts the member to choose one. So each tap reports
     * at most one problem, and only when all checks pass does it continue.
     */
    private void validateAndContinue() {
        if (isFeedbackShown && feedbackAnswer == null) {
            consumerFeedbackErrorView.setVisibility(View.VISIBLE);
        } else if (!matchMakerFlow && !disclaimerCheckBox.isChecked()) {

            String title;
            if (legalEntity != null) {
                title = getString(R.string.legal_entity_nopp_title);
            } else {
                title = disclaimer.getTitle();
            }

            String message = getString(R.string.your_visit_privacy_policy_unchecked, title);
            CustomAlertDialogFragment.showSimpleDialog(getActivity(), "privacyDialog", message);
        } else if (providerCanPrescribe && pharmacy == null) {
            // Any earlier select-pharmacy dialog is removed in the same transaction before the new
            // one is shown, so at most one is present. Adding to the back stack lets Back dismiss
            // it.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag(SELECT_PHARMACY_DIALOG_TAG);
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
            // Yes opens the chooser, and Continue must be tapped again after returning. No
            // continues without a pharmacy.
            params.buildTwoButtonDialog(getString(R.string.your_visit_choose_pharmacy_text), R.string.misc_yes, R.string.misc_no, false);
            final CustomAlertDialogFragment dialogFragment = CustomAlertDialogFragment.newInstance(params);
            dialogFragment.setListener(new CustomAlertDialogFragment.CustomAlertDialogListener() {
                @Override
                public void onPositiveClick(int id) {
                    dialogFragment.dismiss();
                    showChoosePharmacy();
                }

                @Override
                public void onNegativeClick(int id) {
                    dialogFragment.dismiss();
                    continueAfterValidate();
                }
            });
            dialogFragment.show(ft, SELECT_PHARMACY_DIALOG_TAG);
        } else {
            continueAfterValidate();
        }
    }

    /**
     * The Boolean values stay null when their section was not shown, which the listener can tell
     * apart from an unchecked false.
     */
    private void continueAfterValidate() {
        Boolean shareHealthSummary = null;
        if (showShareHealthSummary) {
            shareHealthSummary = shareHealthSummaryCheckBox.isChecked();
        }
        
        Boolean emailSummary = null;
        if(ivrFlow){
            emailSummary = emailSummaryCheckBox.isChecked();
        }

        // An enabled but blank field yields an empty string, not null.
        if (otherTopicText.isEnabled()) {
            otherTopic = otherTopicText.getText().toString();
        } else {
            otherTopic = null;
        }

        // The list stays null rather than empty when there were no triage questions. Otherwise it
        // holds one string per question, in question order.
        ArrayList<String> triageAnswers = null;
        if (!triageAnswerEditTextList.isEmpty()) {
            triageAnswers = new ArrayList<>();
            for (EditText triageAnswer : triageAnswerEditTextList) {
                triageAnswers.add(triageAnswer.getText().toString());
            }
        }

        // yourVisitListener is set only in onAttach, so the hosting activity must implement
        // YourVisitListener for this call to work.
        yourVisitListener.onYourVisitContinue(pharmacy, topics, otherTopic, triageAnswers, shareHealthSummary, emailSummary, imageUri, feedbackAnswer);
    }

    /**
     * Opens the chooser with the formulary flag and the dependent. Its result comes back in
     * onActivityResult under SELECT_PHARMACY_REQUEST_CODE.
     */
    private void showChoosePharmacy() {
        Intent nextIntent = ChoosePharmacyActivity.makeIntent(getActivity(), ignoreFormulary);
        nextIntent.putExtra(ChoosePharmacyActivity.DEPENDENT, dependent);
        startActivityForResult(nextIntent, SELECT_PHARMACY_REQUEST_CODE);
    }

    /**
     * Does the same as showChoosePharmacy but also passes the given pharmacy; the mail-order
     * section uses it to reopen the chooser with the current pharmacy.
     */
    private void showChoosePharmacy(Pharmacy pharmacy) {
        Intent nextIntent = ChoosePharmacyActivity.makeIntent(getActivity(), ignoreFormulary, pharmacy);
        nextIntent.putExtra(ChoosePharmacyActivity.DEPENDENT, dependent);
        startActivityForResult(nextIntent, SELECT_PHARMACY_REQUEST_CODE);
    }

    /**
     * Shows the disclaimer dialog only when none with that tag is already present, so repeated
     * taps don't stack dialogs.
     */
    private void showDisclaimers() {
        FragmentManager fm = getFragmentManager();
        Fragment prev = fm.findFragmentByTag(SHOW_DISCLAIMERS_DIALOG_TAG);
        if (prev == null) {
            ShowDisclaimerDialogFragment.newInstance(disclaimer, legalEntity).show(fm, SHOW_DISCLAIMERS_DIALOG_TAG);
        }
    }

    /**
     * Keeps the other-topic row's checked state in step with whether its text is empty.
     */
    private TextWatcher otherTopicTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (TextUtils.isEmpty(s)) {
                otherTopicLayout.setChecked(false);
            } else {
                otherTopicLayout.setChecked(true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    
    /**
     * Backs the feedback spinner. Position 0 holds the placeholder prompt and every later position
     * holds one response.
     */
    public class SpinnerAdapter extends ArrayAdapter<String> {

        private final List<String> spinnerData;

        public SpinnerAdapter(Context context, List<String> data) {
            super(context, R.layout.multiline_consumer_feedback_spinner, data);
            this.spinnerData = data;
        }

        // position 0 is the placeholder prompt and can't be picked
        @Override
        public boolean isEnabled(int position) {
            if (position >= 1)
                return true;
            else
                return false;
        }

        /**
         * Returning false tells the list that some rows are disabled, so it asks isEnabled for
         * each position.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Row 0 is drawn from an empty layout so the placeholder never appears as an option in the
         * drop-down. Other rows show their string and are inflated fresh on each call.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row;
            if (position == 0) {
                row = vi.inflate(R.layout.empty_spinner_dropdown_row, parent, false);
            } else {
                row = vi.inflate(R.layout.multiline_consumer_feedback_dropdown_item, parent, false);
                TextView spinnerLine = (TextView) row.findViewById(android.R.id.text1);
                spinnerLine.setText(spinnerData.get(position));
            }
            return row;
        }
    }

    /**
     * Binds the photo widgets. If a URI was restored from saved state, photoAdded applies the
     * attached look to the new views.
     */
    private void setupPhotoStuff(View v) {
        this.txtPhoto = (TextView) v.findViewById(R.id.attachment_name);
        this.addPhotoImage = (ImageView) v.findViewById(R.id.attach_photo_image);
        this.btnPhotoInfo = (ImageView) v.findViewById(R.id.btn_attachment);
        this.btnPhotoAttach = (LinearLayout) v.findViewById(R.id.attach_photo);

        if (this.imageUri != null) {
            photoAdded(this.imageUri);
        }

        btnPhotoInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddPhotoDisclaimer();
            }
        });

        // The one button adds a photo when none is attached and edits the current one otherwise.
        btnPhotoAttach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageUri == null) {
                    addPhoto();
                } else {
                    editPhoto();
                }
            }
        });
    }

    /**
     * Shows a one-button informational dialog about attaching a photo.
     */
    public void showAddPhotoDisclaimer() {
        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildOneButtonDialog(R.string.add_photo_disclaimer_intake, R.string.misc_ok, true);
        CustomAlertDialogFragment.showDialog(getActivity(), "photo_disclaimer", params, null);
    }

    public void addPhoto() {
        Intent nextIntent = new Intent(getActivity(), TakePhotoActivity.class);
        startActivityForResult(nextIntent, ADD_PHOTO_REQUEST_CODE);
    }

    /**
     * Passes the current URI to the edit screen under the "imageUri" extra.
     */
    public void editPhoto() {
        Intent nextIntent = new Intent(getActivity(), EditPhotoActivity.class);
        nextIntent.putExtra("imageUri", this.imageUri);
        startActivityForResult(nextIntent, EDIT_PHOTO_REQUEST_CODE);
    }

    /**
     * Stores the URI, switches to the picture icon, hides the info button and shows the file name
     * resolved through the content resolver. The URI must be non-null, since it is logged with
     * toString.
     */
    private void photoAdded(Uri photoUri) {
        LogUtil.i(LOG_TAG, "photo uri" + photoUri.toString());
        this.imageUri = photoUri;
        addPhotoImage.setImageResource(R.drawable.ic_action_android_picture_dark);

        btnPhotoInfo.setVisibility(View.GONE);
        txtPhoto.setText(Utils.getNameFromUri(photoUri, getActivity().getContentResolver()));

    }

    /**
     * Reverses photoAdded: restores the add-photo label, the camera icon and the info button, and
     * clears the URI so the next tap adds a photo again.
     */
    private void photoRemoved() {
        txtPhoto.setText(R.string.add_photo);
        addPhotoImage.setImageResource(R.drawable.ic_icon_camera_dark);
        btnPhotoInfo.setVisibility(View.VISIBLE);
        this.imageUri = null;
    }
}
