package org.renvaren.app.lib.scripture.history;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.scripture.model.Reference;

/**
 * The references the user has visited, newest first.
 */
public class History {
    private final List<Reference> references = new ArrayList<Reference>();

    public void add(Reference reference) {
        references.add(0, reference);
    }

    /**
     * Adds at the end, as a file lists them newest first.
     */
    public void append(Reference reference) {
        references.add(reference);
    }

    public List<Reference> getReferences() {
        return references;
    }

    public void clear() {
        references.clear();
    }
}
