/*
 * Fetches the wrap-up information for an engagement with an authenticated GET and hands the parsed
 * WrapUp to the host activity. newInstance stores the EngagementInfo. sendRequest reads its
 * encrypted engagement id to build the path and calls requestData with the account key and device
 * token. handleRestClientResult parses a 200 reply with Gson and sends anything else to
 * handleRestClientError.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.WrapUp;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;

/**
 * Background task used to retrieve the wrap up information for the engagement.
 */
public class WrapUpInfoResponderFragment extends RestClientResponderFragment {

    public static interface OnWrapUpInfoUpdatedListener {
        public void onWrapUpInfoUpdated(WrapUp wrapUp);
    }

    /**
     * The encrypted id goes between these two parts, giving
     * /restws/mem/entities/engagement/{encryptedId}/wrapUp/ with a trailing slash.
     */
    private static final String ENGAGEMENT_PATH = "/restws/mem/entities/engagement/";
    private static final String WRAP_UP_PATH = "/wrapUp/";

    private static final String ENGAGEMENT_INFO = "engagementInfo";

    /**
     * Return a new WrapUpInfoResponderFragment.
     */
    public static WrapUpInfoResponderFragment newInstance(EngagementInfo engagementInfo) {
        WrapUpInfoResponderFragment fragment = new WrapUpInfoResponderFragment();
        Bundle extras = new Bundle();
        extras.putParcelable(ENGAGEMENT_INFO, engagementInfo);
        fragment.setArguments(extras);
        return fragment;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.taldavo.android.member.fragment.RestClientResponderFragment#onActivityCreated(
     * android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Forces the listener cast at creation, so a host activity that does not implement
        // OnWrapUpInfoUpdatedListener fails early.
        getListener();
    }

    /**
     * Return the listener for this fragment.
     */
    public OnWrapUpInfoUpdatedListener getListener() {
        return (OnWrapUpInfoUpdatedListener) getActivity();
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
        // Both a 200 status and a non-null body are required. A 200 with no body goes to
        // handleRestClientError like any failure.
        if (resultCode == HttpURLConnection.HTTP_OK && response != null) {
            Gson gson = new Gson();
            WrapUp wrapUp = gson.fromJson(response, WrapUp.class);
            getListener().onWrapUpInfoUpdated(wrapUp);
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

        // The account key serves as the username and the device token as the password.
        String username = memberAppData.getAccountKey();
        String password = memberAppData.getDeviceToken();

        StringBuilder path = new StringBuilder(ENGAGEMENT_PATH);
        path.append(engagementInfo.getEngagementId().getEncryptedId());
        path.append(WRAP_UP_PATH);

        // No request parameters are sent; the engagement is identified only by the path.
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path.toString(), RestClientService.GET, username, password, null);
    }
}
