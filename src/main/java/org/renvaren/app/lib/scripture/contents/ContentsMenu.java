package org.renvaren.app.lib.scripture.contents;

import java.util.ArrayList;
import java.util.List;

/**
 * One contents menu: a fixed id and its items in display order, the list returned live so items
 * are added through getItems.
 */
public class ContentsMenu {
    private final String id;
    private final List<ContentsItem> items = new ArrayList<ContentsItem>();

    public ContentsMenu(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public List<ContentsItem> getItems() {
        return items;
    }
}
