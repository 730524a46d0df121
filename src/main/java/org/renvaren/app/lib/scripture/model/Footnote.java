package org.renvaren.app.lib.scripture.model;

/**
 * A footnote's caller reference (such as "1:2") and its text.
 */
public class Footnote {
    private final String reference;
    private final String text;

    public Footnote(String reference, String text) {
        this.reference = reference;
        this.text = text;
    }

    public String getReference() {
        return reference;
    }

    public String getText() {
        return text;
    }
}
