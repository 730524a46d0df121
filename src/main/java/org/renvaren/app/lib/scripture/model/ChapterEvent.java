package org.renvaren.app.lib.scripture.model;

/**
 * A chapter of a book in a collection that a screen asks to have loaded.
 */
public class ChapterEvent {
    private final BookCollection bookCollection;
    private final Book book;
    private final Chapter chapter;

    public ChapterEvent(BookCollection bookCollection, Book book, Chapter chapter) {
        this.bookCollection = bookCollection;
        this.book = book;
        this.chapter = chapter;
    }

    public BookCollection getBookCollection() {
        return bookCollection;
    }

    public Book getBook() {
        return book;
    }

    public Chapter getChapter() {
        return chapter;
    }
}
