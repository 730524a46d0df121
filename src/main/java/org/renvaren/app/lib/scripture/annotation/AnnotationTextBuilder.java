/*
 * Turns an annotation into display text, finding its book's name through the app state's
 * libraries.
 */
package org.renvaren.app.lib.scripture.annotation;

import org.renvaren.app.lib.scripture.model.AppState;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.Library;
import org.renvaren.app.lib.scripture.model.Reference;

/**
 * The text shown for an annotation: its reference with the book's name, then its own text.
 */
public class AnnotationTextBuilder {
    private final AppState appState;

    public AnnotationTextBuilder(AppState appState) {
        this.appState = appState;
    }

    public String getReferenceText(Annotation annotation) {
        Reference reference = annotation.getReference();
        Library library = appState.getLibrary(reference.getLibraryId());
        Book book = library != null ? library.getBook(reference.getBookId()) : null;
        // When the library or book is not found, the raw book id is used: "JHN 3:16" instead of
        // "John 3:16".
        String name = book != null ? book.getName() : reference.getBookId();
        return name + " " + reference.getChapter() + ":" + reference.getVerse();
    }

    public String getText(Annotation annotation) {
        String text = getReferenceText(annotation);
        // The annotation's own text goes on a second line only when it is non-empty; an empty text
        // gives just the reference.
        return annotation.getText().length() > 0 ? text + "\n" + annotation.getText() : text;
    }
}
