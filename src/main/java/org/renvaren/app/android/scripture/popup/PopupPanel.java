/*
 * Overlays one panel at a time on the activity: a dimmed full-size layer that closes on a tap,
 * holding a white panel placed under the app bar. The content is either a plain view for popup
 * HTML text or a fragment placed in the panel through the FragmentManager. setFragmentManager must
 * therefore be called before any fragment panel is shown, and the height setters must be called
 * before show for the margin to apply. Every show first calls close. When the colour theme changed
 * while the text appearance panel was open, close asks the activity to restart through Listener.
 */
package org.renvaren.app.android.scripture.popup;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.renvaren.app.android.scripture.fragment.LinkHandler;
import org.renvaren.app.android.scripture.fragment.TextAppearanceFragment;
import org.renvaren.app.android.scripture.fragment.SelectorFragment;
import org.renvaren.app.android.scripture.fragment.SelectorGridFragment;
import org.renvaren.app.lib.scripture.model.AppState;
import org.renvaren.app.lib.scripture.model.PopupContent;

/**
 * The panel that shows popup text, the selectors and the text appearance controls over the
 * screen, below the app bar. A tap outside it closes it.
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
    private FrameLayout overlay;
    private Fragment fragment;
    /**
     * Holds the theme in force when the text appearance panel opened; close compares the current
     * theme against it.
     */
    private String shownTheme = "";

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

    /**
     * Shows the view in the panel over the parent (the activity's content when null).
     */
    private FrameLayout show(View parent, View content) {
        // Closing first keeps at most one overlay and one fragment on screen.
        close();
        // A given parent must be a ViewGroup, since the overlay is added to it.
        ViewGroup host = (ViewGroup) (parent != null ? parent : activity.findViewById(android.R.id.content));
        overlay = new FrameLayout(activity);
        // A translucent black layer covers the screen behind the panel.
        overlay.setBackgroundColor(0x66000000);
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
        FrameLayout panel = new FrameLayout(activity);
        // A fresh id lets the fragment transaction use the panel as its container.
        panel.setId(View.generateViewId());
        panel.setBackgroundColor(Color.WHITE);
        // A clickable panel takes taps made inside it, so they do not reach the overlay and close
        // the popup.
        panel.setClickable(true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = actionBarHeight;
        if (content != null) {
            panel.addView(content);
        }
        overlay.addView(panel, params);
        host.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return panel;
    }

    /**
     * Shows the fragment in the panel.
     */
    private void showFragment(View parent, Fragment shown, String tag) {
        // The previous fragment must still be in the field when show calls close, so the new one
        // is stored only afterwards.
        FrameLayout panel = show(parent, null);
        fragment = shown;
        // Committing now puts the fragment into the panel at once, even after the activity has
        // saved its state.
        fragmentManager.beginTransaction().replace(panel.getId(), shown, tag).commitNowAllowingStateLoss();
    }

    public void showTextAppearance(View parent) {
        showFragment(parent, TextAppearanceFragment.newInstance(fontSize), "TextAppearance");
        // Recorded after showFragment, whose close may still compare against the theme from an
        // earlier opening.
        shownTheme = appState.getConfig().getColorTheme();
    }

    public void showBookSelector() {
        showFragment(null, new SelectorFragment(), "BookSelector");
    }

    public void showChapterSelector(View parent) {
        showFragment(parent, new SelectorGridFragment(), "ChapterSelector");
    }

    /**
     * Shows the popup's HTML text (lines apart); a tap on one of its links goes to LinkHandler.follow
     * with the content.
     */
    public void showText(String text, final PopupContent content) {
        final LinkHandler handler = new LinkHandler(activity, appState.getLibraryForBook(appState.getCurrentBook()));
        // Line breaks become <br> because HTML parsing folds plain newlines into spaces.
        SpannableString spanned = new SpannableString(Html.fromHtml(text.replace("\n", "<br>")));
        for (final URLSpan link : spanned.getSpans(0, spanned.length(), URLSpan.class)) {
            // Each URL span is swapped for a clickable span over the same range, so a tap reaches
            // the link handler instead of the URL span's own action; getSpans returns an array, so
            // removing spans inside the loop does not disturb it.
            spanned.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    handler.follow(link.getURL(), content);
                }
            }, spanned.getSpanStart(link), spanned.getSpanEnd(link), 0);
            spanned.removeSpan(link);
        }
        TextView view = new TextView(activity);
        view.setText(spanned);
        // setTextSize with one argument reads the value as sp.
        view.setTextSize(appState.getConfig().getFontSize());
        view.setPadding(32, 32, 32, 32);
        // Clickable spans respond to taps only with a link movement method set.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        show(null, view);
    }

    /**
     * Closing the text appearance controls after the colour theme changed restarts the activity, so
     * that every screen takes the theme.
     */
    public void close() {
        if (fragment instanceof TextAppearanceFragment && !shownTheme.equals(appState.getConfig().getColorTheme())) {
            // Clearing the field skips the removal transaction below; the overlay is still taken
            // off.
            fragment = null;
            ((Listener) activity).onRestartRequested();
        }
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
            fragment = null;
        }
        // With nothing shown, both checks fail and close does nothing.
        if (overlay != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
            overlay = null;
        }
    }

    public boolean isShowing() {
        return overlay != null;
    }
}
