/*
 * Splash screen that starts NightShiftService and then runs three timed steps on the main thread.
 * At one second it broadcasts the FINISH_NOW action with the enable code, and at two seconds it
 * starts the service again. At three seconds it opens Oracle and closes itself, unless it is
 * already finishing.
 */
package com.garvora.nightshift.secret;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.garvora.nightshift.R;
import com.garvora.nightshift.utils.NightShiftLib;

public class DragonKnight extends Activity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Intent serviceIntent = new Intent(DragonKnight.this, NightShiftService.class);
        startService(serviceIntent);
        setContentView(R.layout.splash_screen);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final Intent intent = new Intent("com.garvora.NightShift.FINISH_NOW");
                intent.putExtra("EXTRA_VALID_NIGHT_SHIFT", NightShiftLib.getInstance().getEnableCode());
                sendBroadcast(intent);
            }
        }, 1000L);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startService(serviceIntent);
            }
        }, 2000L);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the launch when the splash is already closing, so Oracle is not opened
                // after the user has left.
                if (!isFinishing()) {
                    final Intent launchNextActivity = new Intent(DragonKnight.this, Oracle.class);
                    startActivity(launchNextActivity);
                    finish();
                }
            }
        }, 3000L);
    }
}
