/*
 * Drives the health plan screens end to end through AppHost and checks what they show and what
 * they send to the member server's subscription path. Each test starts from a fresh login and the
 * drawer's third entry. Edits go through one helper that opens the update screen, fills it and
 * presses Done. That helper keeps the intent that started the update screen in a field, so a test
 * can later hand the update's result back to the plan screen. Where an edit leads to an
 * eligibility check, a second helper opens that screen and returns its result to the update screen
 * before the test reads the server's recorded calls.
 */
package com.taldavo.android.member.activity.healthplan;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldavo.android.member.AppTest;
import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.LoginActivityTest;
import com.taldavo.android.member.activity.setup.EDICheckActivity;
import com.taldavo.android.member.activity.setup.EDIHealthPlanFeedControlledActivity;
import com.taldavo.android.member.activity.setup.HealthPlanCardImageActivity;
import com.taldavo.android.member.host.AppHost;
import com.taldavo.android.member.server.MemberServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * My Health Plan, from the drawer of the home after the login.
 */
public class MyHealthPlanActivityTest extends AppTest {

    /**
     * Path whose recorded requests the tests read by index; calls(SUBSCRIPTION).get(n) is the n-th
     * recorded request to it.
     */
    private static final String SUBSCRIPTION = "/restws/mem/entities/member/subscription";

    /**
     * Logs in as the seed member, clicks position 2 of the home screen's drawer list and opens the
     * screen that click started; settle lets the click's work run before the next screen is taken.
     */
    private MyHealthPlanActivity myHealthPlan() {
        LoginActivityTest.logInToHome("jane.doe@example.com", "Secret#2024");
        ListView drawer = (ListView) AppHost.openNext().findViewById(R.id.menu_drawer_list);
        drawer.performItemClick(null, 2, 2);
        AppHost.settle();
        return AppHost.openNext();
    }

