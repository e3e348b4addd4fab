/*
 * Asks the video portal to join a conference by posting a SOAP JoinConferenceRequest, then tells
 * the host activity whether it succeeded. newInstance stores the VidyoInfo and conference id as
 * arguments. sendRequest builds the service URL, a Basic authorization value and the XML envelope
 * from them, and passes all three to requestData from SoapClientResponderFragment.
 * handleRestClientResult then maps the status to one of the two listener callbacks.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import com.taldavo.android.member.entities.VidyoInfo;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.LogUtil;

import java.net.HttpURLConnection;

/**
 * Background task to trigger a vidyo join conference
 */
public class VidyoJoinConferenceResponderFragment extends SoapClientResponderFragment {

    /**
     * Implemented by the host activity. The error callback receives the raw HTTP status and
     * response text, without parsing.
     */
    public static interface OnVidyoJoinConferenceUpdatedListener {
        public void onVidyoJoinConferenceUpdated();

        public void onVidyoJoinConferenceError(int vidyoJoinConferenceErrorCode, String vidyoErrorMessage);
    }

    private static final String LOG_TAG = VidyoJoinConferenceResponderFragment.class.getName();

    private static final String VIDYO_INFO = "vidyoInfo";
    private static final String VIDYO_REQUEST_EID = "vidyoRequestEid";

    /**
     * Return a new VidyoJoinConferenceResponderFragment.
     */
    public static VidyoJoinConferenceResponderFragment newInstance(VidyoInfo vidyoInfo, String vidyoRequestEid) {
        VidyoJoinConferenceResponderFragment fragment = new VidyoJoinConferenceResponderFragment();
        Bundle extras = new Bundle();
        extras.putParcelable(VIDYO_INFO, vidyoInfo);
        extras.putString(VIDYO_REQUEST_EID, vidyoRequestEid);
        fragment.setArguments(extras);
        return fragment;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.taldavo.android.member.fragment.SoapClientResponderFragment#onActivityCreated
     * (android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The result is discarded. The cast runs early, so a host activity lacking
        // OnVidyoJoinConferenceUpdatedListener fails at creation instead of on the reply.
        getListener();
    }

    /**
     * Return the listener for this fragment.
     */
    public OnVidyoJoinConferenceUpdatedListener getListener() {
        return (OnVidyoJoinConferenceUpdatedListener) getActivity();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.taldavo.android.member.fragment.SoapClientResponderFragment#handleRestClientResult
     * (int, java.lang.String)
     */
    @Override
    public void handleRestClientResult(int resultCode, String response) {
        // a 200 is returned on success
        if (resultCode == HttpURLConnection.HTTP_OK) {
            getListener().onVidyoJoinConferenceUpdated();
        } else {
            // Every non-200 status is logged and then sent straight to the listener; there is no
            // handleRestClientError fallback here.
            LogUtil.e(LOG_TAG, "Error, code and result: " + resultCode + ", " + response);
            getListener().onVidyoJoinConferenceError(resultCode, response);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.taldavo.android.member.fragment.SoapClientResponderFragment#sendRequest()
     */
    @Override
    public void sendRequest() {
        final Bundle extras = getArguments();
        VidyoInfo vidyoInfo = (VidyoInfo) extras.get(VIDYO_INFO);
        String vidyoRequestEid = extras.getString(VIDYO_REQUEST_EID);

        // The service URL is the portal host with /v1_1/VidyoPortalUserService/ appended. The
        // operation name joinConference is passed separately as the second requestData argument.
        StringBuilder urlBuilder = new StringBuilder(vidyoInfo.getVidyoHost())
                .append("/v1_1/VidyoPortalUserService/");
        // The credentials are already encoded in VidyoInfo, so only the Basic scheme prefix is
        // added.
        StringBuilder authTokenBuilder = new StringBuilder("Basic ").append(vidyoInfo.getEncodedUsernamePassword());
        // the conference id is escaped so it cannot alter the SOAP envelope
        StringBuilder requestBodyBuilder = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v1=\"http://portal.vidyo.com/user/v1_1\"><env:Body><v1:JoinConferenceRequest><v1:conferenceID>")
                .append(TextUtils.htmlEncode(String.valueOf(vidyoRequestEid))).append("</v1:conferenceID></v1:JoinConferenceRequest></env:Body></env:Envelope>");

        requestData(urlBuilder.toString(), "joinConference", requestBodyBuilder.toString(), authTokenBuilder.toString(),
                RestClientService.POST, null);
    }
}
