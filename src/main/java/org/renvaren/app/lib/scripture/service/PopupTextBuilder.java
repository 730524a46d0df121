/*
 * Builds popup text for a footnote, a link naming references, a glossary word or a scripture
 * reference. For a reference, it looks up the book, has the chapter selector select the book and
 * then the chapter, and gathers the verse fragments in range. It passes each fragment through
 * toHtml, which turns cross references, glossary words and links into anchors and records their
 * targets in the PopupContent. The link form parses each reference and calls the reference form
 * with includeTitle set to true for that call. includeTitle is instance state that the reference
 * form reads.
 */
package org.renvaren.app.lib.scripture.service;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.scripture.layout.ChapterSelector;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.BookType;
import org.renvaren.app.lib.scripture.model.Chapter;
import org.renvaren.app.lib.scripture.model.Footnote;
import org.renvaren.app.lib.scripture.model.GlossaryItem;
import org.renvaren.app.lib.scripture.model.Library;
import org.renvaren.app.lib.scripture.model.LinkReference;
import org.renvaren.app.lib.scripture.model.PopupContent;
import org.renvaren.app.lib.scripture.model.Reference;

/**
 * Builds the text of a popup: a footnote, the verses a reference names, or a glossary entry.
 */
public class PopupTextBuilder {
    /**
     * A three-character book id made of digits 1-4 and capitals, then a chapter, an optional
     * ":verse" and an optional "-last"; "JHN 3:16-18" gives JHN, 3, 16, 18.
     */
    private static final Pattern REFERENCE = Pattern.compile("([1-4A-Z]{3})\\s+(\\d+)(?::(\\d+)(?:-(\\d+))?)?");
    /**
     * A marker x, w, jmp or xt, a space, and the shortest body up to that same marker's closing
     * "\marker*" (through backreference \1); "\w grace|lemma\w*" gives "w" and "grace|lemma".
     */
    private static final Pattern LINK = Pattern.compile("\\\\(x|w|jmp|xt) (.*?)\\\\\\1\\*");
    private final ChapterSelector chapterSelector;
    private boolean includeTitle = false;

    public PopupTextBuilder(ChapterSelector chapterSelector) {
        this.chapterSelector = chapterSelector;
    }

    public void setIncludeTitle(boolean includeTitle) {
        this.includeTitle = includeTitle;
    }

    public String buildText(Library library, Footnote footnote, PopupContent content) {
        String reference = footnote.getReference();
        // The reference is prefixed only when non-empty, giving text such as "1:3 text".
        return reference.length() > 0 ? reference + " " + footnote.getText() : footnote.getText();
    }

    /**
     * Each reference the link names ("GEN 1:1-2; JHN 3:16"), with its verses.
     */
    public String buildText(Library library, LinkReference link, PopupContent content) {
        StringBuilder text = new StringBuilder();
        Matcher matcher = REFERENCE.matcher(link.getTarget());
        while (matcher.find()) {
            // A match without ":verse" gets verse 0. Verses becomes "16-18" for a range, "16" for
            // one verse, and null for a whole chapter.
            int verse = matcher.group(3) != null ? Integer.parseInt(matcher.group(3)) : 0;
            String verses = matcher.group(4) != null ? verse + "-" + matcher.group(4) : matcher.group(3);
            // The caller's setting is saved and restored around each call, so every reference gets
            // a title without changing the builder's flag.
            boolean title = includeTitle;
            includeTitle = true;
            String verseText = buildText(library, new Reference(library.getId(), matcher.group(1),
                    Integer.parseInt(matcher.group(2)), verses), content);
            includeTitle = title;
            // References are separated by newlines, with none before the first.
            if (text.length() > 0) {
                text.append("\n");
            }
            text.append(verseText);
        }
        return text.toString();
    }

    /**
     * The glossary book's entry for the word: the paragraph that starts with it as a keyword.
     */
    public String buildText(Library library, GlossaryItem item, PopupContent content) {
        for (Book book : library.getBooks()) {
            if (book.getBookType() == BookType.GLOSSARY) {
                chapterSelector.selectChapter(library, book, null);
                for (Chapter chapter : book.getChapters()) {
                    for (String line : chapter.getLines()) {
                        // Only the exact "\k word\k*" form matches. The first matching line in any
                        // glossary chapter is converted whole, and the bare word is returned when
                        // none matches.
                        if (line.contains("\\k " + item.getWord() + "\\k*")) {
                            return toHtml(line, content);
                        }
                    }
                }
            }
        }
        return item.getWord();
    }

