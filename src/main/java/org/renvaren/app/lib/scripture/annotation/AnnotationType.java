/*
 * The three kinds of annotation a user can put on a verse.
 */
package org.renvaren.app.lib.scripture.annotation;

public enum AnnotationType {
    BOOKMARK, HIGHLIGHT, NOTE
}
