package org.renvaren.app.android.common;

import android.content.Context;

import org.renvaren.app.lib.common.data.SettingsList;

/**
 * The session with the app's online service, when the configuration enables one. A stand-in: it keeps
 * the service settings, and the service itself is not part of this app.
 */
public class AppSession {
    private final Context context;
    private SettingsList serviceSettings;

    public AppSession(Context context) {
        this.context = context;
    }

    public void setup(SettingsList serviceSettings, Context context) {
        this.serviceSettings = serviceSettings;
    }
}
