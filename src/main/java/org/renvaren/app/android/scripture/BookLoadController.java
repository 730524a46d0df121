/*
 * Loads the app's reading content and keeps it in step: the configuration file found among the
 * assets, user preferences and layout choices, book and chapter text, reading history and
 * annotations. startup drives the first load in a fixed order: configuration, then preferences,
 * then layout preferences, then the saved book and all of its chapters, and last an optional
 * splash render. Book text comes from a cached copy, an editor copy or the assets folder, and each
 * load is mirrored into other panes that hold the same book id. Selecting a chapter first makes
 * sure its book is loaded, and can also load the same chapter number in the other displayed panes.
 * The project is fetched lazily from the application and shared by every method, while history and
 * annotations are read from files under the file manager's root folder and written back on
 * request.
 */
package org.renvaren.app.android.scripture;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.renvaren.app.android.common.BaseDataManager;
import org.renvaren.app.android.common.IoHelper;
import org.renvaren.app.android.common.io.FileHelper;
import org.renvaren.app.android.scripture.helpers.IllustrationHelper;
import org.renvaren.app.lib.common.AppProject;
import org.renvaren.app.lib.common.data.ContentFile;
import org.renvaren.app.lib.common.data.SettingsList;
import org.renvaren.app.lib.common.model.setting.Setting;
import org.renvaren.app.lib.common.render.RenderMode;
import org.renvaren.app.lib.common.utils.StringHelper;
import org.renvaren.app.lib.scripture.ProjectUtils;
import org.renvaren.app.lib.scripture.annotation.Annotation;
import org.renvaren.app.lib.scripture.annotation.AnnotationType;
import org.renvaren.app.lib.scripture.config.AppConfig;
import org.renvaren.app.lib.scripture.config.LayoutConfig;
import org.renvaren.app.lib.scripture.history.History;
import org.renvaren.app.lib.scripture.history.HistoryReader;
import org.renvaren.app.lib.scripture.history.HistoryWriter;
import org.renvaren.app.lib.scripture.layout.ChapterSelector;
import org.renvaren.app.lib.scripture.layout.LayoutType;
import org.renvaren.app.lib.scripture.layout.PageRenderer;
import org.renvaren.app.lib.scripture.layout.PanelSetup;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.BookCollection;
import org.renvaren.app.lib.scripture.model.BookType;
import org.renvaren.app.lib.scripture.model.Chapter;
import org.renvaren.app.lib.scripture.model.ChapterEvent;
import org.renvaren.app.lib.scripture.model.ChapterPosition;
import org.renvaren.app.lib.scripture.model.Reference;
import org.renvaren.app.lib.scripture.model.ScriptureProject;
import org.renvaren.app.lib.scripture.model.TextList;
import org.renvaren.app.lib.scripture.parsers.config.ConfigReader;
import org.renvaren.app.lib.scripture.parsers.sfm.SfmConverter;
import org.renvaren.app.lib.scripture.service.PopupTextBuilder;
import org.renvaren.app.lib.scripture.validation.ValidationResult;

/**
 * Loads the configuration, books, chapters, layout settings and history for the app.
 */

public class BookLoadController extends BaseDataManager implements ChapterSelector {
    private ScriptureApplication app;
    /**
     * Fetched lazily from the application by getProject and then reused by the other methods.
     */
    private ScriptureProject project;
    /**
     * Set by applyLayout and cleared only by startup; while it is true, refreshLoadedBooks does
     * nothing.
     */
    private boolean layoutApplied = false;
    /**
     * Asset names under the illustrations folder, listed once by createPageRenderer and then
     * shared by every renderer it builds.
     */
    private List<String> illustrationList = null;
    private IllustrationHelper illustrationHelper;
    private final ReadingProgress readingProgress = new ReadingProgress();
    /**
     * Null until getAnnotations first reads the annotation file; after that the same list is
     * returned, and saveAnnotations writes it back.
     */
    private List<Annotation> annotations;

    public BookLoadController(Context context) {
        super(context);
        // The cast requires the context to be the ScriptureApplication itself;
        // ScriptureApplication.getOrCreatePresenter passes itself here.
        app = (ScriptureApplication)context;
    }

    /**
     * Returns the chapter that was last viewed, or -1 if unknown or invalid.
     * @return chapter
     */
    private int getSavedChapter() {
        // Get preferences
        SharedPreferences prefs = getPreferences();

        // -1 is the sentinel that getChapterIndex treats as nothing saved, so it then falls back
        // to the configured start chapter.
        if (prefs != null) {
            // Return saved chapter
            return prefs.getInt("chapter", -1);
        } else {
            return -1;
        }
    }

    /**
     * Finds the name of the configuration file among the files in the assets folder.
     * @return the file name, or an empty string if none was found
     */
    private String findConfigFilename() {
        // The empty string stays as the result when listing throws or returns null, and
        // loadConfigurationFile reports that case as configuration file not found.
        String configFile = "";
        try {
            // An empty path lists the top level of the assets folder.
            String[] files = context.getAssets().list("");
            if (files != null) {
                configFile = ProjectUtils.findConfigFilename(Arrays.asList(files));
            }
        } catch (IOException e) {
            Log.e("Config.Filename", e.getMessage());
        }
        return configFile;
    }

    /**
     * Returns true if the configuration file has been loaded, otherwise false.
     * @return
     */
    private boolean isConfigLoaded() {
        return getProject().isConfigLoaded();
    }

    /**
     * Checks the app folders and reports an error if they are not valid.
     */
    private boolean validateFolders() {
        // The message is reported before returning, so a failed check is reported even when the
        // caller discards the result.
        ValidationResult result = ProjectUtils.checkFolders(getFileManager(), getProject());
        if (!result.isValid()) {
            reportError(result.getMessage());
        }

        return result.isValid();
    }

