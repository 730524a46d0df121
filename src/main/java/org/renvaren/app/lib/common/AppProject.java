package org.renvaren.app.lib.common;

/**
 * The base of an app's project: the content that the app shows, known by its id.
 */
public class AppProject {
    private String id;

    public AppProject(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
