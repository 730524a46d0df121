/*
 * Builds the text appearance controls that the popup panel shows: a seek bar for font size and one
 * button for each colour theme found in the project configuration. Each change goes at once to the
 * hosting activity, which must implement Listener. A theme tap first writes the theme into the
 * shared AppConfig and then notifies the activity.
 */
package org.renvaren.app.android.scripture.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import org.renvaren.app.android.scripture.ScriptureApplication;
import org.renvaren.app.lib.scripture.config.AppConfig;

/**
 * The font size slider (10 to 50) and a button for each colour theme.
 */
public class TextAppearanceFragment extends Fragment
        implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    public interface Listener {
        void onFontSizeChanged(int fontSize);

        void onTextAppearanceChanged();

        void onStylesChanged();
    }

    private int fontSize;
    private AppConfig config;

    public static TextAppearanceFragment newInstance(int fontSize) {
        TextAppearanceFragment fragment = new TextAppearanceFragment();
        fragment.fontSize = fontSize;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        config = ((ScriptureApplication) getActivity().getApplication()).getProject().getConfig();
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        SeekBar size = new SeekBar(getActivity());
        // Progress 0 to 40 maps to sizes 10 to 50, so a size of 20 starts at progress 10.
        size.setMax(40);
        size.setProgress(fontSize - 10);
        // The listener is attached after setProgress, so the starting position does not report a
        // size change to the activity.
        size.setOnSeekBarChangeListener(this);
        layout.addView(size);
        for (String theme : config.getColorThemes()) {
            Button button = new Button(getActivity());
            button.setText(theme);
            button.setOnClickListener(this);
            layout.addView(button);
        }
        return layout;
    }

    /**
     * Fires for drags and for programmatic changes alike, and adds the offset of 10 back: progress
     * 15 reports size 25.
     */
    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        ((Listener) getActivity()).onFontSizeChanged(progress + 10);
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onClick(View button) {
        // The button's label is the theme name, so it is written back as the configuration's
        // colour theme before both listener calls.
        config.setColorTheme(((Button) button).getText().toString());
        ((Listener) getActivity()).onTextAppearanceChanged();
        ((Listener) getActivity()).onStylesChanged();
    }
}
