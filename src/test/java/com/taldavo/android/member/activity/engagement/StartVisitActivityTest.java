/*
 * Drives the start of a visit from the practices home. talkNow logs in, picks a practice row and a
 * provider by name, and taps talk now. yourVisit and restOfIntake then fill the screens of
 * StartVisitActivity in order, and intake chains all three. AppointmentTest and
 * VideoEngagementActivityTest reuse the non-private helpers, so any change to the steps they click
 * also changes those tests. Each test reads the engagement, account or call log kept by the fake
 * server, or the next screen started, to check the result.
 */
package com.taldavo.android.member.activity.engagement;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.MapView;
import com.google.gson.JsonObject;
import com.taldavo.android.member.AppTest;
import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.LoginActivityTest;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.activity.providers.ShowProviderDetailActivity;
import com.taldavo.android.member.host.AppHost;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starting a visit, from a provider's "talk now" in the home after the login.
 */
public class StartVisitActivityTest extends AppTest {

    /** Logs in, opens the provider of North Star Clinic and taps "talk now". */
    private static StartVisitActivity talkNow(String providerName) {
        // The one-argument form always uses practice row 0.
        return talkNow(0, providerName);
    }

    static StartVisitActivity talkNow(int practice, String providerName) {
        LoginActivityTest.logInToHome("jane.doe@example.com", "Secret#2024");
        ShowPracticeProvidersActivity home = AppHost.openNext();
        ListFragment practices = (ListFragment) home.getSupportFragmentManager().findFragmentById(R.id.practices);
        // practice is a row position in the practices list; clicking it fills the providers list
        // searched below.
        practices.getListView().performItemClick(null, practice, practice);
        AppHost.settle();
        ListView providers = ((ListFragment) home.getSupportFragmentManager().findFragmentById(R.id.providers)).getListView();
        // Every row is built through the adapter to read its provider-name view. Rows without that
        // view are skipped, and each exact name match is clicked.
        for (int i = 0; i < providers.getCount(); i++) {
            TextView name = (TextView) providers.getAdapter().getView(i, null, providers)
                    .findViewById(R.id.practice_providers_list_item_provider_name);
            if (name != null && name.getText().toString().equals(providerName)) {
                providers.performItemClick(null, i, i);
            }
        }
        AppHost.settle();
        ShowProviderDetailActivity details = AppHost.openNext();
        // Called before talk now, as in search in MatchmakerActivityTest.
        onWifi();
        details.findViewById(R.id.provider_details_btnTalkNow).performClick();
        AppHost.settle();
        // Returns the screen started by talk now, which the caller receives as StartVisitActivity.
        return AppHost.openNext();
    }

    /**
     * The settle after each click lets the host handle whatever the click set in motion before the
     * next step reads the screen.
     */
    private static void click(StartVisitActivity visit, int id) {
        visit.findViewById(id).performClick();
        AppHost.settle();
    }

    /** Your visit: the first topic, a triage answer, the privacy box; no pharmacy. */
    public static void yourVisit(StartVisitActivity visit, boolean acceptPrivacy) {
        // Get started must be continued first; phoneVisitIntake does this itself, after setting
        // its extra fields, and then calls yourVisitAfterGetStarted.
        click(visit, R.id.get_started_continue);
        yourVisitAfterGetStarted(visit, acceptPrivacy);
    }

    private static void yourVisitAfterGetStarted(StartVisitActivity visit, boolean acceptPrivacy) {
        ViewGroup topics = (ViewGroup) visit.findViewById(R.id.your_visit_topics_list);
        // Topic and triage rows are taken by child position: the first topic, and the first
        // question answered with "Two days". intakeCreatesTheEngagementWithItsValues later finds
        // that text as the triage answer.
        topics.getChildAt(0).performClick();
        ViewGroup triage = (ViewGroup) visit.findViewById(R.id.your_visit_triage_question_list);
        ((EditText) triage.getChildAt(0).findViewById(R.id.triage_question_answer_text)).setText("Two days");
        ((CheckBox) visit.findViewById(R.id.your_visit_disclaimer_checkbox)).setChecked(acceptPrivacy);
        click(visit, R.id.your_visit_continue_btn);
    }

