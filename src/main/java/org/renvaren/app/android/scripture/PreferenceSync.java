/*
 * Wraps Android's BackupManager so callers can report changed data; each call to notifyChanged
 * builds a new BackupManager for the stored context.
 */
package org.renvaren.app.android.scripture;

import android.app.backup.BackupManager;
import android.content.Context;

/**
 * Tells Android's backup that the preferences changed.
 */
public class PreferenceSync {
    private final Context context;

    public PreferenceSync(Context context) {
        this.context = context;
    }

    public void notifyChanged() {
        new BackupManager(context).dataChanged();
    }
}
