/*
 * Holds a collection's books in configuration order and maps between books and a running page
 * index across all of them. Each book contributes one page per chapter that is not excluded, plus
 * one for an introduction. The three index methods recount these pages from the first book on
 * every call, so their results follow any change to chapters, exclusions or introductions at once.
 */
package org.renvaren.app.lib.scripture.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A collection of books in one language or translation, as the configuration lists them.
 */
public class BookCollection {
    private final String id;
    private String name = "";
    private boolean rightToLeft = false;
    private Numerals numerals = new Numerals("");
    private final List<Book> books = new ArrayList<Book>();
    private final List<Footnote> footnotes = new ArrayList<Footnote>();
    private Book currentBook;

    public BookCollection(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isRightToLeft() {
        return rightToLeft;
    }

    public void setRightToLeft(boolean rightToLeft) {
        this.rightToLeft = rightToLeft;
    }

    public Numerals getNumerals() {
        return numerals;
    }

    public void setNumerals(Numerals numerals) {
        this.numerals = numerals;
    }

    public List<Book> getBooks() {
        return books;
    }

    /**
     * Returns the first book in list order whose id equals bookId, or null.
     */
    public Book getBook(String bookId) {
        for (Book book : books) {
            if (book.getId().equals(bookId)) {
                return book;
            }
        }
        return null;
    }

    public boolean hasBook(String bookId) {
        return getBook(bookId) != null;
    }

    public Book getFirstBook() {
        return books.isEmpty() ? null : books.get(0);
    }

    public Book getFirstSpecialBook() {
        for (Book book : books) {
            if (BookIds.isSpecialBook(book.getId())) {
                return book;
            }
        }
        return null;
    }

    public Book getCurrentBook() {
        return currentBook;
    }

    public void setCurrentBook(Book currentBook) {
        this.currentBook = currentBook;
    }

    public List<Footnote> getFootnotes() {
        return footnotes;
    }

    /**
     * Pages of a book: its chapters not excluded, and one more for an introduction.
     */
    private static int pageCount(Book book) {
        int count = book.hasIntroduction() ? 1 : 0;
        for (Chapter chapter : book.getChapters()) {
            count += chapter.isExcluded() ? 0 : 1;
        }
        return count;
    }

    /**
     * The number of pages of all books, when swiping goes from one book to the next.
     */
    public int getChapterCount() {
        int count = 0;
        for (Book book : books) {
            count += pageCount(book);
        }
        return count;
    }

    /**
     * Example: book A with an introduction and three chapters, one of them excluded, has 3 pages,
     * and book B with two chapters has 2, so A starts at 0 and B at 3. Books are matched by
     * identity, and a book not in this collection gives -1.
     */
    public int getFirstChapterIndex(Book book) {
        int index = 0;
        for (Book loopBook : books) {
            if (loopBook == book) {
                return index;
            }
            index += pageCount(loopBook);
        }
        return -1;
    }

    /**
     * With the same books, index 3 passes A (running total 3, and 3 < 3 fails) and lands in B
     * (running total 5). Index 5 or any negative index gives null.
     */
    public Book getBookByChapterIndex(int chapterIndex) {
        int index = 0;
        for (Book book : books) {
            index += pageCount(book);
            if (chapterIndex >= 0 && chapterIndex < index) {
                return book;
            }
        }
        return null;
    }
}
