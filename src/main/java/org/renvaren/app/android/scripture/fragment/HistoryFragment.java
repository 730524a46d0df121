package org.renvaren.app.android.scripture.fragment;

import android.support.v4.app.Fragment;

import org.renvaren.app.lib.scripture.model.Reference;

/**
 * The visited references, newest first.
 */
public class HistoryFragment extends Fragment {
    public interface Listener {
        void onHistoryReferenceSelected(Reference reference);
    }

    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    public void refresh() {
    }
}
