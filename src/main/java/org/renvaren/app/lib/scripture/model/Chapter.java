/*
 * Holds one chapter's number, its SFM lines and its rendered HTML, plus a display name and
 * exclusion and audio flags. Non-null lines are what mark the chapter loaded, and setting new
 * lines discards the old HTML.
 */
package org.renvaren.app.lib.scripture.model;

import java.util.List;

/**
 * A chapter of a book: its number and its SFM lines once loaded. Number 0 is the introduction.
 */
public class Chapter {
    private final int number;
    private List<String> lines;
    private String html;
    private String displayName = "";
    private boolean excluded = false;
    private boolean audio = false;

    public Chapter(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    public String getNumberString() {
        return Integer.toString(number);
    }

    /**
     * Number 0 gives Introduction and 3 gives Chapter 3; the words are fixed English.
     */
    public String getTitle() {
        return isIntroduction() ? "Introduction" : "Chapter " + number;
    }

    public boolean isIntroduction() {
        return number == 0;
    }

    public List<String> getLines() {
        return lines;
    }

    public void setLines(List<String> lines) {
        this.lines = lines;
        // Clears any HTML made from the previous lines so it is not shown for the new ones;
        // callers setting both must set the lines first.
        html = null;
    }

    public boolean isLoaded() {
        return lines != null;
    }

    /**
     * True when no line of the chapter holds a verse.
     */
    public boolean isEmpty() {
        // Null lines count as empty, and only a line that begins with the verse marker \v followed
        // by a space counts as a verse.
        if (lines != null) {
            for (String line : lines) {
                if (line.startsWith("\\v ")) {
                    return false;
                }
            }
        }
        return true;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean hasDisplayName() {
        return displayName.length() > 0;
    }

    public boolean showsNumber() {
        return hasDisplayName();
    }

    public boolean isExcluded() {
        return excluded;
    }

    public void setExcluded(boolean excluded) {
        this.excluded = excluded;
    }

    public boolean hasAudio() {
        return audio;
    }

    public void setAudio(boolean audio) {
        this.audio = audio;
    }
}
