/*
 * Turns taps on a page's links into calls on the activity's listener interfaces. The listener is
 * stored as a plain Object and cast, at each call, to whichever interface that link kind needs. A
 * listener that lacks an interface therefore fails only when that kind of link is tapped. Page
 * links build a fresh PopupContent that holds just the tapped item. follow decodes the
 * "kind:value" links inside an existing popup and reuses that popup's content and indexes.
 */
package org.renvaren.app.android.scripture.fragment;

import org.renvaren.app.android.common.components.SelectionListener;
import org.renvaren.app.android.scripture.BaseScriptureActivity;
import org.renvaren.app.lib.common.action.Action;
import org.renvaren.app.lib.scripture.annotation.Annotation;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.Chapter;
import org.renvaren.app.lib.scripture.model.GlossaryItem;
import org.renvaren.app.lib.scripture.model.Library;
import org.renvaren.app.lib.scripture.model.LinkReference;
import org.renvaren.app.lib.scripture.model.PopupContent;
import org.renvaren.app.lib.scripture.model.Reference;
import org.renvaren.app.lib.scripture.text.VerseList;

/**
 * Passes the taps on a page's links to the activity's listener methods.
 */
public class LinkHandler {
    public interface ReferenceListener {
        void onReferenceClicked(Library library, Reference reference);

        void onScriptureLinkClicked(Library library, Reference reference, int source);

        void onLinkClicked(Library library, int index, PopupContent content);

        void onCrossReferenceClicked(Library library, int index, PopupContent content);
    }

    public interface FootnoteListener {
        void onFootnoteClicked(Library library, int index);

        void onGlossaryClicked(Library library, int index, PopupContent content);
    }

    public interface ImageListener {
        void onImageClicked(int index, PopupContent content);
    }

    public interface AnnotationListener {
        void onAnnotationSelected(Annotation annotation);

        void onAnnotationAction(Action action);

        void onAddNote(Library library, Book book, Chapter chapter, VerseList verses);
    }

    public interface TextListener {
        void onInsertText(String text);
    }

    /**
     * This is expected to implement some of the nested interfaces, SelectionListener and, for
     * annotation, to be a BaseScriptureActivity. Each cast is checked only when its method runs.
     */
    private final Object listener;
    private final Library library;

    public LinkHandler(Object listener, Library library) {
        this.listener = listener;
        this.library = library;
    }

    public void footnote(int index) {
        ((FootnoteListener) listener).onFootnoteClicked(library, index);
    }

    /**
     * The new content holds only this cross reference, so the index returned is its position in
     * that content and is passed along with it.
     */
    public void crossReference(String target) {
        PopupContent content = new PopupContent();
        int index = content.addCrossReference(new LinkReference(target));
        ((ReferenceListener) listener).onCrossReferenceClicked(library, index, content);
    }

    public void glossary(String word) {
        PopupContent content = new PopupContent();
        int index = content.addGlossaryItem(new GlossaryItem(word));
        ((FootnoteListener) listener).onGlossaryClicked(library, index, content);
    }

    public void link(String target) {
        PopupContent content = new PopupContent();
        int index = content.addLink(new LinkReference(target));
        ((ReferenceListener) listener).onLinkClicked(library, index, content);
    }

    /**
     * The source argument is 0 for a link on the page; follow passes 1 for a scripture link tapped
     * inside a popup.
     */
    public void scriptureLink(String target) {
        ((ReferenceListener) listener).onScriptureLinkClicked(library, reference(target), 0);
    }

    public void image(String path) {
        PopupContent content = new PopupContent();
        int index = content.addImagePath(path);
        ((ImageListener) listener).onImageClicked(index, content);
    }

    /**
     * A tap on a link of a popup's text, written by PopupTextBuilder as "kind:value": a link (l),
     * cross reference (x) or glossary word (w) by its index in the popup's content, a scripture
     * link (s) or the popup's title (r) by its reference.
     */
    public void follow(String link, PopupContent content) {
        // substring(2) drops the kind letter and its separator, so "x:3" gives "3". A link shorter
        // than two characters throws.
        String value = link.substring(2);
        ReferenceListener references = (ReferenceListener) listener;
        // The l, x and w cases parse the value as an index into the popup's content. Every other
        // letter, including r, falls through to default and is read as a reference.
        switch (link.charAt(0)) {
            case 'l':
                references.onLinkClicked(library, Integer.parseInt(value), content);
                break;
            case 'x':
                references.onCrossReferenceClicked(library, Integer.parseInt(value), content);
                break;
            case 'w':
                ((FootnoteListener) listener).onGlossaryClicked(library, Integer.parseInt(value), content);
                break;
            case 's':
                references.onScriptureLinkClicked(library, reference(value), 1);
                break;
            default:
                references.onReferenceClicked(library, reference(value));
        }
    }

    /**
     * "JHN 3", "JHN 3:16" or "JHN 3:16-18".
     */
    private static Reference reference(String target) {
        // The target is split on runs of whitespace and colons: "JHN 3:16-18" gives JHN, 3 and
        // 16-18, while "JHN 3" gives no verse (null). The library id is always left null. Fewer
        // than two parts, or a chapter that is not a number, throws.
        String[] parts = target.trim().split("[\\s:]+");
        return new Reference(null, parts[0], Integer.parseInt(parts[1]), parts.length > 2 ? parts[2] : null);
    }

    public void selectVerse(String verse) {
        ((SelectionListener) listener).onTextSelected(verse);
    }

    public void action(String name) {
        ((AnnotationListener) listener).onAnnotationAction(new Action(name));
    }

    /**
     * The index is a position in the presenter's annotation list, looked up at the moment of the
     * tap.
     */
    public void annotation(int index) {
        ((AnnotationListener) listener).onAnnotationSelected(
                ((BaseScriptureActivity) listener).getApp().getOrCreatePresenter().getAnnotations().get(index));
    }
}
