/*
 * Lists a song book's songs and passes the tapped song's chapter number to the hosting activity.
 * newInstance keeps the book id in the fragment arguments, and onCreateView reads it back to find
 * the book in the project that the application holds. The list is filled from one of the book's
 * two line lists, chosen by a configuration feature. The hosting activity must implement
 * SelectorFragment.SelectionListener, since a tap casts it to that type.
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

import java.util.List;

import org.renvaren.app.android.scripture.ScriptureApplication;
import org.renvaren.app.lib.scripture.ProjectUtils;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.ScriptureProject;

/**
 * The song list of a song book: the lines of its index file with the "songs-by-index" feature,
 * else of its song list file. A line is the song's chapter number, a space and its title.
 */
public class SongsFragment extends Fragment {
    public static SongsFragment newInstance(String bookId) {
        SongsFragment fragment = new SongsFragment();
        Bundle args = new Bundle();
        args.putString("book", bookId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScriptureProject project = ((ScriptureApplication) getActivity().getApplication()).getProject();
        // ProjectUtils.findBook uses the main collection's first book when no book has this id.
        Book book = ProjectUtils.findBook(project, getArguments().getString("book"));
        final List<String> lines = (project.getConfig().hasFeature("songs-by-index") ? book.getIndex()
                : book.getSongList()).getLines();
        ListView list = new ListView(getActivity());
        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, lines));
        // The adapter shows the same lines list, so the position maps straight to a line: "12
        // Amazing Grace" splits at its first space and gives chapter 12.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((SelectorFragment.SelectionListener) getActivity())
                        .onChapterSelected(Integer.parseInt(lines.get(position).split(" ", 2)[0]));
            }
        });
        return list;
    }
}
