/*
 * Tests the splash screen's start-up. After its delay the screen loads the installation
 * configuration and branding from the test server, then routes to passcode entry, login or the
 * tutorial, depending on the stored device id and token. Further tests cover branding that is
 * cached and keyed by the manifest's update date, defaults or cached values when branding fails,
 * asking for a connection and retrying when offline, and a pairing-code launch link that shows an
 * error and then starts normally. Each launch goes through launch, which checks that nothing is
 * routed before the delay ends.
 */
package com.taldavo.android.member.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.taldavo.android.member.R;
import com.taldavo.android.member.AppTest;
import com.taldavo.android.member.activity.setup.TutorialActivity;
import com.taldavo.android.member.entities.Branding;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.UriType;
import com.taldavo.android.member.host.AppHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends AppTest {

    /**
     * Server paths of the installation configuration, the branding manifest and the branding
     * bundle; the tests count the calls made to each.
     */
    private static final String CONFIG = "/restws/anon/entities/installation/configuration";
    private static final String MANIFEST = "/restws/anon/entities/branding/manifest";
    private static final String BUNDLE = "/restws/anon/entities/branding";

    private SplashActivity launch(Intent intent) {
        SplashActivity splash = AppHost.open(intent);
        // No next screen may be started before the five-second advance that follows.
        assertNull("nothing before the splash time", nextScreen());
        AppHost.advance(Duration.ofSeconds(5));
        return splash;
    }

    /**
     * Stores the given device id and token and launches, checks that the configuration and
     * manifest were each fetched once and that the support phone number was loaded, then returns
     * the screen chosen.
     */
    private String routeWith(String deviceId, String deviceToken) {
        prefs().edit().putString("my_device_id", deviceId).putString("my_device_token", deviceToken).commit();
        launch(screen(SplashActivity.class));
        assertEquals(1, server.calls(CONFIG).size());
        assertEquals(1, server.calls(MANIFEST).size());
        assertEquals("1-800-555-0100", MemberAppData.getInstance().getInstallationConfiguration().getCsrPhoneNumber());
        return nextScreen();
    }

    @Test
    public void pairedDeviceGoesToPasscode() {
        // An id together with a token marks a paired device, which goes to passcode entry.
        assertEquals(EnterPasscodeActivity.class.getName(), routeWith("device-1", "dt-4F9K"));
    }

    @Test
    public void deviceWithTokenGoesToLogin() {
        // A token without a device id leads to the login screen.
        assertEquals(LoginActivity.class.getName(), routeWith("", "dt-4F9K"));
    }

    @Test
    public void firstTimeUserGoesToTutorial() {
        // With neither value, as on a first run, the splash goes to the tutorial.
        assertEquals(TutorialActivity.class.getName(), routeWith("", ""));
    }

    @Test
    public void brandingIsDownloadedWhenChangedAndLoadedFromCacheOtherwise() {
        launch(screen(SplashActivity.class));
        // On the first launch no manifest date is stored yet, so the bundle is downloaded once.
        assertEquals(1, server.calls(BUNDLE).size());
        Branding branding = MemberAppData.getInstance().getBranding();
        assertEquals(15, branding.getPollingInterval());
        assertEquals(90, branding.getProvidersListTimeout());
        assertFalse(branding.isForceWifiVidyoConnectivity());
        assertEquals(TutorialActivity.class.getName(), nextScreen());

        // unchanged manifest date: the cached values, no download
        MemberAppData.getInstance().setBranding(null);
        launch(screen(SplashActivity.class));
        assertEquals(1, server.calls(BUNDLE).size());
        // The branding, cleared in memory before this launch, is back with the polling interval of
        // 15 from the first download.
        assertEquals(15, MemberAppData.getInstance().getBranding().getPollingInterval());
        assertEquals(TutorialActivity.class.getName(), nextScreen());

        // A newer manifest date causes a second download, and the new date is saved as
        // lastUpdated.
        server.setBrandingUpdated("2026-12-15T08:00:00Z");
        launch(screen(SplashActivity.class));
        assertEquals(2, server.calls(BUNDLE).size());
        assertEquals("2026-12-15T08:00:00Z", prefs().getString("lastUpdated", null));
        assertEquals(TutorialActivity.class.getName(), nextScreen());

        // a failed download falls back to the cached values and goes on once
        server.setBrandingUpdated("2026-12-16T08:00:00Z");
        // The bundle now fails with status 500 while the manifest reports yet another date.
        server.failPath(BUNDLE, 500);
        MemberAppData.getInstance().setBranding(null);
        launch(screen(SplashActivity.class));
        assertEquals(15, MemberAppData.getInstance().getBranding().getPollingInterval());
        // lastUpdated keeps the previous date, because the failed download stored nothing.
        assertEquals("2026-12-15T08:00:00Z", prefs().getString("lastUpdated", null));
        assertEquals(TutorialActivity.class.getName(), nextScreen());
        assertNull(nextScreen());
    }

    @Test
    public void failedBrandingStillStartsTheAppWithDefaults() {
        // With the manifest failing and nothing cached, the default branding applies, whose
        // polling interval is 30.
        server.failPath(MANIFEST, 500);
        launch(screen(SplashActivity.class));
        assertEquals(30, MemberAppData.getInstance().getBranding().getPollingInterval());
        assertEquals(TutorialActivity.class.getName(), nextScreen());

        // a manifest without its versions fails the same way
        server.failPath(MANIFEST, 200);
        launch(screen(SplashActivity.class));
        assertEquals(TutorialActivity.class.getName(), nextScreen());
    }

    @Test
    public void withoutConnectionAsksAndRetries() {
        // Both Wi-Fi and mobile are marked disconnected, so the app sees no connection at all.
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, false, NetworkInfo.State.DISCONNECTED));
        }
        SplashActivity splash = launch(screen(SplashActivity.class));
        // The message resource has a {0} placeholder, which the app fills with its name.
        String expected = app().getString(R.string.error_no_connection).replace("{0}", app().getString(R.string.app_name));
        assertEquals(expected, message(dialog(splash, "InternetRequiredDialog")));
        // Offline, the app sends no request of any kind.
        assertTrue(server.calls().isEmpty());

        // The connection comes back before OK is pressed, so the retry finds a network; another
        // five seconds let the splash fetch the configuration and route.
        onWifi();
        clickOk(dialog(splash, "InternetRequiredDialog"));
        AppHost.advance(Duration.ofSeconds(5));
        assertEquals(1, server.calls(CONFIG).size());
        assertEquals(TutorialActivity.class.getName(), nextScreen());
    }

    @Test
    public void pairingCodeLinkShowsItsErrorAndLaunchesNormally() {
        // The launch type is set before the link carrying a pairing code is opened; the dialog
        // then shows the pairing-code error.
        MemberAppData.getInstance().setLaunchedUriType(new UriType(UriType.APP_START_FROM_APPOINTMENT));
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("taldavomember://launch?pairingCode=123456"))
                .setClass(app(), SplashActivity.class);
        SplashActivity splash = AppHost.open(link);
        assertEquals(app().getString(R.string.telehealth_now_pairing_code_error),
                message(dialog(splash, "THNPairingCodeErrorDialog")));
        AppHost.advance(Duration.ofSeconds(5));
        // No engagement authentication is sent with the code, and the launch routes as a first run
        // would.
        assertTrue(server.calls("/restws/anon/commands/authenticateForEngagement").isEmpty());
        assertEquals(TutorialActivity.class.getName(), nextScreen());
    }
}
