/*
 * Describes a content file by its path and type; its text reads as "" until setContent fills it.
 * hasExternalPath is true only when the external path is non-empty.
 */
package org.renvaren.app.lib.common.data;

/**
 * A file that a book needs (HTML, style sheet, script), with its text once loaded.
 */
public class ContentFile {
    private final String path;
    private final ContentType type;
    private String externalPath = "";
    private String content = "";

    public ContentFile(String path, ContentType type) {
        this.path = path;
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public ContentType getType() {
        return type;
    }

    public boolean hasExternalPath() {
        return externalPath.length() > 0;
    }

    public String getExternalPath() {
        return externalPath;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
