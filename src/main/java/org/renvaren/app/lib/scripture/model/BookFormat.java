/*
 * Text formats a book can have; new books start as SFM.
 */
package org.renvaren.app.lib.scripture.model;

public enum BookFormat {
    SFM, HTML
}
