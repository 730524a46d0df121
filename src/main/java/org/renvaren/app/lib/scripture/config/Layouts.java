/*
 * Keeps the configured layouts in insertion order plus a default type, with layouts found by type;
 * the default falls back to the first layout added when none has the default type.
 */
package org.renvaren.app.lib.scripture.config;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.scripture.layout.LayoutConfig;
import org.renvaren.app.lib.scripture.layout.LayoutType;

/**
 * The layouts the configuration offers, one of them the default.
 */
public class Layouts {
    private final List<LayoutConfig> layouts = new ArrayList<LayoutConfig>();
    private LayoutType defaultType = LayoutType.SINGLE_PANE;

    public void add(LayoutConfig layout) {
        layouts.add(layout);
    }

    public List<LayoutConfig> getAll() {
        return layouts;
    }

    /**
     * Returns the first layout whose type matches, so a later layout of the same type is never
     * found; null when none matches.
     */
    public LayoutConfig getLayout(LayoutType type) {
        for (LayoutConfig layout : layouts) {
            if (layout.getMode() == type) {
                return layout;
            }
        }
        return null;
    }

    public void setDefault(LayoutType type) {
        defaultType = type;
    }

    /**
     * Example: with default SINGLE_PANE and only a TWO_PANE layout added, the TWO_PANE layout is
     * returned; with no layouts at all, null.
     */
    public LayoutConfig getDefault() {
        LayoutConfig layout = getLayout(defaultType);
        return layout != null || layouts.isEmpty() ? layout : layouts.get(0);
    }

    public boolean hasMultiple() {
        return layouts.size() > 1;
    }
}
