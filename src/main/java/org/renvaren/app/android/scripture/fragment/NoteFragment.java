package org.renvaren.app.android.scripture.fragment;

import android.support.v4.app.Fragment;

import org.renvaren.app.lib.scripture.annotation.Annotation;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.Chapter;
import org.renvaren.app.lib.scripture.model.Library;

/**
 * Adds or edits a note.
 */
public class NoteFragment extends Fragment {
    private Annotation annotation;

    public static NoteFragment newInstance(Library library, Book book, Chapter chapter, Integer verse) {
        return new NoteFragment();
    }

    public static NoteFragment newInstance(Annotation annotation) {
        NoteFragment fragment = new NoteFragment();
        fragment.annotation = annotation;
        return fragment;
    }

    public boolean isNewNote() {
        return annotation == null;
    }

    public void save() {
    }

    public void delete() {
    }
}
