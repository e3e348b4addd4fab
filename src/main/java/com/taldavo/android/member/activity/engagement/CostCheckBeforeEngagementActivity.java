/*
 * Checks the cost of a visit before it starts and returns the result to the caller. The activity
 * reads an EngagementInfo extra and hosts a fragment that, from its onCreate until its onDestroy,
 * posts a message every 10 seconds to a MessageHandler. For each message the handler adds a
 * headless EDICheckResponderFragment that asks for the cost status. The activity implements the
 * status listener. A FINISHED status copies the cost fields into engagementInfo and ends with
 * RESULT_OK and that object. PROCESSING keeps polling, and any other status ends with
 * RESULT_CANCELED. The Cancel button adds a CancelEDICheckResponderFragment through the same
 * handler.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.billing.X12EligibilityStatus;
import com.taldavo.android.member.entities.member.EDIStatusResponse;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.CancelEDICheckResponderFragment;
import com.taldavo.android.member.fragment.EDICheckResponderFragment;
import com.taldavo.android.member.util.LogUtil;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Facilitator for getting EDI (payer cost) information before engaging in a visit
 */
public class CostCheckBeforeEngagementActivity extends BaseApplicationFragmentActivity implements
        CancelEDICheckResponderFragment.OnCancelEDICheckListener,
        EDICheckResponderFragment.OnEDIStatusCheckListener {

    protected static final String  LOG_TAG            = CostCheckBeforeEngagementActivity.class.getName();
    /**
     * One key names the launch extra, the fragment argument and the result extra, so all three
     * must keep using it.
     */
    private static final   String ENGAGEMENT_INFO    = "engagementInfo";

    /**
     * Read from the launch intent in onCreate, filled in when the status is FINISHED, and sent
     * back as the result.
     */
    private EngagementInfo          engagementInfo;

    /**
     * Creates an intent to be used when {@code CostCheckBeforeEngagementActivity} is run.
     *
     * @param context an app Context
     * @return An intent used to start this activity
     */
    public static Intent makeIntent(Context context, EngagementInfo engagementInfo) {
        Intent intent = new Intent(context, CostCheckBeforeEngagementActivity.class);
        intent.putExtra(ENGAGEMENT_INFO, engagementInfo);

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }
        Intent  intent = getIntent();

        engagementInfo = intent.getParcelableExtra(ENGAGEMENT_INFO);

        // The fragment is added only on first creation. After a restore the fragment manager
        // brings back the existing one, and adding another would start a second polling timer.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment fragment = new CostCheckBeforeEngagementFragment();
            // Passing the intent extras as arguments lets the fragment read engagementInfo under
            // the same ENGAGEMENT_INFO key.
            fragment.setArguments(intent.getExtras());
            ft.add(android.R.id.content, fragment);
            ft.commit();
        }
    }

    @Override
    public void onEDIStatusCheck(EDIStatusResponse statusResponse) {
        // This is the fragment added to the content container in onCreate; both the FINISHED
        // branch and the fallback branch use it to stop the timer.
        CostCheckBeforeEngagementFragment costCheckFragment = (CostCheckBeforeEngagementFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);

        String costCalculationStatus = statusResponse.getCostCalculationStatus();
        final String engagementCost = statusResponse.getEngagementCost();
        final boolean zeroCostEngagement = statusResponse.isZeroCostEngagement();
        final boolean transferCostChanged = statusResponse.isTransferCostChanged();
        final String couponCode = statusResponse.getCouponCode();

        LogUtil.d(LOG_TAG, "Cost calculation status returned as '" + costCalculationStatus +"'");

        // Three outcomes: FINISHED ends with a result, PROCESSING waits for the next poll, and
        // anything else, null included, cancels.
        if (costCalculationStatus != null && costCalculationStatus.equals("FINISHED")) {

            // The timer is stopped before finishing so no more status requests go out after the
            // result is set.
            costCheckFragment.killCostPollingTimer();

            LogUtil.d(LOG_TAG, "Engagement cost is '" + engagementCost +"'");
            // The cost arrives as a string and must parse as a number, so "49.00" is stored as
            // 49.0.
            engagementInfo.setEngagementCost(Double.parseDouble(engagementCost));
            engagementInfo.setZeroCostEngagement(zeroCostEngagement);
            engagementInfo.setCouponCode(couponCode);
            engagementInfo.setTransferCostChanged(transferCostChanged);

            String eligRequestStatus = statusResponse.getEligRequestStatus();
            // An empty or null eligibility status is not copied. The error text is copied only for
            // the request-validation status, but it is logged in every case.
            if (eligRequestStatus != null && !eligRequestStatus.equals("")) {
                engagementInfo.setEligRequestStatus(eligRequestStatus);
                if(eligRequestStatus.equals(X12EligibilityStatus.REQUEST_VALIDATION_RESPONSE.toString())) {
                    engagementInfo.setEligRequestError(statusResponse.getEligRequestError());
                }
                LogUtil.d(LOG_TAG, "EDI returned status of '" + eligRequestStatus +" with an error of " + statusResponse.getEligRequestError());
            }

            Intent intent = new Intent();
            intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
            setResult(RESULT_OK, intent);
            finish();
        }
        else if (costCalculationStatus != null && costCalculationStatus.equals("PROCESSING")) {
            // Keep polling...
        }
        else { // Anything else (like CANCELLED)
            // No result intent is set, so the caller gets RESULT_CANCELED with no engagement data.
            costCheckFragment.killCostPollingTimer();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onCancelEDICheck(boolean isCancelled) {
        // This callback only logs. The activity ends later, in onEDIStatusCheck, when a status
        // other than FINISHED or PROCESSING comes in.
        LogUtil.i(LOG_TAG, "EDI check cancelled by member on server.");
    }

    /**
     * Fragment to show in order to gather the EDI status for a single engagement
     */
    public static class CostCheckBeforeEngagementFragment extends Fragment {


        /**
         * Message codes read by MessageHandler.handleMessage: 0 polls the status and 1 sends the
         * cancel request.
         */
        public final static int     GET_COST_STATUS = 0;
        public final static int     CANCEL_COST_POLLING = 1;
        /**
         * Milliseconds between polls, so one request every 10 seconds.
         */
        final  long pollingInterval = 10000;
        /**
         * The Handler is built on the thread that creates the fragment. Messages posted from the
         * Timer thread are therefore handled there, and the fragment transactions run on that
         * thread.
         */
        Handler message_handler = new MessageHandler(this);
        Timer   costPollingTimer;
        EngagementInfo engagementInfo;

        public CostCheckBeforeEngagementFragment() { }

        public static CostCheckBeforeEngagementFragment newInstance(EngagementInfo engagementInfo) {
            CostCheckBeforeEngagementFragment fragment = new CostCheckBeforeEngagementFragment();
            Bundle args = new Bundle();
            args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            engagementInfo = getArguments().getParcelable(ENGAGEMENT_INFO);
            // Polling starts in onCreate rather than onCreateView, so it covers the fragment's
            // whole life until onDestroy stops it.
            startCostPollingTimer();
        }

        @Override
        public void onDestroy() {
            killCostPollingTimer();
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View  v = inflater.inflate(R.layout.edi_check_fragment, container, false);

            TextView ediCheckTextView = (TextView)v.findViewById(R.id.ediCheckLabel);
            // The label is the transfer message with the provider's first and last name for a
            // quick transfer, the dependent message when a dependent id is set, and otherwise the
            // default message.
            if (engagementInfo.isQuickTransfer()) {
                final Provider  provider = engagementInfo.getProvider();
                ediCheckTextView.setText(getString(R.string.provider_now_transferring, provider.getFirstName(), provider.getLastName()));
            }
            else if (engagementInfo.getDependentId() != null) {
                ediCheckTextView.setText(R.string.retrieving_costs_dependent_message);
            }
            else {
                ediCheckTextView.setText(R.string.retrieving_costs_message);
            }

            ProgressBar progressBar = (ProgressBar)v.findViewById(R.id.progressBar1);
            progressBar.setIndeterminate(true);

            final Button btnCancel = (Button)v.findViewById(R.id.btnEdiCheckCancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button is disabled before the message is sent, so repeated taps cannot
                    // queue more than one cancel request.
                    btnCancel.setEnabled(false);
                    message_handler.sendEmptyMessage(CANCEL_COST_POLLING);
                }
            });

            return v;
        }

        /**
         * Gather the estimated cost of this visit before engaging
         */
        public void requestCostStatus() {

            // A timer message can arrive after the fragment is detached, when getActivity returns
            // null; that poll is then skipped.
            if (getActivity() != null) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                EDICheckResponderFragment responder = EDICheckResponderFragment.newInstance(engagementInfo);
                // The responder is added without a container, only under a tag, so it has no view.
                ft.add(responder, "EDICheckResponderFragment");
                // The timer can fire after the activity has saved its state, and a plain commit
                // would then throw IllegalStateException.
                ft.commitAllowingStateLoss();
            }
        }

        /**
         * Asks the server to cancel the cost check for this engagement.
         */
        public void sendCancelCostCheck() {
            FragmentManager  fm =  getActivity().getSupportFragmentManager();
            FragmentTransaction ft =  fm.beginTransaction();
            CancelEDICheckResponderFragment responder = CancelEDICheckResponderFragment.newInstance(engagementInfo);
            ft.add(responder, "CancelEDICheckResponderFragment");
            ft.commit();
        }

        /**
         * Start a timer to asynchronously check the status of the payment (and get the cost).
         */
        private void startCostPollingTimer() {

            // Any running timer is stopped first, so at most one polling task exists.
            if (costPollingTimer != null)
                killCostPollingTimer();

            LogUtil.i(LOG_TAG, "Starting the EDI Polling Timer.");

            costPollingTimer = new Timer();
            // With an initial delay of 0, the first request goes out at once and then one every
            // pollingInterval: at 0, 10 and 20 seconds.
            costPollingTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Query the server for the visit cost.
                    message_handler.sendEmptyMessage(GET_COST_STATUS);
                }
            }, 0, pollingInterval);

        }

        /**
         * Stop polling the status of the visit cost calculation
         */
        public void killCostPollingTimer() {
            LogUtil.i(LOG_TAG, "Killing the EDI Polling Timer.");

            if (costPollingTimer != null) {
                // cancel stops future runs, and purge drops the cancelled task. Setting the field
                // to null lets killCostPollingTimer and startCostPollingTimer be called again
                // without harm, for example from both onEDIStatusCheck and onDestroy.
                costPollingTimer.cancel();
                costPollingTimer.purge();
                costPollingTimer = null;
            }
        }

    }
    /**
     * Handler used by the fragment to get a progress update every <i>n</i> seconds.
     */
    public static class MessageHandler extends Handler {

        /**
         * A weak reference keeps queued messages from holding a destroyed fragment. Once it has
         * been collected, messages are dropped.
         */
        private final WeakReference<CostCheckBeforeEngagementFragment> fragmentReference;


        public MessageHandler(CostCheckBeforeEngagementFragment fragment) {
            fragmentReference = new WeakReference<CostCheckBeforeEngagementFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {

            final CostCheckBeforeEngagementFragment fragment = fragmentReference.get();

            // Codes other than the two constants are ignored.
            switch(msg.what) {
                case CostCheckBeforeEngagementFragment.GET_COST_STATUS:
                    if (fragment != null) {
                        fragment.requestCostStatus();
                    }
                    break;
                case CostCheckBeforeEngagementFragment.CANCEL_COST_POLLING:
                    if (fragment != null) {
                        fragment.sendCancelCostCheck();
                    }
                    break;
            }

        }
    }

}
