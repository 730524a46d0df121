package org.renvaren.app.lib.scripture.model;

/**
 * The screens' name for a book collection.
 */
public class Library extends BookCollection {
    public Library(String id) {
        super(id);
    }
}
