/*
 * Tells the server that the video part of an engagement failed, by sending a plain PUT with no
 * body to the engagement's engVidyoFailed path. When the server answers 204, it notifies the host
 * activity. newInstance stores the EngagementInfo in the arguments, and sendRequest reads it back
 * to build the path.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

public class VidyoEngagementFailureResponderFragment extends RestClientResponderFragment {

    private static final String ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";

    private static final String ENGAGEMENT_FAILURE_PATH = "/engVidyoFailed";

    private static final String ENGAGEMENT_INFO = "engagementInfo";

    public interface OnVidyoEngagementFailureCompleteListener {
        void onVidyoEngagementFailureComplete();
    }

    public static VidyoEngagementFailureResponderFragment newInstance(EngagementInfo engagementInfo) {
        final VidyoEngagementFailureResponderFragment fragment = new VidyoEngagementFailureResponderFragment();

        Bundle args = new Bundle();
        args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Calls getListener only for its cast, so a host activity that does not implement the listener
     * interface fails here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get a reference to the parent activity.
        getListener();
    }

    public OnVidyoEngagementFailureCompleteListener getListener() {
        return (OnVidyoEngagementFailureCompleteListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int resultCode, String jsonResult) {

        // Only 204 triggers a callback. Any other code gets no callback here and is not passed to
        // handleRestClientError.
        if (resultCode == 204) {
            getListener().onVidyoEngagementFailureComplete();
        }
    }

    @Override
    public void sendRequest() {

        MemberAppData memberData = MemberAppData.getInstance();

        final EngagementInfo engagementInfo = getArguments().getParcelable(ENGAGEMENT_INFO);

        String userName = memberData.getAccountKey();
        String userPassword = memberData.getDeviceToken();

        String encryptedEngagementId = engagementInfo.getEngagementId().getEncryptedId();

        // For an encrypted id "X1" this gives
        // "/restws/mem/entities/vidyoEngagement/X1/engVidyoFailed". The request is a PUT with null
        // form data.
        String engagementPath = ENGAGEMENT_PATH + encryptedEngagementId + ENGAGEMENT_FAILURE_PATH;

        // Call the request
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), engagementPath, RestClientService.PUT, userName, userPassword, null);


    }
}
