package org.renvaren.app.lib.scripture.layout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.data.SettingsList;
import org.renvaren.app.lib.common.render.RenderMode;
import org.renvaren.app.lib.scripture.annotation.Annotation;
import org.renvaren.app.lib.scripture.annotation.AnnotationType;
import org.renvaren.app.lib.scripture.config.AppConfig;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.BookCollection;
import org.renvaren.app.lib.scripture.model.Chapter;
import org.renvaren.app.lib.scripture.model.Footnote;
import org.renvaren.app.lib.scripture.model.Reference;
import org.renvaren.app.lib.scripture.model.ScriptureProject;

/**
 * Renders a chapter's SFM lines to HTML: headings, paragraphs, poetry, verse numbers, words of
 * Jesus and glossary words as the features say. The HTML is kept in the chapter until a setting
 * changes.
 */
public class PageRenderer {
    private static final Pattern LINE = Pattern.compile("\\\\([a-z]+[0-9]*)\\s?(.*)");
    private static final Pattern INLINE = Pattern.compile("\\\\(\\+?[a-z]+[0-9]*\\*?)(?:(?<!\\*)\\s)?");
    private static final Pattern NOTE = Pattern.compile("\\\\(f|x|xt|jmp|fig) (.*?)\\\\\\1\\*");

    private final ScriptureProject project;
    private final RenderMode mode;
    private List<String> illustrations = new ArrayList<String>();
    private ChapterSelector chapterSelector;
    private List<Annotation> annotations;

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

    public void setAnnotations(List<Annotation> annotations) {
        this.annotations = annotations;
    }

    /**
     * The chapter's body HTML; chapter 0 is the introduction.
     */
    public String renderChapter(BookCollection pane, Book book, Chapter chapter) {
        if (!chapter.isLoaded() && chapterSelector != null) {
            chapterSelector.selectChapter(pane, book, chapter);
        }
        if (chapter.getHtml() == null) {
            chapter.setHtml(annotate(pane, book, chapter, toHtml(pane, chapter)));
        }
        return chapter.getHtml();
    }

    /**
     * A whole page for a WebView: the chapter with the configuration's font size and colours.
     */
    public String renderPage(BookCollection pane, Book book, Chapter chapter) {
        if (project.getConfig().getCurrentLayout() != LayoutType.SINGLE_PANE && !chapter.isIntroduction()) {
            chapter = renderPanes(book, chapter);
        }
        AppConfig config = project.getConfig();
        String theme = "theme." + config.getColorTheme();
        return "<html><head><meta charset=\"utf-8\"><style>body{font-size:" + config.getFontSize()
                + "px;color:" + orDefault(config.getStyleValue(theme, "color"), "#000")
                + ";background-color:" + orDefault(config.getBackgroundColor(), "#fff")
                + (config.getDisplaySettings().getBoolean("border-enabled") ? ";border:1px solid" : "")
                + (config.getFeatures().getString("verse-layout").equals("one-per-line") ? "}[id^=v]{display:block" : "")
                + "}.v{font-size:70%;vertical-align:super}.wj{color:#c00}.q1{margin:0 0 0 1em}"
                + ".q2{margin:0 0 0 2em}.c{font-size:200%}img{max-width:100%}</style><style id=\"sel\"></style></head><body dir=\""
                + (pane.isRightToLeft() ? "rtl" : "ltr") + "\" oncontextmenu=\"App.action('note');return false\">"
                + renderChapter(pane, book, chapter)
                + "</body></html>";
    }

    /**
     * The chapter of each displayed collection: in two panes side by side (one above the other in
     * portrait) sized by "size-landscape" and "size-portrait"; or a verse of each in turn.
     */
    private Chapter renderPanes(Book book, Chapter chapter) {
        boolean twoPanes = project.getConfig().getCurrentLayout() == LayoutType.TWO_PANE;
        StringBuilder html = new StringBuilder();
        List<Map<String, String>> verses = new ArrayList<Map<String, String>>();
        for (BookCollection pane : project.getDisplayedBookCollections()) {
            Book paneBook = pane.getBook(book.getBookId());
            Chapter paneChapter = paneBook != null ? paneBook.getChapter(chapter.getNumber()) : null;
            if (paneChapter != null) {
                html.append("<div dir=\"").append(pane.isRightToLeft() ? "rtl" : "ltr").append("\">")
                        .append(renderChapter(pane, paneBook, paneChapter)).append("</div>");
                verses.add(twoPanes ? null : verses(pane, paneChapter));
            }
        }
        if (twoPanes) {
            SettingsList sizes = project.getConfig().getLayouts().getLayout(LayoutType.TWO_PANE).getProperties();
            html.insert(0, "<style>.ps{display:flex;flex-direction:column;position:fixed;inset:0}.ps>*{overflow:auto}"
                    + flex(sizes.getInt("size-portrait")) + "@media(orientation:landscape){.ps{"
                    + "flex-direction:row}" + flex(sizes.getInt("size-landscape")) + "}</style><div class=\"ps\">");
            html.append("</div>");
        } else {
            html.setLength(0);
            for (String verse : verses.get(0).keySet()) {
                for (Map<String, String> pane : verses) {
                    html.append(pane.getOrDefault(verse, ""));
                }
            }
        }
        Chapter page = new Chapter(chapter.getNumber());
        page.setLines(chapter.getLines());
        page.setHtml(html.toString());
        return page;
    }

