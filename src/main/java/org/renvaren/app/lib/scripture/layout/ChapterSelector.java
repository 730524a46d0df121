package org.renvaren.app.lib.scripture.layout;

import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.BookCollection;
import org.renvaren.app.lib.scripture.model.Chapter;

/**
 * Loads a chapter that a renderer needs and has not got.
 */
public interface ChapterSelector {
    void selectChapter(BookCollection pane, Book book, Chapter chapter);
}
