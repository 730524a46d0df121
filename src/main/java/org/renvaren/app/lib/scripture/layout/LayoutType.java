package org.renvaren.app.lib.scripture.layout;

/**
 * The layouts a screen can show, by their configuration ids.
 */
public enum LayoutType {
    SINGLE_PANE("single-pane"), TWO_PANE("two-pane"), VERSE_BY_VERSE("verse-by-verse");

    private final String id;

    LayoutType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * An unknown id gives the single pane.
     */
    public static LayoutType fromId(String id) {
        for (LayoutType type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return SINGLE_PANE;
    }
}
