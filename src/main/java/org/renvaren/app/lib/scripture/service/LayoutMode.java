package org.renvaren.app.lib.scripture.service;

import org.renvaren.app.lib.scripture.layout.LayoutType;

/**
 * The screens' names for the layout types: the same values.
 */
public final class LayoutMode {
    public static final LayoutType SINGLE_PANE = LayoutType.SINGLE_PANE;
    public static final LayoutType TWO_PANE = LayoutType.TWO_PANE;
    public static final LayoutType VERSE_BY_VERSE = LayoutType.VERSE_BY_VERSE;

    private LayoutMode() {
    }
}
