package org.renvaren.app.lib.scripture.config;

import org.renvaren.app.lib.common.data.SettingsList;

/**
 * The configuration's settings for the app's online service.
 */
public class ServiceConfig extends SettingsList {
    public boolean isEnabled() {
        return getBoolean("enabled");
    }
}
