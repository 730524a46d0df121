package org.renvaren.app.android.common;

import org.renvaren.app.lib.common.AppProject;

/**
 * The app's settings for the registered project.
 */
public class AppSettings {
    private final AppProject project;

    public AppSettings(AppProject project) {
        this.project = project;
    }
}
