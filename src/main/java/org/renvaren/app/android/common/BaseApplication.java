package org.renvaren.app.android.common;

import android.app.Application;

import org.renvaren.app.lib.common.AppProject;

/**
 * The application: it holds the project and hands out the session, settings and data manager.
 */
public abstract class BaseApplication extends Application {
    private AppProject appProject;
    private boolean loaded = false;

    public abstract AppSession getSession();

    public abstract AppSettings getSettings();

    public abstract JsInterfaceBuilder createJsInterfaceBuilder();

    public abstract BaseDataManager getDataManager();

    public AppProject getAppProject() {
        return appProject;
    }

    public void setAppProject(AppProject appProject) {
        this.appProject = appProject;
    }

    /**
     * True once the content has been loaded.
     */
    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
