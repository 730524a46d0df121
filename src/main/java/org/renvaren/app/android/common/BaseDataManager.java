package org.renvaren.app.android.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.android.common.io.FileManager;
import org.renvaren.app.lib.common.AppProject;

/**
 * Loads the app's data: the base keeps the preferences, the file manager and the errors met.
 */
public abstract class BaseDataManager {
    protected final Context context;
    private FileManager fileManager;
    private final List<String> errors = new ArrayList<String>();

    public BaseDataManager(Context context) {
        this.context = context;
    }

    protected abstract AppProject getAppProject();

    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public FileManager getFileManager() {
        if (fileManager == null) {
            fileManager = new FileManager(context);
        }
        return fileManager;
    }

    /**
     * Hook for the preferences a data manager applies after the configuration is read.
     */
    public void loadPreferences() {
    }

    public void reportError(String message) {
        Log.e("DataManager", message);
        errors.add(message);
    }

    /**
     * The errors reported since the last call, which clears them.
     */
    public List<String> takeErrors() {
        List<String> reported = new ArrayList<String>(errors);
        errors.clear();
        return reported;
    }
}
