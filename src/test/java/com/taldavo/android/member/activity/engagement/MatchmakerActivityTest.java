/*
 * Drives an on-demand visit from the practices home through the intake into MatchmakerActivity,
 * then steers the fake server's matchmaker to accept, decline or expire the request. search
 * performs the whole walk and taps the chosen mode button. awaitPolls then waits in real time
 * until the activity's own timer has called the status path the wanted number of times. Each test
 * checks what the screen shows after a given poll count, so the counts passed to awaitPolls set
 * the order in which server changes are seen.
 */
package com.taldavo.android.member.activity.engagement;

import android.support.v4.app.ListFragment;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavo.android.member.AppTest;
import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.LoginActivityTest;
import com.taldavo.android.member.activity.providers.MatchmakerIntroActivity;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.host.AppHost;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The on-demand visit, from the home's on-demand row: the matchmaker finds the first available provider.
 */
public class MatchmakerActivityTest extends AppTest {

    /**
     * The status path whose call count in the fake server measures the matchmaker's progress.
     */
    private static final String STATUS = "/restws/mem/commands/matchmakerCommand/matchmakerStatus";

    /** From the on-demand row through the intake to the matchmaker, searching in the given mode. */
    private MatchmakerActivity search(int modeButton) {
        LoginActivityTest.logInToHome("jane.doe@example.com", "Secret#2024");
        ShowPracticeProvidersActivity home = AppHost.openNext();
        ((ListFragment) home.getSupportFragmentManager().findFragmentById(R.id.practices)).getListView().performItemClick(null, 0, 0);
        AppHost.settle();
        ListView providers = ((ListFragment) home.getSupportFragmentManager().findFragmentById(R.id.providers)).getListView();
        // Each provider row is built through the adapter to read its text1 view; rows without that
        // view are skipped, and every row whose text matches is clicked.
        for (int i = 0; i < providers.getCount(); i++) {
            TextView text = (TextView) providers.getAdapter().getView(i, null, providers).findViewById(android.R.id.text1);
            if (text != null && "Family Medicine".equals(text.getText().toString())) {
                providers.performItemClick(null, i, i);
            }
        }
        AppHost.settle();
        MatchmakerIntroActivity intro = AppHost.openNext();
        // Called before the intro's button is tapped, in the same way as the talk-now path of
        // StartVisitActivityTest.
        onWifi();
        intro.findViewById(R.id.matchmaker_intro_button).performClick();
        AppHost.settle();
        StartVisitActivity visit = AppHost.openNext();
        // The intake screens are continued in order with a settle after each: get started, first
        // topic, your visit, history, medications and vitals. The privacy box is not checked at
        // this point.
        click(visit, R.id.get_started_continue);
        ((ViewGroup) visit.findViewById(R.id.your_visit_topics_list)).getChildAt(0).performClick();
        click(visit, R.id.your_visit_continue_btn);
        click(visit, R.id.medical_history_continue);
        click(visit, R.id.medications_continue);
        click(visit, R.id.vitals_continue);
        MatchmakerActivity matchmaker = AppHost.openNext();
        // modeButton selects the search mode: continue for automatic contact, or choose for
        // approving each provider.
        matchmaker.findViewById(modeButton).performClick();
        AppHost.settle();
        return matchmaker;
    }

    private static void click(android.app.Activity activity, int id) {
        activity.findViewById(id).performClick();
        AppHost.settle();
    }

