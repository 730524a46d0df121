/*
 * Builds the project's configuration, collections, layouts and contents from one XML document.
 * setProject and setInputStream must be called before parse, which reads the document into a DOM
 * and copies root attributes into the AppConfig. It then walks the root's direct children group by
 * group: features, styles, strings, about text, services, settings, collections, layouts and
 * contents. Groups are handled in that fixed order whatever their order in the file, while
 * elements within a group keep document order. The project is marked loaded only after every step
 * has finished.
 */
package org.renvaren.app.lib.scripture.parsers.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import org.renvaren.app.lib.common.model.setting.Setting;
import org.renvaren.app.lib.scripture.config.AppConfig;
import org.renvaren.app.lib.scripture.contents.Contents;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.contents.ContentsMenu;
import org.renvaren.app.lib.scripture.contents.ContentsNavigation;
import org.renvaren.app.lib.scripture.contents.StartupAction;
import org.renvaren.app.lib.scripture.layout.LayoutConfig;
import org.renvaren.app.lib.scripture.layout.LayoutType;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.BookType;
import org.renvaren.app.lib.scripture.model.Library;
import org.renvaren.app.lib.scripture.model.Numerals;
import org.renvaren.app.lib.scripture.model.Reference;
import org.renvaren.app.lib.scripture.model.ScriptureProject;

/**
 * Reads the app's XML configuration file into the project (see README.md for its elements).
 */
public class ConfigReader {
    /**
     * Must be set before parse, which writes the configuration, settings, libraries and contents
     * into it.
     */
    private ScriptureProject project;
    private InputStream inputStream;
    private String osVersion = "";

