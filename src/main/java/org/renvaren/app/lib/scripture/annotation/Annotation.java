/*
 * Pairs an annotation's kind and verse reference, both fixed at construction, with a text and a
 * time value that the setters can replace. The date is a plain long, and this class does not fix
 * its unit.
 */
package org.renvaren.app.lib.scripture.annotation;

import org.renvaren.app.lib.scripture.model.Reference;

/**
 * A bookmark, highlight or note on a verse, with the time it was made.
 */
public class Annotation {
    private final AnnotationType type;
    private final Reference reference;
    private String text;
    private long date;

    public Annotation(AnnotationType type, Reference reference, String text, long date) {
        this.type = type;
        this.reference = reference;
        this.text = text;
        this.date = date;
    }

    public AnnotationType getType() {
        return type;
    }

    public Reference getReference() {
        return reference;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
