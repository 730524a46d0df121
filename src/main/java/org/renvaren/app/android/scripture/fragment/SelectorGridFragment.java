package org.renvaren.app.android.scripture.fragment;

import android.support.v4.app.Fragment;

import org.renvaren.app.lib.scripture.model.ChapterSelection;

/**
 * The chapter selector grid.
 */
public class SelectorGridFragment extends Fragment {
    public interface Listener {
        void onChapterItemSelected(ChapterSelection selection);
    }
}