    private String getEditorFolder() {
        SettingsList features = getConfig().getFeatures();
        // This default name is replaced by the editor-folder feature when that value is non-empty;
        // the file manager then turns the name into a full path.
        String editorFolderName = "Scripture Editor";

        // Check for editor-related values that would override defaults
        String editorFolderNameCustom = features.getString("editor-folder");
        if (!StringHelper.isEmpty(editorFolderNameCustom)) {
            editorFolderName = editorFolderNameCustom;
        }
        return getFileManager().getFolderPath(editorFolderName);
    }

    /**
     * Generate the folder path for the history folder.
     * @return
     */
    private String getHistoryFolder() {
        // History lives in a history folder under the file manager's root, which is why
        // saveHistory creates that folder before it writes.
        return FileHelper.combinePath(getFileManager().getRootFolder(), "history");
    }

    /**
     * Generate the filePath for the history file.
     * @return
     */
    private String getHistoryFile() {
        return FileHelper.combinePath(getHistoryFolder(), "history.xml");
    }

    /**
     * Maps a zero-based page position within a book to a chapter. When the book has an
     * introduction, position 0 is the introduction page, so the position is shifted down by one.
     * With an introduction, position 0 becomes -1 and gives null, and position 3 gives the third
     * entry of the chapter list. Positions past the end of the list also give null.
     */
    private Chapter findChapter(Book book, int chapter) {
        List<Chapter> allChapters = getProject().getChapters(book);
        if (book.hasIntroduction()) {
            chapter--;
        }
        if (chapter >= 0 && chapter < allChapters.size()) {
            return allChapters.get(chapter);
        }
        return null;
    }

    /**
     * Fills the given history from history.xml when that file exists. A missing or unreadable file
     * leaves the history as it was passed in, and an IOException from reading or parsing is only
     * logged.
     */
    private void loadHistory(History history) {
        // Load from file
        String historyFilePath = getHistoryFile();
        if (FileHelper.fileExists(historyFilePath)) {
            StringBuilder text = IoHelper.readFile(historyFilePath);
            if (text != null) {
                try {
                    // The text is turned back into UTF-8 bytes because the reader takes a stream,
                    // not a string.
                    InputStream is = new ByteArrayInputStream(text.toString().getBytes("UTF-8"));
                    try {
                        HistoryReader loader = new HistoryReader();
                        loader.setHistory(history);

                        // Parse the history file
                        loader.setInputStream(is);
                        loader.parse();
                    } finally {
                        is.close();
                    }
                } catch (IOException ex) {
                    Log.e("History", ex.getMessage());
                }
            }
        }
    }

    /**
     * Runs the visitor over the book's own chapter list in order; loadBookContent uses it with a
     * ChapterProcessor after each successful load.
     */
    private void forEachChapter(BookCollection pane, Book book, ChapterProcessor visitor) {
        List<Chapter> allChapters = book.getChapters();

        for (Chapter chapter : allChapters) {
            visitor.processChapter(pane, book, chapter);
        }
    }

    /**
     * Shows the current chapter of the book together with the chapters next to it.
     */
    private void showAdjacentChapters(PageRenderer renderer, BookCollection pane, Book book) {
        // A book with no chapters renders nothing.
        List<Chapter> chapters = book.getChapters();
        if (chapters.isEmpty()) {
            return;
        }

        Chapter preloadChapter;
        // The starting chapter comes from the book itself, then the saved preference, then the
        // configured start chapter.
        int selectedChapter = getChapterIndex(book);
        // A positive index renders that chapter and the next one, then the previous one only when
        // the index is above 1. For index 3 the order is 3, 4, then 2; for index 1 it is only 1
        // and 2. An index of 0 or below takes the else branch and renders the first two entries of
        // the chapter list instead.
        if (selectedChapter > 0) {
            // Load current, next, and previous chapters
            preloadChapter = book.getChapter(selectedChapter);
            if (preloadChapter != null) {
                showChapter(renderer, pane, book, preloadChapter);
            }
            preloadChapter = book.getChapter(selectedChapter + 1);
            if (preloadChapter != null) {
                showChapter(renderer, pane, book, preloadChapter);
            }
            if (selectedChapter <= 1) {
                return;
            }
            preloadChapter = book.getChapter(selectedChapter - 1);
            if (preloadChapter == null) {
                return;
            }
        } else {
            // Load first and second chapter
            preloadChapter = chapters.get(0);
            showChapter(renderer, pane, book, preloadChapter);
            if (chapters.size() <= 1) {
                return;
            }
            preloadChapter = chapters.get(1);
        }
        // Renders whatever the branch above left in preloadChapter: the previous chapter, or the
        // second list entry.
        showChapter(renderer, pane, book, preloadChapter);
    }

    private void showChapter(PageRenderer renderer, BookCollection pane, Book book, Chapter chapter) {
        // The shared illustration helper prepares the chapter before the renderer draws it into
        // the pane.
        getIllustrationHelper().prepareChapter(book, chapter);
        renderer.renderChapter(pane, book, chapter);
    }

    /**
     * Reads the book by its format. SFM books are parsed from the single file named for chapter 0
     * and count as loaded only when that file could be read. HTML books load their resources and
     * always count as loaded. Any other format leaves the result false. Song-book lists and the
     * current chapter are loaded whatever the outcome.
     */
    private boolean loadBook(Context context, BookCollection pane, Book book) {
        boolean bLoaded = false;

        String bookId = book.getBookId();

        Log.i("DataManager", "Loading book from assets: " + pane.getId() + "-" + bookId);

        switch (book.getFormat()) {
            case SFM:
                List<String> lines = readFileLines(getBooksFolder(book.getChapterFilename(0)));
                if (lines != null) {
                    SfmConverter reader = new SfmConverter(getProject());
                    reader.readBook(lines, book);
                    bLoaded = true;
                }
                break;
            case HTML:
                loadHtmlResources(book);
                book.prepareHtml();
                bLoaded = true;
                break;
        }

        loadSongBookLists(book);

        // Load the current chapter, keeping other panes in sync
        Chapter selectedChapter = book.getCurrentChapter();

        // refreshChapter loads this chapter and also the same chapter number in the other
        // displayed panes.
        if (selectedChapter != null) {
            refreshChapter(pane, book, selectedChapter);
        }

        return bLoaded;
    }

