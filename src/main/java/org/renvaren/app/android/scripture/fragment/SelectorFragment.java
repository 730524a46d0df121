/*
 * Lets the user pick a book, then a chapter, then a verse, all in one GridView that is refilled at
 * each stage. The numbers list and the chapter field record the current stage. With numbers empty
 * the grid shows books. Once numbers is filled with chapters the grid shows chapters, and once
 * chapter is set it shows verses. A final pick closes the panel with Back and then reports the
 * choice to the activity, which must implement SelectionListener and DisplayListener.
 */
package org.renvaren.app.android.scripture.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.android.scripture.ScriptureApplication;
import org.renvaren.app.lib.scripture.model.AppState;
import org.renvaren.app.lib.scripture.model.Book;

/**
 * The book selector: the books of the current collection. A chosen book opens, and when it has
 * more than one page the selector goes on to its chapters.
 */
public class SelectorFragment extends Fragment {
    public interface SelectionListener {
        void onBookSelected(int item);

        void onChapterSelected(int chapter);

        void onReferenceSelected(Book book, int chapter, int verse);
    }

    public interface DisplayListener {
        void onSelectorShown(SelectorFragment fragment);
    }

    /**
     * Holds the number behind each grid cell once the grid shows chapters or verses. It stays
     * empty while books are shown.
     */
    private final List<Integer> numbers = new ArrayList<Integer>();
    /**
     * Stays 0 until a chapter has been picked and its verses are shown. After that, a tap is read
     * as a verse.
     */
    private int chapter = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final GridView grid = new GridView(getActivity());
        final AppState appState = ((ScriptureApplication) getActivity().getApplication()).getProject();
        List<String> names = new ArrayList<String>();
        for (Book book : appState.getCurrentLibrary().getBooks()) {
            names.add(book.getName().length() > 0 ? book.getName() : book.getId());
        }
        grid.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Activity activity = getActivity();
                SelectionListener listener = (SelectionListener) activity;
                if (chapter > 0) {
                    // The panel is closed before the listener is called, in every branch that ends
                    // the selection.
                    activity.onBackPressed();
                    listener.onReferenceSelected(appState.getCurrentBook(), chapter, numbers.get(position));
                    return;
                }
                if (!numbers.isEmpty()) {
                    int picked = numbers.get(position);
                    // showVerses replaces numbers with verse numbers when it succeeds. When it
                    // returns false, the tapped chapter is chosen directly.
                    if (SelectorGridFragment.showVerses(grid, picked, numbers)) {
                        chapter = picked;
                        return;
                    }
                    activity.onBackPressed();
                    listener.onChapterSelected(numbers.get(position));
                    return;
                }
                listener.onBookSelected(position);
                // The chapter grid is shown only if the listener actually made the tapped book the
                // current one, compared by identity, and the state allows choosing a chapter.
                // Otherwise the panel just closes.
                if (appState.getCurrentBook() == appState.getCurrentLibrary().getBooks().get(position)
                        && appState.canSelectChapter()) {
                    SelectorGridFragment.showChapters(grid, numbers);
                } else {
                    activity.onBackPressed();
                }
            }
        });
        return grid;
    }

    @Override
    public void onResume() {
        // Each time the fragment resumes, the activity is handed this fragment.
        super.onResume();
        ((DisplayListener) getActivity()).onSelectorShown(this);
    }
}
