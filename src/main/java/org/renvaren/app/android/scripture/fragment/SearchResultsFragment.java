/*
 * Shows the search results held in the application state as a list. Each row has a "Book
 * chapter:verse" heading and the verse text, with every occurrence of each search word
 * highlighted. The adapter reads the state's result list directly, so SearchFragment adds to that
 * list and calls refresh. A tap reports the match and then its position to the activity, which
 * must implement Listener.
 */
package org.renvaren.app.android.scripture.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.android.scripture.ScriptureApplication;
import org.renvaren.app.lib.scripture.model.AppState;
import org.renvaren.app.lib.scripture.model.SearchResult;
import org.renvaren.app.lib.scripture.text.SearchMatch;

/**
 * The results of a search, with the words marked.
 */
public class SearchResultsFragment extends Fragment {
    public interface Listener {
        void onSearchStarted();

        void onSearchUpdated();

        void onSearchFinished();

        void onSearchResultFound(SearchResult result);

        void onSearchResultSelected(int result);

        void onSearchMatchSelected(SearchMatch match, String keywords);
    }

    /**
     * Backed by the state's own search result list, not by a copy, so notifyDataSetChanged is
     * enough to show newly added results.
     */
    private ArrayAdapter<SearchResult> adapter;

    private AppState getAppState() {
        return ((ScriptureApplication) getActivity().getApplication()).getProject();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        adapter = new ArrayAdapter<SearchResult>(getActivity(), android.R.layout.simple_list_item_1,
                getAppState().getSearchResults()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                SearchResult result = getItem(position);
                // The heading uses the book's name from the current library. The verse text starts
                // on the next line.
                SpannableStringBuilder text = new SpannableStringBuilder(getAppState().getCurrentLibrary()
                        .getBook(result.getReference().getBookId()).getName() + " " + result.getReference().getChapter()
                        + ":" + result.getReference().getVerse() + "\n");
                // Match positions are offsets within the verse text, so they are shifted by the
                // heading length. For a heading "John 3:16\n" of length 10, a match at 4 to 8
                // becomes a span from 14 to 18.
                int start = text.length();
                text.append(result.getText());
                // The patterns are rebuilt from the summary's words for each row, using the same
                // whole-word, case-insensitive rules as the search.
                for (Pattern word : SearchFragment.wordPatterns(getAppState().getSearchSummary().getWords())) {
                    Matcher found = word.matcher(result.getText());
                    while (found.find()) {
                        // Every match of every word gets its own background span.
                        text.setSpan(new BackgroundColorSpan(0xFFFFEB3B), start + found.start(), start + found.end(), 0);
                    }
                }
                view.setText(text);
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, getAppState().getConfig().getContentsFontSize());
                return view;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Listener listener = (Listener) getActivity();
                // The match and its keywords are reported before the result's position.
                listener.onSearchMatchSelected(new SearchMatch(adapter.getItem(position).getReference()),
                        getAppState().getSearchSummary().getWords());
                listener.onSearchResultSelected(position);
            }
        });
        return list;
    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }
}
