package org.renvaren.app.lib.common.action;

/**
 * An action the viewer carries out on its text, such as "bookmark" or "highlight".
 */
public class Action {
    private final String name;

    public Action(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
