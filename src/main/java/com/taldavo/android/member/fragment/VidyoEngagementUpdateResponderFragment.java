/*
 * Sends the member's choices for a video engagement (disclaimer, selected topics, callback number,
 * health-summary sharing, triage answers, language) to the server as a POST and reports the result
 * to the host activity. newInstance flattens an EngagementResource and Appointment into the
 * fragment's argument Bundle. sendRequest reads those arguments back, builds the request
 * parameters and the engagement path, and calls requestData with the account key and device token
 * as credentials. handleRestClientResult turns a reply into an EngagementInfo, or into an error
 * reason for 400 and 410 replies, and hands it to the activity, which must implement
 * OnVidyoEngagementUpdatedListener.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.entities.engagement.EngagementResource;
import com.taldavo.android.member.entities.engagement.Intake;
import com.taldavo.android.member.entities.engagement.Topic;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Background task used to update engagement for vidyo
 */
public class VidyoEngagementUpdateResponderFragment extends RestClientResponderFragment {

    /**
     * Implemented by the host activity, since getListener casts the activity to this type. The
     * updated callback gets the parsed server reply. The error callback gets an EngagementInfo
     * that holds only request data, together with the server's reason.
     */
    public static interface OnVidyoEngagementUpdatedListener {
        public void onVidyoEngagementUpdated(EngagementInfo engagementInfo);

        public void onVidyoEngagementUpdatedError(EngagementInfo engagementInfo, RestClientErrorReason engagementError);
    }

    protected static final String LOG_TAG = VidyoEngagementUpdateResponderFragment.class.getName();

    /**
     * Together with UPDATE_ENGAGEMENT_PATH this frames the engagement id, giving
     * /restws/mem/entities/vidyoEngagement/{encryptedId}/updateEngagement.
     */
    private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";
    private static final String UPDATE_ENGAGEMENT_PATH = "/updateEngagement";

    /**
     * These strings serve two roles: keys in the argument Bundle and parameter names in the
     * request Bundle. Renaming one changes what the server receives.
     */
    private static final String APPOINTMENT = "appointment";
    private static final String CONFIRMED_RELATIONSHIP = "confirmedRelationship";
    private static final String CALLBACK = "callback";
    private static final String ENGAGEMENT_TOPIC = "engagementTopic";
    private static final String ENGAGEMENT_TOPIC_IDS = "engagementTopicIds";
    private static final String FEEDBACK_QUESTION = "feedbackQuestion";
    private static final String FEEDBACK_ANSWER = "feedbackAnswer";
    private static final String SHARE_HEALTH_SUMMARY = "shareHealthSummary";
    private static final String TRIAGE_INTAKE_ID = "triageIntakeId";
    private static final String TRIAGE_INTAKE_ANSWERS = "triageIntakeAnswers";
    private static final String DISCLAIMER_IDS = "disclaimerIds";
    private static final String ACCOUNT_KEY = "accountKey";
    private static final String ATTACHED_IMAGE_FILENAME = "attachedImageFilename";
    private static final String ENGAGEMENT_LANGUAGE = "engagementLanguage";

