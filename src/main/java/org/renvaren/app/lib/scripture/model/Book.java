/*
 * Holds one book's settings from the configuration and, once its file has been read, its chapters,
 * header lines, introduction and resources. ConfigReader fills in the name, abbreviation, type,
 * song file names and chapter-number flag right after construction, while the id and filename stay
 * fixed. Chapters live in one list that is searched in order by number, and BookCollection counts
 * its pages over that list. The loaded flag, close and restoreCachedContent form a cycle: close
 * moves the list into a cache and clears each chapter's HTML, and restoreCachedContent puts the
 * list back. The static helpers accept null and answer false for it.
 */
package org.renvaren.app.lib.scripture.model;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.data.ContentFile;
import org.renvaren.app.lib.common.data.ContentType;

/**
 * A book of a collection as the configuration names it, with its chapters once its file is read.
 */
public class Book {
    /**
     * BookCollection.getBook compares this with equals, and BookIds checks it against its special
     * list; it never changes after construction.
     */
    private final String id;
    private final String filename;
    private String name = "";
    private String abbreviation = "";
    private BookType bookType = BookType.BIBLE;
    private BookFormat format = BookFormat.SFM;
    /**
     * Final, and getChapters hands out this live list, so callers that add or remove chapters
     * change the book itself; restoreCachedContent and prepareHtml refill this same list.
     */
    private final List<Chapter> chapters = new ArrayList<Chapter>();
    private List<String> headerLines = new ArrayList<String>();
    private Chapter introduction;
    private Chapter currentChapter;
    /**
     * Null except between close and restoreCachedContent; hasCachedContent reports exactly that.
     */
    private List<Chapter> cachedChapters;
    private final List<ContentFile> resources = new ArrayList<ContentFile>();
    private TextList index = new TextList();
    private TextList songList = new TextList();
    private boolean loaded = false;
    private boolean pinned = false;
    private boolean audio = false;
    /**
     * Set from the configuration's hide-single-chapter-number attribute, and true only for the
     * exact text true.
     */
    private boolean hideSingleChapterNumber = false;
    private String indexFilename = "";
    private String songListFilename = "";

    public Book(String id, String filename) {
        this.id = id;
        this.filename = filename;
    }

    /**
     * Static, so callers holding a book that may be null need no separate check; a null book gives
     * false.
     */
    public static boolean hasCurrentChapter(Book book) {
        return book != null && book.currentChapter != null;
    }

    public static boolean hasSongs(Book book) {
        return book != null && book.isSongBook();
    }

    public static boolean isMediaBook(Book book) {
        return book != null && book.bookType == BookType.MEDIA;
    }

    public String getId() {
        return id;
    }

    public String getBookId() {
        return id;
    }

    public String getFilename() {
        return filename;
    }

