/*
 * Reads a style's properties from the app configuration and applies them to a TextView. The
 * overloads funnel into one: a StyleSelector gives its name, a name has its typeface looked up,
 * and the typeface version sets the colour, size and face.
 */
package org.renvaren.app.android.scripture.helpers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import org.renvaren.app.android.common.util.UiUtils;
import org.renvaren.app.lib.common.model.style.StyleSelector;
import org.renvaren.app.lib.scripture.config.AppConfig;
import org.renvaren.app.lib.scripture.model.AppState;

/**
 * Applies the configuration's styles (color, font-size in sp, font-family) to interface text.
 */
public class StyleHelper {
    public Typeface getTypeface(Context context, AppState appState, String styleName) {
        String family = appState.getConfig().getStyleValue(styleName, "font-family");
        // An empty font-family gives null, and applyStyle then leaves the view's typeface as it
        // was.
        return family.isEmpty() ? null : Typeface.create(family, Typeface.NORMAL);
    }

    public void applyStyle(AppState appState, TextView view, String styleName, Typeface typeface) {
        AppConfig config = appState.getConfig();
        view.setTextColor(UiUtils.parseColor(config.getStyleValue(styleName, "color"), Color.WHITE));
        String size = config.getStyleValue(styleName, "font-size");
        // Only an all-digit value is applied: "18" sets 18 sp, while "18px" or "" leaves the size
        // unchanged.
        if (size.matches("\\d+")) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(size));
        }
        if (typeface != null) {
            view.setTypeface(typeface);
        }
    }

    public void applyStyle(AppState appState, TextView view, String styleName, Context context) {
        applyStyle(appState, view, styleName, getTypeface(context, appState, styleName));
    }

    public void applyStyle(AppState appState, TextView view, StyleSelector selector, Context context) {
        applyStyle(appState, view, selector.getName(), context);
    }
}