    /**
     * Return a new VidyoEngagementUpdateResponderFragment.
     */
    public static VidyoEngagementUpdateResponderFragment newInstance(Provider provider, EngagementResource engagementResource, Appointment appointment) {
        VidyoEngagementUpdateResponderFragment fragment = new VidyoEngagementUpdateResponderFragment();
        Bundle extras = new Bundle();
        extras.putParcelable(APPOINTMENT, appointment);
        extras.putString(CALLBACK, engagementResource.getPhoneNumber());
        extras.putBoolean(SHARE_HEALTH_SUMMARY, engagementResource.isShareHealthSummary());
        extras.putString(ENGAGEMENT_TOPIC, engagementResource.getOtherTopic());
        // Only the privacy disclaimer is sent, as a one-element array holding its encrypted id.
        String[] disclaimerIds = {engagementResource.getPrivacyDisclaimer().getId().getEncryptedId()};
        extras.putStringArray(DISCLAIMER_IDS, disclaimerIds);
        // Only selected topics are sent. Always stored, even when empty, so sendRequest can call size() on it without a null
        // check.
        ArrayList<String> engagementTopicIds = new ArrayList<String>();
        for (Topic topic : engagementResource.getTopics()) {
            if (topic.isSelected()) {
                engagementTopicIds.add(topic.getId().getEncryptedId());
            }
        }
        extras.putStringArrayList(ENGAGEMENT_TOPIC_IDS, engagementTopicIds);
        Intake triageIntake = engagementResource.getTriageIntake();
        // Both triage keys are stored only when the intake has an id. Otherwise sendRequest finds
        // null for both and leaves triage out of the request.
        if (triageIntake != null && triageIntake.getId() != null) {
            extras.putString(TRIAGE_INTAKE_ID, triageIntake.getId().getEncryptedId());
            extras.putStringArrayList(TRIAGE_INTAKE_ANSWERS, engagementResource.getTriageAnswers());
        }
        extras.putString(ATTACHED_IMAGE_FILENAME, engagementResource.getAttachedImageFilename());
        // Arguments are kept when the fragment is re-created, which is why every value that
        // sendRequest and addRequestDataToEngagementInfo need is read back from here rather than
        // held in fields.
        fragment.setArguments(extras);
        return fragment;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.taldavo.android.member.fragment.RestClientResponderFragment#onActivityCreated
     * (android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The returned listener is discarded. The call makes the cast run now, so an activity that
        // does not implement OnVidyoEngagementUpdatedListener fails with ClassCastException at
        // creation rather than when a reply arrives.
        getListener();
    }

    /**
     * Return the listener for this fragment.
     */
    public OnVidyoEngagementUpdatedListener getListener() {
        return (OnVidyoEngagementUpdatedListener) getActivity();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.taldavo.android.member.fragment.RestClientResponderFragment#handleRestClientResult
     * (int, java.lang.String)
     */
    @Override
    public void handleRestClientResult(int resultCode, String response) {
        // Only 200 counts as success here; any other 2xx status goes to the generic error path
        // below.
        if (resultCode == HttpURLConnection.HTTP_OK) {
            Gson gson = new Gson();
            // The parsed reply is then overwritten with request-side values, so provider,
            // callback, feedback and image filename come from the arguments whatever the JSON
            // held.
            EngagementInfo engagementInfo = gson.fromJson(response, EngagementInfo.class);
            addRequestDataToEngagementInfo(engagementInfo);
            getListener().onVidyoEngagementUpdated(engagementInfo);
        } else if ((resultCode == HttpURLConnection.HTTP_BAD_REQUEST || resultCode == HttpURLConnection.HTTP_GONE) && response != null) {
            // specific errors that may carry an error reason
            Gson gson = new Gson();
            // Only 400 and 410 replies with a body are parsed as RestClientError. When no olcError
            // is found, they fall through to handleRestClientError like any other status.
            RestClientError restClientError = gson.fromJson(response, RestClientError.class);
            if (restClientError != null && restClientError.getOlcError() != null) {
                // No engagement data came back, so a new EngagementInfo carries just the
                // request-side fields to the error callback.
                EngagementInfo engagementInfo = new EngagementInfo();
                RestClientErrorReason engagementError = restClientError.getOlcError();
                addRequestDataToEngagementInfo(engagementInfo);
                getListener().onVidyoEngagementUpdatedError(engagementInfo, engagementError);
            } else {
                // not able to parse error
                handleRestClientError(resultCode, response);
            }
        } else {
            // general error
            handleRestClientError(resultCode, response);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.taldavo.android.member.fragment.RestClientResponderFragment#sendRequest()
     */
    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();

        // retrieve parameters
        final Bundle extras = getArguments();
        // Each value is read back from the arguments set in newInstance, so a re-created fragment
        // sends the same input.
        Appointment appointment = extras.getParcelable(APPOINTMENT);
        String[] disclaimerIds = extras.getStringArray(DISCLAIMER_IDS);
        boolean confirmedRelationship = extras.getBoolean(CONFIRMED_RELATIONSHIP);
        String engagementTopic = extras.getString(ENGAGEMENT_TOPIC);
        ArrayList<String> engagementTopicIds = extras.getStringArrayList(ENGAGEMENT_TOPIC_IDS);
        String callback = extras.getString(CALLBACK);
        String feedbackQuestion = extras.getString(FEEDBACK_QUESTION);
        String feedbackAnswer = extras.getString(FEEDBACK_ANSWER);
        boolean shareHealthSummary = extras.getBoolean(SHARE_HEALTH_SUMMARY);
        String triageIntakeId = extras.getString(TRIAGE_INTAKE_ID);
        ArrayList<String> triageIntakeAnswers = extras.getStringArrayList(TRIAGE_INTAKE_ANSWERS);

        // The account key doubles as the username and the device token as the password for the
        // request.
        String username = memberAppData.getAccountKey();
        String password = memberAppData.getDeviceToken();

        // request parameters
        final Bundle parameters = new Bundle();
        parameters.putString(ACCOUNT_KEY, memberAppData.getAccountKey());
        parameters.putStringArray(DISCLAIMER_IDS, disclaimerIds);
        parameters.putString(ENGAGEMENT_TOPIC, engagementTopic);
        // toArray fills this presized array and returns it, turning the list into the String[] the
        // parameters Bundle stores. An empty topic selection yields an empty array.
        String[] engagementTopicIdArray = new String[engagementTopicIds.size()];
        parameters.putStringArray(ENGAGEMENT_TOPIC_IDS, engagementTopicIds.toArray(engagementTopicIdArray));
        parameters.putBoolean(CONFIRMED_RELATIONSHIP, confirmedRelationship);
        parameters.putString(CALLBACK, callback);
        parameters.putString(FEEDBACK_QUESTION, feedbackQuestion);
        parameters.putString(FEEDBACK_ANSWER, feedbackAnswer);
        parameters.putBoolean(SHARE_HEALTH_SUMMARY, shareHealthSummary);
        // The stored language key starts with MemberAppData.LANGUAGE_KEY_PREFIX. The prefix is cut
        // off and only the remainder is sent. Nothing is sent when the key is null or empty.
        String language = memberAppData.getLanguageKey(true);
        if (!TextUtils.isEmpty(language)) {
            language = language.substring(MemberAppData.LANGUAGE_KEY_PREFIX.length());
            parameters.putString(ENGAGEMENT_LANGUAGE, language);
        }
        parameters.putString(ENGAGEMENT_TOPIC, engagementTopic);
        // Triage parameters are added only as a pair; if either value is missing, neither is sent.
        if (triageIntakeId != null && triageIntakeAnswers != null) {
            parameters.putString(TRIAGE_INTAKE_ID, triageIntakeId);
            String[] triageIntakeAnswersArray = new String[triageIntakeAnswers.size()];
            parameters.putStringArray(TRIAGE_INTAKE_ANSWERS, (triageIntakeAnswers.toArray(triageIntakeAnswersArray)));
        }

        StringBuilder path = new StringBuilder(VIDYO_ENGAGEMENT_PATH);
        // The engagement id comes from the stored appointment, not from the EngagementResource.
        path.append(appointment.getEngagementId().getEncryptedId()).append(UPDATE_ENGAGEMENT_PATH);

        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path.toString(), RestClientService.POST, username, password,
                parameters);
    }

    /**
     * Set provider, shareHealthSummary, callback, feedbackQuestion, feedbackAnswer and attachedImageFilename into engagementInfo.
     */
    private void addRequestDataToEngagementInfo(EngagementInfo engagementInfo) {
        // Reads the same arguments that sendRequest uses, so the success and error callbacks both
        // describe what was submitted.
        Bundle extras = getArguments();
        Appointment appointment = extras.getParcelable(APPOINTMENT);
        // The provider is taken from the stored appointment.
        Provider provider = appointment.getProvider();
        boolean shareHealthSummary = extras.getBoolean(SHARE_HEALTH_SUMMARY);
        String callback = extras.getString(CALLBACK);
        String feedbackQuestion = extras.getString(FEEDBACK_QUESTION);
        String feedbackAnswer = extras.getString(FEEDBACK_ANSWER);
        String attachedImageFilename = extras.getString(ATTACHED_IMAGE_FILENAME);

        engagementInfo.setProvider(provider);
        engagementInfo.setShareHealthSummary(shareHealthSummary);
        engagementInfo.setCallback(callback);
        engagementInfo.setFeedbackQuestion(feedbackQuestion);
        engagementInfo.setFeedbackAnswer(feedbackAnswer);
        engagementInfo.setAttachedImageFilename(attachedImageFilename);
    }
}
