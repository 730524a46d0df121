package org.renvaren.app.lib.scripture.model;

/**
 * A word of the text that has an entry in the glossary book.
 */
public class GlossaryItem {
    private final String word;

    public GlossaryItem(String word) {
        this.word = word;
    }

    public String getWord() {
        return word;
    }
}
