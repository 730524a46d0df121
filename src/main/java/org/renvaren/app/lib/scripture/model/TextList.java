package org.renvaren.app.lib.scripture.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The lines of a list file, such as a song book's index.
 */
public class TextList {
    private List<String> lines = new ArrayList<String>();

    public List<String> getLines() {
        return lines;
    }

    public void setLines(List<String> lines) {
        this.lines = lines != null ? lines : new ArrayList<String>();
    }
}
