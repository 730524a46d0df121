/*
 * Holds the parsed configuration in memory: two SettingsLists for features and display settings,
 * layout and service objects, a flat style map, a map of interface strings and plain typed fields
 * for reader settings. Styles are keyed "selector|property", and the style lookups, theme listing
 * and selector narrowing all build or scan keys in that form. The defaults hold until setters run:
 * single pane layout, chapter 1, size 20 and the theme "Normal".
 */
package org.renvaren.app.lib.scripture.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.renvaren.app.lib.common.data.SettingsList;
import org.renvaren.app.lib.common.model.style.StyleSelector;
import org.renvaren.app.lib.scripture.layout.LayoutType;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.Library;

/**
 * The app's configuration: features, layouts, styles, interface strings and text settings.
 */
public class AppConfig {
    private final SettingsList features = new SettingsList();
    private final SettingsList displaySettings = new SettingsList();
    private final Layouts layouts = new Layouts();
    private final ServiceConfig serviceConfig = new ServiceConfig();
    /**
     * Keys are "selector|property"; a LinkedHashMap keeps insertion order, so getColorThemes lists
     * themes in the order their styles were added.
     */
    private final Map<String, String> styles = new LinkedHashMap<String, String>();
    private final Map<String, String> strings = new HashMap<String, String>();
    private LayoutType currentLayout = LayoutType.SINGLE_PANE;
    private int startChapter = 1;
    /**
     * The reader's text size; PopupPanel.showText passes it to setTextSize, so it is read in sp.
     */
    private int fontSize = 20;
    private int contentsFontSize = 20;
    /**
     * Must match a name from getColorThemes for getBackgroundColor to find a value.
     */
    private String colorTheme = "Normal";
    private boolean userData = false;
    private int titleAlignment = 0;
    private boolean ensureVerseVisible = false;
    private long downloadId = -1;
    private String aboutText = "";

    public SettingsList getFeatures() {
        return features;
    }

    public boolean hasFeature(String name) {
        // Only a feature value of exactly "true" counts, so absent features are off.
        return features.getBoolean(name);
    }

    public SettingsList getDisplaySettings() {
        return displaySettings;
    }

    public Layouts getLayouts() {
        return layouts;
    }

    public ServiceConfig getServiceConfig() {
        return serviceConfig;
    }

    public LayoutType getCurrentLayout() {
        return currentLayout;
    }

    public void setCurrentLayout(LayoutType layout) {
        currentLayout = layout;
    }

    /**
     * Returns the same value as getCurrentLayout under a second name.
     */
    public LayoutType getLayoutMode() {
        return getCurrentLayout();
    }

    public void setLayoutMode(LayoutType layout) {
        setCurrentLayout(layout);
    }

    /**
     * Falls back to the single pane when the configuration has no layout of the current type.
     */
    public void applyCurrentLayout() {
        if (layouts.getLayout(currentLayout) == null) {
            currentLayout = LayoutType.SINGLE_PANE;
        }
    }

    public int getStartChapter() {
        return startChapter;
    }

    public void setStartChapter(int startChapter) {
        this.startChapter = startChapter;
    }

    public void setStyleValue(String selector, String property, String value) {
        // For example, ("title", "color", "#333") is stored under "title|color".
        styles.put(selector + "|" + property, value);
    }

    /**
     * "" when the configuration gives no value.
     */
    public String getStyleValue(String selector, String property) {
        String value = styles.get(selector + "|" + property);
        return value != null ? value : "";
    }

    private boolean hasStyle(String selector) {
        for (String key : styles.keySet()) {
            // Matching the name plus "|" keeps "title.bible" from counting the styles of
            // "title.bible.JHN" or "titles".
            if (key.startsWith(selector + "|")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The most specific of "name.collection.book", "name.collection" and "name" that has styles.
     */
    public StyleSelector getSelectorStyle(String name, Library library, Book book) {
        // With the name "title", the library "bible" and the book "JHN", the checks run
        // "title.bible.JHN", then "title.bible", then "title". "title" is returned even when it
        // has no styles.
        if (library != null) {
            String librarySelector = name + "." + library.getId();
            // A null book skips straight to the collection selector.
            if (book != null && hasStyle(librarySelector + "." + book.getId())) {
                return new StyleSelector(librarySelector + "." + book.getId());
            }
            if (hasStyle(librarySelector)) {
                return new StyleSelector(librarySelector);
            }
        }
        return new StyleSelector(name);
    }

    public void setString(String name, String text) {
        strings.put(name, text);
    }

    /**
     * The interface text of this name, or null when the configuration gives none.
     */
    public String getString(String name) {
        return strings.get(name);
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public int getContentsFontSize() {
        return contentsFontSize;
    }

    public void setContentsFontSize(int contentsFontSize) {
        this.contentsFontSize = contentsFontSize;
    }

    public String getColorTheme() {
        return colorTheme;
    }

    public void setColorTheme(String colorTheme) {
        // Takes any string; TextAppearanceFragment passes a button label that came from
        // getColorThemes.
        this.colorTheme = colorTheme;
    }

    /**
     * The colour themes: the "theme.<name>" styles with a background colour.
     */
    public List<String> getColorThemes() {
        List<String> themes = new ArrayList<String>();
        for (String key : styles.keySet()) {
            if (key.startsWith("theme.") && key.endsWith("|background-color")) {
                // substring(6) drops the six characters of "theme.", so
                // "theme.Sepia|background-color" gives "Sepia"; a theme with other properties but
                // no background colour is not listed.
                themes.add(key.substring(6, key.indexOf('|')));
            }
        }
        return themes;
    }

    /**
     * The background of the current colour theme.
     */
    public String getBackgroundColor() {
        // With the default "Normal" theme this is "" unless the configuration gives "theme.Normal"
        // a background colour.
        return getStyleValue("theme." + colorTheme, "background-color");
    }

    public boolean hasUserData() {
        return userData;
    }

    public void setUserData(boolean userData) {
        this.userData = userData;
    }

    public int getTitleAlignment() {
        return titleAlignment;
    }

    public void setTitleAlignment(int titleAlignment) {
        this.titleAlignment = titleAlignment;
    }

    public boolean isEnsureVerseVisible() {
        return ensureVerseVisible;
    }

    public void setEnsureVerseVisible(boolean ensureVerseVisible) {
        this.ensureVerseVisible = ensureVerseVisible;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public String getAboutText() {
        return aboutText;
    }

    public void setAboutText(String aboutText) {
        this.aboutText = aboutText;
    }
}
