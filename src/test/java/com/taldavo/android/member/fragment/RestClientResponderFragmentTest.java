/*
 * Tests the REST transport by adding a GetAccountInfoResponderFragment to an open splash, then
 * checking the call the server recorded, the member data stored and the screen or dialog that
 * follows. The tests cover a basic-auth success, an unauthorized answer that unpairs the device,
 * downtime reasons, a result held while the login screen is paused, and a server that is closed.
 * Each test relies on AppHost.settle to run the service and deliver its result before asserting.
 */
package com.taldavo.android.member.fragment;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.taldavo.android.member.AppTest;
import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.LoginActivity;
import com.taldavo.android.member.activity.SplashActivity;
import com.taldavo.android.member.activity.appointments.CheckForAppointmentActivity;
import com.taldavo.android.member.activity.setup.AccessNotEnabledActivity;
import com.taldavo.android.member.activity.setup.ScheduledMaintenanceActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.host.AppHost;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The REST transport (RestClientService run by the host, RestClientResponderFragment) against the
 * server, through the member call that the splash makes for an invite link. GET with query
 * parameters and POST forms are covered by the forgot-password tests.
 */
public class RestClientResponderFragmentTest extends AppTest {

    private static final String MEMBER = "/restws/mem/entities/member";

    /** The splash after its start, which went on to the login: the config is there. */
    private SplashActivity splashWithToken(String deviceToken) {
        prefs().edit().putString("my_device_token", deviceToken).commit();
        SplashActivity splash = AppHost.open(screen(SplashActivity.class));
        AppHost.advance(Duration.ofSeconds(5));
        // The splash must have gone on to the login, which also takes that started screen off the
        // queue, so later nextScreen calls see only what the member call starts.
        assertEquals(LoginActivity.class.getName(), nextScreen());
        return splash;
    }

    private static void getAccountInfo(SplashActivity splash) {
        // The commit is asynchronous, and settle both runs it on the main looper and runs the
        // service request the fragment sends. Each call adds another fragment under the same tag,
        // and serviceUnavailableByReason relies on that.
        splash.getSupportFragmentManager().beginTransaction()
                .add(GetAccountInfoResponderFragment.newInstance("acct-7Q2M"), "AccountInfoResponder").commit();
        AppHost.settle();
    }

    @Test
    public void basicAuthGetsTheMember() {
        SplashActivity splash = splashWithToken("dt-4F9K");
        getAccountInfo(splash);
        // The account id given to newInstance is sent as the basic-auth user.
        assertEquals("acct-7Q2M", server.calls(MEMBER).get(0).user);
        assertEquals("Jane", MemberAppData.getInstance().getMemberInfo().getFirstName());
        assertEquals(CheckForAppointmentActivity.class.getName(), nextScreen());
    }

    @Test
    public void unauthorizedUnpairsTheDeviceAndStartsOver() {
        prefs().edit().putString("my_device_id", "device-1").commit();
        SplashActivity splash = AppHost.open(screen(SplashActivity.class));
        AppHost.advance(Duration.ofSeconds(5));
        nextScreen();
        getAccountInfo(splash);
        assertNull(server.calls(MEMBER).get(0).user);
        AlertDialog dialog = dialog(splash, "invalid_pairing");
        assertEquals("Your account is locked. Please call 1-800-555-0100 for help.", message(dialog));

        clickOk(dialog);
        // OK removes the pairing both from the preferences and from MemberAppData, then starts a
        // new splash and finishes this one.
        assertFalse(prefs().contains("my_device_id"));
        assertNull(MemberAppData.getInstance().getDeviceId());
        assertEquals(SplashActivity.class.getName(), nextScreen());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void serviceUnavailableByReason() {
        SplashActivity splash = splashWithToken("dt-4F9K");
        // The server answers as unavailable, and the reason it gives selects the outcome: a locked
        // account shows an error dialog.
        server.setDowntime("AUTH_ACCOUNT_LOCKED");
        getAccountInfo(splash);
        assertEquals("Your account is locked. Please call 1-800-555-0100 for help.", message(dialog(splash, "ErrorDialog")));
        // The dialog is dismissed first, so the next lookup of "ErrorDialog" cannot find this one.
        clickOk(dialog(splash, "ErrorDialog"));

        server.setDowntime("AUTH_IOS_DISABLED");
        getAccountInfo(splash);
        // This reason starts AccessNotEnabledActivity instead of showing a dialog.
        assertEquals(AccessNotEnabledActivity.class.getName(), nextScreen());

        server.setDowntime("");
        getAccountInfo(splash);
        // With the reason set to "", the splash must start the scheduled maintenance screen.
        assertEquals(ScheduledMaintenanceActivity.class.getName(), nextScreen());
    }

    @Test
    public void resultThatArrivesWhilePausedIsDeliveredOnResume() {
        LoginActivity login = AppHost.open(screen(LoginActivity.class));
        ((EditText) login.findViewById(R.id.login_email)).setText("jane.doe@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("Secret#2024");
        login.findViewById(R.id.login_button).performClick();
        // Idling only the main looper sends the request intent but does not run the service, so
        // its result is still pending.
        shadowOf(Looper.getMainLooper()).idle();
        // The pause comes before settle, so the login's result arrives while the screen is paused.
        AppHost.pause(login);
        AppHost.settle();
        // The call was made, but no screen was started while the login was paused.
        assertEquals(1, server.calls("/restws/anon/commands/login").size());
        assertNull(nextScreen());

        // Resuming delivers the held result, and resume settles, so the login's next screen is
        // started here.
        AppHost.resume(login);
        assertEquals(CheckForAppointmentActivity.class.getName(), nextScreen());
    }

    @Test
    public void noAnswerIsANetworkFailure() {
        SplashActivity splash = splashWithToken("dt-4F9K");
        // With the server closed, the request gets no answer, and the transport reports it as a
        // network failure. No screen is started.
        server.close();
        getAccountInfo(splash);
        assertEquals(app().getString(R.string.error_network_failure), message(dialog(splash, "ErrorDialog")));
        assertNull(nextScreen());
    }
}
