/*
 * Parses an XML history stream and appends one Reference per reference element to the given
 * History, in document order, so the file's newest-first order is kept. Both setters must be
 * called before parse. A parser or XML error comes out as an IOException before anything is
 * appended.
 */
package org.renvaren.app.lib.scripture.history;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import org.renvaren.app.lib.scripture.model.Reference;

/**
 * Reads the history file into a history. A file that is not well formed adds nothing.
 */
public class HistoryReader {
    private History history;
    private InputStream inputStream;

    public void setHistory(History history) {
        this.history = history;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public void parse() throws IOException {
        NodeList nodes;
        try {
            // getElementsByTagName searches the whole document, so reference elements are found at
            // any depth, not only directly under the root.
            nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream)
                    .getElementsByTagName("reference");
        } catch (SAXException | ParserConfigurationException e) {
            throw new IOException("History file not valid: " + e.getMessage(), e);
        }
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            int chapter;
            try {
                // getAttribute gives an empty string for a missing attribute, so a missing or
                // non-numeric chapter, such as "" or "x", falls through to 0.
                chapter = Integer.parseInt(element.getAttribute("chapter"));
            } catch (NumberFormatException e) {
                chapter = 0;
            }
            // Missing library, book or verse attributes arrive here as empty strings.
            history.append(new Reference(element.getAttribute("library"), element.getAttribute("book"),
                    chapter, element.getAttribute("verse")));
        }
    }
}