    /**
     * Parses one chapter from its own file, named by its chapter number, into the chapter object;
     * the result is false only when that file could not be read.
     */
    private boolean loadChapter(Context context, BookCollection pane, Book book, Chapter chapter) {
        String bookId = book.getBookId();
        String chapterName = chapter.getTitle();
        Log.i("DataManager", "Loading chapter from assets: " + pane.getId() + "-" + bookId + " " + chapterName);
        String path = getBooksFolder(book.getChapterFilename(chapter.getNumber()));
        boolean bLoaded = false;
        List<String> lines = readFileLines(path);
        if (lines != null) {
            SfmConverter reader = new SfmConverter(getProject());
            reader.readChapter(lines, book, chapter);
            bLoaded = true;
        }
        return bLoaded;
    }

    /**
     * Appends the asset names found at path to files and returns false only when listing throws;
     * getIllustrationFiles ignores the flag, so a failure gives an empty list.
     */
    private boolean listAssets(String path, List<String> files) {
        try {
            String[] fileList = context.getAssets().list(path);
            if (fileList != null) {
                files.addAll(Arrays.asList(fileList));
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Once the configuration is loaded, paths are read as plain files through the file manager.
     * Before that they are read from the assets, decompressed when the path marks the file as
     * compressed.
     */
    private List<String> readFileLines(String path) {
        List<String> lines;
        if (isConfigLoaded()){
            lines = getFileManager().readLinesFromFile(path);
        } else {
            boolean isCompressed = IoHelper.isCompressed(path);
            lines = getFileManager().readLinesFromAssets(path, isCompressed);
        }
        return lines;
    }

    private void loadSongBookLists(Book book) {
        // Load the lists of a song book
        if (book.getBookType() == BookType.SONG_BOOK) {
            // The compression flag comes from the song list's file name and is also used for the
            // index file, so both files are read the same way.
            boolean isCompressed = IoHelper.isCompressed(book.getSongListFilename());
            List<String> sheets = getFileManager().readLinesFromAssets(book.getIndexFilename(), isCompressed);
            TextList sheetList = new TextList();
            sheetList.setLines(sheets);
            // Each list is wrapped in a new TextList before it is stored on the book.
            book.setIndex(sheetList);

            // Load song list
            sheets = getFileManager().readLinesFromAssets(book.getSongListFilename(), isCompressed);
            sheetList = new TextList();
            sheetList.setLines(sheets);
            book.setSongList(sheetList);
        }
    }

    private void loadHtmlResources(Book book) {
        // If we have files to preload, do it now
        if (!book.hasResources()) {
            return;
        }

        // Only CSS, JavaScript and HTML resources are read; other types reach continue and keep
        // whatever content they already had. An external path, when present, takes precedence over
        // the resource's own path.
        for (ContentFile resource : book.getResources()) {
            String path;
            if (resource.hasExternalPath()) {
                path = resource.getExternalPath();
            } else {
                path = resource.getPath();
            }

            String text;
            StringBuilder assetText;
            switch (resource.getType()){
                case CSS:
                case JAVASCRIPT:
                case HTML:
                    // Uses the same choice of source as readFileLines: plain files once the
                    // configuration is loaded, assets before that. An asset that cannot be read
                    // becomes empty text.
                    if (isConfigLoaded()){
                        text = getFileManager().readTextFromFile(path);
                    } else {
                        boolean isCompressed = IoHelper.isCompressed(path);
                        assetText = getFileManager().readTextFromAssets(path, isCompressed);
                        text = assetText != null ? assetText.toString() : "";
                    }
                    break;
                default:
                    continue;
                }
                resource.setContent(text);
            }
    }

    /**
     * The editor copy is the book file's base name inside the editor folder. exportBook writes to
     * this path, and loadBookContent reads from it when the editor feature is on.
     */
    private String getEditorBookPath(Book book) {
        String bookName = StringHelper.getBaseName(book.getFilename());
        return FileHelper.combinePath(getEditorFolder(), bookName);
    }

    /**
     * Loads the book if needed, then refreshes every chapter, which also loads each chapter number
     * in the other displayed panes.
     */
    private void reloadBook(BookCollection pane, Book book) {
        if (book != null) {
            // Need to make sure book isLoaded
            ensureBookLoaded(pane, book);

            // Refresh all chapters
            List<Chapter> refreshChapters = book.getChapters();
            for (Chapter chapter : refreshChapters) {
                refreshChapter(pane, book, chapter);
            }
        }
    }

    /**
     * Apply the layout settings from the config file as updated by the user. This must be done AFTER the
     * config file has been loaded.
     */
    private void applyLayoutPrefs() {
        // Each stored list of book collection ids replaces the layout's configured list, but only
        // when its first id is non-empty. These keys are written by saveLayoutPrefs, and startup
        // calls this method after loadConfigurationFile and loadPreferences.
        SharedPreferences prefs  = getPreferences();

        // Load displayed book settings for "Single Pane" layout
        String bc1 = prefs.getString("layout-single-bc", "");
        if (StringHelper.isNotEmpty(bc1)) {
            LayoutConfig setup = getConfig().getLayouts().getLayout(LayoutType.SINGLE_PANE);
            setup.getBookCollections().clear();
            setup.getBookCollections().addBookCollection(bc1);
        }

        // Load displayed book settings for "Two Pane" layout
        bc1 = prefs.getString("layout-two-pane-bc1", "");
        String bc2 = prefs.getString("layout-two-pane-bc2", "");
        if (StringHelper.isNotEmpty(bc1)) {
            LayoutConfig setup = getConfig().getLayouts().getLayout(LayoutType.TWO_PANE);
            setup.getBookCollections().clear();
            setup.getBookCollections().addBookCollection(bc1);
            if (StringHelper.isNotEmpty(bc2)) {
                setup.getBookCollections().addBookCollection(bc2);
            }

            // Get pane size setting
            int portraitSize = prefs.getInt("layout-two-pane-size-portrait", -1);
            // -1 is the default for a value that was never stored, so a missing size keeps the
            // configured value.
            if (portraitSize >= 0) {
                setup.getProperties().setInt("size-portrait", portraitSize);
            }
            int landscapeSize = prefs.getInt("layout-two-pane-size-landscape", -1);
            if (landscapeSize >= 0) {
                setup.getProperties().setInt("size-landscape", landscapeSize);
            }
        }

        // Load displayed book settings for "Verse by Verse" layout
        bc1 = prefs.getString("layout-verse-by-verse-bc1", "");
        bc2 = prefs.getString("layout-verse-by-verse-bc2", "");
        String bc3 = prefs.getString("layout-verse-by-verse-bc3", "");
        if (StringHelper.isNotEmpty(bc1)) {
            LayoutConfig setup = getConfig().getLayouts().getLayout(LayoutType.VERSE_BY_VERSE);
            setup.getBookCollections().clear();
            setup.getBookCollections().addBookCollection(bc1);
            if (StringHelper.isNotEmpty(bc2)) {
                setup.getBookCollections().addBookCollection(bc2);
            }
            if (StringHelper.isNotEmpty(bc3)) {
                setup.getBookCollections().addBookCollection(bc3);
            }
        }

        // With fewer than two book collections the layout is forced to single pane, whatever was
        // saved. Otherwise the saved layout id is used, falling back to the configuration's
        // default layout.
        if (getProject().getBookCollections().size() < 2) {
            getConfig().setCurrentLayout(LayoutType.SINGLE_PANE);
        } else {
            String layoutSetting = prefs.getString("current-layout", getConfig().getLayouts().getDefault().getId());
            LayoutType layout = LayoutType.fromId(layoutSetting);
            getConfig().setCurrentLayout(layout);
        }

        getProject().updateLayout();
    }

    private AppConfig getConfig() {
        return getProject().getConfig();
    }

    /**
     * Lazily taken from the application; it stays null while the application is null.
     */
    private ScriptureProject getProject() {
        if (project == null && app != null) {
            project = app.getProject();
        }
        return project;
    }

    /**
     * Returns an empty string when no book was saved and null when preferences are unavailable.
     */
    private String getSavedBook () {
        // Get preferences
        SharedPreferences prefs  = getPreferences();

        if (prefs != null) {
            // Return saved book id
            return prefs.getString("book", "");
        } else {
            return null;
        }
    }

    /**
     * Gets the chapter to display: the book's current chapter if it has one, otherwise the saved
     * chapter, or the start chapter from the configuration if none was saved.
     * @param book
     * @return
     */
    public int getChapterIndex(Book book)
    {
        int chapter;
        if (Book.hasCurrentChapter(book)) {
            chapter = book.getCurrentChapterNumber();
        } else {
            chapter = getSavedChapter();
            if (chapter < 0) {
                chapter = getConfig().getStartChapter();
            }
        }
        return chapter;
    }

    @Override
    protected AppProject getAppProject() {
        return getProject();
    }

    /**
     * Writes the same keys that applyLayoutPrefs reads, filling each one from the layout's current
     * book collection ids by position.
     */
    public void saveLayoutPrefs(SharedPreferences.Editor editor) {
        editor.putString("current-layout", getProject().getConfig().getCurrentLayout().getId());

        LayoutConfig setup = getConfig().getLayouts().getLayout(LayoutType.SINGLE_PANE);
        if (setup != null && setup.getBookCollections().size() > 0) {
            editor.putString("layout-single-bc", setup.getBookCollections().get(0).getId());
        }
        setup = getConfig().getLayouts().getLayout(LayoutType.TWO_PANE);
        if (setup != null) {
            if (setup.getBookCollections().size() > 0) {
                editor.putString("layout-two-pane-bc1", setup.getBookCollections().get(0).getId());
            }
            if (setup.getBookCollections().size() > 1) {
                editor.putString("layout-two-pane-bc2", setup.getBookCollections().get(1).getId());
            }
            // The pane sizes are always written; applyLayoutPrefs restores them only when they are
            // non-negative.
            editor.putInt("layout-two-pane-size-portrait", setup.getProperties().getInt("size-portrait"));
            editor.putInt("layout-two-pane-size-landscape", setup.getProperties().getInt("size-landscape"));
        }
        setup = getConfig().getLayouts().getLayout(LayoutType.VERSE_BY_VERSE);
        if (setup != null) {
            if (setup.getBookCollections().size() > 0) {
                editor.putString("layout-verse-by-verse-bc1", setup.getBookCollections().get(0).getId());
            }
            if (setup.getBookCollections().size() > 1) {
                editor.putString("layout-verse-by-verse-bc2", setup.getBookCollections().get(1).getId());
            }
            if (setup.getBookCollections().size() > 2) {
                editor.putString("layout-verse-by-verse-bc3", setup.getBookCollections().get(2).getId());
            } else {
                // Clear out any previously stored value
                editor.putString("layout-verse-by-verse-bc3", "");
            }
        }
    }

    /**
     * Closes the book unless it is the context book or is pinned.
     * @param book
     */
    public void closeBookIfChanged(Book book, Book contextBook)
    {
        // Null books are ignored, and the context book is compared by object identity, not by id.
        if (book != null) {
            if (book != contextBook) {
                if (!book.isPinned()) {
                    // Clean up after we are done
                    book.close();
                }
            }
        }
    }

    /**
     * A chapter event loads its chapter with syncing to the other panes; a null event is ignored.
     */
    public void handleEvent(ChapterEvent event) {
        // If event is valid
        if (event != null) {
            selectChapterSync(event.getBookCollection(), event.getBook(), event.getChapter(), true);
        }
    }

    /**
     * Does nothing when the pane has no current book. Otherwise it reloads that book and applies
     * the layout with a new renderer, which sets layoutApplied.
     */
    public void loadCurrentBook(BookCollection pane) {
        // Get the context
        Book contextBook = pane.getCurrentBook();
        if (contextBook != null) {
            // Load current book
            reloadBook(pane, contextBook);

            // Apply current layout
            applyLayout(pane, contextBook, createPageRenderer());
        }
    }

    /**
     * Moves to the book and chapter at the given page position.
     * RTL is reversed
     * @param pane
     * @param pagesToMove
     */
    public void navigateToPosition(BookCollection pane, int pagesToMove) {
        // An invalid position leaves the current book, chapter and collection id unchanged.
        ChapterPosition nextPosition = computePosition(pane, pagesToMove);
        if (nextPosition.isValid()) {
            ScriptureProject project = getProject();

            // Set the active book and chapter
            project.setCurrentBook(nextPosition.getBook());
            project.setCurrentChapter(nextPosition.getChapter());
            // computePosition always sets an empty collection id.
            project.setCurrentCollectionId(nextPosition.getCollectionId());
        }
    }

    public void ensureBookLoaded(BookCollection pane, Book book) {
        // Loads only books that report they are not yet loaded.
        if (book != null && !book.isLoaded()) {
            loadBookContent(pane, book);
        }
    }

    /**
     * Loads a chapter by chapter number of the specified book.
     * @param pane
     * @param book
     * @param chapterNumber
     */
    public void loadChapterNumber(BookCollection pane, Book book, int chapterNumber) {
        // Load chapter, sync other panes
        selectChapterSync(pane, book, book.getChapter(chapterNumber), true);
    }

    /**
     * Loads the specified chapter for the specified book without syncing other panes.
     * @param pane
     * @param book
     * @param chapter
     */
    @Override
    public void selectChapter(BookCollection pane, Book book, Chapter chapter) {
        // Load chapter, no sync
        selectChapterSync(pane, book, chapter, false);
    }

    /**
     * Loads the specified chapter for the specified book, optionally loading
     * the same chapter in the other panes
     * @param pane
     * @param book
     * @param chapter
     * @param bSync
     */
    public void selectChapterSync(BookCollection pane, Book book, Chapter chapter, boolean bSync) {
        // A null book does nothing. The book is made loaded first, and a null or excluded chapter
        // stops there. A chapter's own file is read only when the chapter is not yet loaded. With
        // syncing, each other displayed pane that holds the same book id loads its chapter of the
        // same number, again only when that chapter is not yet loaded; panes without that book or
        // chapter are skipped.
        if (book != null) {
            // Make sure the book is loaded
            ensureBookLoaded(pane, book);

            if (chapter != null && !chapter.isExcluded()) {
                // Load contents of chapter if not yet loaded
                if (!chapter.isLoaded()) {
                    loadChapter(context, pane, book, chapter);
                }

                if (bSync) {
                    // Find the same chapter book in other panes
                    String bookId = book.getBookId();
                    // Only displayed collections are synced here, whereas loadBookContent checks
                    // every collection.
                    for (BookCollection loopPane : getProject().getDisplayedBookCollections()) {
                        if (loopPane != pane) {
                            Book loopBook = loopPane.getBook(bookId);

                            if (loopBook != null) {
                                Chapter loopChapter = loopBook.getChapter(chapter.getNumber());

                                // Load contents of chapter
                                if (loopChapter != null && !loopChapter.isLoaded()) {
                                    loadChapter(context, loopPane, loopBook, loopChapter);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the layout for the given book collection and book.
     */
    public void applyLayout(BookCollection pane, Book book, PageRenderer renderer) {
        ProjectUtils.applyLayout(pane, book, renderer);

        // Loaded books no longer need refreshing
        layoutApplied = true;
    }

    /**
     * Gets the path of the specified file in the books folder.
     * @param filename
     * @return
     */
    public String getBooksFolder (String filename)
    {
        return FileHelper.getAssetPath(context, filename, "books");
    }

    /**
     * With the book-swipe-between-books feature, pagesToMove indexes across all chapters in the
     * pane. Otherwise it indexes within the current book, with the introduction counted as a page.
     */
    public ChapterPosition computePosition(BookCollection pane, int pagesToMove) {
        ChapterPosition nextPosition = new ChapterPosition();

        if (getConfig().hasFeature("book-swipe-between-books")) {
            int contextTotal = pane.getChapterCount();
            int topPaneChapterIndex;
            if (pane.isRightToLeft()) {
                // Right-to-left panes count from the end: with 50 chapters, page 0 maps to index
                // 49 and page 49 maps to index 0.
                topPaneChapterIndex = contextTotal - pagesToMove - 1;
            } else {
                topPaneChapterIndex = pagesToMove;
            }
            Book topPaneBook = pane.getBookByChapterIndex(topPaneChapterIndex);

            // Get book location
            if (topPaneBook != null) {
                ensureBookLoaded(pane, topPaneBook);

                nextPosition.setBook(topPaneBook);

                // Get chapter number
                int bookStartIndex = pane.getFirstChapterIndex(topPaneBook);
                // Turns the pane-wide index into a position within the book found. If that book's
                // chapters start at pane index 40, index 43 gives position 3, which findChapter
                // then adjusts for an introduction.
                int chapterNumber = topPaneChapterIndex - bookStartIndex;
                Chapter nextChapter = findChapter(topPaneBook, chapterNumber);
                nextPosition.setChapter(nextChapter);
            }
        } else {
            Book currentBook = getProject().getCurrentBook();
            nextPosition.setBook(currentBook);

            List<Chapter> chapters = getProject().getChapters(currentBook);
            int topPaneChapterIndex;

            int count = chapters.size();
            // The introduction adds a page, so the right-to-left mirror covers it. Ten chapters
            // plus an introduction give a count of 11, so page 0 maps to position 10, which
            // findChapter turns into the tenth chapter. Left-to-right, page 0 is the introduction
            // and gives a null chapter.
            if (currentBook.hasIntroduction()) {
                count++;
            }
            if (pane.isRightToLeft()) {
                topPaneChapterIndex = count - pagesToMove - 1;
            } else {
                topPaneChapterIndex = pagesToMove;
            }
            Chapter nextChapter = findChapter(currentBook, topPaneChapterIndex);
            nextPosition.setChapter(nextChapter);
        }

        // No book collection id
        nextPosition.setCollectionId("");

        return nextPosition;
    }

    /**
     * Same as selectChapterSync with syncing on; loading code uses it to load the chapter in every
     * pane that holds the book.
     */
    public void refreshChapter(BookCollection pane, Book book, Chapter chapter) {
        // Refresh this chapter, keeping in sync with other panes
        selectChapterSync(pane, book, chapter, true);
    }

    /**
     * Writes the book as SFM lines into the editor folder, creating the folder first;
     * loadBookContent later prefers this copy when the editor feature is on. The result is true
     * once both write calls return.
     */
    public boolean exportBook(Book book) {
        String bookPath = getEditorBookPath(book);
        List<String> lines = new SfmConverter(getProject()).writeBook(book);
        FileHelper.createFolder(getEditorFolder());
        FileHelper.writeLines(lines, bookPath);
        return true;
    }

    /**
     * Tries each source in order and stops at the first one that works: cached content, then the
     * editor copy when the editor feature is on and the file exists, then the assets through
     * loadBook.
     */
    public boolean loadBookContent(BookCollection pane, Book book) {
        boolean loaded = false;

        if (book != null) {
            if (book.hasCachedContent()) {
                book.restoreCachedContent();
                loaded = true;
            }

            // Try to load the book from the editor folder
            if (!loaded && getConfig().hasFeature("editor")) {
                // Determine the path of the editor copy
                String bookPath = getEditorBookPath(book);

                if (FileHelper.fileExists(bookPath)) {

                    loaded = ProjectUtils.loadBookFromFolder(bookPath, book, getProject());
                }
            }

            // Try to load book from assets folder
            if (!loaded) {
                loaded = loadBook(context, pane, book);
            }

            if (loaded) {

                // After a successful load, every chapter of the book passes through one
                // ChapterProcessor, which is reused for the copies in other panes.
                ChapterProcessor visitor = new ChapterProcessor(context, getProject());
                forEachChapter(pane, book, visitor);

                // Load the same book in other panes unless only one pane is in view
                if (getConfig().getCurrentLayout() != LayoutType.SINGLE_PANE) {

                    // Find same book in other panes
                    String bookId = book.getBookId();
                    // Every collection is checked, not only the displayed ones. A copy is skipped
                    // when it is the same object or has the same file name as the book just
                    // loaded.
                    for (BookCollection paneOther : getProject().getBookCollections()) {

                        // If other book exists
                        Book bookOther = paneOther.getBook(bookId);
                        if (bookOther != null && bookOther != book &&
                                !bookOther.getFilename().equals(book.getFilename())) {

                            // A cached copy is restored without running the chapter processor; a
                            // fresh load runs the processor only when loadBook succeeds.
                            if (bookOther.hasCachedContent()) {
                                bookOther.restoreCachedContent();
                            } else {
                                if (loadBook(context, paneOther, bookOther)) {
                                    forEachChapter(paneOther, bookOther, visitor);
                                }
                            }
                        }
                    }
                }
            }
        }

        return loaded;
    }


    @Override
    public void loadPreferences() {
        // Base preferences load first; the rest of the method copies the user's choices into the
        // configuration's features.
        super.loadPreferences();

        // Get preferences
        SharedPreferences prefs  = getPreferences();

        // Get the feature settings
        SettingsList features = getConfig().getFeatures();

        if (prefs != null) {
            // For each setting the user may change, apply the user prefs.
           if (features.getBoolean("settings-book-selection")) {
               features.setString("book-select",
                       prefs.getString("book-selection", features.getString("book-select")));
           }
           if (features.getBoolean("settings-red-letters")) {
               features.setBoolean("show-red-letters",
                       prefs.getBoolean("red-letters", features.getBoolean("show-red-letters")));
           }
            if (features.getBoolean("settings-glossary-links")) {
                features.setBoolean("show-glossary-words",
                        prefs.getBoolean("glossary-words", features.getBoolean("show-glossary-words")));
            }
            if (features.getBoolean("settings-verse-numbers")) {
                features.setBoolean("show-verse-numbers",
                        prefs.getBoolean("verse-numbers", features.getBoolean("show-verse-numbers")));
            }
            if (features.getBoolean("settings-verse-layout")) {
                features.setString("verse-layout", prefs.getString("verse-layout", features.getString("verse-layout")));
            }
            if (features.getBoolean("settings-verse-selection")) {
                features.setBoolean("show-verse-selector",
                        prefs.getBoolean("verse-selection", features.getBoolean("show-verse-selector")));
            }
            // The border is read from preferences only when the user may change it and a value was
            // stored. In every other case, including when this flag is off, border-enabled is set
            // to true.
            if (features.getBoolean("settings-show-border") && prefs.contains("show-border")) {
                boolean bShowBorder = prefs.getBoolean("show-border",
                        features.getBoolean("show-border"));
                getConfig().getDisplaySettings().setBoolean("border-enabled", bShowBorder);
            } else {
                getConfig().getDisplaySettings().setBoolean("border-enabled", true);
            }
            if (features.getBoolean("settings-audio-highlight-phrase")) {
                features.setBoolean("audio-highlight-phrase",
                        prefs.getBoolean("audio-highlight-phrase",
                                features.getBoolean("audio-highlight-phrase")));
            }
            // audio-speed is stored as a string, the way applySetting writes it, and parsed here;
            // an unset value gives 1.0.
            if (features.getBoolean("settings-audio-speed")) {
                features.setFloat("audio-speed",
                        Float.parseFloat(prefs.getString("audio-speed", "1.0")));
            }
        }
    }

    /**
     * Loads the book, then refreshes each of its chapters. The chapter loop runs even when loading
     * returned false, and the result reflects only loadBookContent.
     */
    public boolean loadBookAndChapters (BookCollection pane, Book book) {
        // Load all chapters in selected book
        boolean loaded = false;
        List<Chapter> chapters;
        if (book != null) {
            loaded = loadBookContent(pane, book);
            chapters = book.getChapters();
            for (Chapter chapter : chapters) {
                // Load chapter (which also loads it in other panes)
                refreshChapter(pane, book, chapter);
            }
        }
        return loaded;
    }

    /**
     * Works like the loop in loadBookAndChapters but skips the book-load step; book must not be
     * null.
     */
    public void refreshChapters(BookCollection pane, Book book) {
        for (Chapter chapter : book.getChapters()) {
            refreshChapter(pane, book, chapter);
        }
    }

    /**
     * Runs the first load in an order that matters: applyLayoutPrefs edits layouts from the
     * configuration just loaded, and loadPreferences reads its features. Returns false when the
     * configuration fails, no saved book is found, or a book load fails.
     */
    public boolean startup() {
        // A project that is already initialized is reset, so a second startup does not build on
        // the earlier load.
        if (getProject().isInitialized()) {
            getProject().reset();
        }

        // Load config file
        boolean loaded = loadConfigurationFile();

        // Apply the user's preferences
        loadPreferences();

        // Apply the layout settings to the config file
        applyLayoutPrefs();

        Book contextBook = null;
        Book savedBook;

        BookCollection pane = getProject().getMainBookCollection();

        // Load the saved book
        if (loaded) {
            // getCurrentBook looks up the book id saved in preferences.
            savedBook = getCurrentBook();
            if (savedBook != null) {
                loaded = loadBookContent(pane, savedBook);
            } else {
                reportError("No book found");
                loaded = false;
            }
        } else {
            savedBook = null;
        }

        if (loaded) {
            contextBook = pane.getCurrentBook();
            if (contextBook != null) {
                // Cleared so that a later refreshLoadedBooks reloads books until applyLayout runs
                // again.
                layoutApplied = false;
                // Load required chapters within the initial book,
                // sync other panes
                loaded = loadBookAndChapters(pane, contextBook);
            }
        }

        if (loaded) {
            getConfig().applyCurrentLayout();
        }

        // If we are showing a splash screen, show the remainder of that panel
        if (loaded && getConfig().hasFeature("splash-screen")) {
            // The splash path renders directly: it applies the layout, which sets layoutApplied,
            // then shows the saved book's starting chapter and its neighbours.
            PageRenderer renderer = createPageRenderer();

            // Apply layout for the current book
            applyLayout(pane, contextBook, renderer);

            // Show one or two pages of the saved book.
            showAdjacentChapters(renderer, pane, savedBook);
        }

        return loaded;
    }

    /**
     * Gets the book for viewing, using the saved book id.
     * @return
     */
    public Book getCurrentBook() {
        // Get the most recent book
        return ProjectUtils.findBook(getProject(), getSavedBook());
    }

    /**
     * True when a non-empty book id is stored under the book key.
     */
    public boolean hasBookSetting() {
        return StringHelper.isNotEmpty(getSavedBook());
    }

    /**
     * Each call builds a new renderer, registers this controller as its ChapterSelector, and gives
     * it the shared illustration and annotation lists.
     */
    public PageRenderer createPageRenderer() {
        if (illustrationList == null) {
            illustrationList = getIllustrationFiles();
        }
        PageRenderer renderer = new PageRenderer(getProject(), RenderMode.APP);
        renderer.setIllustrations(illustrationList);
        renderer.setChapterSelector(this);
        renderer.setAnnotations(getAnnotations());
        return renderer;
    }

    public PanelSetup createPanelSetup() {
        return new PanelSetup(getProject(), RenderMode.APP);
    }

    /**
     * Skipped once a layout has been applied or while there is no project. Otherwise each
     * collection reloads its current book, which applies the layout and sets the flag for later
     * calls.
     */
    public void refreshLoadedBooks() {
        if (layoutApplied) {
            return;
        }

        if (getProject() == null) {
            return;
        }

        // Refresh all active book contents
        for (BookCollection pane : getProject().getBookCollections()) {
            loadCurrentBook(pane);
        }
    }

    /**
     * Returns true only when parsing completed without an IOException. Once the file has been
     * read, the file manager, session, config completion and folder check still run even if
     * parsing failed.
     */
    public boolean loadConfigurationFile() {

        boolean bLoaded = false;

        // Get configuration object
        ConfigReader loader = new ConfigReader();
        loader.setProject(getProject());
        loader.setOsVersion(Build.VERSION.RELEASE);

        // Determine file name
        String path = findConfigFilename();

        // Load config file
        if (!StringHelper.isEmpty(path)) {
            StringBuilder text;
            boolean isCompressed = IoHelper.isCompressed(path);
            // The same compression test used for book files decides how this asset is read.
            text = getFileManager().readTextFromAssets(path, isCompressed);
            if (text != null) {
                try {
                    InputStream is = new ByteArrayInputStream(text.toString().getBytes("UTF-8"));
                    try {
                        // Load configuration
                        loader.setInputStream(is);

                        // Parse the config file
                        loader.parse();
                    } finally {
                        is.close();
                    }

                    bLoaded = true;
                } catch (IOException ex) {
                    reportError("Could not process file: " + path);
                }

                getFileManager().setProject(getProject());

                if (getConfig().getServiceConfig().isEnabled()) {
                    app.getSession().setup(getConfig().getServiceConfig(), app);
                }

                ProjectUtils.completeConfig(getProject());

                // Check the app folders.
                validateFolders();
            }
        } else {
            reportError("Configuration file not found");
        }
        return bLoaded;
    }

    /**
     * Uses the project id. An empty id makes the file manager reload once, the id is then read
     * again, and that second value is returned as is.
     */
    public String getCurrentBookName() {
        String bookId = getAppProject().getId();
        if (StringHelper.isEmpty(bookId)) {
            // Reload and try again
            getFileManager().reload();
            bookId = getAppProject().getId();
        }
        return bookId;
    }

    public List<String> getIllustrationFiles() {
        List<String> illustrations = new ArrayList<String>();
        listAssets("illustrations", illustrations);
        return illustrations;
    }

    /**
     * Created on first use and then reused, so every chapter shown through showChapter shares one
     * helper.
     */
    public IllustrationHelper getIllustrationHelper() {
        if (illustrationHelper == null) {
            illustrationHelper = new IllustrationHelper(context, getProject(), getFileManager());
        }
        return illustrationHelper;
    }

    public History getHistory()
    {
        // History is read from file only while the project has no history; later calls return the
        // object stored on the project.
        if (!getProject().hasHistory()) {
            // Create new history
            History history = new History();
            // Load the history
            loadHistory(history);

            getProject().setHistory(history);
        }
        return getProject().getHistory();
    }

    public void clearHistory()
    {
        // Clearing also rewrites the history file through saveHistory.
        getProject().getHistory().clear();
        saveHistory();
    }

    public void saveHistory()
    {
        // Store to file
        String sHistoryText;
        String sHistoryFilePath = getHistoryFile();
        // Writes the project's history as XML when one is set, creating the history folder first;
        // with no history set, an existing file is deleted.
        if (getProject().hasHistory()) {
            HistoryWriter saver = new HistoryWriter();
            sHistoryText = saver.write(getProject().getHistory());

            // Write the text to the history file
            FileHelper.createFolder(FileHelper.getFolder(sHistoryFilePath));
            getFileManager().writeTextFile(sHistoryFilePath, sHistoryText);
        }
        else if (FileHelper.fileExists(sHistoryFilePath)) {
            // No more history, so remove history file
            FileHelper.deleteFile(sHistoryFilePath);
        }
    }

    private String getAnnotationFile() {
        return FileHelper.combinePath(getFileManager().getRootFolder(), "annotations.txt");
    }

    /**
     * Read once; a line each of type, collection, book, chapter, verse, date and encoded text.
     */
    public List<Annotation> getAnnotations() {
        if (annotations == null) {
            annotations = new ArrayList<Annotation>();
            if (FileHelper.fileExists(getAnnotationFile())) {
                for (String line : getFileManager().readLinesFromFile(getAnnotationFile())) {
                    // The -1 limit keeps trailing empty fields, so a line whose encoded text is
                    // empty still has its seventh part.
                    String[] parts = line.split("\t", -1);
                    // The field order matches saveAnnotations: the verse stays a string, the
                    // chapter is parsed as an int and the date as a long from the sixth field.
                    annotations.add(new Annotation(AnnotationType.valueOf(parts[0]),
                            new Reference(parts[1], parts[2], Integer.parseInt(parts[3]), parts[4]),
                            URLDecoder.decode(parts[6]), Long.parseLong(parts[5])));
                }
            }
        }
        return annotations;
    }

    public void saveAnnotations() {
        List<String> lines = new ArrayList<String>();
        for (Annotation annotation : getAnnotations()) {
            Reference reference = annotation.getReference();
            // The text is URL-encoded so tabs and line breaks inside it cannot split the record
            // when it is read back.
            lines.add(annotation.getType() + "\t" + reference.getLibraryId() + "\t" + reference.getBookId() + "\t"
                    + reference.getChapter() + "\t" + reference.getVerse() + "\t" + annotation.getDate() + "\t"
                    + URLEncoder.encode(annotation.getText()));
        }
        FileHelper.writeLines(lines, getAnnotationFile());
        getProject().updateFromSettings();
    }

    public ReadingProgress getReadingProgress() {
        // A single ReadingProgress lives as long as this controller.
        return readingProgress;
    }

    public PopupTextBuilder getPopupTextBuilder() {
        // Each call makes a new builder bound to this controller.
        return new PopupTextBuilder(this);
    }

    /**
     * Gives the settings the values stored in the preferences, so that a dialog shows the current
     * choice.
     */
    public void beginSettingChange() {
        Setting speed = getProject().getSettings().getSetting("audio-speed");
        if (speed != null) {
            // The stored string is read with 1.0 as the default, the same default loadPreferences
            // uses.
            speed.setValue(getPreferences().getString("audio-speed", "1.0"));
        }
    }

    /**
     * Stores the chosen value under the setting's id, which loadPreferences reads, and applies it.
     */
    public void applySetting(Setting setting) {
        // apply stores the preference asynchronously, while the feature is updated right away, so
        // the value takes effect before the write finishes.
        getPreferences().edit().putString(setting.getId(), setting.getValue()).apply();
        getConfig().getFeatures().setString(setting.getId(), setting.getValue());
    }

    public String getAboutText() {
        return getConfig().getAboutText();
    }
}
