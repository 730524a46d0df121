/*
 * Keeps settings in the order they were added and finds one by id with a linear scan. With
 * duplicate ids the first match wins, and an unknown id gives null.
 */
package org.renvaren.app.lib.common.model.setting;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings whose values the configuration lists.
 */
public class Settings {
    private final List<Setting> settings = new ArrayList<Setting>();

    public void add(Setting setting) {
        settings.add(setting);
    }

    public Setting getSetting(String id) {
        for (Setting setting : settings) {
            if (setting.getId().equals(id)) {
                return setting;
            }
        }
        return null;
    }
}