    public void setProject(ScriptureProject project) {
        this.project = project;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public void parse() throws IOException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream).getDocumentElement();
        } catch (SAXException | ParserConfigurationException e) {
            throw new IOException("Configuration not valid: " + e.getMessage(), e);
        }
        AppConfig config = project.getConfig();
        project.setId(root.getAttribute("id"));
        // A missing or non-numeric attribute keeps the value already in the configuration; for
        // example, font-size="large" leaves the font size unchanged.
        config.setFontSize(intValue(root, "font-size", config.getFontSize()));
        config.setContentsFontSize(intValue(root, "contents-font-size", config.getContentsFontSize()));
        config.setStartChapter(intValue(root, "start-chapter", config.getStartChapter()));
        // Only the exact text true turns this on; a missing attribute reads as empty and gives
        // false.
        config.setUserData(root.getAttribute("user-data").equals("true"));
        for (Element element : children(root, "feature")) {
            config.getFeatures().setString(element.getAttribute("name"), element.getAttribute("value"));
        }
        for (Element element : children(root, "style")) {
            config.setStyleValue(element.getAttribute("selector"), element.getAttribute("property"),
                    element.getAttribute("value"));
        }
        for (Element element : children(root, "string")) {
            config.setString(element.getAttribute("name"), element.getTextContent());
        }
        for (Element element : children(root, "about")) {
            config.setAboutText(element.getTextContent().trim());
        }
        for (Element element : children(root, "service")) {
            // Every attribute of each service element is copied under its own name, with no fixed
            // list of keys.
            for (int i = 0; i < element.getAttributes().getLength(); i++) {
                Node attribute = element.getAttributes().item(i);
                config.getServiceConfig().setString(attribute.getNodeName(), attribute.getNodeValue());
            }
        }
        for (Element element : children(root, "setting")) {
            Setting setting = new Setting(element.getAttribute("id"));
            // Values keep document order with surrounding whitespace trimmed; a setting with no
            // value children is still added.
            for (Element value : children(element, "value")) {
                setting.getValues().add(value.getTextContent().trim());
            }
            project.getSettings().add(setting);
        }
        for (Element element : children(root, "collection")) {
            readCollection(element);
        }
        for (Element element : children(root, "layout")) {
            LayoutConfig layout = readLayout(element);
            config.getLayouts().add(layout);
            // Only the exact text true marks a layout as default, and the default is recorded by
            // the layout's mode.
            if (element.getAttribute("default").equals("true")) {
                config.getLayouts().setDefault(layout.getMode());
            }
        }
        // Each contents element builds its own Contents object and hands it to
        // project.setContents.
        for (Element element : children(root, "contents")) {
            readContents(element);
        }
        // Reached only when nothing above threw, so the flag means the whole file was read.
        project.setConfigLoaded(true);
    }

    private void readCollection(Element element) {
        // Attributes missing from the element read as empty strings under the DOM getAttribute
        // rule, so no value taken here is null.
        Library library = new Library(element.getAttribute("id"));
        library.setName(element.getAttribute("name"));
        // Only the exact lower-case text rtl sets right-to-left.
        library.setRightToLeft(element.getAttribute("direction").equals("rtl"));
        // An empty numerals attribute, or any text not exactly ten characters long, leaves numbers
        // in ASCII digits; with ten characters, digit 3 is written as the fourth character.
        library.setNumerals(new Numerals(element.getAttribute("numerals")));
        for (Element bookElement : children(element, "book")) {
            Book book = new Book(bookElement.getAttribute("id"), bookElement.getAttribute("file"));
            book.setName(bookElement.getAttribute("name"));
            book.setAbbreviation(bookElement.getAttribute("abbreviation"));
            String type = bookElement.getAttribute("type");
            // songs, glossary and media map to their own types; anything else, including a missing
            // type, gives BIBLE.
            book.setBookType(type.equals("songs") ? BookType.SONG_BOOK : type.equals("glossary") ? BookType.GLOSSARY
                    : type.equals("media") ? BookType.MEDIA : BookType.BIBLE);
            book.setSongFiles(bookElement.getAttribute("index"), bookElement.getAttribute("song-list"));
            book.setHideSingleChapterNumber(bookElement.getAttribute("hide-single-chapter-number").equals("true"));
            library.getBooks().add(book);
        }
        project.getLibraries().add(library);
    }

    /**
     * Shared by top-level layouts and by layouts nested in contents items; its collection children
     * only list library ids and create no libraries.
     */
    private static LayoutConfig readLayout(Element element) {
        LayoutConfig layout = new LayoutConfig(LayoutType.fromId(element.getAttribute("type")));
        for (Element collection : children(element, "collection")) {
            layout.getLibraryIds().add(collection.getAttribute("id"));
        }
        for (Element property : children(element, "property")) {
            layout.getProperties().setString(property.getAttribute("name"), property.getAttribute("value"));
        }
        for (Element feature : children(element, "feature")) {
            layout.getFeatures().setString(feature.getAttribute("name"), feature.getAttribute("value"));
        }
        return layout;
    }

    private void readContents(Element element) {
        Contents contents = new Contents();
        // Checked with hasAttribute, so an explicitly empty title still sets a title item while a
        // missing one sets none.
        if (element.hasAttribute("title")) {
            contents.setTitle(new ContentsItem(element.getAttribute("title")));
        }
        if (element.getAttribute("startup").equals("previous-reference")) {
            contents.setStartupAction(StartupAction.GO_TO_PREVIOUS_REFERENCE);
        }
        if (element.getAttribute("navigation").equals("up")) {
            contents.setNavigationType(ContentsNavigation.UP_NAVIGATION);
        }
        for (Element menuElement : children(element, "menu")) {
            ContentsMenu menu = new ContentsMenu(menuElement.getAttribute("id"));
            for (Element itemElement : children(menuElement, "item")) {
                ContentsItem item = new ContentsItem(itemElement.getAttribute("title"));
                item.setSubtitle(itemElement.getAttribute("subtitle"));
                item.setImagePath(itemElement.getAttribute("image"));
                item.setMenuId(itemElement.getAttribute("menu"));
                // A reference is made only when the book attribute is present. A missing chapter
                // gives 1, and a missing collection or verse gives an empty string, so
                // hasLibraryId is false.
                if (itemElement.hasAttribute("book")) {
                    item.setReference(new Reference(itemElement.getAttribute("collection"),
                            itemElement.getAttribute("book"), intValue(itemElement, "chapter", 1),
                            itemElement.getAttribute("verse")));
                }
                for (Element layout : children(itemElement, "layout")) {
                    item.setLayout(readLayout(layout));
                }
                menu.getItems().add(item);
            }
            contents.getMenus().add(menu);
        }
        project.setContents(contents);
    }

    /**
     * Missing attributes read as empty text, which parseInt rejects, so absent and malformed
     * values both give the default. Surrounding spaces also fail, so " 12" falls back while "+12"
     * gives 12.
     */
    private static int intValue(Element element, String name, int defaultValue) {
        try {
            return Integer.parseInt(element.getAttribute(name));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Looks only at direct children whose name matches exactly, unlike getElementsByTagName, so
     * the collection elements inside a layout are never read as libraries by the root loop.
     */
    private static List<Element> children(Element parent, String name) {
        List<Element> elements = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && node.getNodeName().equals(name)) {
                elements.add((Element) node);
            }
        }
        return elements;
    }
}
