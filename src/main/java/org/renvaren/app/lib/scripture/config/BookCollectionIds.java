/*
 * Wraps a caller's list of collection ids for clearing, adding and indexed reading; every change
 * lands in that list itself, so a wrapper from LayoutConfig.getBookCollections edits that layout's
 * ids.
 */
package org.renvaren.app.lib.scripture.config;

import java.util.List;

/**
 * The collection ids of a layout, read and written in place.
 */
public class BookCollectionIds {
    private final List<String> ids;

    public BookCollectionIds(List<String> ids) {
        this.ids = ids;
    }

    public void clear() {
        ids.clear();
    }

    public void addBookCollection(String id) {
        ids.add(id);
    }

    public int size() {
        return ids.size();
    }

    /**
     * Each call wraps the id in a new Entry rather than returning a stored one.
     */
    public Entry get(int index) {
        return new Entry(ids.get(index));
    }

    public static class Entry {
        private final String id;

        Entry(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
