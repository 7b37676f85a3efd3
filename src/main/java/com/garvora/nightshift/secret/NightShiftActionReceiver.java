package com.garvora.nightshift.secret;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvora.nightshift.utils.NightShiftLib;

import java.util.Calendar;

/**
 * Receives the schedule's start and stop alarms. While the schedule is on, START turns the filter
 * on when the current time lies in the span from setting 8 to setting 9 (which may pass midnight),
 * and STOP turns it off when the time lies outside it.
 */
public class NightShiftActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final SettingsStore settings = SettingsStore.getInstance();
        if (intent.getIntExtra("EXTRA_VALID_NIGHT_SHIFT", 0) != NightShiftLib.getInstance().getEnableCode()
                || !"1".equals(settings.getValue(3))) {
            return;
        }

        final Calendar calendar = Calendar.getInstance();
        final int now = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        final int from = toMinutes(settings.getValue(8));
        final int to = toMinutes(settings.getValue(9));
        final boolean inSpan = from <= to ? from <= now && now < to : now >= from || now < to;

        final boolean start = "com.garvora.nightshift.ACTION_START_NIGHT_SHIFT".equals(intent.getAction());
        if (start == inSpan) {
            final Intent serviceIntent = new Intent(context, NightShiftService.class);
            serviceIntent.setAction(intent.getAction());
            context.startService(serviceIntent);
        }
    }

    private static int toMinutes(final String time) {
        return Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3, 5));
    }
}