    /** The rest of the intake up to the created engagement: history, a medication from the search, vitals, plan. */
    public static void restOfIntake(StartVisitActivity visit) {
        // The pharmacy prompt shown after your visit is declined, so the intake continues without
        // a pharmacy.
        clickNegative(dialog(visit, "selectPharmacyDialog"));
        click(visit, R.id.medical_history_continue);
        ((EditText) visit.findViewById(R.id.medications_search_text)).setText("amox");
        click(visit, R.id.medications_search_button);
        // The medication search starts a list screen. Its intent is kept so that the pick can be
        // returned to the visit through returnResult.
        Intent listIntent = AppHost.nextStartedScreen();
        MedicationsListActivity list = AppHost.open(listIntent);
        // The list is the first child of the content view, and its first row is picked; the
        // account's first medication is later expected to be "Amoxicillin 500 mg".
        ListView listView = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        listView.performItemClick(null, 0, 0);
        AppHost.returnResult(visit, listIntent, list);
        click(visit, R.id.medications_continue);
        ((EditText) visit.findViewById(R.id.vitals_weight)).setText("150");
        click(visit, R.id.vitals_continue);
        // Continuing the insurance review is the last step; after it the fake server holds the
        // created engagement.
        clickContinueOfReviewInsurance(visit);
    }

    private static void clickContinueOfReviewInsurance(StartVisitActivity visit) {
        // The continue button is found as the last child of the form, which is the first child of
        // the content view. Reordering the form's children changes which view gets clicked.
        ViewGroup form = (ViewGroup) ((ViewGroup) visit.findViewById(android.R.id.content)).getChildAt(0);
        form.getChildAt(form.getChildCount() - 1).performClick();
        AppHost.settle();
    }

    private static void clickNegative(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.settle();
    }

