/*
 * Keeps the On/Off label in step with setting 3: once at creation, then from each result Dendi
 * returns with code 2. The finish receiver is registered in onCreate and unregistered in
 * onDestroy, so it lives exactly as long as the activity.
 */
package com.garvora.nightshift.secret;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.garvora.nightshift.R;
import com.garvora.nightshift.utils.NightShiftLib;

/**
 * The main screen: shows whether the schedule is on, and opens the schedule screen, Dendi, for
 * its result. It finishes on a FINISH_NOW broadcast that carries the enable code.
 */
public class Oracle extends AppCompatActivity {
    private TextView scheduleStateView;
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A FINISH_NOW whose extra differs from the enable code is ignored, which LaunchTest
            // checks with a value one higher.
            if (intent.getIntExtra("EXTRA_VALID_NIGHT_SHIFT", 0) == NightShiftLib.getInstance().getEnableCode()) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_screen);
        setSupportActionBar(findViewById(R.id.my_toolbar));

        scheduleStateView = findViewById(R.id.scheduleStateId);
        // An unset setting reads as null, which shows Off.
        showSchedule("1".equals(SettingsStore.getInstance().getValue(3)));

        findViewById(R.id.scheduleId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 1 is never checked on return; only the result code is.
                startActivityForResult(new Intent(Oracle.this, Dendi.class), 1);
            }
        });

        registerReceiver(finishReceiver, new IntentFilter("com.garvora.NightShift.FINISH_NOW"));
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code, such as a cancel, leaves the label as it was. The extra must be
        // exactly 1 for On.
        if (resultCode == 2) {
            showSchedule(data.getIntExtra("KEY_SCHEDULE_EXTRA", 0) == 1);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(finishReceiver);
    }

    private void showSchedule(final boolean on) {
        scheduleStateView.setText(on ? "On" : "Off");
    }
}
