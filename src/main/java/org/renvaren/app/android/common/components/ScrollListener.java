/*
 * Declares one callback, onViewerScrolled, which takes no arguments and returns nothing.
 */
package org.renvaren.app.android.common.components;

public interface ScrollListener {
    void onViewerScrolled();
}
