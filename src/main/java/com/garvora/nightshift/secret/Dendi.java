/*
 * Schedule screen that turns a daily night-shift schedule on or off, sets its start and stop
 * times, and toggles a display on/off option, all kept in SettingsStore slots. setupViews builds
 * two broadcast PendingIntents aimed at NightShiftActionReceiver. It arms daily repeating alarms
 * for them from the saved HH:mm times, or cancels them when slot 3 is not "1". Tapping a time row
 * sets the static pickerMode and shows TimePickerFragment, which reads pickerMode and the static
 * text views, saves the chosen time, then calls modeListener to re-arm that one alarm. Leaving by
 * back or the toolbar home reports the schedule state to the caller.
 */
package com.garvora.nightshift.secret;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.garvora.nightshift.R;
import com.garvora.nightshift.utils.NightShiftLib;

import java.util.Calendar;
import java.util.Locale;

public class Dendi extends AppCompatActivity {
    // 1: picking the start time, 2: picking the stop time, 0: none
    static int pickerMode = 0;
    /**
     * Static so the nested static TimePickerFragment can write to them; setupViews assigns them
     * and onDestroy clears them.
     */
    static TextView fromTimeView, toTimeView;
    private AlarmManager alarmManager;
    private PendingIntent startIntent;
    private PendingIntent stopIntent;
    /**
     * Called by TimePickerFragment after a time is saved, with the mode the dialog was opened in;
     * mode 0 re-arms nothing, and nothing is re-armed while the schedule is off.
     */
    private TimePickerFragment.OnModeChangedListener modeListener = new TimePickerFragment.OnModeChangedListener() {
        @Override
        public void onModeChanged(int mode) {
            // Reschedule only while the schedule is enabled
            if ("1".equals(SettingsStore.getInstance().getValue(3))) {
                if (1 == mode) {
                    scheduleStart();
                }

                if (2 == mode) {
                    scheduleStop();
                }
            }
        }
    };

    /**
     * Reads the start time from slot 8, writing and showing 18:00 when it is empty, and arms a
     * daily alarm for startIntent at the next occurrence of that time; arming again with the same
     * PendingIntent replaces the earlier alarm.
     */
    private void scheduleStart() {
        String fromTime = SettingsStore.getInstance().getValue(8);
        if (TextUtils.isEmpty(fromTime)) {
            SettingsStore.getInstance().setValue("18:00", 8);
            fromTimeView.setText("18:00");
            fromTime = SettingsStore.getInstance().getValue(8);
        }

        // Fixed positions rely on the HH:mm form written by onTimeSet and by the defaults, e.g.
        // "21:30" gives hour 21 and minute 30.
        final int hour = Integer.parseInt(fromTime.substring(0, 2));
        final int minute = Integer.parseInt(fromTime.substring(3, 5));
        
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        // A time already past today moves to tomorrow: at 20:00 with a start of 18:00, the first
        // trigger is tomorrow at 18:00 rather than a past time that would fire at once.
        if (calendar.before(Calendar.getInstance())) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        final long startTime = calendar.getTimeInMillis();
        // RTC alarms do not wake the device and are delivered when it next wakes; INTERVAL_DAY
        // repeats every 24 hours from the first trigger.
        alarmManager.setRepeating(AlarmManager.RTC, startTime, AlarmManager.INTERVAL_DAY , startIntent);
    }

    /**
     * Same steps as scheduleStart, using slot 9, stopIntent and a default of 06:00.
     */
    private void scheduleStop() {

        String toTime = SettingsStore.getInstance().getValue(9);
        if (TextUtils.isEmpty(toTime)) {
            SettingsStore.getInstance().setValue("06:00", 9);
            toTimeView.setText("06:00");
            toTime = SettingsStore.getInstance().getValue(9);
        }

        final int hour = Integer.parseInt(toTime.substring(0, 2));
        final int minute = Integer.parseInt(toTime.substring(3, 5));
        
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        if (calendar.before(Calendar.getInstance())) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        final long stopTime = calendar.getTimeInMillis();

        alarmManager.setRepeating(AlarmManager.RTC, stopTime, AlarmManager.INTERVAL_DAY, stopIntent);
    }

