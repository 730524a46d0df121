/*
 * Edits the text of one note annotation in a single EditText. A note counts as new while its date
 * is 0. The first save adds it to the presenter's annotation list and then stamps the date, so
 * later saves only update it. save and delete both write the list through the presenter.
 */
package org.renvaren.app.android.scripture.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.renvaren.app.android.scripture.BookLoadController;
import org.renvaren.app.android.scripture.ScriptureApplication;
import org.renvaren.app.lib.scripture.annotation.Annotation;
import org.renvaren.app.lib.scripture.annotation.AnnotationType;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.Chapter;
import org.renvaren.app.lib.scripture.model.Library;
import org.renvaren.app.lib.scripture.model.Reference;

/**
 * Adds or edits a note. A new note has no date.
 */
public class NoteFragment extends Fragment {
    private Annotation annotation;
    private EditText editor;

    /**
     * The note starts with empty text and date 0, which marks it as new. The verse must not be
     * null, because toString is called on it.
     */
    public static NoteFragment newInstance(Library library, Book book, Chapter chapter, Integer verse) {
        return newInstance(new Annotation(AnnotationType.NOTE,
                new Reference(library.getId(), book.getId(), chapter.getNumber(), verse.toString()), "", 0));
    }

    public static NoteFragment newInstance(Annotation annotation) {
        NoteFragment fragment = new NoteFragment();
        fragment.annotation = annotation;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        editor = new EditText(getActivity());
        editor.setText(annotation.getText());
        return editor;
    }

    private BookLoadController getController() {
        return ((ScriptureApplication) getActivity().getApplication()).getOrCreatePresenter();
    }

    /**
     * save sets the date, so a note stops being new after its first save.
     */
    public boolean isNewNote() {
        return annotation.getDate() == 0;
    }

    public void save() {
        // The membership check has to come before setDate below. Stamping the date first would
        // make isNewNote false, and the note would never be added.
        if (isNewNote()) {
            getController().getAnnotations().add(annotation);
        }
        // This reads the editor, so save can only run after onCreateView has created it.
        annotation.setText(editor.getText().toString());
        annotation.setDate(System.currentTimeMillis());
        getController().saveAnnotations();
    }

    /**
     * The note is removed from the presenter's list and the list is saved straight away.
     */
    public void delete() {
        getController().getAnnotations().remove(annotation);
        getController().saveAnnotations();
    }
}
