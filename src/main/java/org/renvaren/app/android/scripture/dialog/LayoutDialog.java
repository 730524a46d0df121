/*
 * Builds its list once, when the dialog is created: for each configured layout it counts panes
 * and, by recursion, lists every ordered selection of that many distinct libraries, adding one
 * choice and one label per selection. Choosing a row sets the configuration's current layout mode,
 * stores the chosen LayoutConfig in the app state, closes the dialog and tells the activity, which
 * must implement ViewerListener. appState is set only by newInstance, so the dialog must be made
 * through it.
 */
package org.renvaren.app.android.scripture.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.android.common.components.ViewerListener;
import org.renvaren.app.lib.scripture.layout.LayoutConfig;
import org.renvaren.app.lib.scripture.layout.LayoutType;
import org.renvaren.app.lib.scripture.model.AppState;
import org.renvaren.app.lib.scripture.model.Library;

/**
 * Offers each configured layout with each order of as many collections as it names (two at least
 * for more than one pane).
 */
public class LayoutDialog extends DialogFragment {
    /**
     * Indexed by LayoutType ordinal; a mode with ordinal 3 or more would be out of range.
     */
    private static final String[] NAMES = { "Single pane", "Two panes", "Verse by verse" };

    private AppState appState;
    private final List<LayoutConfig> choices = new ArrayList<LayoutConfig>();
    private final List<String> names = new ArrayList<String>();

    public static LayoutDialog newInstance(AppState appState) {
        LayoutDialog dialog = new LayoutDialog();
        dialog.appState = appState;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        for (LayoutConfig layout : appState.getConfig().getLayouts().getAll()) {
            // Single pane needs one library; other modes need as many as the layout names but at
            // least 2, capped by the libraries loaded. A two-pane layout naming one library, with
            // three libraries loaded, gives 2.
            int panes = layout.getMode() == LayoutType.SINGLE_PANE ? 1 : Math.max(2, layout.getLibraryIds().size());
            addChoices(layout.getMode(), NAMES[layout.getMode().ordinal()], new ArrayList<String>(),
                    Math.min(panes, appState.getLibraries().size()));
        }
        return new AlertDialog.Builder(getActivity()).setItems(names.toArray(new String[0]),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The mode goes to the configuration, and the LayoutConfig with its
                        // library ids goes to the app state.
                        appState.getConfig().setCurrentLayout(choices.get(which).getMode());
                        appState.setLayout(choices.get(which));
                        dismiss();
                        ((ViewerListener) getActivity()).onLayoutChanged();
                    }
                }).create();
    }

    private void addChoices(LayoutType mode, String name, List<String> ids, int panes) {
        // A selection of the wanted size becomes a choice; its label and config are added at the
        // same index, which lets onClick look choices up by row. With no libraries, panes is 0 and
        // the empty selection gives one choice.
        if (ids.size() == panes) {
            LayoutConfig choice = new LayoutConfig(mode);
            choice.getLibraryIds().addAll(ids);
            choices.add(choice);
            names.add(name);
        }
        // Each library not yet chosen extends the selection, so order matters: with libraries A
        // and B and 2 panes the labels are "Two panes: A | B" and "Two panes: B | A".
        for (Library library : appState.getLibraries()) {
            if (ids.size() < panes && !ids.contains(library.getId())) {
                List<String> more = new ArrayList<String>(ids);
                more.add(library.getId());
                addChoices(mode, name + (ids.isEmpty() ? ": " : " | ") + library.getName(), more, panes);
            }
        }
    }
}
