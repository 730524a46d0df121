package org.renvaren.app.android.scripture.fragment;

import android.support.v4.app.Fragment;

/**
 * The book selector.
 */
public class SelectorFragment extends Fragment {
    public interface SelectionListener {
        void onBookSelected(int item);

        void onChapterSelected(int chapter);
    }

    public interface DisplayListener {
        void onSelectorShown(SelectorFragment fragment);
    }
}
