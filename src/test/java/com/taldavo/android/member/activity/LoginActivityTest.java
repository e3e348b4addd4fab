/*
 * Tests the login screen end to end against the test server. A good login stores the account key,
 * device token and first name and moves on to the appointment check; a wrong password shows the
 * server's error; an empty e-mail is refused with no login request; and the assistance link
 * reaches the forgot-password screen. The public static logIn and logInToHome helpers drive the
 * app from the splash screen and can be called from other test classes.
 */
package com.taldavo.android.member.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.taldavo.android.member.AppTest;
import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.appointments.CheckForAppointmentActivity;
import com.taldavo.android.member.activity.setup.ForgotPasswordActivity;
import com.taldavo.android.member.activity.setup.LoginAssistanceActivity;
import com.taldavo.android.member.activity.setup.TutorialActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.host.AppHost;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LoginActivityTest extends AppTest {

    /**
     * Server path of the login command, used to check that no login request was sent.
     */
    private static final String LOGIN = "/restws/anon/commands/login";

    @Test
    public void seedMemberLogsInToTheHome() {
        // The asserted account key, device token and first name are the values the test server
        // returns for these credentials.
        LoginActivity login = logIn("jane.doe@example.com", "Secret#2024");
        assertEquals("acct-7Q2M", MemberAppData.getInstance().getAccountKey());
        assertEquals("dt-4F9K", prefs().getString("my_device_token", null));
        assertEquals("Jane", MemberAppData.getInstance().getMemberInfo().getFirstName());
        assertEquals(CheckForAppointmentActivity.class.getName(), nextScreen());
        // The login screen finishes once it has handed over to the appointment check.
        assertTrue(login.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheServersError() {
        LoginActivity login = logIn("jane.doe@example.com", "wrong");
        assertEquals("The e-mail address or password is not correct.", message(dialog(login, "LoginFailedDialog")));
        // A failed login leaves no account key behind and starts no further screen.
        assertEquals(null, MemberAppData.getInstance().getAccountKey());
        assertEquals(null, nextScreen());
    }

    @Test
    public void emptyEmailIsRefusedWithoutAsking() {
        LoginActivity login = logIn("", "Secret#2024");
        assertEquals(app().getString(R.string.enrollment_validation_email),
                ((EditText) login.findViewById(R.id.login_email)).getError().toString());
        // The check happens on the device: the field shows the validation error and the server
        // records no login call.
        assertTrue(server.calls(LOGIN).isEmpty());
    }

    @Test
    public void assistanceLeadsToForgotPassword() {
        LoginActivity login = AppHost.open(screen(LoginActivity.class));
        login.findViewById(R.id.login_assistance).performClick();
        // openNext returns the screen that the click started, here the assistance screen.
        LoginAssistanceActivity assistance = AppHost.openNext();
        assistance.findViewById(R.id.login_assistance_forgot_password).performClick();
        assertEquals(ForgotPasswordActivity.class.getName(), nextScreen());
    }

    /** Logs in, and goes on from the check for an appointment to the home, declining an appointment offered. */
    public static void logInToHome(String email, String password) {
        logIn(email, password);
        CheckForAppointmentActivity check = AppHost.openNext();
        // The appointment dialog appears only sometimes; pressing its negative button declines the
        // appointment so the flow goes on.
        if (check.getSupportFragmentManager().findFragmentByTag("StartAppointmentDialog") != null) {
            dialog(check, "StartAppointmentDialog").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            AppHost.settle();
        }
    }

    /** Launches the app, goes to the login (through the tutorial for a first-time user), and logs in. */
    public static LoginActivity logIn(String email, String password) {
        AppHost.open(screen(SplashActivity.class));
        // The splash routes only after its delay, so five seconds of simulated time pass before
        // the next screen is opened.
        AppHost.advance(Duration.ofSeconds(5));
        Activity next = AppHost.openNext();
        // A first-time user reaches the tutorial first, and its login button leads to the login
        // screen.
        if (next instanceof TutorialActivity) {
            next.findViewById(R.id.tutorial_login).performClick();
            next = AppHost.openNext();
        }
        LoginActivity login = (LoginActivity) next;
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        AppHost.settle();
        return login;
    }
}
