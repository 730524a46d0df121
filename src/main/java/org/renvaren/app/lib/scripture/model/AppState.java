/*
 * Holds the app's live state for one project: the configuration, all loaded collections and those
 * the current layout displays, the contents menus, user settings, the current book, chapter and
 * verse, an editing flag and search results. refreshLibraries derives the displayed collections
 * from the configuration's current layout, and setLayout copies changed collection ids back into
 * the configuration before refreshing. setCurrentChapter passes the chapter to whatever book is
 * current at that moment, so the book is set first.
 */
package org.renvaren.app.lib.scripture.model;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.AppProject;
import org.renvaren.app.lib.common.model.SearchSummary;
import org.renvaren.app.lib.common.model.setting.Settings;
import org.renvaren.app.lib.scripture.config.AppConfig;
import org.renvaren.app.lib.scripture.contents.Contents;
import org.renvaren.app.lib.scripture.layout.LayoutConfig;

/**
 * What the screens show: the collections, the ones the current layout displays, the current book,
 * chapter and verse, the contents menus and the search.
 */
public class AppState extends AppProject {
    /**
     * The feature names of settings the user can change; hasSettings is true when the
     * configuration has any one of them.
     */
    private static final String[] USER_SETTINGS = { "settings-book-selection", "settings-red-letters",
            "settings-glossary-links", "settings-verse-numbers", "settings-verse-layout",
            "settings-verse-selection", "settings-show-border", "settings-audio-highlight-phrase",
            "settings-audio-speed" };

    private AppConfig config = new AppConfig();
    private final List<Library> libraries = new ArrayList<Library>();
    private final List<Library> displayedLibraries = new ArrayList<Library>();
    private Contents contents;
    private Settings settings = new Settings();
    private Book currentBook;
    private Chapter currentChapter;
    /**
     * Empty, never null, means no verse is selected; setCurrentVerse turns null into empty.
     */
    private String currentVerse = "";
    private boolean editing = false;
    private final List<SearchResult> searchResults = new ArrayList<SearchResult>();
    private SearchSummary searchSummary;
    private boolean searchComplete = false;

    public AppState(String id) {
        super(id);
    }

    public AppConfig getConfig() {
        return config;
    }

    /**
     * Search results and the editing flag are left as they are; clearSearch resets the search
     * separately.
     */
    protected void clearState() {
        config = new AppConfig();
        libraries.clear();
        displayedLibraries.clear();
        contents = null;
        settings = new Settings();
        currentBook = null;
        currentChapter = null;
        currentVerse = "";
    }

    public List<Library> getLibraries() {
        return libraries;
    }

    public List<Library> getDisplayedLibraries() {
        return displayedLibraries;
    }

    public Library getLibrary(String id) {
        for (Library library : libraries) {
            if (library.getId().equals(id)) {
                return library;
            }
        }
        return null;
    }

    /**
     * The first displayed collection, or null when none is.
     */
    public Library getCurrentLibrary() {
        return displayedLibraries.isEmpty() ? null : displayedLibraries.get(0);
    }

    public Library getLibraryForBook(Book book) {
        for (Library library : libraries) {
            if (library.getBooks().contains(book)) {
                return library;
            }
        }
        return null;
    }

    /**
     * Displays the collections that the current layout names; the first collection when it
     * names none that exist.
     */
    public void refreshLibraries() {
        displayedLibraries.clear();
        // Looked up by the configuration's current layout type; null when no layout of that type
        // is configured, and then only the fallback below applies.
        LayoutConfig layout = config.getLayouts().getLayout(config.getCurrentLayout());
        if (layout != null) {
            // Ids keep the layout's order, ids with no loaded collection are skipped, and an id
            // listed twice shows its collection twice. Example: ids [a, x] with collections a and
            // b display only a.
            for (String id : layout.getLibraryIds()) {
                Library library = getLibrary(id);
                if (library != null) {
                    displayedLibraries.add(library);
                }
            }
        }
        // Example: ids [x] with collections a and b display a; with no collections at all the list
        // stays empty and getCurrentLibrary returns null.
        if (displayedLibraries.isEmpty() && !libraries.isEmpty()) {
            displayedLibraries.add(libraries.get(0));
        }
    }

    /**
     * Takes the collections of the given layout for the configuration's layout of its type.
     */
    public void setLayout(LayoutConfig layout) {
        // Only the configured layout of the same type receives the ids; when no layout of that
        // type is configured, or the given object is that configured layout, nothing is copied.
        LayoutConfig target = config.getLayouts().getLayout(layout.getMode());
        if (target != null && target != layout) {
            target.getLibraryIds().clear();
            target.getLibraryIds().addAll(layout.getLibraryIds());
        }
        // Runs in every case; the displayed collections follow the current layout, so ids copied
        // into a layout of another type change nothing shown until that type becomes current.
        refreshLibraries();
    }

    public Contents getContents() {
        return contents;
    }

    public void setContents(Contents contents) {
        this.contents = contents;
    }

    public boolean hasContents() {
        // True only with a contents object that has at least one menu, since the root is the first
        // menu.
        return contents != null && contents.getRootMenu() != null;
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * True when the configuration lets the user change at least one setting.
     */
    public boolean hasSettings() {
        for (String name : USER_SETTINGS) {
            if (config.hasFeature(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Changed settings change how chapters look, so rendered chapters are dropped.
     */
    public void updateFromSettings() {
        for (Library library : libraries) {
            for (Book book : library.getBooks()) {
                for (Chapter chapter : book.getChapters()) {
                    // PageRenderer.renderChapter rebuilds a chapter's HTML only when it is null,
                    // so every chapter of every collection is rendered afresh the next time it is
                    // shown.
                    chapter.setHtml(null);
                }
            }
        }
    }

    public Book getCurrentBook() {
        return currentBook;
    }

    /**
     * The book also becomes the current book of its collection.
     */
    public void setCurrentBook(Book book) {
        currentBook = book;
        // A book found in no collection changes only this state's own current book.
        Library library = getLibraryForBook(book);
        if (library != null) {
            library.setCurrentBook(book);
        }
    }

    public Chapter getCurrentChapter() {
        return currentChapter;
    }

    /**
     * The chapter also becomes the current chapter of the current book.
     */
    public void setCurrentChapter(Chapter chapter) {
        currentChapter = chapter;
        // With no current book the chapter is stored here only.
        if (currentBook != null) {
            currentBook.setCurrentChapter(chapter);
        }
    }

    public Chapter getAudioChapter() {
        return currentChapter;
    }

    public String getCurrentVerse() {
        return currentVerse;
    }

    public void setCurrentVerse(String verse) {
        currentVerse = verse != null ? verse : "";
    }

    public boolean canSelectChapter() {
        // The introduction counts as a chapter: one chapter plus an introduction gives 2 > 1,
        // true; a single chapter without one gives false.
        return currentBook != null && currentBook.getChapterCount() + (currentBook.hasIntroduction() ? 1 : 0) > 1;
    }

    public boolean isEditing() {
        return editing;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    public boolean isReadOnly() {
        return config.hasFeature("read-only");
    }

    public void clearSearch() {
        searchResults.clear();
        searchSummary = null;
        searchComplete = false;
    }

    public List<SearchResult> getSearchResults() {
        return searchResults;
    }

    public SearchSummary getSearchSummary() {
        return searchSummary;
    }

    public void setSearchSummary(SearchSummary searchSummary) {
        this.searchSummary = searchSummary;
    }

    public boolean isSearchComplete() {
        return searchComplete;
    }

    public void setSearchComplete(boolean searchComplete) {
        this.searchComplete = searchComplete;
    }
}
