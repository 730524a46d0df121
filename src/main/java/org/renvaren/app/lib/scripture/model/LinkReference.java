package org.renvaren.app.lib.scripture.model;

/**
 * A link inside a text: the references it names, written as in the text ("GEN 1:1-3; JHN 3:16").
 */
public class LinkReference {
    private final String target;

    public LinkReference(String target) {
        this.target = target;
    }

    public String getTarget() {
        return target;
    }
}
