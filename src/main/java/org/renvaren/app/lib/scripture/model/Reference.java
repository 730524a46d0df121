/*
 * Names a place by collection id, book id, chapter number and verse text, all fixed at
 * construction; only the permission to look in other collections can change later.
 */
package org.renvaren.app.lib.scripture.model;

/**
 * A place in a book: collection, book, chapter and verse.
 */
public class Reference {
    private final String libraryId;
    private final String bookId;
    private final int chapter;
    private final String verse;
    private boolean otherLibraries = true;

    public Reference(String libraryId, String bookId, int chapter, String verse) {
        // A null collection id or verse becomes an empty string, so the getters and hasLibraryId
        // never see null; bookId is stored as given.
        this.libraryId = libraryId != null ? libraryId : "";
        this.bookId = bookId;
        this.chapter = chapter;
        this.verse = verse != null ? verse : "";
    }

    public String getLibraryId() {
        return libraryId;
    }

    public boolean hasLibraryId() {
        return libraryId.length() > 0;
    }

    public String getBookId() {
        return bookId;
    }

    public int getChapter() {
        return chapter;
    }

    public String getVerse() {
        return verse;
    }

    /**
     * The first number of the verse text, so "4-6" gives 4; 0 when there is none.
     */
    public int getVerseNumber() {
        // Counts leading digits: "12a" stops at the a and gives 12, while "a5" gives 0. A digit
        // run beyond int range makes parseInt throw.
        int end = 0;
        while (end < verse.length() && Character.isDigit(verse.charAt(end))) {
            end++;
        }
        return end > 0 ? Integer.parseInt(verse.substring(0, end)) : 0;
    }

    public boolean allowsOtherLibraries() {
        return otherLibraries;
    }

    public void setAllowsOtherLibraries(boolean otherLibraries) {
        this.otherLibraries = otherLibraries;
    }
}
