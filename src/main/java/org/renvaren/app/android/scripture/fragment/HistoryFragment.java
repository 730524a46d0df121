/*
 * Shows the presenter's history of visited references as a list of text rows. A tapped row is
 * passed back to the activity, which must implement Listener. The fragment keeps its own copy of
 * the references so that a row's position matches the reference it shows. refresh rebuilds both
 * the copy and the rows, and it needs the list view that onCreateView creates.
 */
package org.renvaren.app.android.scripture.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.android.scripture.ScriptureApplication;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.Library;
import org.renvaren.app.lib.scripture.model.Reference;

/**
 * The visited references, newest first.
 */
public class HistoryFragment extends Fragment {
    /**
     * Implemented by the host activity, which the item click listener casts to this type.
     */
    public interface Listener {
        void onHistoryReferenceSelected(Reference reference);
    }

    private ListView list;
    /**
     * This is a snapshot taken by refresh, and its order matches the rows. A click uses the row
     * position to index it, so the two must always be rebuilt together.
     */
    private List<Reference> references;

    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(getActivity());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((Listener) getActivity()).onHistoryReferenceSelected(references.get(position));
            }
        });
        // refresh runs only after list has been assigned, because it sets the adapter on that
        // view. A call before onCreateView would hit a null list.
        refresh();
        return list;
    }

    /**
     * Each row is the book's name (its id when the book is not there), chapter and verse, if any.
     */
    public void refresh() {
        ScriptureApplication app = (ScriptureApplication) getActivity().getApplication();
        // The history is copied, so later changes to it do not move the clicked positions until
        // the next refresh.
        references = new ArrayList<Reference>(app.getOrCreatePresenter().getHistory().getReferences());
        List<String> rows = new ArrayList<String>();
        for (Reference reference : references) {
            // If the library or the book cannot be found, the row falls back to the raw book id
            // instead of failing.
            Library library = app.getProject().getLibrary(reference.getLibraryId());
            Book book = library != null ? library.getBook(reference.getBookId()) : null;
            // The verse part appears only when getVerseNumber() is above zero. A reference to John
            // chapter 3 with no verse shows as "John 3"; with verse 16 it shows as "John 3:16".
            rows.add((book != null ? book.getName() : reference.getBookId()) + " " + reference.getChapter()
                    + (reference.getVerseNumber() > 0 ? ":" + reference.getVerse() : ""));
        }
        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows));
    }
}