    /**
     * The whole book is one file, so every chapter reads from it.
     */
    public String getChapterFilename(int chapter) {
        return filename;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public BookType getBookType() {
        return bookType;
    }

    public void setBookType(BookType bookType) {
        this.bookType = bookType;
    }

    public boolean isSongBook() {
        return bookType == BookType.SONG_BOOK;
    }

    public BookFormat getFormat() {
        return format;
    }

    public void setFormat(BookFormat format) {
        this.format = format;
    }

    public List<Chapter> getChapters() {
        return chapters;
    }

    public int getChapterCount() {
        return chapters.size();
    }

    /**
     * The chapter with this number, or null.
     */
    public Chapter getChapter(int number) {
        // Linear search in list order, so when two chapters share a number the first one wins.
        // With chapters numbered 0, 1, 2, getChapter(2) returns the third entry and getChapter(5)
        // returns null.
        for (Chapter chapter : chapters) {
            if (chapter.getNumber() == number) {
                return chapter;
            }
        }
        return null;
    }

    public boolean hasChapter(int number) {
        return getChapter(number) != null;
    }

    public Chapter getFirstChapter() {
        return chapters.isEmpty() ? null : chapters.get(0);
    }

    public int getFirstChapterNumber() {
        // Gives 0 for a book with no chapters, which is also the introduction's number, so 0 alone
        // does not tell the two cases apart.
        return chapters.isEmpty() ? 0 : chapters.get(0).getNumber();
    }

    /**
     * Chapter.isEmpty counts a chapter whose lines were never set as empty, so before loading this
     * returns null even when the file has verses.
     */
    public Chapter getFirstNonEmptyChapter() {
        for (Chapter chapter : chapters) {
            if (!chapter.isEmpty()) {
                return chapter;
            }
        }
        return null;
    }

    public Chapter getCurrentChapter() {
        return currentChapter;
    }

    public int getCurrentChapterNumber() {
        // Gives 0 when no chapter is current, the same value an introduction chapter would give.
        return currentChapter != null ? currentChapter.getNumber() : 0;
    }

    public void setCurrentChapter(Chapter chapter) {
        this.currentChapter = chapter;
    }

    public List<String> getHeaderLines() {
        return headerLines;
    }

    public void setHeaderLines(List<String> headerLines) {
        this.headerLines = headerLines;
    }

    public Chapter getIntroduction() {
        return introduction;
    }

    public void setIntroduction(Chapter introduction) {
        this.introduction = introduction;
    }

    public boolean hasIntroduction() {
        return introduction != null;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    /**
     * Keeps the chapters' text aside and marks the book unloaded; reopening restores it from the
     * cache instead of reading the file again.
     */
    public void close() {
        // Acts only on a loaded book, so a second close keeps the cache made by the first.
        if (loaded) {
            // The new list holds the same Chapter objects and only the list itself is copied, so
            // clearing chapters later does not empty the cache.
            cachedChapters = new ArrayList<Chapter>(chapters);
            for (Chapter chapter : chapters) {
                chapter.setHtml(null);
            }
            loaded = false;
        }
    }

    public boolean hasCachedContent() {
        return cachedChapters != null;
    }

    /**
     * Call only when hasCachedContent is true: without a cache, addAll receives null and throws a
     * NullPointerException. The cache is dropped afterwards, so each close allows one restore.
     */
    public void restoreCachedContent() {
        chapters.clear();
        chapters.addAll(cachedChapters);
        cachedChapters = null;
        loaded = true;
    }

    public List<ContentFile> getResources() {
        return resources;
    }

    public boolean hasResources() {
        return !resources.isEmpty();
    }

    /**
     * An HTML book shows its first HTML resource as its one chapter.
     */
    public void prepareHtml() {
        // Drops any chapters already present and builds exactly one, numbered 1.
        chapters.clear();
        Chapter chapter = new Chapter(1);
        // Must come before setHtml, because Chapter.setLines resets the chapter's HTML to null.
        // The empty list also makes the chapter count as loaded but, having no verse line, as
        // empty.
        chapter.setLines(new ArrayList<String>());
        for (ContentFile resource : resources) {
            // Only the first HTML resource is used; with none, the chapter's HTML stays null.
            if (resource.getType() == ContentType.HTML) {
                chapter.setHtml(resource.getContent());
                break;
            }
        }
        chapters.add(chapter);
    }

    public String getIndexFilename() {
        return indexFilename;
    }

    public String getSongListFilename() {
        return songListFilename;
    }

    /**
     * Sets both names together; ConfigReader passes empty strings when the book element lacks the
     * index or song-list attribute.
     */
    public void setSongFiles(String indexFilename, String songListFilename) {
        this.indexFilename = indexFilename;
        this.songListFilename = songListFilename;
    }

    public TextList getIndex() {
        return index;
    }

    public void setIndex(TextList index) {
        this.index = index;
    }

    public TextList getSongList() {
        return songList;
    }

    public void setSongList(TextList songList) {
        this.songList = songList;
    }

    public boolean hasAudio() {
        return audio;
    }

    public void setAudio(boolean audio) {
        this.audio = audio;
    }

    public boolean hidesSingleChapterNumber() {
        return hideSingleChapterNumber;
    }

    public void setHideSingleChapterNumber(boolean hide) {
        this.hideSingleChapterNumber = hide;
    }
}
