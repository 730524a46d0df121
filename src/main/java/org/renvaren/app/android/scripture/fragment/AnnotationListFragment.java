/*
 * Lists the user's annotations of one AnnotationType as text rows, reading them from the presenter
 * each time the view is created. The annotations field and the adapter's rows stay index-aligned,
 * because showTexts rebuilds every row from the list in order. That lets a tap or long press at
 * position n act on annotations.get(n). A tap sends that annotation's reference to the hosting
 * activity, which must implement Listener; a long press asks the activity to edit the annotation,
 * and notes use their own callback. sort reorders the list and redraws the rows, and share sends
 * the full text of every listed annotation through the system chooser.
 */
package org.renvaren.app.android.scripture.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.renvaren.app.android.scripture.ScriptureApplication;
import org.renvaren.app.lib.scripture.annotation.Annotation;
import org.renvaren.app.lib.scripture.annotation.AnnotationSortOrder;
import org.renvaren.app.lib.scripture.annotation.AnnotationTextBuilder;
import org.renvaren.app.lib.scripture.annotation.AnnotationType;
import org.renvaren.app.lib.scripture.model.Library;
import org.renvaren.app.lib.scripture.model.Reference;

/**
 * The bookmarks, highlights or notes.
 */
public class AnnotationListFragment extends ListFragment {
    /**
     * Implemented by the hosting activity; every callback in this fragment reaches it by casting
     * getActivity().
     */
    public interface Listener {
        void onAnnotationReferenceSelected(Reference reference);

        void onAnnotationEditRequested(Annotation annotation);

        void onNoteEditRequested(Annotation annotation);
    }

    private final List<Annotation> annotations = new ArrayList<Annotation>();
    private ArrayAdapter<String> adapter;

    /**
     * The type is stored as its enum name in the arguments bundle, so it survives the fragment
     * being recreated; getAnnotationType turns it back with valueOf.
     */
    public static AnnotationListFragment newInstance(AnnotationType type) {
        AnnotationListFragment fragment = new AnnotationListFragment();
        Bundle args = new Bundle();
        args.putString("type", type.name());
        fragment.setArguments(args);
        return fragment;
    }

    public AnnotationType getAnnotationType() {
        return AnnotationType.valueOf(getArguments().getString("type"));
    }

    private ScriptureApplication getApp() {
        return (ScriptureApplication) getActivity().getApplication();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Cleared first because onViewCreated runs again whenever the view is recreated, while
        // this field list belongs to the fragment instance.
        annotations.clear();
        for (Annotation annotation : getApp().getOrCreatePresenter().getAnnotations()) {
            // Only annotations of this fragment's type are kept, in the order the presenter
            // returns them.
            if (annotation.getType() == getAnnotationType()) {
                annotations.add(annotation);
            }
        }
        // The adapter must exist before showTexts fills it, and it is set on the list only once it
        // is filled.
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        showTexts();
        setListAdapter(adapter);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Annotation annotation = annotations.get(position);
                Listener listener = (Listener) getActivity();
                if (annotation.getType() == AnnotationType.NOTE) {
                    listener.onNoteEditRequested(annotation);
                } else {
                    listener.onAnnotationEditRequested(annotation);
                }
                // Returning true consumes the long press, so no ordinary item click follows it.
                return true;
            }
        });
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        ((Listener) getActivity()).onAnnotationReferenceSelected(annotations.get(position).getReference());
    }

    private void showTexts() {
        AnnotationTextBuilder builder = new AnnotationTextBuilder(getApp().getProject());
        adapter.clear();
        for (Annotation annotation : annotations) {
            String text = annotation.getText();
            // Each row is the reference text, three spaces, then the date and time in the device's
            // default format; the annotation's own text follows on a second line only when it is
            // non-empty, so a bookmark with empty text is a single line.
            adapter.add(builder.getReferenceText(annotation) + "   "
                    + DateFormat.getDateTimeInstance().format(annotation.getDate())
                    + (text.length() > 0 ? "\n" + text : ""));
        }
    }

    /**
     * By reference in book order, or by date, newest first.
     */
    public void sort(final AnnotationSortOrder sortOrder) {
        Collections.sort(annotations, new Comparator<Annotation>() {
            @Override
            public int compare(Annotation a, Annotation b) {
                // For DATE, b is compared to a, which gives descending dates (newest first); any
                // other order compares book-order positions ascending.
                return sortOrder == AnnotationSortOrder.DATE ? Long.compare(b.getDate(), a.getDate())
                        : Long.compare(position(a.getReference()), position(b.getReference()));
            }
        });
        showTexts();
    }

    private long position(Reference reference) {
        Library library = getApp().getProject().getLibrary(reference.getLibraryId());
        // Packs book index, chapter and verse into one long, so a single comparison orders all
        // three: book index 2, chapter 3, verse 16 gives 2*1000000 + 3*1000 + 16 = 2003016. The
        // order holds while chapter and verse numbers stay below 1000.
        return library.getBooks().indexOf(library.getBook(reference.getBookId())) * 1000000L + reference.getChapter() * 1000L + reference.getVerseNumber();
    }

    public void share() {
        AnnotationTextBuilder builder = new AnnotationTextBuilder(getApp().getProject());
        StringBuilder text = new StringBuilder();
        for (Annotation annotation : annotations) {
            // Each annotation's full text is followed by a blank line; trim then drops the final
            // pair of newlines before the text is sent.
            text.append(builder.getText(annotation)).append("\n\n");
        }
        // ACTION_SEND with text/plain offers every app that accepts shared text; a null title
        // leaves the chooser with the system's default heading.
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text.toString().trim()), null));
    }
}
