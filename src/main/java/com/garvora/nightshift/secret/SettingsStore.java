package com.garvora.nightshift.secret;

import android.app.Application;

/**
 * The app's process. It keeps every setting by its index through NightShiftContentProvider, so
 * that the values outlive the process and reach activities, the service and the receivers alike.
 */
public class SettingsStore extends Application {
    private static SettingsStore instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static SettingsStore getInstance() {
        return instance;
    }

    /**
     * The value, or null when it was never set.
     */
    public String getValue(final int index) {
        return NightShiftContentProvider.getReader(this).getString(String.valueOf(index), null);
    }

    public void setValue(final String value, final int index) {
        NightShiftContentProvider.getReader(this).edit().put(String.valueOf(index), value).apply();
    }
}