    private static String text(MyHealthPlanActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Edits the plan: Edit, then the change, then Done; returns the edit screen. */
    private UpdateHealthPlanActivity edit(MyHealthPlanActivity myHealthPlan, int planPosition, String subscriberId, String suffix) {
        // The started intent is taken before the update screen is opened, so it can be kept in
        // lastStarted and used to return that screen's result.
        myHealthPlan.findViewById(R.id.my_health_plan_edit_btn).performClick();
        Intent started = AppHost.nextStartedScreen();
        UpdateHealthPlanActivity update = AppHost.open(started);
        ((Spinner) update.findViewById(R.id.health_plan_spinner)).setSelection(planPosition);
        // Settles after the plan choice so whatever the spinner selection triggers has run before
        // the fields are filled.
        AppHost.settle();
        ((EditText) update.findViewById(R.id.health_plan_subscriber_id)).setText(subscriberId);
        ((EditText) update.findViewById(R.id.health_plan_suffix)).setText(suffix);
        update.findViewById(R.id.update_health_plan_btnDone).performClick();
        // Settles after Done so any request or next screen it triggers is recorded before the
        // caller asserts.
        AppHost.settle();
        // Written only at the end, so it always holds the intent of the latest edit.
        lastStarted = started;
        return update;
    }

    /**
     * Intent that started the most recent update screen; written by edit, read by tests that
     * return the update's result to the plan screen, and null until edit has run.
     */
    private Intent lastStarted;

    /** Runs the eligibility check the edit asked for, and hands its result back. */
    private void runEligibilityCheck(UpdateHealthPlanActivity update) {
        // The screen Done started must be the eligibility check, and it must already be finishing
        // right after opening, with no user input. Its result is then handed to the update screen,
        // which continues from there.
        Intent started = AppHost.nextStartedScreen();
        assertEquals(EDICheckActivity.class.getName(), started.getComponent().getClassName());
        EDICheckActivity check = AppHost.open(started);
        assertTrue(check.isFinishing());
        AppHost.returnResult(update, started, check);
    }

    @Test
    public void showsTheSeedMembersPlan() {
        MyHealthPlanActivity myHealthPlan = myHealthPlan();
        assertEquals("North Star Health", text(myHealthPlan, R.id.my_healthPlan_text));
        assertEquals("NS1234567", text(myHealthPlan, R.id.my_health_plan_subscriberId_text));
        assertEquals("Spouse", text(myHealthPlan, R.id.my_health_plan_subscriber_relationship_text));
    }

    @Test
    public void validEditIsSavedAndShownAndAnEmptySubscriberIdIsRefused() {
        MyHealthPlanActivity myHealthPlan = myHealthPlan();
        // An empty subscriber id must put an error on that field and send nothing to the
        // subscription path.
        UpdateHealthPlanActivity update = edit(myHealthPlan, 0, "", "02");
        assertNotNull(((EditText) update.findViewById(R.id.health_plan_subscriber_id)).getError());
        assertTrue(server.calls(SUBSCRIPTION).isEmpty());

        update = edit(myHealthPlan, 0, "NS1234567", "02");
        // get(0) works because the refused edit made no call, so the first recorded request is
        // this edit's save.
        assertEquals("02", server.calls(SUBSCRIPTION).get(0).params.get("subscriberSuffix"));
        assertTrue(update.isFinishing());
        // Hands the finished update's result back to the plan screen, which must then show the new
        // suffix.
        AppHost.returnResult(myHealthPlan, lastStarted, update);
        assertEquals("02", text(myHealthPlan, R.id.my_health_plan_suffix_text));
    }

    @Test
    public void rotatedScreensShowThePlanAndSendTheNewValues() {
        // recreate rebuilds the plan screen as on a rotation; it must still show the plan.
        MyHealthPlanActivity myHealthPlan = AppHost.recreate(myHealthPlan());
        assertEquals("North Star Health", text(myHealthPlan, R.id.my_healthPlan_text));
        myHealthPlan.findViewById(R.id.my_health_plan_edit_btn).performClick();
        // The update screen is recreated too and only its suffix is changed, so the other values
        // sent are the ones it kept across the rotation.
        UpdateHealthPlanActivity update = AppHost.recreate(AppHost.openNext());
        ((EditText) update.findViewById(R.id.health_plan_suffix)).setText("03");
        update.findViewById(R.id.update_health_plan_btnDone).performClick();
        AppHost.settle();
        // get(0) because this test saves only once.
        assertEquals("03", server.calls(SUBSCRIPTION).get(0).params.get("subscriberSuffix"));
    }

    @Test
    public void newSubscriberGoesThroughTheEligibilityCheckAndBadInfoCanBeSkipped() {
        MyHealthPlanActivity myHealthPlan = myHealthPlan();
        // NS7654321 differs from the seed member's NS1234567, and here Done leads to the
        // eligibility check.
        UpdateHealthPlanActivity update = edit(myHealthPlan, 0, "NS7654321", "01");
        runEligibilityCheck(update);
        // After the check, the second recorded request must carry elig-1 as the eligibility
        // request id.
        assertEquals("elig-1", server.calls(SUBSCRIPTION).get(1).params.get("eligibilityRequestId"));
        assertTrue(update.isFinishing());

        update = edit(myHealthPlan, 0, "NS0000001", "01");
        runEligibilityCheck(update);
        // The negative button skips the bad eligibility info, and the save then carries
        // ignoreEligibility=true. Index 4 counts the requests recorded across both edits of this
        // test.
        clickNegative(dialog(update, "EligibilityInfoErrorDialog"));
        assertEquals("true", server.calls(SUBSCRIPTION).get(4).params.get("ignoreEligibility"));
        assertTrue(update.isFinishing());
    }

    @Test
    public void feedControlledPlanIsExplained() {
        MyHealthPlanActivity myHealthPlan = myHealthPlan();
        // Plan position 1 with a null suffix; Done must start the feed-controlled explanation
        // screen next.
        edit(myHealthPlan, 1, "LE12345", null);
        assertEquals(EDIHealthPlanFeedControlledActivity.class.getName(), nextScreen());
    }

    @Test
    public void cardImageShowsTheServersImage() {
        MyHealthPlanActivity myHealthPlan = myHealthPlan();
        myHealthPlan.findViewById(R.id.my_health_plan_edit_btn).performClick();
        UpdateHealthPlanActivity update = AppHost.openNext();
        // The card button opens the card screen, whose image comes from the server's bytes; pixel
        // (0, 0) is compared with a fixed expected color.
        update.findViewById(R.id.health_plan_card_image_button).performClick();
        AppHost.settle();
        HealthPlanCardImageActivity card = AppHost.openNext();
        BitmapDrawable image = (BitmapDrawable) ((ImageView) card.findViewById(R.id.card_image)).getDrawable();
        assertEquals(Color.rgb(31, 95, 139), image.getBitmap().getPixel(0, 0));

        // bytes that are no image leave the card empty
        server.setCardImage("hp-enc-1", "not an image".getBytes());
        // The same update screen is reused after the server's card bytes for hp-enc-1 are
        // replaced.
        update.findViewById(R.id.health_plan_card_image_button).performClick();
        AppHost.settle();
        card = AppHost.openNext();
        assertTrue(((ImageView) card.findViewById(R.id.card_image)).getDrawable() == null);
    }

    /**
     * Clicks the dialog's negative button and settles, so the button's handler has run before the
     * next assertion.
     */
    private static void clickNegative(android.app.AlertDialog dialog) {
        dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.settle();
    }
}
