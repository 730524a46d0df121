package org.renvaren.app.lib.scripture.layout;

/**
 * The screens' name for a layout configuration.
 */
public class LayoutConfig extends org.renvaren.app.lib.scripture.config.LayoutConfig {
    public LayoutConfig(LayoutType mode) {
        super(mode);
    }
}
