package org.renvaren.app.lib.scripture.layout;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.data.SettingsList;
import org.renvaren.app.lib.common.render.RenderMode;
import org.renvaren.app.lib.scripture.config.AppConfig;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.BookCollection;
import org.renvaren.app.lib.scripture.model.Chapter;
import org.renvaren.app.lib.scripture.model.Footnote;
import org.renvaren.app.lib.scripture.model.ScriptureProject;

/**
 * Renders a chapter's SFM lines to HTML: headings, paragraphs, poetry, verse numbers, words of
 * Jesus and glossary words as the features say. The HTML is kept in the chapter until a setting
 * changes.
 */
public class PageRenderer {
    private static final Pattern LINE = Pattern.compile("\\\\([a-z]+[0-9]*)\\s?(.*)");
    private static final Pattern INLINE = Pattern.compile("\\\\(\\+?[a-z]+[0-9]*\\*?)(?:(?<!\\*)\\s)?");
    private static final Pattern NOTE = Pattern.compile("\\\\([fx]) (.*?)\\\\\\1\\*");

    private final ScriptureProject project;
    private final RenderMode mode;
    private List<String> illustrations = new ArrayList<String>();
    private ChapterSelector chapterSelector;

    public PageRenderer(ScriptureProject project, RenderMode mode) {
        this.project = project;
        this.mode = mode;
    }

    public void setIllustrations(List<String> illustrations) {
        this.illustrations = illustrations;
    }

    public void setChapterSelector(ChapterSelector chapterSelector) {
        this.chapterSelector = chapterSelector;
    }

    /**
     * The chapter's body HTML; chapter 0 is the introduction.
     */
    public String renderChapter(BookCollection pane, Book book, Chapter chapter) {
        if (!chapter.isLoaded() && chapterSelector != null) {
            chapterSelector.selectChapter(pane, book, chapter);
        }
        if (chapter.getHtml() == null) {
            chapter.setHtml(toHtml(pane, chapter));
        }
        return chapter.getHtml();
    }

    /**
     * A whole page for a WebView: the chapter with the configuration's font size and colours.
     */
    public String renderPage(BookCollection pane, Book book, Chapter chapter) {
        AppConfig config = project.getConfig();
        String theme = "theme." + config.getColorTheme();
        return "<html><head><meta charset=\"utf-8\"><style>body{font-size:" + config.getFontSize()
                + "px;color:" + orDefault(config.getStyleValue(theme, "color"), "#000")
                + ";background-color:" + orDefault(config.getBackgroundColor(), "#fff")
                + "}.v{font-size:70%;vertical-align:super}.wj{color:#c00}.q1{margin:0 0 0 1em}"
                + ".q2{margin:0 0 0 2em}.c{font-size:200%}</style></head><body dir=\""
                + (pane.isRightToLeft() ? "rtl" : "ltr") + "\">" + renderChapter(pane, book, chapter)
                + "</body></html>";
    }

    private static String orDefault(String value, String defaultValue) {
        return value.length() > 0 ? value : defaultValue;
    }

    private String toHtml(BookCollection pane, Chapter chapter) {
        StringBuilder html = new StringBuilder();
        boolean intro = chapter.isIntroduction();
        if (!intro) {
            html.append("<div class=\"c\">").append(chapter.hasDisplayName() ? escape(chapter.getDisplayName())
                    : pane.getNumerals().convert(chapter.getNumberString())).append("</div>");
        }
        String close = "";
        for (String line : chapter.getLines()) {
            Matcher matcher = LINE.matcher(line.trim());
            if (!matcher.matches()) {
                html.append(inline(pane, chapter, line));
                continue;
            }
            String marker = matcher.group(1);
            String text = matcher.group(2);
            String tag = blockTag(marker, intro);
            if (tag == null) {
                html.append(inline(pane, chapter, line));
                continue;
            }
            if (tag.isEmpty()) {
                continue;
            }
            html.append(close);
            close = "";
            if (tag.equals("br")) {
                html.append("<br>");
            } else {
                html.append("<").append(tag).append(" class=\"").append(marker).append("\">")
                        .append(inline(pane, chapter, text));
                close = "</" + tag + ">";
            }
        }
        return html.append(close).toString();
    }

