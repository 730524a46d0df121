/*
 * Declares one callback, onSelect, which receives a path as a string.
 */
package org.renvaren.app.android.common.components;

public interface SelectorListener {
    void onSelect(String path);
}
