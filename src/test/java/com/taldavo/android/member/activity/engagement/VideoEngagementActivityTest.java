/*
 * Runs video visits end to end. video completes the intake and pays with a CVV when the engagement
 * is not zero-cost. It then stores the engagement's encrypted id and waits until the activity has
 * first asked for the engagement status. After that, poll stands in for each timer tick by sending
 * the status message to the activity's handler, and the fake server's video controls decide what
 * the next poll returns. joined adds the provider joining, one poll, and two seconds of host time
 * for the connection steps.
 */
package com.taldavo.android.member.activity.engagement;

import android.app.AlertDialog;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.taldavo.android.member.AppTest;
import com.taldavo.android.member.R;
import com.taldavo.android.member.host.AppHost;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The video visit, from VideoEngagementActivity as a zero-cost visit opens it. The provider's side is
 * driven through the server replacement's controls; the status polls that the activity's timer makes
 * every 30 seconds are made here by posting the timer's message.
 */
public class VideoEngagementActivityTest extends AppTest {

    /**
     * Set by video and read by engagement and the server controls, so every test must call video
     * or joined first.
     */
    private String engagementId;

    private VideoEngagementActivity video() throws InterruptedException {
        // Defaults to the provider of practice 1, which zeroCostVisitStartsAtOnce shows to be
        // zero-cost, so no payment is made.
        return video(1, "Finn Berg");
    }

    /** A visit with the provider of the practice, paid with the card on file when it costs. */
    private VideoEngagementActivity video(int practice, String providerName) throws InterruptedException {
        StartVisitActivityTest.intake(practice, providerName);
        if (!server.visits.lastEngagement().get("zeroCostEngagement").getAsBoolean()) {
            PaymentInfoActivity payment = AppHost.openNext();
            ((android.widget.EditText) payment.findViewById(R.id.payment_info_cvv)).setText("123");
            payment.findViewById(R.id.payment_info_start).performClick();
            AppHost.settle();
        }
        // The id is read after any payment, from the engagement that the fake server last holds.
        engagementId = server.visits.lastEngagement().getAsJsonObject("engagementId").get("encryptedId").getAsString();
        VideoEngagementActivity video = AppHost.openNext();
        String status = "/restws/mem/entities/vidyoEngagement/" + engagementId + "/engagementStatus/";
        // Waits in real time, at most 100 naps of 50 ms, for the activity's first call on the
        // engagementStatus path.
        for (int wait = 0; wait < 100 && server.calls(status).isEmpty(); wait++) {
            Thread.sleep(50);
            AppHost.settle();
        }
        AppHost.settle();
        return video;
    }

    /** The next status poll of the activity's timer. */
    private static void poll() {
        // Sends the timer's message directly instead of waiting for the interval, so each poll
        // call is exactly one status poll.
        VideoEngagementActivity.message_handler.sendEmptyMessage(VideoEngagementActivity.GET_ENGAGEMENT_STATUS);
        AppHost.settle();
    }

