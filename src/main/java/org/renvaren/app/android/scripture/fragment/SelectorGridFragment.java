/*
 * Shows the current book's chapters in a five-column grid and can then switch the same grid to the
 * verses of the chosen chapter. Both static fill methods keep a caller's numbers list in step with
 * the grid cells, so a tap position maps to a chapter or verse number. SelectorFragment reuses
 * these methods for its own grid. A final pick first closes the panel with Back and then tells the
 * activity, which must implement Listener.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
    /**
     * Matches each "\v " followed by digits anywhere in a line, so a line holding several verses
     * gives several matches. For "\v 16-18", only 16 is captured.
     */
    private static final Pattern VERSE = Pattern.compile("\\\\v (\\d+)");
    public interface Listener {
        void onChapterItemSelected(ChapterSelection selection);

        void onChapterVerseSelected(int chapterNum, int verse);
    }

    /**
     * Stays 0 while chapters are shown and is set to the chosen chapter once its verses are shown.
     */
    private int chapter = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Shared by the click listener and the fill methods. Each entry is the number behind the
        // cell at the same position.
        final List<Integer> numbers = new ArrayList<Integer>();
        GridView grid = new GridView(getActivity());
        showChapters(grid, numbers);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Activity activity = getActivity();
                int picked = numbers.get(position);
                // The grid switches to verses only while chapters are shown. A second tap always
                // ends the selection.
                if (chapter == 0 && showVerses((GridView) parent, picked, numbers)) {
                    chapter = picked;
                    return;
                }
                activity.onBackPressed();
                if (chapter > 0) {
                    ((Listener) activity).onChapterVerseSelected(chapter, picked);
                } else {
                    ((Listener) activity).onChapterItemSelected(new ChapterSelection(picked));
                }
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
        // The grid's context must be a BaseScriptureActivity, because it supplies the localized
        // introduction symbol.
        BaseScriptureActivity activity = (BaseScriptureActivity) grid.getContext();
        ScriptureProject project = ((ScriptureApplication) activity.getApplication()).getProject();
        Book book = project.getCurrentBook();
        List<String> labels = new ArrayList<String>();
        // The introduction, when the book has one, is the first cell and is stored as number 0.
        if (book.hasIntroduction()) {
            numbers.add(0);
            labels.add(activity.getLocalString("Chapter_Introduction_Symbol"));
        }
        for (Chapter chapter : project.getChapters(book)) {
            numbers.add(chapter.getNumber());
            // The label is the chapter's number string converted to the library's numerals, while
            // numbers keeps the plain integer.
            labels.add(project.getLibraryForBook(book).getNumerals().convert(chapter.getNumberString()));
        }
        grid.setNumColumns(5);
        grid.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, labels));
    }

    /**
     * With "show-verse-selector", fills the grid with the verse numbers of the current book's
     * chapter; false when the feature is off or the chapter has no verses.
     */
    static boolean showVerses(GridView grid, int chapterNumber, List<Integer> numbers) {
        ScriptureProject project = ((ScriptureApplication) ((Activity) grid.getContext()).getApplication()).getProject();
        Chapter chapter = project.getCurrentBook().getChapter(chapterNumber);
        // Returns false without changing the grid when the feature is off or the chapter is
        // missing or empty, so the caller can treat the pick as a chapter.
        if (!project.getConfig().hasFeature("show-verse-selector") || chapter == null || chapter.isEmpty()) {
            return false;
        }
        // Cleared so that positions line up with the verse cells instead of the old chapter cells.
        numbers.clear();
        List<String> labels = new ArrayList<String>();
        for (String line : chapter.getLines()) {
            Matcher verse = VERSE.matcher(line);
            while (verse.find()) {
                // A line such as "\v 16 For God" adds 16, and its label is that number in the
                // library's numerals.
                numbers.add(Integer.parseInt(verse.group(1)));
                labels.add(project.getLibraryForBook(project.getCurrentBook()).getNumerals().convert(verse.group(1)));
            }
        }
        grid.setAdapter(new ArrayAdapter<String>(grid.getContext(), android.R.layout.simple_list_item_1, labels));
        return true;
    }
}
