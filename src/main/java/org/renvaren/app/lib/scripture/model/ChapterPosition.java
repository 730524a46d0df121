package org.renvaren.app.lib.scripture.model;

/**
 * A book and chapter worked out from a page index. A null chapter is the introduction.
 */
public class ChapterPosition {
    private Book book;
    private Chapter chapter;
    private String collectionId = "";

    public boolean isValid() {
        return book != null;
    }

    public Book getBook() {
        return book;
    }

    public void setBook(Book book) {
        this.book = book;
    }

    public Chapter getChapter() {
        return chapter;
    }

    public void setChapter(Chapter chapter) {
        this.chapter = chapter;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }
}
