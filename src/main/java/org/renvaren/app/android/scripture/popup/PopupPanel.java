package org.renvaren.app.android.scripture.popup;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import org.renvaren.app.lib.scripture.model.AppState;
import org.renvaren.app.lib.scripture.model.PopupContent;

/**
 * The panel that shows popup text, the selectors and the text appearance controls over the screen.
 */
public class PopupPanel {
    public interface Listener {
        void onRestartRequested();
    }

    private final Activity activity;
    private final AppState appState;
    private final View rootView;
    private FragmentManager fragmentManager;
    private int actionBarHeight;
    private int statusBarHeight;
    private int fontSize;

    public PopupPanel(Activity activity, AppState appState, View rootView) {
        this.activity = activity;
        this.appState = appState;
        this.rootView = rootView;
    }

    public void setActionBarHeight(int actionBarHeight) {
        this.actionBarHeight = actionBarHeight;
    }

    public void setStatusBarHeight(int statusBarHeight) {
        this.statusBarHeight = statusBarHeight;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void showTextAppearance(View parent) {
    }

    public void showBookSelector() {
    }

    public void showChapterSelector(View parent) {
    }

    public void showText(String text, PopupContent content) {
    }

    public void close() {
    }

    public boolean isShowing() {
        return false;
    }
}
