package com.garvora.nightshift;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.garvora.nightshift.secret.NightShiftService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/**
 * Plays Android's part for the tests: starts the manifest's launcher activity, and runs the
 * activities and the service that the app starts.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<NightShiftService> service;

    /** Starts the launcher activity and runs the splash's 3 seconds; returns the screen then up. */
    public Activity launch() throws Exception {
        final Activity splash = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        for (int second = 0; second < 3; second++) {
            idle(Duration.ofSeconds(1));
        }
        return splash.isFinishing() ? startNext() : splash;
    }

    /** Builds and shows the activity that the app started last. */
    public Activity startNext() throws Exception {
        return start(shadowOf(app).getNextStartedActivity());
    }

    /** Runs the main looper for the given time, then the service commands that the app sent. */
    public void idle(final Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(NightShiftService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 0);
        }
    }

    private Activity start(final Intent intent) throws Exception {
        final Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
