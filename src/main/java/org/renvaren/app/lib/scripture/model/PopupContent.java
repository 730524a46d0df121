/*
 * Collects the targets a popup's text refers to, in separate lists, one per kind. Each add method
 * for links, cross references, glossary items and images returns the new item's position, which
 * the matching get method takes back. Positions are counted per list, so the first link and the
 * first cross reference are both 0.
 */
package org.renvaren.app.lib.scripture.model;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.scripture.annotation.Annotation;

/**
 * What a popup's text links to, by index: links, cross references, glossary words, images and
 * annotations.
 */
public class PopupContent {
    private final List<LinkReference> links = new ArrayList<LinkReference>();
    private final List<LinkReference> crossReferences = new ArrayList<LinkReference>();
    private final List<GlossaryItem> glossaryItems = new ArrayList<GlossaryItem>();
    private final List<String> imagePaths = new ArrayList<String>();
    private final List<Annotation> annotations = new ArrayList<Annotation>();

    public int addLink(LinkReference link) {
        links.add(link);
        return links.size() - 1;
    }

    /**
     * The index must come from addLink on this same object; any other value makes ArrayList.get
     * throw IndexOutOfBoundsException.
     */
    public LinkReference getLink(int index) {
        return links.get(index);
    }

    public int addCrossReference(LinkReference link) {
        crossReferences.add(link);
        return crossReferences.size() - 1;
    }

    public LinkReference getCrossReference(int index) {
        return crossReferences.get(index);
    }

    public int addGlossaryItem(GlossaryItem item) {
        glossaryItems.add(item);
        return glossaryItems.size() - 1;
    }

    public GlossaryItem getGlossaryItem(int index) {
        return glossaryItems.get(index);
    }

    public int addImagePath(String path) {
        imagePaths.add(path);
        return imagePaths.size() - 1;
    }

    public String getImagePath(int index) {
        return imagePaths.get(index);
    }

    public void addAnnotation(Annotation annotation) {
        annotations.add(annotation);
    }
}