    @Test
    public void intakeCreatesTheEngagementWithItsValues() {
        StartVisitActivity visit = talkNow("Ann Lee");
        // The privacy box is accepted here, so continuing reaches the pharmacy prompt.
        yourVisit(visit, true);
        // back to your visit, whose view is built again, and on
        clickNegative(dialog(visit, "selectPharmacyDialog"));
        visit.onBackPressed();
        AppHost.settle();
        // Continuing again without entering anything: the checks below expect the topic and triage
        // answer from the first pass to survive the rebuild.
        click(visit, R.id.your_visit_continue_btn);
        restOfIntake(visit);
        // The engagement's request values are stored under flat keys with a "request." prefix.
        JsonObject engagement = server.visits.lastEngagement();
        assertEquals("prov-enc-1", engagement.get("request.providerId").getAsString());
        assertEquals("topic-enc-1", engagement.get("request.engagementTopicIds").getAsString());
        assertEquals("Two days", engagement.get("request.triageIntakeAnswers").getAsString());
        JsonObject member = server.account("jane.doe@example.com").getAsJsonObject("member");
        // The medication picked from the list and the entered weight are saved on the account's
        // member record.
        assertEquals("Amoxicillin 500 mg", member.getAsJsonArray("medications").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(150.0, member.getAsJsonObject("vitals").get("weight").getAsDouble(), 0);
        assertEquals(PaymentInfoActivity.class.getName(), nextScreen());
    }

    /** Goes through the whole intake with the member as patient, up to the created engagement. */
    static StartVisitActivity intake(int practice, String providerName) {
        StartVisitActivity visit = talkNow(practice, providerName);
        yourVisit(visit, true);
        restOfIntake(visit);
        return visit;
    }

    @Test
    public void zeroCostVisitStartsAtOnce() {
        // The second practice's provider gives a zero-cost visit, so payment is skipped and the
        // engagement starts at once.
        intake(1, "Finn Berg");
        assertEquals("STARTED", server.visits.lastEngagement().get("status").getAsString());
        assertEquals(VideoEngagementActivity.class.getName(), nextScreen());
    }

    @Test
    public void paidVisitGoesThroughPayment() {
        intake(0, "Ann Lee");
        PaymentInfoActivity payment = AppHost.openNext();
        // The cost starts at $45.00, and the card on file is shown masked by four bullets.
        assertEquals("$45.00", text(payment, R.id.payment_info_cost));
        assertEquals("Visa \u2022\u2022\u2022\u2022 1111", text(payment, R.id.payment_info_card));

        ((EditText) payment.findViewById(R.id.couponTextField)).setText("NOPE");
        payment.findViewById(R.id.payment_info_apply_coupon).performClick();
        AppHost.settle();
        assertEquals(app().getString(R.string.valid_coupon_alert), message(dialog(payment, "invalid_coupon")));
        clickOk(dialog(payment, "invalid_coupon"));
        assertEquals("", text(payment, R.id.couponTextField));
        ((EditText) payment.findViewById(R.id.couponTextField)).setText("SAVE20");
        payment.findViewById(R.id.payment_info_apply_coupon).performClick();
        AppHost.settle();
        assertEquals("$25.00", text(payment, R.id.payment_info_cost));
        ((EditText) payment.findViewById(R.id.couponTextField)).setText("SAVE20");
        payment.findViewById(R.id.payment_info_apply_coupon).performClick();
        AppHost.settle();
        assertEquals("$25.00", text(payment, R.id.payment_info_cost));

        ((EditText) payment.findViewById(R.id.payment_info_cvv)).setText("999");
        payment.findViewById(R.id.payment_info_start).performClick();
        AppHost.settle();
        assertEquals(app().getString(R.string.payment_info_cvv_incorrect), message(dialog(payment, "StartEngagementErrorDialog")));
        ((EditText) payment.findViewById(R.id.payment_info_cvv)).setText("123");
        payment.findViewById(R.id.payment_info_start).performClick();
        AppHost.settle();
        assertEquals("STARTED", server.visits.lastEngagement().get("status").getAsString());
        assertEquals(VideoEngagementActivity.class.getName(), nextScreen());
    }

    @Test
    public void goneRepliesToStartingAndCreatingTheVisitShowTheError() {
        intake(0, "Ann Lee");
        PaymentInfoActivity payment = AppHost.openNext();
        // The encrypted id of the created engagement is read so that its startEngagement path can
        // be made to answer 410.
        String engagementId = server.visits.lastEngagement().getAsJsonObject("engagementId").get("encryptedId").getAsString();
        server.failPath("/restws/mem/entities/vidyoEngagement/" + engagementId + "/startEngagement", 410);
        ((EditText) payment.findViewById(R.id.payment_info_cvv)).setText("123");
        payment.findViewById(R.id.payment_info_start).performClick();
        AppHost.settle();
        assertTrue(payment.getSupportFragmentManager().findFragmentByTag("ErrorDialog") != null);

        // Failing the bare engagement path with 410 makes creation itself fail. The second intake
        // then ends with an error dialog on the visit, and no screen is started.
        server.failPath("/restws/mem/entities/vidyoEngagement/", 410);
        StartVisitActivity visit = intake(0, "Ann Lee");
        assertTrue(visit.getSupportFragmentManager().findFragmentByTag("ErrorDialog") != null);
        assertEquals(null, nextScreen());
    }

    @Test
    public void offlineProviderIsDeclined() {
        StartVisitActivity visit = talkNow("Ann Lee");
        // Availability is set after talk now but before the intake, so the provider is offline
        // only when the engagement is made, and the declined screen follows.
        server.visits.setAvailability("prov-enc-1", "OFFLINE");
        yourVisit(visit, true);
        restOfIntake(visit);
        assertEquals(ProviderDeclinedActivity.class.getName(), nextScreen());
    }

    @Test
    public void phoneProviderCallsBack() {
        StartVisitActivity visit = talkNow("Cara Nguyen");
        ((EditText) visit.findViewById(R.id.get_started_phone)).setText("6125550199");
        phoneVisitIntake(visit);
        JsonObject phoneVisit = server.visits.lastEngagement();
        // The phone engagement carries the callback number, the chosen feedback answer and the
        // e-mail summary flag as strings.
        assertEquals("6125550199", phoneVisit.get("request.callback").getAsString());
        assertEquals("From a friend", phoneVisit.get("request.feedbackAnswer").getAsString());
        assertEquals("true", phoneVisit.get("request.emailSummary").getAsString());
        PhoneConnectionCompleteActivity complete = AppHost.openNext();
        assertTrue(text(complete, R.id.phone_connection_complete_text).startsWith("Cara Nguyen will call you"));
    }

    /** The intake of a phone visit, which asks the feedback question and offers the e-mailed summary. */
    private static void phoneVisitIntake(StartVisitActivity visit) {
        click(visit, R.id.get_started_continue);
        ((android.widget.Spinner) visit.findViewById(R.id.your_visit_consumer_feedback_view_filter)).setSelection(2);
        ((CheckBox) visit.findViewById(R.id.your_visit_email_summary_checkbox)).setChecked(true);
        yourVisitAfterGetStarted(visit, true);
        restOfIntake(visit);
    }

    @Test
    public void phoneVisitWithoutACallbackNumberIsRefused() {
        StartVisitActivity visit = talkNow("Cara Nguyen");
        phoneVisitIntake(visit);
        // Without a callback number the visit shows the generic network error formatted with the
        // app name, and no engagement is created.
        assertEquals(java.text.MessageFormat.format(app().getString(R.string.error_network_other), app().getString(R.string.app_name)),
                message(dialog(visit, "ErrorDialog")));
        assertTrue(server.visits.lastEngagement() == null);
    }

    @Test
    public void offlinePhoneProviderIsDeclined() {
        StartVisitActivity visit = talkNow("Cara Nguyen");
        ((EditText) visit.findViewById(R.id.get_started_phone)).setText("6125550199");
        // The phone provider is set offline before the intake starts, as in
        // offlineProviderIsDeclined.
        server.visits.setAvailability("prov-enc-3", "OFFLINE");
        yourVisit(visit, true);
        restOfIntake(visit);
        assertEquals(ProviderDeclinedActivity.class.getName(), nextScreen());
    }

    /** Waits for the cost check's own timer to ask the server, then lets the answer arrive. */
    private void awaitStatusPoll(int polls) throws InterruptedException {
        // The path is built from the last engagement's encrypted id, so it can only be computed
        // after the intake has created one.
        String path = "/restws/mem/entities/vidyoEngagement/" + server.visits.lastEngagement()
                .getAsJsonObject("engagementId").get("encryptedId").getAsString() + "/ediStatus";
        // At most 100 naps of 50 ms; the loop stops early once polls calls are counted and never
        // fails by itself.
        for (int wait = 0; wait < 100 && server.calls(path).size() < polls; wait++) {
            Thread.sleep(50);
            AppHost.settle();
        }
        AppHost.settle();
    }

    @Test
    public void unfinishedEligibilityCheckIsPolledUntilFinished() throws InterruptedException {
        // With the fake server set to 1, the cost check has finished after its first status poll.
        // Returning its result to the visit leads on to payment.
        server.visits.setEligibilityPolls(1);
        StartVisitActivity visit = intake(0, "Ann Lee");
        Intent check = AppHost.nextStartedScreen();
        CostCheckBeforeEngagementActivity costCheck = AppHost.open(check);
        awaitStatusPoll(1);
        assertTrue(costCheck.isFinishing());
        AppHost.returnResult(visit, check, costCheck);
        assertEquals(PaymentInfoActivity.class.getName(), nextScreen());
    }

    @Test
    public void eligibilityCheckCanBeCancelled() throws InterruptedException {
        // With 5, the check is still running after the first poll, so its cancel button can be
        // tapped, and the server records the cost calculation as CANCELLED.
        server.visits.setEligibilityPolls(5);
        intake(0, "Ann Lee");
        CostCheckBeforeEngagementActivity costCheck = AppHost.openNext();
        awaitStatusPoll(1);
        costCheck.findViewById(R.id.btnEdiCheckCancel).performClick();
        AppHost.settle();
        assertEquals("CANCELLED", server.visits.lastEngagement().get("costCalculationStatus").getAsString());
    }

    @Test
    public void inaccurateSubscriberInfoIsConfirmedInReviewInsuranceBeforeTheCost() {
        JsonObject subscription = server.account("jane.doe@example.com").getAsJsonObject("member").getAsJsonObject("subscription");
        // A subscriber id that differs from the one entered later makes the intake stop at the
        // eligibility error dialog. After the review screen saves the corrected id, calculateCost
        // is called once and payment follows.
        subscription.addProperty("subscriberId", "NS1234576");
        StartVisitActivity visit = intake(0, "Ann Lee");
        clickOk(dialog(visit, "EligibilityInfoErrorDialog"));
        ReviewInsuranceActivity review = AppHost.openNext();
        ((EditText) review.findViewById(R.id.health_plan_subscriber_id)).setText("NS1234567");
        ViewGroup form = (ViewGroup) ((ViewGroup) review.findViewById(android.R.id.content)).getChildAt(0);
        form.getChildAt(form.getChildCount() - 1).performClick();
        AppHost.settle();
        subscription = server.account("jane.doe@example.com").getAsJsonObject("member").getAsJsonObject("subscription");
        assertEquals("NS1234567", subscription.get("subscriberId").getAsString());
        String engagementPath = "/restws/mem/entities/vidyoEngagement/"
                + server.visits.lastEngagement().getAsJsonObject("engagementId").get("encryptedId").getAsString() + "/calculateCost";
        assertEquals(1, server.calls(engagementPath).size());
        assertEquals(PaymentInfoActivity.class.getName(), nextScreen());
    }

    /** Opens the pharmacy choice from your visit; the pharmacies near the member are found. */
    private static ChoosePharmacyActivity choosePharmacy(StartVisitActivity visit, Intent[] started) {
        click(visit, R.id.your_visit_choose_pharmacy);
        // The starting intent goes back through the one-element array so that the caller can
        // return the choice with returnResult.
        started[0] = AppHost.nextStartedScreen();
        return AppHost.open(started[0]);
    }

    @Test
    public void pharmacyChosenOnTheMapAndInTheListIsSetOnTheVisit() {
        StartVisitActivity visit = talkNow("Ann Lee");
        click(visit, R.id.get_started_continue);
        Intent[] started = new Intent[1];
        ChoosePharmacyActivity choose = choosePharmacy(visit, started);
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) choose.findViewById(R.id.select_pharmacy_map_view)).getMapAsync(ready -> map[0] = ready);
        AppHost.settle();
        // Tapping the second marker selects its pharmacy. The camera must end below zoom 21, and
        // the name view shows that pharmacy.
        map[0].tapMarker(map[0].getMarkers().get(1));
        AppHost.settle();
        assertTrue("short of the closest zoom", map[0].getCameraPosition().zoom < 21);
        assertEquals("Uptown Drug", text(choose, R.id.select_pharmacy_name));
        choose.findViewById(R.id.select_pharmacy_button).performClick();
        AppHost.settle();
        // Returning the result sets the pharmacy on the visit and on the account's member record.
        AppHost.returnResult(visit, started[0], choose);
        assertEquals("Uptown Drug", text(visit, R.id.your_visit_pharmacy_name));
        assertEquals("Uptown Drug", server.account("jane.doe@example.com").getAsJsonObject("member")
                .getAsJsonObject("pharmacy").get("name").getAsString());

