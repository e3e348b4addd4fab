/*
 * Starts an existing video engagement by sending a multipart PUT to that engagement's start path,
 * then reports the outcome to the host activity. newInstance stores the EngagementInfo in the
 * fragment arguments. sendRequest reads it from there to build the path and form fields, and
 * handleRestClientResult reads it again so each listener callback receives it. A 204 reply counts
 * as success. For 400 and 410 replies the body is parsed as a RestClientError, and only chosen
 * reasons go to the listener's error callback. Every other case goes to the inherited
 * handleRestClientError.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

public class StartVidyoEngagementResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = StartVidyoEngagementResponderFragment.class.getName();

    private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";
    private static final String START_ENGAGEMENT_PATH = "/startEngagement";

    private static final String ENGAGEMENT_INFO = "engagementInfo";

    private static final String SHARE_HEALTH_SUMMARY = "shareHealthSummary";
    private static final String ATTACHED_IMAGE = "attachedImage";
    private static final String CVV_CODE = "cvvCode";

    OnStartVidyoEngagementListener listener;

    public interface OnStartVidyoEngagementListener {
        void onStartVidyoEngagement(EngagementInfo engagementInfo);

        void onStartVidyoEngagementError(EngagementInfo engagementInfo, RestClientErrorReason errorReason);
    }

    /**
     * Keeps the engagement in the arguments Bundle rather than in a field, so both sendRequest and
     * the result handler read the same value, and it is kept if Android recreates the fragment.
     */
    public static StartVidyoEngagementResponderFragment newInstance(EngagementInfo engagementInfo) {
        final StartVidyoEngagementResponderFragment fragment = new StartVidyoEngagementResponderFragment();

        Bundle args = new Bundle();
        args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Calls getListener only for its cast, so a host activity that does not implement
     * OnStartVidyoEngagementListener fails here with a ClassCastException.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get a reference to the parent activity.
        getListener();
    }

    public OnStartVidyoEngagementListener getListener() {
        return (OnStartVidyoEngagementListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int resultCode, String jsonResult) {

        // Read once before branching, so the success callback and the error callbacks both get the
        // EngagementInfo that was sent.
        EngagementInfo engagementInfo = getArguments().getParcelable(ENGAGEMENT_INFO);
        // 204 carries no body, so nothing is parsed on success.
        if (resultCode == 204) {
            getListener().onStartVidyoEngagement(engagementInfo);

        } else if (resultCode == 400 && jsonResult != null) {
            Gson gson = new Gson();
            // If Gson gives null here, the reply falls through to the generic error handling in
            // the outer else.
            RestClientError restClientError = gson.fromJson(jsonResult, RestClientError.class);
            if (restClientError != null) {
                // The three credit-card reasons reach the listener unchanged, for example
                // CREDIT_CARD_INCORRECT_CVV.
                if (RestClientErrorReason.CREDIT_CARD_INCORRECT_CVV == restClientError.getOlcError()
                        || RestClientErrorReason.CREDIT_CARD_DECLINED_ERROR == restClientError.getOlcError()
                        || RestClientErrorReason.CREDIT_CARD_RESIDENCY_CHECK_FAILED == restClientError.getOlcError()) {
                    getListener().onStartVidyoEngagementError(engagementInfo, restClientError.getOlcError());

                } else if(RestClientErrorReason.ENG_GENERIC_FAILURE == restClientError.getOlcError()
                        && restClientError.getMessage() != null
                        && restClientError.getMessage().contains("DeclinedBillingTransactionException")) {
                    // A generic failure whose message contains
                    // "DeclinedBillingTransactionException" is reported as
                    // CREDIT_CARD_DECLINED_ERROR. For example, olcError ENG_GENERIC_FAILURE with
                    // that text in the message gives the listener the same reason as a direct
                    // decline.
                    getListener().onStartVidyoEngagementError(engagementInfo, RestClientErrorReason.CREDIT_CARD_DECLINED_ERROR);

                } else {
                    handleRestClientError(resultCode, jsonResult);
                }
            } else {
                handleRestClientError(resultCode, jsonResult);
            }
        } else if (resultCode == 410 && jsonResult != null) {
            Gson gson = new Gson();
            RestClientError restClientError = gson.fromJson(jsonResult, RestClientError.class);
            if (restClientError != null) {
                // Only these three reasons are passed to the listener for a 410 reply; any other goes
                // to the generic error handling.
                if (RestClientErrorReason.ENG_EXPIRED == restClientError.getOlcError()
                        || RestClientErrorReason.ENG_INVALID_DISPOSITION == restClientError.getOlcError()
                        || RestClientErrorReason.MATCHMAKER_NO_TICKET_AVAILABLE == restClientError.getOlcError()) {
                    getListener().onStartVidyoEngagementError(engagementInfo, restClientError.getOlcError());
                } else {
                    handleRestClientError(resultCode, jsonResult);
                }
            } else {
                handleRestClientError(resultCode, jsonResult);
            }
        } else {
            // Covers every other status code, and also a 400 or 410 reply with a null body.
            handleRestClientError(resultCode, jsonResult);
        }
    }

    @Override
    public void sendRequest() {
        final EngagementInfo engagementInfo = getArguments().getParcelable(ENGAGEMENT_INFO);

        MemberAppData memberData = MemberAppData.getInstance();
        // The account key and device token act as the user name and password that requestData
        // receives.
        String userName = memberData.getAccountKey();
        String userPassword = memberData.getDeviceToken();

        // The engagement must already have an id, because this path is built from its encrypted
        // form.
        String engagementId = engagementInfo.getEngagementId().getEncryptedId();

        // For an encrypted id "X1" this gives
        // "/restws/mem/entities/vidyoEngagement/X1/startEngagement".
        String putStartEngangmentPath = VIDYO_ENGAGEMENT_PATH + engagementId + START_ENGAGEMENT_PATH;

        // Form fields sent with the PUT_MULTIPART request: the health-summary sharing flag, the
        // attached image filename and the CVV code. All three are taken from the same
        // EngagementInfo.
        Bundle bundle = new Bundle();
        bundle.putBoolean(SHARE_HEALTH_SUMMARY, engagementInfo.isShareHealthSummary());
        bundle.putString(ATTACHED_IMAGE, engagementInfo.getAttachedImageFilename());
        bundle.putString(CVV_CODE, engagementInfo.getCvvCode());

        // Call the request
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), putStartEngangmentPath, RestClientService.PUT_MULTIPART, userName, userPassword, bundle);
    }
}
