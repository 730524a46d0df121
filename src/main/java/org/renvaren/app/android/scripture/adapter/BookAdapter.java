/*
 * Backs a sort menu with one row per AnnotationSortOrder value, in declaration order, so a row's
 * position is the ordinal of its order. Each row's text comes from the configuration string for
 * that order, with built-in English text when the configuration has none.
 */
package org.renvaren.app.android.scripture.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.renvaren.app.lib.scripture.annotation.AnnotationSortOrder;
import org.renvaren.app.lib.scripture.model.AppState;

/**
 * The sort menu of an annotation list: one row per sort order.
 */
public class BookAdapter extends BaseAdapter {
    private final Context context;
    private final AppState appState;
    private final int mode;

    public BookAdapter(Context context, AppState appState, int mode) {
        this.context = context;
        this.appState = appState;
        this.mode = mode;
    }

    public AnnotationSortOrder getSortOrder(int position) {
        // Position maps straight to ordinal; a position outside 0 to count minus 1 throws
        // ArrayIndexOutOfBoundsException.
        return AnnotationSortOrder.values()[position];
    }

    @Override
    public int getCount() {
        return AnnotationSortOrder.values().length;
    }

    @Override
    public Object getItem(int position) {
        return getSortOrder(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = new TextView(context);
        // DATE gets the "Sort_By_Date" key; every other order gets "Sort_By_Reference".
        String name = getSortOrder(position) == AnnotationSortOrder.DATE ? "Sort_By_Date" : "Sort_By_Reference";
        String text = appState.getConfig().getString(name);
        // The fallback goes by position, not by order: position 0 gets "Sort by reference" and any
        // other position gets "Sort by date".
        view.setText(text != null ? text : position == 0 ? "Sort by reference" : "Sort by date");
        view.setPadding(24, 24, 24, 24);
        return view;
    }
}
