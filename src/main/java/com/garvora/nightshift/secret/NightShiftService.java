/*
 * Keeps at most one overlay and one screen-event receiver per service instance. Each is created
 * only while its field is null and is set back to null when removed, so repeated commands never
 * stack windows or register twice. Every command first applies its action to the overlay, then
 * reconciles the receiver with setting 11, whatever the action. onDestroy takes down both.
 */
package com.garvora.nightshift.secret;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;

/**
 * Shows and removes the night shift filter: a full-screen, touch-through, tinted overlay window.
 * While setting 11 is "1" it also registers Naga for the screen's on and off events, which reach
 * only a receiver registered at run time.
 */
public class NightShiftService extends Service {
    /**
     * Non-null exactly while the overlay is attached, which lets removeFilter skip a second
     * removal.
     */
    private View filterView;
    /**
     * Non-null exactly while registered, so it is unregistered at most once.
     */
    private Naga screenReceiver;

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A sticky restart redelivers a null intent. Then no action matches and only the receiver
        // reconcile below runs.
        final String action = intent == null ? null : intent.getAction();
        // The null check turns a repeated START into a no-op that leaves one overlay, as
        // FilterTest checks by firing START twice.
        if ("com.garvora.nightshift.ACTION_START_NIGHT_SHIFT".equals(action) && filterView == null) {
            filterView = new View(this);
            filterView.setBackgroundColor(0x55FF8C00);
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(filterView, params);
        }
        if ("com.garvora.nightshift.ACTION_STOP_NIGHT_SHIFT".equals(action)) {
            removeFilter();
        }

        // An unset setting reads as null and counts as off here.
        final boolean screenEvents = "1".equals(SettingsStore.getInstance().getValue(11));
        if (screenEvents && screenReceiver == null) {
            screenReceiver = new Naga();
            final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(screenReceiver, filter);
        } else if (!screenEvents && screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removeFilter();
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
    }

    private void removeFilter() {
        if (filterView != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(filterView);
            filterView = null;
        }
    }
}
