/*
 * Book kinds; the configuration reader maps any unknown type to BIBLE.
 */
package org.renvaren.app.lib.scripture.model;

public enum BookType {
    BIBLE, SONG_BOOK, GLOSSARY, MEDIA
}
