package org.renvaren.app.android.scripture.dialog;

import android.support.v4.app.DialogFragment;

import org.renvaren.app.lib.scripture.model.AppState;

/**
 * Offers the configured layouts and the collections each shows.
 */
public class LayoutDialog extends DialogFragment {
    private AppState appState;

    public static LayoutDialog newInstance(AppState appState) {
        LayoutDialog dialog = new LayoutDialog();
        dialog.appState = appState;
        return dialog;
    }
}
