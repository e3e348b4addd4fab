/*
 * Asks the server to email the engagement's conversation report to a given address, then tells the
 * host activity when the request succeeds. newInstance stores the EngagementInfo and the address
 * as arguments. sendRequest builds the engagement path, puts the address in an email parameter and
 * sends a PUT with the account key and device token as credentials. handleRestClientResult reports
 * a 200 to the listener and passes any other status to handleRestClientError.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

import java.net.HttpURLConnection;

/**
 * Background task used to indicate the email should be sent to the provided address.
 */
public class WrapUpSendEmailResponderFragment extends RestClientResponderFragment {

    public static interface OnWrapUpEmailSentListener {
        /**
         * Called only on success, so the resultCode passed from this class is always 200. Failures
         * never reach this listener from here.
         */
        public void OnWrapUpEmailSent(int resultCode);
    }

    private static final String ENGAGEMENT_PATH = "/restws/mem/entities/engagement/";
    /**
     * The encrypted id goes between the two parts, giving
     * /restws/mem/entities/engagement/{encryptedId}/emailConversationReport/.
     */
    private static final String EMAIL_CONVERSATION_REPORT_PATH = "/emailConversationReport/";

    /**
     * Used only as an argument key. The request itself names the address parameter email, not
     * toEmailAddress.
     */
    private static final String TO_EMAIL_ADDRESS = "toEmailAddress";
    private static final String ENGAGEMENT_INFO = "engagementInfo";

    /**
     * Return a new WrapUpSendEmailResponderFragment.
     */
    public static WrapUpSendEmailResponderFragment newInstance(EngagementInfo engagementInfo, String toEmailAddress) {
        WrapUpSendEmailResponderFragment fragment = new WrapUpSendEmailResponderFragment();
        Bundle extras = new Bundle();
        extras.putParcelable(ENGAGEMENT_INFO, engagementInfo);
        extras.putString(TO_EMAIL_ADDRESS, toEmailAddress);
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
        // Forces the listener cast early, so a host activity that does not implement
        // OnWrapUpEmailSentListener fails at creation.
        getListener();
    }

    /**
     * Return the listener for this fragment.
     */
    public OnWrapUpEmailSentListener getListener() {
        return (OnWrapUpEmailSentListener) getActivity();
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
        // Success depends only on the status. Unlike the wrap-up fetch, an empty body is accepted
        // because nothing is parsed.
        if (resultCode == HttpURLConnection.HTTP_OK) {
            getListener().OnWrapUpEmailSent(resultCode);
        } else {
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
        final Bundle extras = getArguments();
        EngagementInfo engagementInfo = extras.getParcelable(ENGAGEMENT_INFO);
        String toEmailAddress = extras.getString(TO_EMAIL_ADDRESS);

        String username = memberAppData.getAccountKey();
        String password = memberAppData.getDeviceToken();

        StringBuilder path = new StringBuilder(ENGAGEMENT_PATH);
        path.append(engagementInfo.getEngagementId().getEncryptedId());
        path.append(EMAIL_CONVERSATION_REPORT_PATH);

        // request parameters
        final Bundle parameters = new Bundle();
        parameters.putString("email", toEmailAddress);

        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path.toString(), RestClientService.PUT, username, password,
                parameters);
    }
}
