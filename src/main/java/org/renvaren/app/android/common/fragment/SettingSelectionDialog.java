/*
 * A single-choice dialog over a setting's values. The tapped value is written into the setting,
 * the listener is told, and the dialog closes.
 */
package org.renvaren.app.android.common.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import org.renvaren.app.lib.common.model.setting.Setting;

/**
 * Offers a setting's values; the chosen one becomes its value and goes to the listener.
 */
public class SettingSelectionDialog extends DialogFragment {
    public interface Listener {
        void onSettingSelected(Setting setting);
    }

    private Setting setting;
    private Listener listener;

    /**
     * The setting and listener are kept in fields, not in the arguments, and onCreateDialog reads
     * them directly.
     */
    public static SettingSelectionDialog newInstance(Setting setting, Listener listener) {
        SettingSelectionDialog dialog = new SettingSelectionDialog();
        dialog.setting = setting;
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] values = setting.getValues().toArray(new String[0]);
        // The checked row is the index of the current value. With values [small, medium, large]
        // and value "medium", row 1 is checked. A value not in the list gives -1, so no row is
        // checked.
        return new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(values, setting.getValues().indexOf(setting.getValue()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The value is set before the listener is called, so the listener
                                // sees the new value.
                                setting.setValue(values[which]);
                                listener.onSettingSelected(setting);
                                dismiss();
                            }
                        }).create();
    }
}