    /** Waits for the matchmaker's own timer to have polled the status so often, and lets the answers arrive. */
    private void awaitPolls(int polls) throws InterruptedException {
        // At most 200 naps of 50 ms, about ten seconds; the loop stops early once the count
        // reaches polls. It never fails by itself, so a slow timer shows up as a failed assertion
        // afterwards.
        for (int wait = 0; wait < 200 && server.calls(STATUS).size() < polls; wait++) {
            Thread.sleep(50);
            AppHost.settle();
        }
        // A final settle lets the answer to the last counted poll reach the screen.
        AppHost.settle();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void automaticModeContactsAndAcceptsThenContinuesToTheInsurance() throws InterruptedException {
        MatchmakerActivity matchmaker = search(R.id.matchmaker_mode_continue);
        // After three polls the first provider's name is shown. An acceptance set after that
        // appears only once a fourth poll has been answered.
        awaitPolls(3);
        assertEquals("Ann Lee", text(matchmaker, R.id.mm_provider_details_first_name_last_name));
        server.matchmaker.providerAccepts();
        awaitPolls(4);
        assertEquals(app().getString(R.string.matchmaker_search_ready, "Ann Lee"), text(matchmaker, R.id.matchmaker_search_ready));

        click(matchmaker, R.id.matchmaker_search_continue_btn);
        // The first continue, made without the disclaimer box, shows the privacy dialog and
        // creates no engagement; checking the box lets the second continue create it.
        assertEquals(app().getString(R.string.your_visit_privacy_policy_unchecked, "Privacy Policy"), message(dialog(matchmaker, "privacyDialog")));
        assertNull(server.visits.lastEngagement());
        ((CheckBox) matchmaker.findViewById(R.id.matchmaker_disclaimer_checkbox)).setChecked(true);
        click(matchmaker, R.id.matchmaker_search_continue_btn);
        // The created engagement carries the accepted provider's id.
        assertEquals("prov-enc-1", server.visits.lastEngagement().get("request.providerId").getAsString());
        assertEquals(ReviewInsuranceActivity.class.getName(), nextScreen());
    }

    @Test
    public void approvalModeSkipsTheFirstAndApprovesTheSecond() throws InterruptedException {
        MatchmakerActivity matchmaker = search(R.id.matchmaker_mode_choose);
        awaitPolls(3);
        assertTrue(text(matchmaker, R.id.matchmaker_search_header_choose).contains("Ann Lee"));
        // In approval mode, skipping moves on to the next provider, which is visible by the fifth
        // poll. Contacting that provider and having it accept makes the screen ready by the eighth
        // poll.
        click(matchmaker, R.id.matchmaker_search_skip);
        awaitPolls(5);
        assertTrue(text(matchmaker, R.id.matchmaker_search_header_choose).contains("Ben Ortiz"));
        click(matchmaker, R.id.matchmaker_search_contact_btn);
        server.matchmaker.providerAccepts();
        awaitPolls(8);
        assertEquals(app().getString(R.string.matchmaker_search_ready, "Ben Ortiz"), text(matchmaker, R.id.matchmaker_search_ready));
    }

    @Test
    public void everyProviderDecliningShowsExhausted() throws InterruptedException {
        MatchmakerActivity matchmaker = search(R.id.matchmaker_mode_continue);
        awaitPolls(3);
        // One decline is set after the third poll and another after the fourth; by the sixth poll
        // the exhausted button is shown.
        server.matchmaker.providerDeclines();
        awaitPolls(4);
        server.matchmaker.providerDeclines();
        awaitPolls(6);
        assertTrue(matchmaker.findViewById(R.id.matchmaker_exhausted_btn).isShown());
    }

    @Test
    public void cancelWhileSearchingAsksThenCancels() throws InterruptedException {
        MatchmakerActivity matchmaker = search(R.id.matchmaker_mode_continue);
        awaitPolls(1);
        click(matchmaker, R.id.matchmaker_search_cancel_btn);
        // Confirming the cancel dialog removes the account's request from the fake server and
        // finishes the activity.
        clickOk(dialog(matchmaker, "verifyCancelTag"));
        assertNull(server.matchmaker.request("acct-7Q2M"));
        assertTrue(matchmaker.isFinishing());
    }

    @Test
    public void goneRequestShowsItsScreenAndSearchesAgain() throws InterruptedException {
        MatchmakerActivity matchmaker = search(R.id.matchmaker_mode_continue);
        awaitPolls(1);
        // After the first poll the requests expire, so the second poll reports the request gone.
        // Tapping search again creates a second request, which is why createRequest is counted
        // twice.
        server.matchmaker.expireRequests();
        awaitPolls(2);
        click(matchmaker, R.id.matchmaker_request_gone_search_again_btn);
        assertEquals(2, server.calls("/restws/mem/commands/matchmakerCommand/createRequest").size());
    }
}
