/*
 * Splits a book's SFM lines at each "\c" line into the book's header list and one line list per
 * chapter, and joins them back by putting a "\c N" line before each chapter's lines. readBook
 * replaces the book's whole chapter list, header and introduction, and reuses the Chapter objects
 * the book already holds for the same numbers. readChapter fills only the one chapter given.
 * writeBook emits the header and then the chapters in the book's order.
 */
package org.renvaren.app.lib.scripture.parsers.sfm;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.Chapter;
import org.renvaren.app.lib.scripture.model.ScriptureProject;

/**
 * Reads a book's SFM lines into its header, introduction and chapters, and writes them back.
 * Chapters keep their own SFM lines, without the "\c" line.
 */
public class SfmConverter {
    private final ScriptureProject project;

    public SfmConverter(ScriptureProject project) {
        this.project = project;
    }

    /**
     * Any line starting with \i counts, except a line starting with "\id " followed by a space.
     */
    private static boolean isIntroductionLine(String line) {
        return line.startsWith("\\i") && !line.startsWith("\\id ");
    }

    /**
     * Takes the second whitespace-separated token of the trimmed line: "\c 12" gives 12, while
     * "\c" alone or "\c 3a" gives -1.
     */
    private static int chapterNumber(String line) {
        String[] parts = line.trim().split("\\s+");
        try {
            return parts.length > 1 ? Integer.parseInt(parts[1]) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Chapters the book already has keep their objects and take the new lines.
     */
    public void readBook(List<String> lines, Book book) {
        // Lines before the first "\c" go to header; chapterLines starts as that same list and is
        // switched to each new chapter's list, so every later line lands in the most recent
        // chapter.
        List<String> header = new ArrayList<String>();
        List<Chapter> chapters = new ArrayList<Chapter>();
        List<String> chapterLines = header;
        boolean introduction = false;
        for (String line : lines) {
            if (line.startsWith("\\c ")) {
                int number = chapterNumber(line);
                // A "\c" line without a valid number looks up and, if absent, creates chapter -1.
                Chapter chapter = book.getChapter(number);
                if (chapter == null) {
                    chapter = new Chapter(number);
                }
                chapterLines = new ArrayList<String>();
                // The list is handed to the chapter while still empty; the lines added later in
                // the loop reach the chapter through that shared list.
                chapter.setLines(chapterLines);
                chapters.add(chapter);
            } else {
                // An introduction is detected only while still in the header, so \i lines after
                // the first chapter do not count.
                if (chapterLines == header && isIntroductionLine(line)) {
                    introduction = true;
                } else if (line.startsWith("\\cp ") && !chapters.isEmpty()) {
                    // "\cp A" names the current chapter "A"; a "\cp" before any chapter is only
                    // kept as a header line.
                    chapters.get(chapters.size() - 1).setDisplayName(line.substring(4).trim());
                }
                chapterLines.add(line);
            }
        }
        // Clearing first drops chapters that no longer appear in the lines, and the new order
        // follows the lines.
        book.getChapters().clear();
        book.getChapters().addAll(chapters);
        book.setHeaderLines(header);
        Chapter intro = null;
        if (introduction) {
            // Chapter 0 gets the header list itself, not a copy, so the introduction and the
            // header hold the same lines.
            intro = book.hasIntroduction() ? book.getIntroduction() : new Chapter(0);
            intro.setLines(header);
        }
        book.setIntroduction(intro);
        book.setLoaded(true);
    }

    /**
     * Takes the lines of this one chapter out of the book's lines.
     */
    public void readChapter(List<String> lines, Book book, Chapter chapter) {
        // Stays null until this chapter's "\c" line is found.
        List<String> chapterLines = null;
        for (String line : lines) {
            if (line.startsWith("\\c ")) {
                // The next "\c" after the match ends the chapter.
                if (chapterLines != null) {
                    break;
                }
                if (chapterNumber(line) == chapter.getNumber()) {
                    chapterLines = new ArrayList<String>();
                }
            } else if (chapterLines != null) {
                chapterLines.add(line);
            }
        }
        // If the chapter's number never appears, the chapter keeps its old lines.
        if (chapterLines != null) {
            chapter.setLines(chapterLines);
        }
    }

    public List<String> writeBook(Book book) {
        // Copied, so appending chapters does not grow the book's header list.
        List<String> lines = new ArrayList<String>(book.getHeaderLines());
        for (Chapter chapter : book.getChapters()) {
            lines.add("\\c " + chapter.getNumber());
            // A chapter that is not loaded writes only its "\c" line.
            if (chapter.isLoaded()) {
                lines.addAll(chapter.getLines());
            }
        }
        return lines;
    }
}
