/*
 * Carries one chapter number, fixed at construction, with nothing else attached.
 */
package org.renvaren.app.lib.scripture.model;

public class ChapterSelection {
    private final int chapterNumber;

    public ChapterSelection(int chapterNumber) {
        this.chapterNumber = chapterNumber;
    }

    public int getChapterNumber() {
        return chapterNumber;
    }
}
