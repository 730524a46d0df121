/*
 * Two orders for listing annotations: by verse reference or by date.
 */
package org.renvaren.app.lib.scripture.annotation;

public enum AnnotationSortOrder {
    REFERENCE, DATE
}
