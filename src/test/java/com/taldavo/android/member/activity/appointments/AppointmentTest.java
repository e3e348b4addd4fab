/*
 * Drives the telehealth invite link through SplashActivity, and the appointment check that follows
 * a login, against the fake server. openInvite stores a device token in the preferences, opens the
 * link and moves the host clock on. The tests then follow the screens that were started and count
 * the server paths that were called. A known token and engagement lead into the visit intake, an
 * unknown engagement leads to an error dialog, and an empty token leads to the login screen.
 */
package com.taldavo.android.member.activity.appointments;

import android.content.Intent;
import android.net.Uri;

import com.taldavo.android.member.AppTest;
import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.LoginActivity;
import com.taldavo.android.member.activity.LoginActivityTest;
import com.taldavo.android.member.activity.SplashActivity;
import com.taldavo.android.member.activity.engagement.PaymentInfoActivity;
import com.taldavo.android.member.activity.engagement.StartVisitActivity;
import com.taldavo.android.member.activity.engagement.StartVisitActivityTest;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.host.AppHost;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The telehealth invite link, and the check for an upcoming appointment.
 */
public class AppointmentTest extends AppTest {

    /**
     * The token is committed before the splash opens because the authenticateForEngagement call is
     * expected to carry it as its deviceToken parameter.
     */
    private SplashActivity openInvite(String deviceToken, String engagementId) {
        prefs().edit().putString("my_device_token", deviceToken).commit();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("taldavomember://visit?engagementId=" + engagementId))
                .setClass(app(), SplashActivity.class);
        SplashActivity splash = AppHost.open(link);
        // Five seconds of host time pass before the caller inspects what the splash showed or
        // started.
        AppHost.advance(Duration.ofSeconds(5));
        return splash;
    }

    @Test
    public void inviteOfAKnownMemberGoesIntoTheAppointmentsVisit() {
        openInvite("dt-4F9K", "appt-enc-1");
        assertEquals("dt-4F9K", server.calls("/restws/anon/commands/authenticateForEngagement").get(0).params.get("deviceToken"));
        // The screen opened here is not inspected; only the visit screen after it is driven
        // through the intake.
        AppHost.openNext(); // StartAppointmentActivity
        StartVisitActivity visit = AppHost.openNext();
        StartVisitActivityTest.yourVisit(visit, true);
        StartVisitActivityTest.restOfIntake(visit);
        // The appointment's own engagement is updated through its id path, and the next assertion
        // finds nothing posted to the bare engagement collection, so no second engagement is
        // created.
        assertEquals(1, server.calls("/restws/mem/entities/vidyoEngagement/appt-enc-1/updateEngagement").size());
        assertTrue(server.calls("/restws/mem/entities/vidyoEngagement/").isEmpty());
        assertEquals("topic-enc-1", server.visits.lastEngagement().get("request.engagementTopicIds").getAsString());
        assertEquals(PaymentInfoActivity.class.getName(), nextScreen());
    }

    @Test
    public void unknownEngagementIsNotFoundAndADeviceWithoutMemberLogsIn() {
        SplashActivity splash = openInvite("dt-4F9K", "nope");
        assertEquals(app().getString(R.string.telehealth_now_engagement_not_found), message(dialog(splash, "THNEngagementErrorDialog")));

        // The same link with an empty device token ends on the login screen instead of the visit.
        openInvite("", "appt-enc-1");
        assertEquals(LoginActivity.class.getName(), nextScreen());
    }

    @Test
    public void upcomingAppointmentIsOfferedAndNoneGoesHome() {
        LoginActivityTest.logIn("jane.doe@example.com", "Secret#2024");
        CheckForAppointmentActivity check = AppHost.openNext();
        // A member who has an upcoming appointment gets the start-appointment dialog, and
        // confirming it opens the visit intake.
        assertTrue(message(dialog(check, "StartAppointmentDialog")).startsWith("You have an appointment with Ann Lee"));
        clickOk(dialog(check, "StartAppointmentDialog"));
        assertEquals(StartVisitActivity.class.getName(), nextScreen());

        // A second member without an appointment passes through the check screen, which is opened
        // but not inspected, to the practices home.
        LoginActivityTest.logIn("max.solo@example.com", "Solo#2024");
        AppHost.openNext();
        assertEquals(ShowPracticeProvidersActivity.class.getName(), nextScreen());
    }
}
