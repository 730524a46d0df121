/*
 * Adds to the inherited app state the flags the loading code checks, namely whether the
 * configuration was read and whether initialization finished, plus the current collection id and
 * the history. ConfigReader.parse sets configLoaded only after reading the whole file, and reset
 * clears both flags and the history so loading can start over. The book-collection methods pass
 * straight through to the inherited library methods.
 */
package org.renvaren.app.lib.scripture.model;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.scripture.history.History;

/**
 * The app's one project: the state the screens show, under the names the loading code uses.
 */
public class ScriptureProject extends AppState {
    private boolean configLoaded = false;
    private boolean initialized = false;
    private String currentCollectionId = "";
    private History history;

    public ScriptureProject(String id) {
        super(id);
    }

    public boolean isConfigLoaded() {
        return configLoaded;
    }

    public void setConfigLoaded(boolean configLoaded) {
        this.configLoaded = configLoaded;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * Forgets the configuration, collections and history so that they can be loaded again.
     */
    public void reset() {
        // Runs the inherited clearState first; currentCollectionId is left as it was.
        clearState();
        configLoaded = false;
        initialized = false;
        history = null;
    }

    public List<? extends BookCollection> getBookCollections() {
        return getLibraries();
    }

    public List<? extends BookCollection> getDisplayedBookCollections() {
        return getDisplayedLibraries();
    }

    public BookCollection getMainBookCollection() {
        return getCurrentLibrary();
    }

    /**
     * The chapters that have a page: those not excluded.
     */
    public List<Chapter> getChapters(Book book) {
        // Builds a new list on each call, in book order; the introduction, which Book keeps apart,
        // is never part of it. Chapters 1, 2 and 3 with chapter 2 excluded give 1 and 3.
        List<Chapter> chapters = new ArrayList<Chapter>();
        for (Chapter chapter : book.getChapters()) {
            if (!chapter.isExcluded()) {
                chapters.add(chapter);
            }
        }
        return chapters;
    }

    public void updateLayout() {
        refreshLibraries();
    }

    public String getCurrentCollectionId() {
        return currentCollectionId;
    }

    public void setCurrentCollectionId(String currentCollectionId) {
        this.currentCollectionId = currentCollectionId;
    }

    public boolean hasHistory() {
        return history != null;
    }

    public History getHistory() {
        return history;
    }

    public void setHistory(History history) {
        this.history = history;
    }
}
