/*
 * A dialog fragment that lists titles and reports the id paired with the tapped title to its
 * activity.
 */
package org.renvaren.app.android.common.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A list of options; the chosen option's id goes to the activity.
 */
public class MenuDialog extends DialogFragment {
    public interface Listener {
        void onOptionChosen(int id);
    }

    /**
     * The titles and ids are kept in the arguments so that they survive recreation. titles[i]
     * pairs with ids[i], so the two arrays must be the same length.
     */
    public static MenuDialog newInstance(String[] titles, int[] ids) {
        MenuDialog dialog = new MenuDialog();
        Bundle args = new Bundle();
        args.putStringArray("titles", titles);
        args.putIntArray("ids", ids);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // which is the index of the tapped title, so it picks the id at that same index. The
        // hosting activity must implement Listener, or the cast throws ClassCastException.
        final int[] ids = getArguments().getIntArray("ids");
        return new AlertDialog.Builder(getActivity())
                .setItems(getArguments().getStringArray("titles"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Listener) getActivity()).onOptionChosen(ids[which]);
                    }
                }).create();
    }
}
