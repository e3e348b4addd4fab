/*
 * The host's part of the device under Robolectric, written once for the tests and the start
 * command: it runs each service the app starts (RestClientService, for real, against the
 * server), runs AsyncTasks, lets the main looper deliver their results and time pass,
 * opens the screens the app starts, and pauses, recreates or restores them, as the device would.
 */
package com.taldavo.android.member.host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import com.taldavo.android.member.restws.RestClientService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;

import static org.robolectric.Shadows.shadowOf;

public final class AppHost {

    private static final int MAX_ROUNDS = 100;
    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new WeakHashMap<>();

    private AppHost() {
    }

    /** Runs background work and delivers its results until the app has nothing left to do now. */
    public static void settle() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < MAX_ROUNDS; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service = shadowOf(app).getNextStartedService();
            if (service == null) {
                return;
            }
            if (RestClientService.class.getName().equals(service.getComponent().getClassName())) {
                Robolectric.buildIntentService(RestClientService.class, service).create().handleIntent().destroy();
            }
        }
        throw new IllegalStateException("the app did not settle");
    }

    /** Lets time pass on the main looper, then settles. */
    public static void advance(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        settle();
    }

    /** Opens the screen of an intent, as the launcher or another screen would, and settles. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            CONTROLLERS.put(controller.get(), controller);
            settle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no such screen: " + intent.getComponent(), e);
        }
    }

    /** Hands a new intent to a screen already open, as the system does for a single-top screen. */
    public static void newIntent(Activity screen, Intent intent) {
        CONTROLLERS.get(screen).newIntent(intent);
        settle();
    }

    /** Hands the result of a finished screen to the screen that started it for a result, as the system does. */
    public static void returnResult(Activity caller, Intent started, Activity finished) {
        ActivityController<?> controller = CONTROLLERS.get(caller);
        controller.pause();
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        controller.resume().postResume();
        settle();
    }

    /** Pauses an open screen, as leaving the app briefly does. */
    public static void pause(Activity screen) {
        CONTROLLERS.get(screen).pause();
    }

    /** Resumes a paused screen, and settles. */
    public static void resume(Activity screen) {
        CONTROLLERS.get(screen).resume();
        settle();
    }

    /** Recreates an open screen from its saved state, as a rotation does, and settles. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T recreate(T screen) {
        ActivityController<T> controller = (ActivityController<T>) CONTROLLERS.remove(screen);
        controller.recreate();
        CONTROLLERS.put(controller.get(), controller);
        settle();
        return controller.get();
    }

    /** Recreates an open screen from its saved state alone, as after the process was ended, and settles. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T restore(T screen) {
        ActivityController<T> controller = (ActivityController<T>) CONTROLLERS.remove(screen);
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop().destroy();
        // the saved state comes back from a parcel, as it does for a new process
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        parcel.setDataPosition(0);
        state = parcel.readBundle(screen.getClassLoader());
        parcel.recycle();
        ActivityController<T> restored = Robolectric.buildActivity((Class<T>) screen.getClass(), screen.getIntent()).setup(state);
        CONTROLLERS.put(restored.get(), restored);
        settle();
        return restored.get();
    }

    /** The next screen that the app started, or null. */
    public static Intent nextStartedScreen() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the next screen that the app started; fails if it started none. */
    public static <T extends Activity> T openNext() {
        Intent next = nextStartedScreen();
        if (next == null) {
            throw new IllegalStateException("no screen was started");
        }
        return open(next);
    }
}
