/*
 * Creates a new video engagement and hands the resulting EngagementInfo to the host activity.
 * newInstance flattens an EngagementResource and the chosen Provider into the fragment arguments.
 * sendRequest turns those arguments, plus account, language and device details, into POST form
 * data. handleRestClientResult parses the reply into an EngagementInfo. It then uses
 * addRequestDataToEngagementInfo to copy the practice, provider, dependent, callback, sharing flag
 * and image filename back from the arguments. A 201 reply counts as success. A 400 reply with any
 * error reason, or a 410 reply with MATCHMAKER_NO_TICKET_AVAILABLE, goes to the error callback.
 * Everything else goes to the inherited error handling.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.EngagementResource;
import com.taldavo.android.member.entities.engagement.Intake;
import com.taldavo.android.member.entities.engagement.Topic;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.util.ArrayList;

public class VidyoEngagementResponderFragment extends RestClientResponderFragment {
    
    protected static final String LOG_TAG = VidyoEngagementResponderFragment.class.getName();
    
    /**
     * The value sent in the connectionType field. Any state in which isWifiConnected is false is
     * reported as Cellular.
     */
    private static final String CONNECTION_TYPE_WIFI = "WiFi";
    private static final String CONNECTION_TYPE_CELLULAR = "Cellular";

    private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";

    /**
     * Several of these names are used both as argument keys and as POST field names, for example
     * DEPENDENT_ID and CALLBACK. A value therefore keeps one name from newInstance through to the
     * request.
     */
    private static final String ACCOUNT_KEY = "accountKey";
    private static final String DEPENDENT_ID = "dependentId";
    private static final String PROVIDER_ID = "providerId";
    private static final String DISCLAIMER_IDS = "disclaimerIds";
    private static final String TRANSFER_FROM_ENGAGEMENT_ID = "transferFromEngagementId";
    private static final String CONFIRMED_RELATIONSHIP = "confirmedRelationship";
    private static final String CALLBACK = "callback";
    private static final String ENGAGEMENT_TOPIC = "engagementTopic";
    private static final String ENGAGEMENT_TOPIC_IDS = "engagementTopicIds";
    private static final String TRIAGE_INTAKE_ID = "triageIntakeId";
    private static final String TRIAGE_INTAKE_ANSWERS = "triageIntakeAnswers";
    private static final String ENGAGEMENT_LANGUAGE = "engagementLanguage";

    private static final String SHARE_HEALTH_SUMMARY = "shareHealthSummary";

    /**
     * These keys, along with ATTACHED_IMAGE_FILENAME, are only argument keys. They are never
     * posted and are read back only by addRequestDataToEngagementInfo.
     */
    private static final String PRACTICE = "practice";
    private static final String PROVIDER = "provider";
    private static final String DEPENDENT = "dependent";

    private static final String ATTACHED_IMAGE_FILENAME = "attachedImageFilename";

    private static final String DEVICE_MODEL = "deviceModel";
    private static final String DEVICE_OS = "deviceOS";
    private static final String DEVICE_CONNECTION = "connectionType";

    private static final String MATCHMAKER_CONVERSATION = "matchmakerConversation";

    public interface OnVidyoEngagementCreatedListener {
        void onVidyoEngagementCreated(EngagementInfo engagementInfo);

        void onVidyoEngagementCreatedError(EngagementInfo engagementInfo, RestClientErrorReason errorReason);
    }

    /**
     * getTopics must be non-null for the loop below. With no legal entity, getPrivacyDisclaimer
     * and its id must also be non-null.
     */
    public static VidyoEngagementResponderFragment newInstance(Provider provider, EngagementResource engagementResource) {
        final VidyoEngagementResponderFragment fragment = new VidyoEngagementResponderFragment();

        Bundle args = new Bundle();
        args.putParcelable(PRACTICE, engagementResource.getPractice());
        args.putString(DEPENDENT_ID, engagementResource.getDependentId());
        args.putParcelable(DEPENDENT, engagementResource.getDependent());
        args.putParcelable(PROVIDER, provider);
        args.putString(CALLBACK, engagementResource.getPhoneNumber());
        args.putBoolean(SHARE_HEALTH_SUMMARY, engagementResource.isShareHealthSummary());

        // If we have a transfer engagement encrypted Id, add it to the bundle
        if (engagementResource.getTransferFromEngagementIdentity() != null) {
            args.putString(TRANSFER_FROM_ENGAGEMENT_ID, engagementResource.getTransferFromEngagementIdentity().getEncryptedId());
        }

        // populate topic ids
        ArrayList<String> engagementTopicIds = new ArrayList<String>();
        // Only selected topics are kept. For example, three topics with only the second selected
        // give a list holding one encrypted id.
        for (Topic topic : engagementResource.getTopics()) {
            if (topic.isSelected()) {
                engagementTopicIds.add(topic.getId().getEncryptedId());
            }
        }
        // Stored even when empty, so sendRequest can call size() on the list it reads back.
        args.putStringArrayList(ENGAGEMENT_TOPIC_IDS, engagementTopicIds);

        // populate triage values, if any
        Intake triageIntake = engagementResource.getTriageIntake();
        // Answers are stored only together with an intake id. sendRequest sends them only when
        // both are present.
        if (triageIntake != null && triageIntake.getId() != null) {
            args.putString(TRIAGE_INTAKE_ID, triageIntake.getId().getEncryptedId());
            args.putStringArrayList(TRIAGE_INTAKE_ANSWERS, engagementResource.getTriageAnswers());
        }

        args.putString(ENGAGEMENT_TOPIC, engagementResource.getOtherTopic());

        // The flag is true exactly when the resource has an on-demand specialty.
        args.putBoolean(MATCHMAKER_CONVERSATION, engagementResource.getOnDemandSpecialty() != null);

        // without a legal entity, send the privacy disclaimer id
        if (engagementResource.getLegalEntity() == null) {
            // Holds a single disclaimer id. When a legal entity exists the key is not stored, so
            // sendRequest reads null and leaves the field out.
            String[] ids = new String[] { engagementResource.getPrivacyDisclaimer().getId().getEncryptedId() };
            args.putStringArray(DISCLAIMER_IDS, ids);
        }

        // attached image
        args.putString(ATTACHED_IMAGE_FILENAME, engagementResource.getAttachedImageFilename());

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Calls getListener only for its cast, so a host activity that does not implement
     * OnVidyoEngagementCreatedListener fails here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get a reference to the parent activity.
        getListener();
    }

    public OnVidyoEngagementCreatedListener getListener() {
        return (OnVidyoEngagementCreatedListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int resultCode, String jsonResult) {

        // For 201 the whole body is parsed as the created EngagementInfo. The request-side objects
        // are then copied onto it.
        if (resultCode == 201) {
            Gson gson = new Gson();
            EngagementInfo engagementInfo = gson.fromJson(jsonResult, EngagementInfo.class);
            addRequestDataToEngagementInfo(engagementInfo);
            getListener().onVidyoEngagementCreated(engagementInfo);

        } else if (resultCode == 400 && jsonResult != null) {
            Gson gson = new Gson();
            RestClientError restClientError = gson.fromJson(jsonResult, RestClientError.class);
            if (restClientError != null && restClientError.getOlcError() != null) {

                // For 400 any non-null reason is passed on unfiltered. The EngagementInfo carries
                // only the values copied from the arguments.
                EngagementInfo engagementInfo = new EngagementInfo(); // empty info for error
                // determine error state
                RestClientErrorReason error = restClientError.getOlcError();
                addRequestDataToEngagementInfo(engagementInfo);
                getListener().onVidyoEngagementCreatedError(engagementInfo, error);
            } else {
                handleRestClientError(resultCode, jsonResult);
            }
        } else if (resultCode == 410 && jsonResult != null) {
            Gson gson = new Gson();
            RestClientError restClientError = gson.fromJson(jsonResult, RestClientError.class);
            if (restClientError != null) {

                // For 410 only MATCHMAKER_NO_TICKET_AVAILABLE reaches the listener, and any other
                // reason takes the generic path.
                if (RestClientErrorReason.MATCHMAKER_NO_TICKET_AVAILABLE == restClientError.getOlcError()) {
                    // The same body is parsed a second time as EngagementInfo. Gson fills
                    // whichever of its fields match names in the error reply.
                    EngagementInfo engagementInfo = gson.fromJson(jsonResult, EngagementInfo.class);
                    addRequestDataToEngagementInfo(engagementInfo);
                    getListener().onVidyoEngagementCreatedError(engagementInfo, restClientError.getOlcError());
                } else {
                    handleRestClientError(resultCode, jsonResult);
                }
            } else {
                handleRestClientError(resultCode, jsonResult);
            }
        } else {
            handleRestClientError(resultCode, jsonResult);
        }
    }

    @Override
    public void sendRequest() {
        // get details

        final Bundle bundle = getArguments();

        String dependentId = bundle.getString(DEPENDENT_ID);

        Provider provider = bundle.getParcelable(PROVIDER);

        String[] disclaimerIds = bundle.getStringArray(DISCLAIMER_IDS);

        // newInstance never stores this key, so for arguments built there getBoolean returns its
        // default of false.
        boolean confirmedRelationship = bundle.getBoolean(CONFIRMED_RELATIONSHIP);

        String topic = bundle.getString(ENGAGEMENT_TOPIC);
        ArrayList<String> topicIds = bundle.getStringArrayList(ENGAGEMENT_TOPIC_IDS);

        String triageId = bundle.getString(TRIAGE_INTAKE_ID);
        ArrayList<String> answers = bundle.getStringArrayList(TRIAGE_INTAKE_ANSWERS);
        String callback = bundle.getString(CALLBACK);

        boolean shareHelathSummary = bundle.getBoolean(SHARE_HEALTH_SUMMARY);

        String transferEngagementId = bundle.getString(TRANSFER_FROM_ENGAGEMENT_ID);

        boolean matchmakerConversation = bundle.getBoolean(MATCHMAKER_CONVERSATION);

        MemberAppData memberData = MemberAppData.getInstance();
        String userName = memberData.getAccountKey();
        String userPassword = memberData.getDeviceToken();

        // Create the post data
        Bundle postData = new Bundle();

        // The dependent id is sent only when one was stored. Otherwise the request has no
        // dependentId field.
        if (dependentId != null) {
            postData.putString(DEPENDENT_ID, dependentId);
        }
        // The provider must be present in the arguments, because its encrypted id is sent
        // unconditionally.
        postData.putString(PROVIDER_ID, provider.getId().getEncryptedId());
        // The account key appears twice, as a form field and as the user name passed to
        // requestData.
        postData.putString(ACCOUNT_KEY, memberData.getAccountKey());
        if (disclaimerIds != null && disclaimerIds.length > 0) {
            postData.putStringArray(DISCLAIMER_IDS, disclaimerIds);
        }
        postData.putString(ENGAGEMENT_TOPIC, topic);
        // The presized array is filled by toArray. For example, two topic ids give a two-element
        // array, and no selected topics give an empty one.
        String[] ti = new String[topicIds.size()];
        postData.putStringArray(ENGAGEMENT_TOPIC_IDS, topicIds.toArray(ti));
        // Sending an intake id without answers, or answers without an id, never happens; both are
        // sent or neither is.
        if (triageId != null && answers != null) {
            postData.putString(TRIAGE_INTAKE_ID, triageId);
            String[] triageAnswers = new String[answers.size()];
            postData.putStringArray(TRIAGE_INTAKE_ANSWERS, answers.toArray(triageAnswers));
        }
        postData.putBoolean(CONFIRMED_RELATIONSHIP, confirmedRelationship);
        postData.putString(CALLBACK, callback);
        postData.putBoolean(SHARE_HEALTH_SUMMARY, shareHelathSummary);
        // add the language key, without its prefix
        String languageKey = memberData.getLanguageKey(true);
        if (!TextUtils.isEmpty(languageKey)) {
            // Removes the leading LANGUAGE_KEY_PREFIX.length() characters. A key made of the
            // prefix followed by a language code therefore sends only the code. Empty or null keys
            // skip this step and the field is left out.
            languageKey = languageKey.substring(MemberAppData.LANGUAGE_KEY_PREFIX.length());
            postData.putString(ENGAGEMENT_LANGUAGE, languageKey);
        }
        // add tranfer engagement
        postData.putString(TRANSFER_FROM_ENGAGEMENT_ID, transferEngagementId);
        // populate device information
        postData.putString(DEVICE_MODEL, Utils.getDeviceModel());
        postData.putString(DEVICE_OS, Utils.getDeviceOS());
        // Connection type is sampled when the request is built, not when the engagement was set
        // up.
        postData.putString(DEVICE_CONNECTION, Utils.isWifiConnected(getActivity()) ? CONNECTION_TYPE_WIFI : CONNECTION_TYPE_CELLULAR);
        // matchmaker info, if applicable
        postData.putBoolean(MATCHMAKER_CONVERSATION, matchmakerConversation);

        // Posts to the collection path itself, with no engagement id, unlike the start and failure
        // requests.
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), VIDYO_ENGAGEMENT_PATH, RestClientService.POST, userName, userPassword, postData);

    }

    /**
     * Overwrites these six fields on the given EngagementInfo with the argument values, whatever
     * the reply contained. Absent keys give null, or false for the sharing flag. Both success and
     * error paths call it before the listener, so the host always sees the provider, practice and
     * dependent it asked for.
     */
    private void addRequestDataToEngagementInfo(EngagementInfo engagementInfo) {
        final Bundle bundle = getArguments();
        Practice practice = bundle.getParcelable(PRACTICE);
        Provider provider = bundle.getParcelable(PROVIDER);
        boolean shareHelathSummary = bundle.getBoolean(SHARE_HEALTH_SUMMARY);
        String callback = bundle.getString(CALLBACK);
        Dependent dependent = bundle.getParcelable(DEPENDENT);
        String attachedImageFileName = bundle.getString(ATTACHED_IMAGE_FILENAME);

        engagementInfo.setPractice(practice);
        engagementInfo.setProvider(provider);
        engagementInfo.setDependent(dependent);
        engagementInfo.setShareHealthSummary(shareHelathSummary);
        engagementInfo.setCallback(callback);
        engagementInfo.setAttachedImageFilename(attachedImageFileName);
    }
}
