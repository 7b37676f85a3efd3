/*
 * Checks the launch path and Oracle's two inputs: the result Dendi returns and the FINISH_NOW
 * broadcast. Each test gets a fresh AppHost, which starts the launcher activity and runs the
 * splash through its three seconds.
 */
package com.garvora.nightshift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.garvora.nightshift.secret.Dendi;
import com.garvora.nightshift.secret.Oracle;
import com.garvora.nightshift.utils.NightShiftLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final AppHost host = new AppHost();

    @Test
    public void launcherRunsSplashIntoMainScreenWithServiceRunning() throws Exception {
        // launch returns the splash itself if it did not finish, which the instanceof check below
        // would catch.
        final Activity screen = host.launch();
        System.out.println("Screen up: " + screen.getClass().getSimpleName()
                + (host.service != null ? ", NightShiftService running" : ""));
        assertTrue(screen instanceof Oracle);
        // Non-null only if some activity started the service and AppHost.idle drained that
        // command.
        assertNotNull(host.service);
        assertEquals("Off", ((TextView) screen.findViewById(R.id.scheduleStateId)).getText().toString());
    }

    @Test
    public void scheduleRowOpensDendiAndShowsItsResult() throws Exception {
        final Activity oracle = host.launch();
        // Each round taps the schedule switch once, so the first round turns it on and the second
        // off, and the label follows.
        for (final String expected : new String[]{"On", "Off"}) {
            oracle.findViewById(R.id.scheduleId).performClick();
            final Intent request = shadowOf(oracle).peekNextStartedActivityForResult().intent;
            final Activity dendi = host.startNext();
            assertTrue(dendi instanceof Dendi);
            ScheduleTest.flip(dendi, R.id.switchScheduleId);
            dendi.onBackPressed();
            // Hands Dendi's result code and intent to Oracle's onActivityResult, matched to the
            // saved request.
            shadowOf(oracle).receiveResult(request, shadowOf(dendi).getResultCode(), shadowOf(dendi).getResultIntent());
            assertEquals(expected, ((TextView) oracle.findViewById(R.id.scheduleStateId)).getText().toString());
        }
    }

    @Test
    public void finishNowClosesAnOpenMainScreenOnlyWithTheEnableCode() throws Exception {
        final Activity oracle = host.launch();
        final Intent forged = new Intent("com.garvora.NightShift.FINISH_NOW");
        forged.putExtra("EXTRA_VALID_NIGHT_SHIFT", NightShiftLib.getInstance().getEnableCode() + 1);
        host.app.sendBroadcast(forged);
        host.idle(Duration.ZERO);
        assertFalse(oracle.isFinishing());

        // The first Oracle is expected to finish during a second launch, unlike after the forged
        // broadcast, with a new Oracle left up.
        final Activity fresh = host.launch();
        assertTrue(oracle.isFinishing());
        assertTrue(fresh instanceof Oracle);
    }
}
