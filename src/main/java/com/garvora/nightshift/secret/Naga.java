/*
 * Answers boot completion, screen on and screen off by sending the ACTION_START_NIGHT_SHIFT
 * broadcast with the enable code from NightShiftLib; other actions are ignored.
 */
package com.garvora.nightshift.secret;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvora.nightshift.utils.NightShiftLib;

public class Naga extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_SCREEN_ON.equals(action)) {
            final Intent startServiceIntent = new Intent("com.garvora.nightshift.ACTION_START_NIGHT_SHIFT");
            startServiceIntent.putExtra("EXTRA_VALID_NIGHT_SHIFT", NightShiftLib.getInstance().getEnableCode());
            context.sendBroadcast(startServiceIntent);
        }

        // Screen off sends the same start broadcast as boot and screen on.
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            final Intent startServiceIntent = new Intent("com.garvora.nightshift.ACTION_START_NIGHT_SHIFT");
            startServiceIntent.putExtra("EXTRA_VALID_NIGHT_SHIFT", NightShiftLib.getInstance().getEnableCode());
            context.sendBroadcast(startServiceIntent);
        }
    }
}
