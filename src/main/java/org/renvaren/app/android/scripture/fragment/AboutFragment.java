/*
 * Shows the about text in one padded TextView built in code; the text comes from the presenter
 * that the application, which must be a ScriptureApplication, returns from getOrCreatePresenter.
 */
package org.renvaren.app.android.scripture.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.renvaren.app.android.scripture.ScriptureApplication;

/**
 * The configuration's about text.
 */
public class AboutFragment extends Fragment {
    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getActivity());
        // Padding is in pixels, not density-independent units.
        text.setPadding(32, 32, 32, 32);
        text.setText(((ScriptureApplication) getActivity().getApplication()).getOrCreatePresenter().getAboutText());
        return text;
    }
}
