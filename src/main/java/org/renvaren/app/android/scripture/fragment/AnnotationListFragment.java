package org.renvaren.app.android.scripture.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import org.renvaren.app.lib.scripture.annotation.Annotation;
import org.renvaren.app.lib.scripture.annotation.AnnotationSortOrder;
import org.renvaren.app.lib.scripture.annotation.AnnotationType;
import org.renvaren.app.lib.scripture.model.Reference;

/**
 * The bookmarks, highlights or notes.
 */
public class AnnotationListFragment extends Fragment {
    public interface Listener {
        void onAnnotationReferenceSelected(Reference reference);

        void onAnnotationEditRequested(Annotation annotation);

        void onNoteEditRequested(Annotation annotation);
    }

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

    public void sort(AnnotationSortOrder sortOrder) {
    }

    public void share() {
    }
}
