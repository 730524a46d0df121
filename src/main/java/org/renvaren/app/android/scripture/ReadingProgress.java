/*
 * Records, for each book id, the set of chapter numbers passed to update, held in memory only.
 */
package org.renvaren.app.android.scripture;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.Chapter;

/**
 * The chapters opened in each book during this run.
 */
public class ReadingProgress {
    private final Map<String, Set<Integer>> chaptersRead = new HashMap<String, Set<Integer>>();

    /**
     * The book's set is created on its first update; a chapter opened twice is stored once,
     * because a set ignores duplicates.
     */
    public void update(Book book, Chapter chapter) {
        Set<Integer> chapters = chaptersRead.get(book.getId());
        if (chapters == null) {
            chapters = new HashSet<Integer>();
            chaptersRead.put(book.getId(), chapters);
        }
        chapters.add(chapter.getNumber());
    }
}
