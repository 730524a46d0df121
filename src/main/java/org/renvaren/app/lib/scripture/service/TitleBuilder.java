package org.renvaren.app.lib.scripture.service;

import org.renvaren.app.lib.scripture.model.AppState;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.Library;

/**
 * The reference text of the book selector widget: the book's name and the chapter title.
 */
public class TitleBuilder {
    private final AppState appState;

    public TitleBuilder(AppState appState) {
        this.appState = appState;
    }

    public String getTitle(Library library, Book book, String chapterTitle) {
        String name = book.getName().length() > 0 ? book.getName() : book.getId();
        return chapterTitle.length() > 0 ? name + " " + chapterTitle : name;
    }
}
