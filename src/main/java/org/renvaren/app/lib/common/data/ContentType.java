/*
 * The kinds of content file a book can need, including images.
 */
package org.renvaren.app.lib.common.data;

public enum ContentType {
    CSS, JAVASCRIPT, HTML, IMAGE
}
