package org.renvaren.app.lib.scripture.contents;

/**
 * The two ways the contents menus can be navigated; Contents defaults to DRAWER_NAVIGATION.
 */
public enum ContentsNavigation {
    DRAWER_NAVIGATION, UP_NAVIGATION
}
