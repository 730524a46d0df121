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

import org.renvaren.app.android.scripture.BaseScriptureActivity;
import org.renvaren.app.android.scripture.ScriptureApplication;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.Chapter;
import org.renvaren.app.lib.scripture.model.ChapterSelection;
import org.renvaren.app.lib.scripture.model.ScriptureProject;

/**
 * The chapter selector grid. A choice closes the panel it is in, as Back does, then opens the
 * chapter.
 */
public class SelectorGridFragment extends Fragment {
    public interface Listener {
        void onChapterItemSelected(ChapterSelection selection);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final List<Integer> numbers = new ArrayList<Integer>();
        GridView grid = new GridView(getActivity());
        showChapters(grid, numbers);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Activity activity = getActivity();
                activity.onBackPressed();
                ((Listener) activity).onChapterItemSelected(new ChapterSelection(numbers.get(position)));
            }
        });
        return grid;
    }

    /**
     * Fills the grid with the current book's pages: the introduction's symbol, then the chapter
     * numbers in the collection's numerals. numbers gets each cell's chapter number, 0 for the
     * introduction.
     */
    static void showChapters(GridView grid, List<Integer> numbers) {
        BaseScriptureActivity activity = (BaseScriptureActivity) grid.getContext();
        ScriptureProject project = ((ScriptureApplication) activity.getApplication()).getProject();
        Book book = project.getCurrentBook();
        List<String> labels = new ArrayList<String>();
        if (book.hasIntroduction()) {
            numbers.add(0);
            labels.add(activity.getLocalString("Chapter_Introduction_Symbol"));
        }
        for (Chapter chapter : project.getChapters(book)) {
            numbers.add(chapter.getNumber());
            labels.add(project.getLibraryForBook(book).getNumerals().convert(chapter.getNumberString()));
        }
        grid.setNumColumns(5);
        grid.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, labels));
    }
}
