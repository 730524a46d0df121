/*
 * Declares one callback, onTextSelected, which receives the text as a string.
 */
package org.renvaren.app.android.common.components;

public interface SelectionListener {
    void onTextSelected(String text);
}