    private static String flex(int size) {
        size = size > 0 && size < 100 ? size : 50;
        return ".ps>*{flex:" + (100 - size) + "}.ps>:first-child{flex:" + size + "}";
    }

    /**
     * Each verse as a paragraph, without headings.
     */
    private Map<String, String> verses(BookCollection pane, Chapter chapter) {
        Map<String, String> verses = new LinkedHashMap<String, String>();
        String verse = null;
        for (String line : chapter.getLines()) {
            Matcher matcher = LINE.matcher(line.trim());
            String tag = matcher.matches() ? blockTag(matcher.group(1), false) : null;
            for (String part : (tag == null ? line : tag.equals("p") ? matcher.group(2) : "").split("(?=\\\\v )")) {
                verse = part.startsWith("\\v ") ? part.split("\\s+")[1] : verse;
                if (verse != null) {
                    verses.merge(verse, part + " ", String::concat);
                }
            }
        }
        for (Map.Entry<String, String> entry : verses.entrySet()) {
            entry.setValue("<p dir=\"" + (pane.isRightToLeft() ? "rtl" : "ltr") + "\">"
                    + inline(pane, chapter, entry.getValue()) + "</p>");
        }
        return verses;
    }

    private static String orDefault(String value, String defaultValue) {
        return value.length() > 0 ? value : defaultValue;
    }

    /**
     * A highlight marks its verse up to the paragraph's end; a bookmark or note gets a link.
     */
    private String annotate(BookCollection pane, Book book, Chapter chapter, String html) {
        for (int i = 0; i < annotations.size(); i++) {
            Reference reference = annotations.get(i).getReference();
            if (reference.getLibraryId().equals(pane.getId()) && reference.getBookId().equals(book.getId())
                    && reference.getChapter() == chapter.getNumber()) {
                String verse = "(<span id=\"v" + reference.getVerse() + "\"></span>"
                        + "(?:<span class=\"v\"[^>]*>[^<]*</span> )?)";
                AnnotationType type = annotations.get(i).getType();
                html = type == AnnotationType.HIGHLIGHT
                        ? html.replaceFirst(verse + "(.*?)(?=<span id=\"v|</p>|</h4>|$)", "$1<mark>$2</mark>")
                        : html.replaceFirst(verse, "$1<a class=\"a\" href=\"javascript:App.annotation(" + i + ")\">"
                        + (type == AnnotationType.BOOKMARK ? "&#128278;" : "&#9998;") + "</a>");
            }
        }
        return html;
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
        if (marker.equals("v") || marker.equals("wj") || marker.equals("w") || marker.equals("fig")) {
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
            } else if (note.group(1).equals("x")) {
                links.add("<a class=\"x\" href=\"javascript:App.crossReference('"
                        + escape(part(note.group(2), "xt")).replace("'", "") + "')\">+</a>");
            } else if (note.group(1).equals("xt")) {
                links.add(link("scriptureLink", note.group(2), escape(note.group(2))));
            } else if (note.group(1).equals("jmp")) {
                links.add(link("link", attribute(note.group(2), "link-href"), escape(note.group(2).replaceAll("\\|.*", ""))));
            } else {
                String src = attribute(note.group(2), "src");
                links.add(illustrations.contains(src)
                        ? link("image", "illustrations/" + src, "<img src=\"illustrations/" + src + "\">") : "");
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
                        html.append("<span class=\"v\" onclick=\"App.selectVerse('").append(verse).append("')\">")
                                .append(pane.getNumerals().convert(verse)).append("</span> ");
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

    /**
     * A link that calls the page's "App" object with the target.
     */
    private static String link(String call, String target, String shown) {
        return "<a href=\"javascript:App." + call + "('" + escape(target).replace("'", "") + "')\">" + shown + "</a>";
    }

    private static String attribute(String text, String name) {
        Matcher matcher = Pattern.compile(name + "=\"([^\"]*)\"").matcher(text);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
