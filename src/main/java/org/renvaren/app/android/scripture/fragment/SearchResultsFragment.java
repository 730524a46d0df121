package org.renvaren.app.android.scripture.fragment;

import android.support.v4.app.Fragment;

import org.renvaren.app.lib.scripture.model.SearchResult;
import org.renvaren.app.lib.scripture.text.SearchMatch;

/**
 * The results of a search.
 */
public class SearchResultsFragment extends Fragment {
    public interface Listener {
        void onSearchStarted();

        void onSearchUpdated();

        void onSearchFinished();

        void onSearchResultFound(SearchResult result);

        void onSearchResultSelected(int result);

        void onSearchMatchSelected(SearchMatch text, String keywords);
    }
}
