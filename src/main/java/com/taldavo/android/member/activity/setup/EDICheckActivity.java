/*
 * Runs a server eligibility check and reports back to the activity that started it. onCreate adds
 * a fragment with no view, only on first creation, and passes it the id of the EligibilityRequest
 * extra. The fragment sends a PUT to that request's run path. A 200 or 204 calls
 * onEligibilityRequestRun, which returns RESULT_OK with the caller's own extras and finishes; any
 * other status goes to handleRestClientError.
 */
package com.taldavo.android.member.activity.setup;

import android.content.Intent;
import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.EligibilityRequest;
import com.taldavo.android.member.fragment.RestClientResponderFragment;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

/**
 * Runs the eligibility check that the server asked for before it saves a health plan, and returns
 * RESULT_OK with the request and the subscription once the check is done.
 */
public class EDICheckActivity extends BaseApplicationFragmentActivity {

    /**
     * The caller must put an EligibilityRequest under this key, because onCreate reads its id
     * without checking for null.
     */
    private static final String ELIGIBILITY_REQUEST = "eligibilityRequest";
    private static final String SUBSCRIPTION = "subscription";
    private static final String RUN_ELIGIBILITY_REQUEST_TAG = "RunEligibilityRequestResponderFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edi_check);
        // On recreation the fragment manager keeps the fragment, so the request is not added or
        // sent a second time.
        if (savedInstanceState == null) {
            EligibilityRequest eligibilityRequest = getIntent().getParcelableExtra(ELIGIBILITY_REQUEST);
            getSupportFragmentManager().beginTransaction()
                    .add(RunEligibilityRequestResponderFragment.newInstance(eligibilityRequest.getEligibilityRequestId()),
                            RUN_ELIGIBILITY_REQUEST_TAG).commit();
        }
    }

    void onEligibilityRequestRun() {
        // putExtras(Intent) copies every extra of the launching intent into the result, so the
        // caller gets back exactly what it sent, such as the request and the subscription.
        setResult(RESULT_OK, new Intent().putExtras(getIntent()));
        finish();
    }

    /**
     * Runs an eligibility request on the server.
     */
    public static class RunEligibilityRequestResponderFragment extends RestClientResponderFragment {

        private static final String ELIGIBILITY_REQUEST_PATH = "/restws/mem/entities/eligibilityRequest/";
        private static final String ELIGIBILITY_REQUEST_ID = "eligibilityRequestId";

        static RunEligibilityRequestResponderFragment newInstance(String eligibilityRequestId) {
            RunEligibilityRequestResponderFragment fragment = new RunEligibilityRequestResponderFragment();
            Bundle args = new Bundle();
            args.putString(ELIGIBILITY_REQUEST_ID, eligibilityRequestId);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void handleRestClientResult(int httpStatus, String data) {
            // A 204 has no content and counts as success too, because the body is never read on
            // success.
            if (httpStatus == 200 || httpStatus == 204) {
                ((EDICheckActivity) getActivity()).onEligibilityRequestRun();
            } else {
                handleRestClientError(httpStatus, data);
            }
        }

        @Override
        public void sendRequest() {
            MemberAppData memberAppData = MemberAppData.getInstance();
            // For an id X the path becomes /restws/mem/entities/eligibilityRequest/X/run.
            String path = ELIGIBILITY_REQUEST_PATH + getArguments().getString(ELIGIBILITY_REQUEST_ID) + "/run";
            // A PUT with no body; the id in the path is enough to run the request.
            requestData(Utils.getOnlineCareBaseUrl(getActivity()), path, RestClientService.PUT, memberAppData.getAccountKey(),
                    memberAppData.getDeviceToken(), null);
        }
    }
}
