/*
 * Checks the deep-link entry: StartActivity is opened with a view intent whose link carries a
 * referrer query parameter and an extra. The test expects the referrer to be saved as the server
 * base URL and the splash screen to be started with the same link and extras.
 */
package com.taldavo.android.member.activity;

import android.content.Intent;
import android.net.Uri;

import com.taldavo.android.member.AppTest;
import com.taldavo.android.member.host.AppHost;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartActivityTest extends AppTest {

    @Test
    public void referrerLinkStoresBaseUrlAndOpensSplashWithDataAndExtras() {
        Uri link = Uri.parse("taldavomember://launch?referrer=http://127.0.0.1:4711/&engagementId=E1");
        Intent launch = new Intent(Intent.ACTION_VIEW, link).setClass(app(), StartActivity.class);
        launch.putExtra("new_message", "M1");

        AppHost.open(launch);

        // The saved value lacks the referrer's trailing slash, so the slash must be trimmed before
        // it is stored.
        assertEquals("http://127.0.0.1:4711", prefs().getString("online_care_base_url", null));
        Intent splash = AppHost.nextStartedScreen();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals(link, splash.getData());
        assertEquals("M1", splash.getStringExtra("new_message"));
        // The flags are compared with exact equality, so any further flag on the splash intent
        // fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, splash.getFlags());
    }
}