    /**
     * The verses of the reference (a verse, a range "4-6", or the whole chapter), with the
     * reference as a title when asked for.
     */
    public String buildText(Library library, Reference reference, PopupContent content) {
        Book book = library.getBook(reference.getBookId());
        // An unknown book or chapter gives an empty string.
        if (book == null) {
            return "";
        }
        chapterSelector.selectChapter(library, book, null);
        Chapter chapter = book.getChapter(reference.getChapter());
        if (chapter == null) {
            return "";
        }
        chapterSelector.selectChapter(library, book, chapter);
        int first = reference.getVerseNumber();
        String verse = reference.getVerse();
        // Takes the part after "-" as the last verse, so "4-6" gives last 6. Without a dash, last
        // equals first. A first of 0 takes the whole chapter.
        int last = verse.contains("-") ? Integer.parseInt(verse.substring(verse.indexOf('-') + 1)) : first;
        StringBuilder text = new StringBuilder();
        int current = 0;
        for (String line : chapter.getLines()) {
            // Splits before each "\v ", so " \v 4 a \v 5 b" gives " ", "\v 4 a " and "\v 5 b", and
            // each part holds at most one verse marker.
            for (String part : (" " + line).split("(?=\\\\v )")) {
                Matcher number = Pattern.compile("^\\\\v (\\d+)").matcher(part);
                if (number.find()) {
                    // current carries over from line to line, so paragraph lines after a verse
                    // marker still belong to that verse.
                    current = Integer.parseInt(number.group(1));
                    part = part.substring(number.end());
                } else if (part.trim().startsWith("\\s") || part.trim().startsWith("\\c")) {
                    continue;
                }
                // Text before the first verse marker (current 0) is never taken; first 4 and last
                // 6 keep verses 4, 5 and 6.
                if (current > 0 && (first == 0 || (current >= first && current <= last))) {
                    text.append(" ").append(toHtml(part, content));
                }
            }
        }
        // Gives "3:16", or just "3" when the verse is empty; the title links to "r:" plus the book
        // id and this place.
        String place = reference.getChapter() + (verse.length() > 0 ? ":" + verse : "");
        return (includeTitle ? "<a href=\"r:" + book.getId() + " " + place + "\">" + book.getName() + " " + place
                + "</a>\n" : "") + text.toString().trim();
    }

    /**
     * The SFM text as the HTML of a popup: its cross references, glossary words, links (\jmp) and
     * scripture links (\xt) become links that LinkHandler.follow reads, with their targets kept in
     * the content.
     */
    private static String toHtml(String sfm, PopupContent content) {
        // Footnotes and figures are removed before links are searched, so links inside them are
        // not made. & is escaped before < so that "&lt;" is not escaped again.
        Matcher matcher = LINK.matcher(sfm.replaceAll("\\\\(f|fig) .*?\\\\\\1\\*", "").replace("&", "&amp;").replace("<", "&lt;"));
        StringBuffer html = new StringBuffer();
        while (matcher.find()) {
            String body = matcher.group(2);
            // The shown text drops everything from "|" on: "grace|lemma" shows "grace".
            String shown = body.replaceAll("\\|.*", "");
            String link;
            if (matcher.group(1).equals("x")) {
                // A cross reference links to the text after its "\xt" and is shown as "+". The
                // href carries whatever addCrossReference returns.
                link = "x:" + content.addCrossReference(new LinkReference(body.replaceAll(".*\\\\xt\\s*", "")));
                shown = "+";
            } else if (matcher.group(1).equals("w")) {
                link = "w:" + content.addGlossaryItem(new GlossaryItem(shown));
            } else if (matcher.group(1).equals("jmp")) {
                // A \jmp link targets its link-href value; without one, the replace leaves the
                // whole body as the target.
                link = "l:" + content.addLink(new LinkReference(body.replaceAll(".*link-href=\"([^\"]*)\".*", "$1")));
            } else {
                link = "s:" + body;
            }
            // quoteReplacement keeps "$" and "\" in the text from being read as group references.
            matcher.appendReplacement(html, Matcher.quoteReplacement("<a href=\"" + link + "\">" + shown + "</a>"));
        }
        matcher.appendTail(html);
        return plainText(html.toString());
    }

    /**
     * SFM text without notes, figures, markers or glossary keys.
     */
    public static String plainText(String sfm) {
        // Removes \f, \x and \fig spans, then "|..." text up to the next backslash, then markers
        // such as \v, \+w, \w* and \q1, and finally collapses the spaces. "\w grace|lemma\w* here"
        // becomes "grace here", and "\v 3 text" becomes "3 text".
        return sfm.replaceAll("\\\\(f|x|fig) .*?\\\\\\1\\*", "").replaceAll("\\|[^\\\\]*", "")
                .replaceAll("\\\\\\+?[a-z]+[0-9]*\\*?", "").replaceAll("\\s+", " ").trim();
    }
}
