package org.renvaren.app.lib.scripture.model;

/**
 * A verse that matched a search, with its text.
 */
public class SearchResult {
    private final Reference reference;
    private final String text;

    public SearchResult(Reference reference, String text) {
        this.reference = reference;
        this.text = text;
    }

    public Reference getReference() {
        return reference;
    }

    public String getText() {
        return text;
    }
}
