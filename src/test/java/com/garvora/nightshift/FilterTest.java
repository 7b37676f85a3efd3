/*
 * Drives the chain from Dendi to the overlay. Dendi stores the span and arms the alarms, firing an
 * alarm delivers its intent to NightShiftActionReceiver, and AppHost.idle runs the service
 * commands that follow. The count of overlay windows then tells whether the filter is up. Spans
 * are given in minutes from the current clock, so now falls inside or outside them on any run.
 */
package com.garvora.nightshift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.garvora.nightshift.secret.NightShiftActionReceiver;
import com.garvora.nightshift.secret.NightShiftService;
import com.garvora.nightshift.utils.NightShiftLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {
    private final AppHost host = new AppHost();

    /** Sets the span in Dendi, in minutes from now, with the schedule on or off, and leaves. */
    private void schedule(final int fromMinutes, final int toMinutes, final boolean on) throws Exception {
        final Activity dendi = ScheduleTest.openSchedule(host);
        pickTime(dendi, R.id.fromId, fromMinutes);
        pickTime(dendi, R.id.toId, toMinutes);
        // The switch toggles, so on only decides whether to tap it. A later call with false leaves
        // an already-on schedule on, which the first test relies on.
        if (on) {
            ScheduleTest.flip(dendi, R.id.switchScheduleId);
        }
        dendi.onBackPressed();
    }

    private static void pickTime(final Activity dendi, final int rowId, final int minutesFromNow) {
        final Calendar calendar = Calendar.getInstance();
        // Calendar.add rolls past midnight and only hour and minute are passed on, so -60 at 00:30
        // picks 23:30.
        calendar.add(Calendar.MINUTE, minutesFromNow);
        ScheduleTest.pickTime(dendi, rowId, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    /** Fires the schedule's alarm for the action and returns how many filters are shown then. */
    private int fire(final String action) {
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(ScheduleTest.alarm(alarms, action));
        return filters();
    }

    private int filters() {
        // A zero idle still runs queued main-looper work and drains the service commands the
        // receiver started, so the count is current.
        host.idle(Duration.ZERO);
        int count = 0;
        final ShadowWindowManagerImpl windows = Shadow.extract(host.app.getSystemService(Context.WINDOW_SERVICE));
        for (final View view : windows.getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void alarmsShowTheFilterInTheSpanAndRemoveItOutside() throws Exception {
        schedule(-60, 60, true);
        assertEquals(1, fire("START_NIGHT_SHIFT"));
        assertEquals(1, fire("START_NIGHT_SHIFT"));
        // STOP inside the span is ignored, because the receiver acts only when start equals
        // inSpan.
        assertEquals(1, fire("STOP_NIGHT_SHIFT"));

        schedule(60, 120, false);
        // Now lies before the span, so STOP passes through and removes the filter, while START
        // outside the span does nothing.
        assertEquals(0, fire("STOP_NIGHT_SHIFT"));
        assertEquals(0, fire("START_NIGHT_SHIFT"));
    }

    @Test
    public void aSpanPassingMidnightHoldsTheTimeBetweenItsEnds() throws Exception {
        // From two hours ahead to one hour ahead passes midnight, so the receiver tests now >=
        // from || now < to. At 12:00 the span is 14:00 to 13:00, and 720 < 780 holds.
        schedule(120, 60, true);
        assertEquals(1, fire("START_NIGHT_SHIFT"));
    }

    @Test
    public void scheduleOffOrAWrongCodeChangesNothing() throws Exception {
        schedule(-60, 60, false);
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(0, filters());

        schedule(-60, 60, true);
        final Intent forged = new Intent(host.app, NightShiftActionReceiver.class);
        forged.setAction("com.garvora.nightshift.ACTION_START_NIGHT_SHIFT");
        // One above the enable code never matches it, so the receiver returns before reading the
        // span.
        forged.putExtra("EXTRA_VALID_NIGHT_SHIFT", NightShiftLib.getInstance().getEnableCode() + 1);
        host.app.sendBroadcast(forged);
        assertEquals(0, filters());
    }

    @Test
    public void bootBringsTheFilterBackAndScreenEventsFollowTheScreenSwitch() throws Exception {
        schedule(-60, 60, true);
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, filters());
        assertTrue(shadowOf(host.app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));

        // Flipping the screen switch sets 11 to 0, but the service reconciles only on a command. A
        // bare start is therefore sent and drained before the check.
        ScheduleTest.flip(ScheduleTest.openSchedule(host), R.id.switchOnOffScreenId);
        host.app.startService(new Intent(host.app, NightShiftService.class));
        host.idle(Duration.ZERO);
        assertFalse(shadowOf(host.app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_ON)));
    }
}
