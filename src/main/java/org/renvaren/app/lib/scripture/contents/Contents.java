/*
 * Holds the contents menus in order, the first being the root, together with the startup action,
 * the navigation style and an optional title item. Menus are registered by adding to the live list
 * that getMenus returns, and found by id through a linear search over it. The startup action and
 * navigation style have defaults until set.
 */
package org.renvaren.app.lib.scripture.contents;

import java.util.ArrayList;
import java.util.List;

/**
 * The configuration's contents menus, the first of them the root.
 */
public class Contents {
    private final List<ContentsMenu> menus = new ArrayList<ContentsMenu>();
    private StartupAction startupAction = StartupAction.SHOW_CONTENTS;
    private ContentsNavigation navigationType = ContentsNavigation.DRAWER_NAVIGATION;
    /**
     * Null until set; hasTitle reports whether it has been.
     */
    private ContentsItem title;

    public List<ContentsMenu> getMenus() {
        return menus;
    }

    public ContentsMenu getRootMenu() {
        return menus.isEmpty() ? null : menus.get(0);
    }

    /**
     * Returns the first menu whose id is equal, or null when none is; the comparison is
     * case-sensitive.
     */
    public ContentsMenu getMenu(String id) {
        for (ContentsMenu menu : menus) {
            if (menu.getId().equals(id)) {
                return menu;
            }
        }
        return null;
    }

    public StartupAction getStartupAction() {
        return startupAction;
    }

    public void setStartupAction(StartupAction startupAction) {
        this.startupAction = startupAction;
    }

    public ContentsNavigation getNavigationType() {
        return navigationType;
    }

    public void setNavigationType(ContentsNavigation navigationType) {
        this.navigationType = navigationType;
    }

    public boolean hasTitle() {
        return title != null;
    }

    public ContentsItem getTitle() {
        return title;
    }

    public void setTitle(ContentsItem title) {
        this.title = title;
    }
}
