package org.renvaren.app.android.scripture.fragment;

import android.support.v4.app.Fragment;

import org.renvaren.app.lib.scripture.model.SearchResult;

/**
 * Searches the current collection's books.
 */
public class SearchFragment extends Fragment {
    public void applyStyles() {
    }

    public void showProgress() {
    }

    public void onSearchComplete() {
    }

    public void addResult(SearchResult result) {
    }
}
