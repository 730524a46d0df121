package org.renvaren.app.lib.scripture.text;

import org.renvaren.app.lib.scripture.model.Reference;

/**
 * A matching verse that a screen shows beside the text.
 */
public class SearchMatch {
    private final Reference reference;

    public SearchMatch(Reference reference) {
        this.reference = reference;
    }

    public Reference getReference() {
        return reference;
    }
}
