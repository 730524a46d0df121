package org.renvaren.app.lib.common.model;

/**
 * The words of a search and the number of matches found.
 */
public class SearchSummary {
    private final String words;
    private int matchCount;

    public SearchSummary(String words) {
        this.words = words;
    }

    public String getWords() {
        return words;
    }

    public void setMatchCount(int matchCount) {
        this.matchCount = matchCount;
    }

    public String getTitle() {
        return words + " (" + matchCount + ")";
    }
}