    /**
     * Result code 2 carries extra 1 when slot 3 is "1", 0 for any other stored value, and 2 when
     * nothing is stored; the activity then finishes.
     */
    private void returnResult() {
        final String scheduleValue = SettingsStore.getInstance().getValue(3);
            
        final Intent intent = new Intent();
        intent.putExtra("KEY_SCHEDULE_EXTRA", 2);

        if (scheduleValue != null) {
            if ("1".equals(scheduleValue)) {
                intent.putExtra("KEY_SCHEDULE_EXTRA", 1);
            } else {
                intent.putExtra("KEY_SCHEDULE_EXTRA", 0);
            }
        }

        Dendi.this.setResult(2, intent);
        Dendi.this.finish();
    }

    /**
     * Runs from onCreate and again from onNewIntent, so each run rebuilds the PendingIntents,
     * rereads every setting and replaces every listener.
     */
    private void setupViews() {
        alarmManager = (AlarmManager) Dendi.this.getSystemService(Context.ALARM_SERVICE);

        final Intent startIntentLocal = new Intent(Dendi.this, NightShiftActionReceiver.class);
        startIntentLocal.setAction("com.garvora.nightshift.ACTION_START_NIGHT_SHIFT");
        // Both broadcasts carry the enable code from NightShiftLib under EXTRA_VALID_NIGHT_SHIFT.
        startIntentLocal.putExtra("EXTRA_VALID_NIGHT_SHIFT", NightShiftLib.getInstance().getEnableCode());

        // Different request codes and actions make the start and stop PendingIntents distinct, so
        // cancelling one leaves the other armed.
        startIntent = PendingIntent.getBroadcast(Dendi.this, 100, startIntentLocal, 0);

        final Intent stopIntentLocal = new Intent(Dendi.this, NightShiftActionReceiver.class);
        stopIntentLocal.setAction("com.garvora.nightshift.ACTION_STOP_NIGHT_SHIFT");
        stopIntentLocal.putExtra("EXTRA_VALID_NIGHT_SHIFT", NightShiftLib.getInstance().getEnableCode());

        stopIntent = PendingIntent.getBroadcast(Dendi.this, 200, stopIntentLocal, 0);

        final LinearLayout fromTimeLayout = findViewById(R.id.fromId);
        // The text views are assigned before scheduleStart and scheduleStop run below, because
        // those write default times into them.
        fromTimeView = fromTimeLayout.findViewById(R.id.fromTimeId);

        final LinearLayout toTimeLayout = findViewById(R.id.toId);
        toTimeView = toTimeLayout.findViewById(R.id.toTimeId);

        final NightShiftSwitch scheduleSwitch = findViewById(R.id.switchScheduleId);
        final String scheduleValue = SettingsStore.getInstance().getValue(3);
        if ("1".equals(scheduleValue)) {
            scheduleSwitch.setChecked(true);
            scheduleStart();
            scheduleStop();

        } else {
            // With the schedule off, scheduling still runs so that empty time slots get their
            // defaults, and the alarms it just armed are cancelled right after.
            scheduleSwitch.setChecked(false);
            scheduleStart();
            scheduleStop();
            alarmManager.cancel(startIntent);
            alarmManager.cancel(stopIntent);
        }

        scheduleSwitch.setSeekBarCompleteListener(new NightShiftSwitch.OnStateChangeListener() {
            @Override
            public void onTurnedOff() {
                // Turning off clears the flag and cancels both alarms but keeps the saved times
                // for the next time it is turned on.
                SettingsStore.getInstance().setValue("0", 3);
                alarmManager.cancel(startIntent);
                alarmManager.cancel(stopIntent);
            }

            @Override
            public void onTurnedOn() {
                SettingsStore.getInstance().setValue("1", 3);
                scheduleStart();
                scheduleStop();
            }
        });

        fromTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimePickerFragment fragment = new TimePickerFragment();
                fragment.setListener(modeListener);
                // pickerMode is set before show because the fragment reads it both when it builds
                // the dialog and when the time is set.
                pickerMode = 1;
                fragment.show(getSupportFragmentManager(), "timePicker");
            }
        });


        toTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimePickerFragment fragment = new TimePickerFragment();
                fragment.setListener(modeListener);
                pickerMode = 2;
                fragment.show(getSupportFragmentManager(), "timePicker");
            }
        });

        // Shows the stored times, which the scheduling calls above have already filled with
        // defaults when they were empty.
        String fromTime = SettingsStore.getInstance().getValue(8);
        if (fromTime != null) {
            fromTimeView.setText(fromTime);
        }

        String toTime = SettingsStore.getInstance().getValue(9);
        if (toTime != null) {
            toTimeView.setText(toTime);
        }


        final LinearLayout repeatLayout = findViewById(R.id.repeatId);
        repeatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        final NightShiftSwitch displayOnOffSwitch = findViewById(R.id.switchOnOffScreenId);
        final String displayScheduleValue = SettingsStore.getInstance().getValue(11);
        // Slot 11 defaults to on: a missing value or "1" stores "1" and checks the switch, and any
        // other value is normalized to "0".
        if (displayScheduleValue != null && !"1".equals(displayScheduleValue)) {
            SettingsStore.getInstance().setValue("0", 11);
            displayOnOffSwitch.setChecked(false);

        } else {
            SettingsStore.getInstance().setValue("1", 11);
            displayOnOffSwitch.setChecked(true);
        }

        displayOnOffSwitch.setSeekBarCompleteListener(new NightShiftSwitch.OnStateChangeListener() {
            @Override
            public void onTurnedOff() {
                SettingsStore.getInstance().setValue("0", 11);
            }

            @Override
            public void onTurnedOn() {
                SettingsStore.getInstance().setValue("1", 11);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The result is set inside returnResult before the activity finishes, then a custom exit
        // animation is applied.
        returnResult();
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_finish_in, R.anim.anim_finish_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contra_map);

        final Toolbar toolbar = findViewById(R.id.my_toolbar);
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_action_previous_item);
            setSupportActionBar(toolbar);
        }

        setTitle("Schedule");

        setupViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the static view references so they do not outlive this activity.
        fromTimeView = null;
        toTimeView = null;
        alarmManager = null;
        startIntent = null;
        stopIntent = null;
        modeListener = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setupViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {

            // The toolbar navigation icon arrives as android.R.id.home and takes the same path as
            // the back key.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Time picker dialog shared by both time rows; which slot it reads and writes comes only from
     * the static pickerMode, not from the fragment's own state.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        OnModeChangedListener listener = null;

        interface OnModeChangedListener {
            void onModeChanged(int mode);
        }

        public void setListener(OnModeChangedListener listener) {
            this.listener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int hour, minute;
            String savedTime = null;
            
            if (1 == pickerMode) {
                savedTime = SettingsStore.getInstance().getValue(8);
            }
            if (2 == pickerMode) {
                savedTime = SettingsStore.getInstance().getValue(9);
            }

            if (savedTime != null) {
                hour = Integer.valueOf(savedTime.substring(0, 2));
                minute = Integer.valueOf(savedTime.substring(3, 5));
            } else {
                // Nothing saved yet: fall back to the current time or a fixed default
                final Calendar calendar = Calendar.getInstance();
                hour = calendar.get(Calendar.HOUR_OF_DAY);
                minute = calendar.get(Calendar.MINUTE);

                // These overrides apply whenever pickerMode is 1 or 2, so the current time is kept
                // only for mode 0: an unset start shows 18:18 and an unset stop shows 06:00.
                if (1 == pickerMode) {
                    hour = 18;
                    minute = 18;
                }
                if (2 == pickerMode) {
                    hour = 6;
                    minute = 0;
                }
            }

            // The dialog uses 24-hour display when the system time format does.
            return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (1 == pickerMode) {
                // Zero-padded HH:mm, e.g. hour 7 and minute 5 give "07:05", matching the fixed
                // substring positions used when parsing.
                final String time = String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute);
                fromTimeView.setText(time);
                SettingsStore.getInstance().setValue(time, 8);
            }
            if (2 == pickerMode) {
                final String time = String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute);
                toTimeView.setText(time);
                SettingsStore.getInstance().setValue(time, 9);
            }
            if (listener != null) {
                listener.onModeChanged(pickerMode);
            }
            // Reset only after the callback, so the listener still sees the mode the dialog was
            // opened with.
            pickerMode = 0;
        }
    }
}
