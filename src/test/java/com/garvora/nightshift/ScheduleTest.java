/*
 * Tests Dendi through its views as a user would: taps on NightShiftSwitch seek bars, times chosen
 * in TimePickerDialog and the toolbar's navigation button. It then checks SettingsStore, the
 * alarms in ShadowAlarmManager and the result handed back. The static helpers flip, pickTime,
 * openSchedule and alarm are shared with FilterTest and LaunchTest. Settings are keyed by their
 * index as a string, which the first test reads from the default shared preferences directly.
 */
package com.garvora.nightshift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garvora.nightshift.secret.NightShiftSwitch;
import com.garvora.nightshift.secret.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    private final AppHost host = new AppHost();

    /** Taps a NightShiftSwitch as a user does: a press and a release on its seek bar. */
    static void flip(final Activity activity, final int id) {
        // Child 1 is the seek bar, because NightShiftSwitch adds the track view first and the seek
        // bar second.
        final SeekBar seekBar = (SeekBar) ((ViewGroup) activity.findViewById(id)).getChildAt(1);
        // Down then up lets the switch record the start progress and flip on release. The touch
        // position does not matter, since the switch decides by the start progress.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Picks a time in the time picker dialog that the row opens. */
    static void pickTime(final Activity dendi, final int rowId, final int hour, final int minute) {
        dendi.findViewById(rowId).performClick();
        // Idles the main looper so the dialog the click opens is showing before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        final TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime only moves the picker; pressing the positive button reports the time to
        // Dendi.
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static Activity openSchedule(final AppHost host) throws Exception {
        // Launches the app again each time, so each call gives a new Dendi that reads the stored
        // settings afresh.
        host.launch().findViewById(R.id.scheduleId).performClick();
        return host.startNext();
    }

    private static String text(final Activity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int progress(final Activity activity, final int id) {
        // Progress is 100 when the switch is on and 0 when it is off.
        return ((SeekBar) ((ViewGroup) activity.findViewById(id)).getChildAt(1)).getProgress();
    }

    @Test
    public void picksTimesAndSwitchesKeepsThemAndReturnsWithTheToolbarArrow() throws Exception {
        final Activity dendi = openSchedule(host);
        assertEquals("18:00", text(dendi, R.id.fromTimeId));
        assertEquals("06:00", text(dendi, R.id.toTimeId));

        pickTime(dendi, R.id.fromId, 21, 30);
        pickTime(dendi, R.id.toId, 7, 5);
        flip(dendi, R.id.switchScheduleId);
        // The screen switch starts on, so this flip stores 0 for setting 11.
        flip(dendi, R.id.switchOnOffScreenId);
        assertEquals("21:30", text(dendi, R.id.fromTimeId));
        final SettingsStore settings = SettingsStore.getInstance();
        assertEquals("07:05", settings.getValue(9));
        assertEquals("1", settings.getValue(3));
        assertEquals("0", settings.getValue(11));
        // Reads setting 8 straight from the default shared preferences under key "8", pinning
        // where the store keeps values.
        assertEquals("21:30", PreferenceManager.getDefaultSharedPreferences(host.app).getString("8", null));

        ((Toolbar) dendi.findViewById(R.id.my_toolbar)).getChildAt(0).performClick();
        // Clicking toolbar child 0, the navigation button, must finish Dendi with result code 2
        // and a KEY_SCHEDULE_EXTRA of 1, since the schedule is now on.
        assertTrue(dendi.isFinishing());
        assertEquals(2, shadowOf(dendi).getResultCode());
        assertEquals(1, shadowOf(dendi).getResultIntent().getIntExtra("KEY_SCHEDULE_EXTRA", -1));

        // A new Dendi must rebuild its views from the stored values, which proves they persist.
        final Activity again = openSchedule(host);
        assertEquals("21:30", text(again, R.id.fromTimeId));
        assertEquals("07:05", text(again, R.id.toTimeId));
        assertEquals(100, progress(again, R.id.switchScheduleId));
        assertEquals(0, progress(again, R.id.switchOnOffScreenId));
    }

    @Test
    public void alarmsAreArmedDailyAheadOfNowOnlyWhileTheScheduleIsOn() throws Exception {
        final Activity dendi = openSchedule(host);
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) dendi.getSystemService(Context.ALARM_SERVICE));
        pickTime(dendi, R.id.fromId, 20, 15);
        // With the schedule off, picking a time arms nothing.
        assertEquals(0, alarms.getScheduledAlarms().size());

        flip(dendi, R.id.switchScheduleId);
        // Turning the schedule on arms a start and a stop alarm, the first repeating daily.
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.getScheduledAlarms().get(0).interval);
        final Calendar passed = Calendar.getInstance();
        passed.add(Calendar.MINUTE, -1);
        // A start time one minute in the past keeps its minute but must trigger ahead of now, at
        // most one day away.
        pickTime(dendi, R.id.fromId, passed.get(Calendar.HOUR_OF_DAY), passed.get(Calendar.MINUTE));
        assertEquals(passed.get(Calendar.MINUTE), startAlarm(alarms).get(Calendar.MINUTE));
        final long wait = startAlarm(alarms).getTimeInMillis() - System.currentTimeMillis();
        assertTrue(wait > 0 && wait <= AlarmManager.INTERVAL_DAY);

        flip(dendi, R.id.switchScheduleId);
        // Turning the schedule off cancels both alarms.
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    /** The scheduled alarm whose intent has the action. */
    static ShadowAlarmManager.ScheduledAlarm alarm(final ShadowAlarmManager alarms, final String action) {
        for (final ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Matching by suffix lets callers pass START_NIGHT_SHIFT instead of the full action.
            if (shadowOf(alarm.operation).getSavedIntent().getAction().endsWith(action)) {
                return alarm;
            }
        }
        return null;
    }

    private static Calendar startAlarm(final ShadowAlarmManager alarms) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(alarm(alarms, "START_NIGHT_SHIFT").triggerAtTime);
        return calendar;
    }

    @Test
    public void switchFlipsOnReleaseWhileSetCheckedLeavesTheListenerOut() throws Exception {
        final Activity dendi = openSchedule(host);
        final NightShiftSwitch screenSwitch = (NightShiftSwitch) dendi.findViewById(R.id.switchOnOffScreenId);
        final ShapeDrawable track = (ShapeDrawable) screenSwitch.getChildAt(0).getBackground();
        // The screen switch starts checked, so its track is green.
        assertEquals(0xFF00FF00, track.getPaint().getColor());

        // setChecked only moves the seek bar and skips the listener, so setting 11 stays 1 while
        // the track returns to the off colour.
        screenSwitch.setChecked(false);
        assertEquals("1", SettingsStore.getInstance().getValue(11));
        assertEquals(0x27170432, track.getPaint().getColor());

        // After setChecked(false) the first tap starts from 0, so it turns the switch on and
        // stores 1 again. The second tap turns it off and stores 0.
        flip(dendi, R.id.switchOnOffScreenId);
        assertEquals("1", SettingsStore.getInstance().getValue(11));
        flip(dendi, R.id.switchOnOffScreenId);
        assertEquals("0", SettingsStore.getInstance().getValue(11));
        assertEquals(0x27170432, track.getPaint().getColor());
    }

    @Test
    public void providerDeletesEverySettingAndRejectsOtherUris() throws Exception {
        final SettingsStore settings = SettingsStore.getInstance();
        settings.setValue("1", 3);
        // The path is index then type, here setting 3 as a string, under the authority named by a
        // string resource.
        final Uri uri = Uri.parse("content://" + host.app.getString(R.string.shared_preferences) + "/3/string");
        host.app.getContentResolver().delete(uri, null, null);
        assertNull(settings.getValue(3));
        try {
            // A three-part path must throw IllegalArgumentException; the AssertionError is reached
            // only if the query returns.
            host.app.getContentResolver().query(uri.buildUpon().appendPath("x").build(), null, null, null, null);
            throw new AssertionError("a three-part path was accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