    /**
     * The tag a line's marker opens, "" for a line not shown, or null for a marker of running text.
     */
    private static String blockTag(String marker, boolean intro) {
        if (marker.equals("v") || marker.equals("wj") || marker.equals("w")) {
            return null;
        }
        if (intro) {
            return marker.matches("i?mt[0-9]?|is[0-9]?") ? "h3" : marker.startsWith("i") && !marker.equals("id") ? "p" : "";
        }
        if (marker.matches("s[0-9]?|ms[0-9]?|mr|r|d")) {
            return "h4";
        }
        if (marker.matches("p|m|pi[0-9]?|mi|nb|q[0-9]?|li[0-9]?|pc")) {
            return "p";
        }
        return marker.equals("b") ? "br" : "";
    }

    private String inline(BookCollection pane, Chapter chapter, String text) {
        SettingsList features = project.getConfig().getFeatures();
        List<String> links = new ArrayList<String>();
        Matcher note = NOTE.matcher(text);
        StringBuffer withoutNotes = new StringBuffer();
        while (note.find()) {
            if (note.group(1).equals("f")) {
                pane.getFootnotes().add(new Footnote(part(note.group(2), "fr"), part(note.group(2), "ft")));
                links.add("<a class=\"f\" href=\"javascript:App.footnote(" + (pane.getFootnotes().size() - 1) + ")\">*</a>");
            } else {
                links.add("<a class=\"x\" href=\"javascript:App.crossReference('"
                        + escape(part(note.group(2), "xt")).replace("'", "") + "')\">+</a>");
            }
            note.appendReplacement(withoutNotes, "\u0000" + (links.size() - 1) + "\u0000");
        }
        note.appendTail(withoutNotes);

        StringBuilder html = new StringBuilder();
        Matcher matcher = INLINE.matcher(withoutNotes);
        int position = 0;
        while (matcher.find()) {
            html.append(escape(withoutNotes.substring(position, matcher.start())));
            position = matcher.end();
            String marker = matcher.group(1);
            if (marker.equals("v")) {
                Matcher number = Pattern.compile("(\\S+)\\s?").matcher(withoutNotes);
                if (number.find(position)) {
                    String verse = number.group(1);
                    html.append("<span id=\"v").append(verse).append("\"></span>");
                    if (features.getBoolean("show-verse-numbers")) {
                        html.append("<span class=\"v\">").append(pane.getNumerals().convert(verse)).append("</span> ");
                    }
                    position = number.end();
                }
            } else if (marker.equals("wj")) {
                html.append(features.getBoolean("show-red-letters") ? "<span class=\"wj\">" : "<span>");
            } else if (marker.equals("wj*")) {
                html.append("</span>");
            } else if (marker.equals("w")) {
                html.append('\u0002');
            } else if (marker.equals("w*")) {
                int start = html.lastIndexOf("\u0002");
                String shown = html.substring(start + 1);
                int bar = shown.indexOf('|');
                if (bar >= 0) {
                    shown = shown.substring(0, bar);
                }
                html.setLength(start);
                html.append(features.getBoolean("show-glossary-words")
                        ? "<a class=\"w\" href=\"javascript:App.glossary('" + shown.replace("'", "") + "')\">" + shown + "</a>"
                        : shown);
            }
        }
        html.append(escape(withoutNotes.substring(position)));
        String result = html.toString();
        for (int i = 0; i < links.size(); i++) {
            result = result.replace("\u0000" + i + "\u0000", links.get(i));
        }
        return result;
    }

    /**
     * The text after a note's marker (such as "ft"), up to the next marker.
     */
    private static String part(String note, String marker) {
        Matcher matcher = Pattern.compile("\\\\" + marker + "\\s+([^\\\\]*)").matcher(note);
        return matcher.find() ? matcher.group(1).trim() : "";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
