/*
 * Holds one layout's type, an id taken from that type, the ordered ids of the collections it
 * shows, and two settings lists. All three lists are returned as the live fields, so callers
 * change the layout by editing what the getters hand back.
 */
package org.renvaren.app.lib.scripture.config;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.data.SettingsList;
import org.renvaren.app.lib.scripture.layout.LayoutType;

/**
 * A layout: its type, the ids of the collections it shows, its properties (pane sizes) and features.
 */
public class LayoutConfig {
    private final LayoutType mode;
    private final List<String> libraryIds = new ArrayList<String>();
    private final SettingsList properties = new SettingsList();
    private final SettingsList features = new SettingsList();

    public LayoutConfig(LayoutType mode) {
        this.mode = mode;
    }

    public String getId() {
        return mode.getId();
    }

    public LayoutType getMode() {
        return mode;
    }

    public List<String> getLibraryIds() {
        return libraryIds;
    }

    /**
     * A new wrapper over the same id list on each call, so its clear and add show up in
     * getLibraryIds.
     */
    public BookCollectionIds getBookCollections() {
        return new BookCollectionIds(libraryIds);
    }

    public SettingsList getProperties() {
        return properties;
    }

    public SettingsList getFeatures() {
        return features;
    }
}
