package com.taldavo.android.member.activity.setup;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.widget.EditText;

import com.taldavo.android.member.AppTest;
import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.LoginActivity;
import com.taldavo.android.member.activity.SplashActivity;
import com.taldavo.android.member.fragment.DatePickerDialogFragment;
import com.taldavo.android.member.host.AppHost;
import com.taldavo.android.member.server.MemberServer;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The forgotten password, from the login's assistance link. The find is a GET with the e-mail as query
 * parameter, the reset a POST form.
 */
public class ForgotPasswordTest extends AppTest {

    private static final String FIND = "/restws/anon/entities/member/find";
    private static final String RESET = "/restws/anon/commands/resetPassword";

    private ForgotPasswordActivity forgotPassword(String email) {
        // A stored device token lets the splash go on to the login, as splashWithToken in
        // RestClientResponderFragmentTest asserts. It must be written before the splash opens.
        prefs().edit().putString("my_device_token", "dt-4F9K").commit();
        AppHost.open(screen(SplashActivity.class));
        // Five seconds of main-looper time let the splash's wait pass, and advance then settles
        // the background work.
        AppHost.advance(Duration.ofSeconds(5));
        // openNext throws if the splash started no screen, so a splash that stops early fails here
        // rather than later.
        LoginActivity login = AppHost.openNext();
        login.findViewById(R.id.login_assistance).performClick();
        LoginAssistanceActivity assistance = AppHost.openNext();
        assistance.findViewById(R.id.login_assistance_forgot_password).performClick();
        ForgotPasswordActivity forgot = AppHost.openNext();
        ((EditText) forgot.findViewById(R.id.forgot_pw_email)).setText(email);
        forgot.findViewById(R.id.forgot_pw_find_account).performClick();
        // settle runs the RestClientService request for the find and delivers its result, so the
        // next screen or dialog already exists when this returns.
        AppHost.settle();
        return forgot;
    }

    @Test
    public void knownEmailGoesOnToVerify() {
        forgotPassword("jane.doe@example.com");
        // get(0) throws if no find request was made.
        MemberServer.Call find = server.calls(FIND).get(0);
        assertEquals("GET", find.method);
        assertEquals("jane.doe@example.com", find.params.get("email"));
        // The verify screen is only started here, not opened; pickBirthday opens it with openNext.
        assertEquals(ForgotPasswordVerifyActivity.class.getName(), nextScreen());
    }

    @Test
    public void unknownEmailShowsNotFoundWithThePhone() {
        ForgotPasswordActivity forgot = forgotPassword("nobody@example.com");
        assertEquals(app().getString(R.string.forgot_password_member_not_found_message, "1-800-555-0100"),
                message(dialog(forgot, "MemberNotFoundDialog")));
        // Null means the not-found case started no screen.
        assertNull(nextScreen());
    }

    @Test
    public void invalidEmailSendsNothing() {
        ForgotPasswordActivity forgot = forgotPassword("not-an-email");
        assertEquals(app().getString(R.string.enrollment_validation_email),
                ((EditText) forgot.findViewById(R.id.forgot_pw_email)).getError().toString());
        // The e-mail check fails before any request, so the server records no find call.
        assertTrue(server.calls(FIND).isEmpty());
    }

    private ForgotPasswordVerifyActivity verify(String lastName, int year, int month, int day) {
        ForgotPasswordVerifyActivity verify = pickBirthday(lastName, year, month, day);
        // settle runs the reset POST and delivers its answer to the verify screen.
        verify.findViewById(R.id.forgot_pw_verify_button).performClick();
        AppHost.settle();
        return verify;
    }

    private ForgotPasswordVerifyActivity pickBirthday(String lastName, int year, int month, int day) {
        forgotPassword("jane.doe@example.com");
        ForgotPasswordVerifyActivity verify = AppHost.openNext();
        ((EditText) verify.findViewById(R.id.forgot_pw_verify_last_name)).setText(lastName);
        EditText dob = (EditText) verify.findViewById(R.id.forgot_pw_verify_dob);
        // Focusing the birthday field shows the date picker fragment under the tag
        // "datePickerDialog" once settle has run the main looper. Without the settle,
        // findFragmentByTag would give null.
        dob.requestFocus();
        AppHost.settle();
        DatePickerDialogFragment picker = (DatePickerDialogFragment) verify.getSupportFragmentManager().findFragmentByTag("datePickerDialog");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        return verify;
    }

    @Test
    public void matchingLastNameAndBirthdayGetTheLinkAndReturnToLogin() {
        ForgotPasswordVerifyActivity verify = verify("Doe", 1985, 3, 12);
        MemberServer.Call reset = server.calls(RESET).get(0);
        assertEquals("POST", reset.method);
        // Month 3 from the picker becomes "04" in the request, which confirms the zero-based to
        // one-based shift.
        assertEquals("1985-04-12", reset.params.get("dob"));
        AlertDialog found = dialog(verify, "MemberFoundDialog");
        // The found message takes two format arguments, the link's lifetime "24 hours" and the
        // help phone.
        assertEquals(app().getString(R.string.forgot_password_member_found_message, "24 hours", "1-800-555-0100"), message(found));

        clickOk(found);
        AppHost.openNext();
        assertEquals(LoginActivity.class.getName(), nextScreen());
        // The verify screen must also be finishing, so Back does not lead to it again.
        assertTrue(verify.isFinishing());
    }

    @Test
    public void confirmedBirthdayOutlivesARestoredProcess() {
        // restore destroys the screen and rebuilds it only from its state, parcelled as for a new
        // process. The confirmed birthday must therefore be kept in the saved state, or the reset
        // would lack it.
        ForgotPasswordVerifyActivity verify = AppHost.restore(pickBirthday("Doe", 1985, 3, 12));
        verify.findViewById(R.id.forgot_pw_verify_button).performClick();
        AppHost.settle();
        assertEquals("1985-04-12", server.calls(RESET).get(0).params.get("dob"));
    }

    @Test
    public void mismatchShowsVerifyFailed() {
        // With a zero-based month, (1990, 0, 1) is 1 January 1990, a birthday that does not match.
        // The failure reuses the "MemberNotFoundDialog" tag with the verify-failed message.
        ForgotPasswordVerifyActivity verify = verify("Doe", 1990, 0, 1);
        assertEquals(app().getString(R.string.forgot_password_verify_failed_message, "1-800-555-0100"),
                message(dialog(verify, "MemberNotFoundDialog")));
    }
}
