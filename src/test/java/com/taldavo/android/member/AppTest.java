/*
 * Base class for Robolectric tests that run the app against a MemberServer started fresh for every
 * test. Before each test it resets the MemberAppData singleton, runs the application's onCreate
 * again and points the online care base URL preference at the server. After each test it closes
 * the server. Subclasses use the static helpers to build screen intents, read which screen the app
 * started next through AppHost, find a dialog fragment by its tag, and read or click its dialog.
 */
package com.taldavo.android.member;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.host.AppHost;
import com.taldavo.android.member.server.MemberServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs a test against the server replacement, with the app pointed at it as a launch link would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Created anew for each test in startServer and closed in stopServer.
     */
    protected MemberServer server;

    /**
     * Each test starts as a new process of the app would: the app's process-wide data is made anew.
     */
    @Before
    public void startServer() throws Exception {
        // Clearing the private static field through reflection makes getInstance build new data,
        // so values such as the account key or branding cannot carry over from one test to the
        // next.
        Field instance = MemberAppData.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Runs after the reset, so the application's start-up code sees empty data.
        RuntimeEnvironment.getApplication().onCreate();
        server = new MemberServer();
        // Written after onCreate and saved with commit, which writes at once, so the base URL is
        // in place before any screen opens.
        prefs().edit().putString("online_care_base_url", server.baseUrl()).commit();
    }

    @After
    public void stopServer() {
        server.close();
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs() {
        // The same preferences file from which the tests read the device token and lastUpdated
        // that the app stored.
        return app().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
    }

    /** Puts the device on Wi-Fi, as video visits want. */
    protected static void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Wi-Fi entry is replaced; any mobile entry the test set stays as it was.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    protected static Intent screen(Class<? extends Activity> type) {
        return new Intent(app(), type);
    }

    /** The class name of the next screen the app started. */
    protected static String nextScreen() {
        Intent next = AppHost.nextStartedScreen();
        // Null when AppHost has no started screen to report.
        return next == null ? null : next.getComponent().getClassName();
    }

    protected static AlertDialog dialog(FragmentActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Fails with the tag in the message when there is no such fragment, instead of a
        // NullPointerException on the next line.
        assertNotNull("no dialog " + tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    protected static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected static void clickOk(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
    }
}
