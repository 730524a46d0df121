/*
 * Builds the history XML as a string, one self-closing reference element per reference in list
 * order, so reading it back with append keeps the same order.
 */
package org.renvaren.app.lib.scripture.history;

import org.renvaren.app.lib.scripture.model.Reference;

/**
 * Writes a history as the XML that HistoryReader reads.
 */
public class HistoryWriter {
    public String write(History history) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<history>\n");
        for (Reference reference : history.getReferences()) {
            xml.append("  <reference library=\"").append(escape(reference.getLibraryId()))
                    .append("\" book=\"").append(escape(reference.getBookId()))
                    .append("\" chapter=\"").append(reference.getChapter())
                    .append("\" verse=\"").append(escape(reference.getVerse())).append("\"/>\n");
        }
        return xml.append("</history>\n").toString();
    }

    private static String escape(String text) {
        // Ampersands are replaced first so the entities added for < and quotes are not escaped
        // again; for example a&"b becomes a&amp;&quot;b.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