        choose = choosePharmacy(visit, started);
        // The menu item switches the second choice to the list, where the first row is picked and
        // confirmed.
        choose.onOptionsItemSelected(new RoboMenuItem(R.id.pharmacy_show_list));
        AppHost.settle();
        ((ListView) choose.findViewById(R.id.choose_pharmacy_list)).performItemClick(null, 0, 0);
        choose.findViewById(R.id.choose_pharmacy_list_button).performClick();
        AppHost.settle();
        AppHost.returnResult(visit, started[0], choose);
        assertEquals("Lake Street Pharmacy", text(visit, R.id.your_visit_pharmacy_name));
    }

    @Test
    public void childAddedInGetStartedCanBeThePatient() {
        StartVisitActivity visit = talkNow("Ann Lee");
        // Adding a child opens the dependent screen. The saved child becomes the account's
        // dependent at index 1, and returning the result makes it selectable as the patient.
        click(visit, R.id.get_started_add_child);
        Intent started = AppHost.nextStartedScreen();
        AddDependentActivity add = AppHost.open(started);
        ((EditText) add.findViewById(R.id.add_dependent_first_name)).setText("Mia");
        ((EditText) add.findViewById(R.id.add_dependent_last_name)).setText("Doe");
        ((EditText) add.findViewById(R.id.add_dependent_dob)).setText("5/20/20");
        add.findViewById(R.id.add_dependent_save).performClick();
        AppHost.settle();
        assertEquals("Mia", server.account("jane.doe@example.com").getAsJsonArray("dependents").get(1).getAsJsonObject()
                .get("firstName").getAsString());
        AppHost.returnResult(visit, started, add);

        click(visit, R.id.get_started_continue);
        // The child's id is sent as the dependentId of the buildengagement call.
        assertEquals("dep-enc-11", server.calls("/restws/mem/entities/engagementbuilder/buildengagement").get(0).params.get("dependentId"));
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void uncheckedPrivacyBoxIsRefused() {
        StartVisitActivity visit = talkNow("Ann Lee");
        // Leaving the privacy box unchecked shows the privacy dialog with the policy's link text,
        // and no engagement is created.
        yourVisit(visit, false);
        assertEquals(app().getString(R.string.your_visit_privacy_policy_unchecked, "Privacy Policy"),
                message(dialog(visit, "privacyDialog")));
        assertTrue(server.visits.lastEngagement() == null);
    }
}
