/*
 * Callbacks the book viewer sends to its activity about page loading, taps, layout, the app bar
 * and navigation.
 */
package org.renvaren.app.android.common.components;

import android.view.View;

import org.renvaren.app.lib.scripture.model.Book;

/**
 * What the book viewer tells its activity.
 */
public interface ViewerListener {
    void onPageLoaded();

    void onFragmentReady();

    void onDoubleTap();

    void onSingleTap();

    void onLayoutButtonClicked();

    void onLayoutChanged();

    void onViewerResized();

    void onShowAudioSettingsMenu(View menu);

    void onHideAppBarRequested();

    void onShowAppBarRequested();

    void onMenuRefreshRequested();

    /**
     * forward gives the direction of the move the viewer asks for, and the boolean result goes
     * back to the viewer.
     */
    boolean onViewerNavigate(boolean forward);

    void onBookTitleChanged(Book book);
}
