/*
 * Runs a word search over every book of the current library and builds its own screen: an input
 * row, a status line, and a child SearchResultsFragment for the matches. search reloads each book,
 * joins each chapter's lines, cuts the text into verses at verse markers, and reports every verse
 * that contains all of the words. The results and the search summary live in the shared
 * application state, so both this fragment and the results list read the same data. Progress and
 * completion are reported through the activity, which must implement
 * SearchResultsFragment.Listener.
 */
package org.renvaren.app.android.scripture.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.ScriptureApplication;
import org.renvaren.app.lib.common.model.SearchSummary;
import org.renvaren.app.lib.scripture.model.AppState;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.Chapter;
import org.renvaren.app.lib.scripture.model.Library;
import org.renvaren.app.lib.scripture.model.Reference;
import org.renvaren.app.lib.scripture.model.SearchResult;
import org.renvaren.app.lib.scripture.service.PopupTextBuilder;

/**
 * Searches the current collection's books.
 */
public class SearchFragment extends Fragment {
    /**
     * Matches a verse marker at the start of a part. Group 1 is the verse token up to the next
     * whitespace, so "\v 16-18 For" gives 16-18.
     */
    private static final Pattern VERSE = Pattern.compile("^\\\\v (\\S+)");
    private TextView status;
    private SearchResultsFragment results;

    private AppState getAppState() {
        return ((ScriptureApplication) getActivity().getApplication()).getProject();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = new LinearLayout(getActivity());
        view.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = new LinearLayout(getActivity());
        final EditText input = new EditText(getActivity());
        input.setSingleLine();
        row.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageButton button = new ImageButton(getActivity());
        button.setImageResource(R.drawable.ic_search_black_24dp);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(input.getText().toString().trim());
            }
        });
        row.addView(button);
        view.addView(row);
        status = new TextView(getActivity());
        view.addView(status);
        LinearLayout list = new LinearLayout(getActivity());
        // This empty container gets the id that the child transaction below uses to place the
        // results fragment.
        list.setId(android.R.id.list);
        view.addView(list);
        results = new SearchResultsFragment();
        getChildFragmentManager().beginTransaction().replace(android.R.id.list, results).commit();
        return view;
    }

    /**
     * One case-insensitive pattern a word, matching it only as a whole word.
     */
    static List<Pattern> wordPatterns(String words) {
        List<Pattern> patterns = new ArrayList<Pattern>();
        // The words are trimmed and split on runs of whitespace, so "love   one" gives two
        // patterns. Pattern.quote makes characters such as ( or . match literally.
        for (String word : words.trim().split("\\s+")) {
            // The lookarounds stop a letter or digit from touching the word on either side. "love"
            // therefore matches "love," and "Love" but not "loved" or "beloved".
            patterns.add(Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(word) + "(?![\\p{L}\\p{N}])",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
        }
        return patterns;
    }

    /**
     * Reports each verse of the current collection that holds every word; heading lines are left
     * out.
     */
    private void search(String words) {
        // Empty input returns before the state is cleared, so the previous results stay in place.
        if (words.isEmpty()) {
            return;
        }
        AppState state = getAppState();
        // The old results are cleared and a new summary is stored before onSearchStarted, so
        // listeners see a fresh state.
        state.clearSearch();
        state.setSearchSummary(new SearchSummary(words));
        SearchResultsFragment.Listener listener = (SearchResultsFragment.Listener) getActivity();
        listener.onSearchStarted();
        List<Pattern> patterns = wordPatterns(words);
        Library library = state.getCurrentLibrary();
        for (Book book : library.getBooks()) {
            ((ScriptureApplication) getActivity().getApplication()).getOrCreatePresenter().ensureBookLoaded(library, book);
            for (Chapter chapter : book.getChapters()) {
                StringBuilder sfm = new StringBuilder();
                for (String line : chapter.isLoaded() ? chapter.getLines() : new ArrayList<String>()) {
                    // Lines starting with \s (headings) or \c (chapter lines) are skipped. Every
                    // other line is joined into one string, each with a leading space.
                    if (!line.startsWith("\\s") && !line.startsWith("\\c")) {
                        sfm.append(' ').append(line);
                    }
                }
                // The lookahead splits just before each "\v ", so each part starts with its own
                // marker. Text before the first marker becomes a part with none.
                for (String part : sfm.toString().split("(?=\\\\v )")) {
                    Matcher verse = VERSE.matcher(part);
                    // A part with no marker is cut at its end, which leaves empty text. That makes
                    // "all" false below, so such a part is never reported and group(1) is read
                    // only when a marker was found.
                    String text = PopupTextBuilder.plainText(part.substring(verse.find() ? verse.end() : part.length()));
                    boolean all = !text.isEmpty();
                    for (Pattern word : patterns) {
                        // Every pattern must find a match, in any order. For "grace truth", a
                        // verse containing only "grace" is skipped.
                        all &= word.matcher(text).find();
                    }
                    if (all) {
                        listener.onSearchResultFound(new SearchResult(new Reference(library.getId(), book.getId(),
                                chapter.getNumber(), verse.group(1)), text));
                        listener.onSearchUpdated();
                    }
                }
            }
        }
        // The match count is taken from the size of the shared results list after all books have
        // been searched.
        state.getSearchSummary().setMatchCount(state.getSearchResults().size());
        state.setSearchComplete(true);
        listener.onSearchFinished();
    }

    public void applyStyles() {
        results.refresh();
    }

    public void showProgress() {
        // The progress text shows how many results are in the shared list so far.
        status.setText("Searching... " + getAppState().getSearchResults().size());
    }

    public void onSearchComplete() {
        status.setText(getAppState().getSearchResults().isEmpty() ? "No results" : "");
    }

    public void addResult(SearchResult result) {
        // The result is added to the shared list that the results adapter is built on, then the
        // list view is redrawn.
        getAppState().getSearchResults().add(result);
        results.refresh();
    }
}
