/*
 * Describes one menu entry: fixed text, plus an optional subtitle, image path, target menu id,
 * scripture reference and layout, each set after construction. The string fields start empty
 * rather than null, while reference and layout start null, so callers test the strings for
 * emptiness and the other two for null.
 */
package org.renvaren.app.lib.scripture.contents;

import org.renvaren.app.lib.scripture.layout.LayoutConfig;
import org.renvaren.app.lib.scripture.model.Reference;

/**
 * An entry of a contents menu: its text, and the submenu or reference it leads to.
 */
public class ContentsItem {
    private final String text;
    private String subtitle = "";
    private String imagePath = "";
    /**
     * Empty when the item opens no submenu; a non-empty value names a menu that Contents.getMenu
     * can look up.
     */
    private String menuId = "";
    private Reference reference;
    private LayoutConfig layout;

    public ContentsItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getMenuId() {
        return menuId;
    }

    public void setMenuId(String menuId) {
        this.menuId = menuId;
    }

    public Reference getReference() {
        return reference;
    }

    public void setReference(Reference reference) {
        this.reference = reference;
    }

    public boolean hasLayout() {
        return layout != null;
    }

    public LayoutConfig getLayout() {
        return layout;
    }

    public void setLayout(LayoutConfig layout) {
        this.layout = layout;
    }
}
