/*
 * A horizontal bar widget with two text views, the reference and an arrow, that turns taps into
 * selector paths for one listener. initialize must run before updateStyles or setReferenceText,
 * because those two views exist only after it.
 */
package org.renvaren.app.android.common.components;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.renvaren.app.lib.scripture.model.AppState;

/**
 * The app bar's reference as one widget: a tap on the reference asks for the book selector ("B"),
 * a tap on the arrow for the chapter selector ("C").
 */
public class BookSelectorView extends LinearLayout {
    private final AppState appState;
    private TextView referenceView;
    private TextView chapterView;
    private SelectorListener listener;

    public BookSelectorView(Context context, AppState appState) {
        super(context);
        this.appState = appState;
    }

    /**
     * Builds the two views in order, the reference first and the arrow after it, and attaches
     * their tap handlers.
     */
    public void initialize() {
        setGravity(android.view.Gravity.CENTER_VERTICAL);
        referenceView = new TextView(getContext());
        chapterView = new TextView(getContext());
        // The arrow view gets a fixed glyph and keeps it, while the reference text changes through
        // setReferenceText.
        chapterView.setText(" \u25BE");
        addView(referenceView);
        addView(chapterView);
        referenceView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                select("B");
            }
        });
        chapterView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                select("C");
            }
        });
    }

    /**
     * Taps that come before setOnSelectListener is called, or after it is set to null, are
     * dropped.
     */
    private void select(String path) {
        if (listener != null) {
            listener.onSelect(path);
        }
    }

    /**
     * White text on the app bar.
     */
    public void updateStyles() {
        referenceView.setTextColor(Color.WHITE);
        chapterView.setTextColor(Color.WHITE);
    }

    /**
     * There is only one listener, so each call replaces the previous one.
     */
    public void setOnSelectListener(SelectorListener listener) {
        this.listener = listener;
    }

    public void setReferenceText(String text) {
        referenceView.setText(text);
    }
}
