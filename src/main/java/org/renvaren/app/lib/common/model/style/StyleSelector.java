package org.renvaren.app.lib.common.model.style;

/**
 * The name of a style rule, narrowed to a collection and book when the configuration has one for them.
 */
public class StyleSelector {
    private final String name;

    public StyleSelector(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