    private JsonObject engagement() {
        return server.video.engagement(engagementId);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void waitingRoomShowsWhoIsAheadAndCancelNeedsASecondTap() throws InterruptedException {
        VideoEngagementActivity video = video();
        // Two patients ahead and 15 minutes: the message names the count and the provider, and the
        // time view reads "15 minutes left".
        server.video.waiting(engagementId, 2, 15);
        poll();
        assertEquals("2 patients are ahead of you to see Finn Berg, Dermatology.", text(video, R.id.message));
        assertEquals("15 minutes left", text(video, R.id.engagement_time_left));
        // The first tap only turns the button into a confirmation; the engagement stays STARTED
        // until the second tap cancels it and finishes the activity.
        video.findViewById(R.id.button_cancel).performClick();
        AppHost.settle();
        assertEquals(app().getString(R.string.confirm_cancel), text(video, R.id.button_cancel));
        assertEquals("STARTED", engagement().get("status").getAsString());
        video.findViewById(R.id.button_cancel).performClick();
        AppHost.settle();
        assertEquals("CANCELLED", engagement().get("status").getAsString());
        assertTrue(video.isFinishing());
    }

    /** The provider joins; the client signs in, joins the room and the conference starts. */
    private VideoEngagementActivity joined() throws InterruptedException {
        return joined(1, "Finn Berg");
    }

    private VideoEngagementActivity joined(int practice, String providerName) throws InterruptedException {
        VideoEngagementActivity video = video(practice, providerName);
        server.video.providerJoins(engagementId);
        poll();
        // Two seconds of host time let the sign-in and the room join run after the poll has seen
        // the provider.
        AppHost.advance(Duration.ofSeconds(2));
        return video;
    }

    @Test
    public void providerJoinsAndTheMemberIsConnected() throws InterruptedException {
        VideoEngagementActivity video = joined();
        // Joining is expected to make two calls to the portal user service and to mark the member
        // connected on the fake server.
        assertEquals(2, server.calls("/v1_1/VidyoPortalUserService/").size());
        assertTrue(engagement().has("joinedRoom"));
        assertTrue(engagement().get("memberConnected").getAsBoolean());
        assertTrue(video.findViewById(R.id.button_end).isEnabled());
        // A further poll after connecting enables the refresh button, and no error dialog appears.
        poll();
        assertTrue(video.findViewById(R.id.button_refresh_video).isEnabled());
        assertTrue(video.getSupportFragmentManager().findFragmentByTag("ErrorDialog") == null);
    }

    @Test
    public void memberEndsAndGetsTheWrapUp() throws InterruptedException {
        VideoEngagementActivity video = joined();
        video.findViewById(R.id.button_end).performClick();
        AppHost.settle();
        clickOk(dialog(video, "end_engagement"));
        // Confirming the end dialog and waiting two seconds records member_end and starts the
        // wrap-up screen.
        AppHost.advance(Duration.ofSeconds(2));
        assertEquals("member_end", engagement().get("endReason").getAsString());
        android.content.Intent wrapUp = AppHost.nextStartedScreen();
        assertEquals(WrapUpActivity.class.getName(), wrapUp.getComponent().getClassName());

        // without a wrap-up the screen still shows its done button
        wrapUp.removeExtra("wrapUp");
        // The intent opened here is the started one with its extra removed.
        assertTrue(AppHost.open(wrapUp).findViewById(R.id.btn_wrapup_done).isShown());
    }

    @Test
    public void wrapUpShowsTheProvidersNotesSendsRatingsNeedsTheFeedbackAnswerAndEmailsTheReport() throws InterruptedException {
        VideoEngagementActivity video = joined();
        // The provider's notes are set before the member ends, so that the wrap-up screen shows
        // them.
        server.video.providerWrapsUp(engagementId, com.google.gson.JsonParser.parseString(
                "{\"providerNotes\": \"Use the cream twice a day.\"}").getAsJsonObject());
        video.findViewById(R.id.button_end).performClick();
        AppHost.settle();
        clickOk(dialog(video, "end_engagement"));
        AppHost.advance(Duration.ofSeconds(2));
        WrapUpActivity wrapUp = AppHost.openNext();
        assertEquals("Use the cream twice a day.", text(wrapUp, R.id.txt_wrapup_notes));
        android.app.Dialog ratings = ((android.support.v4.app.DialogFragment) wrapUp.getSupportFragmentManager()
                .findFragmentByTag("ConsumerRatingsDialogFragment")).getDialog();
        ((android.widget.RatingBar) ratings.findViewById(R.id.consumer_ratingbar_provider)).setRating(5);
        ((android.widget.RatingBar) ratings.findViewById(R.id.consumer_ratingbar_engagement)).setRating(4);
        // The ratings dialog sends the provider rating 5 and the visit rating 4, which the server
        // stores as strings.
        ratings.findViewById(R.id.consumer_ratings_button_ok).performClick();
        AppHost.settle();
        assertEquals("5", engagement().get("providerRating").getAsString());
        assertEquals("4", engagement().get("engagementRating").getAsString());

        wrapUp.findViewById(R.id.btn_wrapup_done).performClick();
        AppHost.settle();
        // The first done, without a feedback answer, shows the error and sends nothing. Picking
        // spinner position 2 and the e-mail box then sends the answer and the report to the
        // account's address, and the screen finishes.
        assertTrue(wrapUp.findViewById(R.id.wrapup_consumer_feedback_error).getVisibility() == android.view.View.VISIBLE);
        assertTrue(!engagement().has("feedbackAnswer"));
        ((android.widget.Spinner) wrapUp.findViewById(R.id.wrapup_consumer_feedback_view_filter)).setSelection(2);
        ((android.widget.CheckBox) wrapUp.findViewById(R.id.wrapup_emailMe)).setChecked(true);
        AppHost.settle();
        wrapUp.findViewById(R.id.btn_wrapup_done).performClick();
        AppHost.settle();
        assertEquals("From a friend", engagement().get("feedbackAnswer").getAsString());
        assertEquals("jane.doe@example.com", engagement().get("reportEmailedTo").getAsString());
        assertTrue(wrapUp.isFinishing());
    }

    @Test
    public void acceptedExtensionIsExtendedOnTheServer() throws InterruptedException {
        VideoEngagementActivity video = joined();
        // The extension offer is priced $10.00 for 10; it appears as a dialog at the next poll,
        // and OK marks the engagement extended.
        server.video.offerExtension(engagementId, "$10.00", 10);
        poll();
        clickOk(dialog(video, "extensionAlert"));
        assertTrue(engagement().get("extended").getAsBoolean());
    }

    @Test
    public void roomNotJoinedInTimeReportsTheVideoFailure() throws InterruptedException {
        VideoEngagementActivity video = video();
        // With the portal down the room cannot be joined, and 121 seconds of host time brings up
        // the timeout dialog. OK reports the video failure and finishes the activity.
        server.video.setPortalUp(false);
        server.video.providerJoins(engagementId);
        poll();
        AppHost.advance(Duration.ofSeconds(121));
        assertEquals(app().getString(R.string.video_connect_failed_info), message(dialog(video, "engagement_timeout_dialog")));
        clickOk(dialog(video, "engagement_timeout_dialog"));
        assertTrue(engagement().get("videoFailed").getAsBoolean());
        assertTrue(video.isFinishing());
    }

    /** The provider ends the visit with a quick transfer; the member continues with the new provider. */
    private void quickTransferTo(String providerId) {
        // The final argument is true for a quick transfer. Continuing on the transferred screen
        // creates a new engagement whose request names providerId.
        server.video.providerEnds(engagementId, "provider_decline_and_transfer", providerId, true);
        poll();
        AppHost.advance(Duration.ofSeconds(2));
        ProviderTransferredActivity transferred = AppHost.openNext();
        transferred.findViewById(R.id.provider_transferred_continue).performClick();
        AppHost.settle();
        assertEquals(providerId, server.visits.lastEngagement().get("request.providerId").getAsString());
    }

    @Test
    public void quickTransferAtTheSameCostStartsTheVisitWithTheNewProvider() throws InterruptedException {
        joined(0, "Ann Lee");
        // The paid provider of practice 0 is transferred to prov-enc-2 at the same cost, so the
        // new engagement starts at once.
        quickTransferTo("prov-enc-2");
        assertEquals("STARTED", server.visits.lastEngagement().get("status").getAsString());
        assertEquals(VideoEngagementActivity.class.getName(), nextScreen());
    }

    @Test
    public void quickTransferAtAnotherCostRestartsTheIntake() throws InterruptedException {
        joined();
        // The zero-cost visit is transferred to prov-enc-1, the paid provider, so the new
        // engagement is cancelled and the intake opens again.
        quickTransferTo("prov-enc-1");
        assertEquals("CANCELLED", server.visits.lastEngagement().get("status").getAsString());
        assertEquals(StartVisitActivity.class.getName(), nextScreen());
    }

    @Test
    public void providersSuggestionToEndCanBeDeclinedAndTheEndNearIsShown() throws InterruptedException {
        VideoEngagementActivity video = joined();
        server.video.providerSuggestsEnd(engagementId);
        poll();
        // The end request is read as the latest alert dialog, not by a fragment tag.
        AlertDialog request = (AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.console_suggestEnd, "Finn Berg"), message(request));
        // Cancelling the dialog and its negative button both leave providerSuggestEnd false. An
        // end-near state then shows the end_times dialog at the next poll.
        request.cancel();
        AppHost.settle();
        assertTrue(!engagement().get("providerSuggestEnd").getAsBoolean());
        server.video.providerSuggestsEnd(engagementId);
        poll();
        ((AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.settle();
        assertTrue(!engagement().get("providerSuggestEnd").getAsBoolean());
        server.video.endIsNear(engagementId);
        poll();
        assertEquals(app().getString(R.string.console_the_end_is_near_message), message(dialog(video, "end_times")));
    }

    @Test
    public void accountWithoutARoomEndsInTheConferenceError() throws InterruptedException {
        VideoEngagementActivity video = video();
        // With no room assigned, joining shows the video error dialog and no room is recorded as
        // joined.
        server.video.setRoomAssigned(false);
        server.video.providerJoins(engagementId);
        poll();
        AppHost.advance(Duration.ofSeconds(2));
        assertTrue(video.getSupportFragmentManager().findFragmentByTag("videoErrorDialog") != null);
        assertTrue(!engagement().has("joinedRoom"));
    }

    @Test
    public void repeatedConferenceErrorsShowOneDialog() throws InterruptedException {
        VideoEngagementActivity video = video();
        // Two conference errors are queued before a single settle. The loop counts fragments
        // tagged videoErrorDialog, and exactly one is expected.
        VideoEngagementActivity.message_handler.sendEmptyMessage(VideoEngagementActivity.CONFERENCE_ERROR);
        VideoEngagementActivity.message_handler.sendEmptyMessage(VideoEngagementActivity.CONFERENCE_ERROR);
        AppHost.settle();
        int shown = 0;
        for (android.support.v4.app.Fragment fragment : video.getSupportFragmentManager().getFragments()) {
            shown += "videoErrorDialog".equals(fragment.getTag()) ? 1 : 0;
        }
        assertEquals(1, shown);
    }

    @Test
    public void normalTransferRestartsTheIntakeAndDeclineFinishes() throws InterruptedException {
        joined();
        // A transfer with false is not quick: continuing starts StartVisitActivity with the new
        // provider in its provider parcel.
        server.video.providerEnds(engagementId, "provider_decline_and_transfer", "prov-enc-1", false);
        poll();
        AppHost.advance(Duration.ofSeconds(2));
        android.content.Intent transfer = AppHost.nextStartedScreen();
        ProviderTransferredActivity transferred = AppHost.open(transfer);
        transferred.findViewById(R.id.provider_transferred_continue).performClick();
        AppHost.settle();
        android.content.Intent intake = AppHost.nextStartedScreen();
        assertEquals(StartVisitActivity.class.getName(), intake.getComponent().getClassName());
        assertEquals("prov-enc-1", ((com.taldavo.android.member.entities.providers.Provider) intake.getParcelableExtra("provider"))
                .getId().getEncryptedId());

        // The same transfer intent is opened again, and declining finishes that screen.
        transferred = AppHost.open(transfer);
        transferred.findViewById(R.id.provider_transferred_decline).performClick();
        AppHost.settle();
        assertTrue(transferred.isFinishing());
    }
}
