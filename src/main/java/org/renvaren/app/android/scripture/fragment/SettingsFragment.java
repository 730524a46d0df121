/*
 * Builds the settings screen as a vertical list of checkboxes and choice rows. A row appears only
 * when the configuration has its settings-... feature, and its label is the localized string for
 * that feature. A checkbox writes its boolean under the key stored in its tag, and a choice opens
 * a selection dialog that is answered through onSettingSelected. After every change, the presenter
 * reloads its preferences.
 */
package org.renvaren.app.android.scripture.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.renvaren.app.android.common.fragment.BaseSettingsFragment;
import org.renvaren.app.android.common.fragment.SettingSelectionDialog;
import org.renvaren.app.android.scripture.BaseScriptureActivity;
import org.renvaren.app.android.scripture.BookLoadController;
import org.renvaren.app.android.scripture.ScriptureApplication;
import org.renvaren.app.lib.common.data.SettingsList;
import org.renvaren.app.lib.common.model.setting.Setting;
import org.renvaren.app.lib.scripture.model.ScriptureProject;

/**
 * The settings whose "settings-..." feature is on, stored under the keys loadPreferences reads.
 * A choice offers the values of the configuration's setting of its key.
 */
public class SettingsFragment extends BaseSettingsFragment
        implements CompoundButton.OnCheckedChangeListener, SettingSelectionDialog.Listener {
    private LinearLayout list;
    private BookLoadController controller;
    private ScriptureProject project;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScriptureApplication app = (ScriptureApplication) getActivity().getApplication();
        // The presenter and project are stored here because the change callbacks below depend on
        // them. Those callbacks therefore work only after onCreateView.
        controller = app.getOrCreatePresenter();
        project = app.getProject();
        SettingsList features = project.getConfig().getFeatures();
        list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        // The arguments are the feature that shows the row, the project setting's key, and the
        // feature whose value becomes the current choice when the row is tapped.
        addChoice("settings-book-selection", "book-selection", "book-select");
        // A checkbox's initial state comes from the configuration features, not from the stored
        // preference.
        addCheckBox("settings-red-letters", "red-letters", features.getBoolean("show-red-letters"));
        addCheckBox("settings-glossary-links", "glossary-words", features.getBoolean("show-glossary-words"));
        addCheckBox("settings-verse-numbers", "verse-numbers", features.getBoolean("show-verse-numbers"));
        addChoice("settings-verse-layout", "verse-layout", "verse-layout");
        addCheckBox("settings-verse-selection", "verse-selection", features.getBoolean("show-verse-selector"));
        addCheckBox("settings-show-border", "show-border",
                project.getConfig().getDisplaySettings().getBoolean("border-enabled"));
        addCheckBox("settings-audio-highlight-phrase", "audio-highlight-phrase",
                features.getBoolean("audio-highlight-phrase"));
        addChoice("settings-audio-speed", "audio-speed", "audio-speed");
        return list;
    }

    private void addCheckBox(String feature, String key, boolean checked) {
        CheckBox box = new CheckBox(getActivity());
        box.setChecked(checked);
        // The tag carries the preference key that onCheckedChanged writes.
        box.setTag(key);
        box.setOnCheckedChangeListener(this);
        add(feature, box);
    }

    private void addChoice(String feature, String key, final String featureName) {
        // A key with no setting in the project gives no row at all, even when its feature is on.
        final Setting setting = project.getSettings().getSetting(key);
        TextView item = new TextView(getActivity());
        item.setPadding(16, 24, 16, 24);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before the dialog opens, the setting's value is set to the configuration
                // feature's value, so the dialog starts from that value.
                setting.setValue(project.getConfig().getFeatures().getString(featureName));
                SettingSelectionDialog.newInstance(setting, SettingsFragment.this).show(getFragmentManager(), "Setting");
            }
        });
        if (setting != null) {
            add(feature, item);
        }
    }

    private void add(String feature, TextView row) {
        // The row is added only when the configuration has the feature, and its label is the
        // localized string named by that feature.
        if (project.getConfig().hasFeature(feature)) {
            row.setText(((BaseScriptureActivity) getActivity()).getLocalString(feature));
            list.addView(row);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton box, boolean checked) {
        // apply updates the in-memory preferences at once, so the loadPreferences call that
        // follows already sees the new value.
        controller.getPreferences().edit().putBoolean((String) box.getTag(), checked).apply();
        controller.loadPreferences();
    }

    @Override
    public void onSettingSelected(Setting setting) {
        // The selected setting is applied through the presenter first, and then the preferences
        // are reloaded.
        controller.applySetting(setting);
        controller.loadPreferences();
    }
}
