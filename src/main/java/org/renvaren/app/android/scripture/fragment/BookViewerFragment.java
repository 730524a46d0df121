/*
 * Shows the current book as swipeable pages, each a WebView of one chapter or introduction
 * rendered to HTML, and hosts the bottom bar, the overlay, the SFM editor and the audio controls
 * around them. buildPages fills pages with {Book, Chapter} pairs. ChapterPagerAdapter renders a
 * WebView for each position and tags it with that position, and getCurrentWebView finds the
 * visible page by that tag, so the scripts for scrolling, selection and audio highlighting reach
 * it. The hosting activity is cast to ViewerListener, ViewPager.OnPageChangeListener,
 * AudioListener, ScrollListener, BaseScriptureActivity and LinkHandler's listener interfaces, so
 * it must implement all of them. Most public methods use views built in onCreateView; reload is
 * the one that checks for a missing pager.
 */
package org.renvaren.app.android.scripture.fragment;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.renvaren.app.android.common.JsInterfaceBuilder;
import org.renvaren.app.android.common.components.ScrollListener;
import org.renvaren.app.android.common.components.TextEditor;
import org.renvaren.app.android.common.components.ViewerListener;
import org.renvaren.app.android.common.dialog.MenuDialog;
import org.renvaren.app.android.scripture.BaseScriptureActivity;
import org.renvaren.app.android.scripture.BookLoadController;
import org.renvaren.app.android.scripture.R;
import org.renvaren.app.android.scripture.ScriptureApplication;
import org.renvaren.app.android.scripture.audio.AudioListener;
import org.renvaren.app.android.scripture.audio.AudioPlayer;
import org.renvaren.app.android.scripture.audio.PlaybackState;
import org.renvaren.app.lib.common.action.Action;
import org.renvaren.app.lib.scripture.annotation.Annotation;
import org.renvaren.app.lib.scripture.annotation.AnnotationType;
import org.renvaren.app.lib.scripture.layout.PageRenderer;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.Chapter;
import org.renvaren.app.lib.scripture.model.Library;
import org.renvaren.app.lib.scripture.model.Reference;
import org.renvaren.app.lib.scripture.model.ScriptureProject;
import org.renvaren.app.lib.scripture.text.SearchMatch;
import org.renvaren.app.lib.scripture.text.VerseList;

/**
 * The book viewer: a ViewPager of the book's pages (introduction first, then its chapters; all
 * the collection's books with "book-swipe-between-books"), mirrored for right-to-left
 * collections. Each page is a WebView of the chapter rendered by PageRenderer.
 */
public class BookViewerFragment extends Fragment {
    /**
     * Marks the audio's verse, from its verse mark to the next, and scrolls to it.
     */
    private static final String HIGHLIGHT = "(function(a,p){var s=[...document.querySelectorAll('span[id^=v]')],"
            + "r=new Range();CSS.highlights.clear();if(!a)return;r.setStartBefore(a);r.setEndBefore(s[s.indexOf(a)+1]"
            + "||document.body.appendChild(new Text()));if(p>=0){var w=document.createTreeWalker(document.body,4),n,"
            + "t='',m=[];while(n=w.nextNode())if(r.intersectsNode(n)){m.push([n,t.length]);t+=n.data}var q=t.match("
            + "/[^,;:.!?]+[,;:.!?]*/g)||[],b=0;for(var i=0;i<p&&i<q.length;i++)b+=q[i].length;var e=b+(q[p]||'').length;"
            + "m.forEach(function(x){var l=x[0].data.length;if(b>=x[1]&&b<=x[1]+l)r.setStart(x[0],b-x[1]);if(e>b&&e>=x[1]"
            + "&&e<=x[1]+l)r.setEnd(x[0],e-x[1])})}window.h||(h=document.head.innerHTML+='<style>::highlight(a)"
            + "{background:#ff0}</style>');CSS.highlights.set('a',new Highlight(r));a.scrollIntoView()})"
            + "(document.getElementById('v%d'),%d)";

    /**
     * Each entry is {Book, Chapter}, and an introduction sits in the Chapter slot. Pager positions
     * index this list and the adapter reads it directly, so any rebuild must be followed by
     * notifyDataSetChanged.
     */
    private final List<Object[]> pages = new ArrayList<Object[]>();
    private ViewPager pager;
    private TextEditor editor;
    /**
     * Verse numbers the user has tapped: highlightText toggles them, refreshSelection draws them
     * and performAction turns them into annotations.
     */
    private final VerseList selection = new VerseList();
    private View layoutButton;
    private ImageButton playButton;
    private LinearLayout audioBar;
    private TextView positionView;
    /**
     * One listener serves every bar button: the layout button, the play button, and the only other
     * button added, the settings button, which opens the audio settings menu. Play while playing
     * pauses and shows the paused icon; otherwise it goes through showAudioBar(true), which
     * prepares the chapter before playing.
     */
    private final View.OnClickListener clicks = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AudioPlayer player = getApp().getAudioPlayer();
            if (view == layoutButton) {
                getListener().onLayoutButtonClicked();
            } else if (view != playButton) {
                getListener().onShowAudioSettingsMenu(view);
            } else if (player.isPlaying()) {
                player.pause();
                setAudioState(PlaybackState.PAUSED);
            } else {
                showAudioBar(true);
            }
        }
    };
    private LinearLayout overlay;
    /**
     * Mirrors whether the activity's app bar is showing, so the overlay's middle button knows
     * whether to request hide or show; onAppBarShown and onAppBarHidden keep it current.
     */
    private boolean appBarShown = true;

    /**
     * The book id travels in the arguments bundle so it survives recreation; getBookId reads it
     * back.
     */
    public static BookViewerFragment newInstance(String bookId) {
        BookViewerFragment fragment = new BookViewerFragment();
        Bundle args = new Bundle();
        args.putString("book", bookId);
        fragment.setArguments(args);
        return fragment;
    }

    public String getBookId() {
        return getArguments().getString("book");
    }

    private ScriptureApplication getApp() {
        return (ScriptureApplication) getActivity().getApplication();
    }

    private ScriptureProject getProject() {
        return getApp().getProject();
    }

    private Library getLibrary() {
        // This is the collection of the project's current book, not of the book id in the
        // arguments.
        return getProject().getLibraryForBook(getProject().getCurrentBook());
    }

    private ViewerListener getListener() {
        return (ViewerListener) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pager = new ViewPager(getActivity());
        // A generated view id lets the pager's state be saved and restored with the view
        // hierarchy.
        pager.setId(View.generateViewId());
        pager.setAdapter(new ChapterPagerAdapter());
        // The first page is built and selected before any page listener is attached, so this
        // initial selection reaches neither the title callback below nor the activity.
        showCurrentPage();
        // Told before the activity moves the current book, so a page of another book retitles the bar.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Pages hold the Book objects themselves, so an identity check detects a swipe
                // into another book, which is only possible when every book of the collection is
                // paged.
                Book book = (Book) pages.get(position)[0];
                if (book != getProject().getCurrentBook()) {
                    getListener().onBookTitleChanged(book);
                }
            }
        });
        // The activity gets every page change as well; the cast fails with a ClassCastException if
        // it does not implement the pager's listener.
        pager.addOnPageChangeListener((ViewPager.OnPageChangeListener) getActivity());
        pager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                       int oldRight, int oldBottom) {
                // Only a change of width or height counts; a move that keeps the same size is not
                // reported as a resize.
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    getListener().onViewerResized();
                }
            }
        });
        addBar();
        // Seeded from the activity, because onAppBarShown and onAppBarHidden only report later
        // changes.
        appBarShown = ((BaseScriptureActivity) getActivity()).isActionBarShown();
        addOverlay();
        return pager;
    }

    /**
     * A bar under the pages: the layout button with more than one collection, and the audio bar
     * (play or pause, position, settings).
     */
    private void addBar() {
        LinearLayout bar = new LinearLayout(getActivity());
        layoutButton = addButton(bar, R.drawable.ic_layout_two_pane);
        layoutButton.setVisibility(getProject().getLibraries().size() > 1 ? View.VISIBLE : View.GONE);
        audioBar = new LinearLayout(getActivity());
        // Icon 0 leaves the button without an image until setAudioState picks play or pause, which
        // showAudioBar(false) does at the end of addBar.
        playButton = addButton(audioBar, 0);
        positionView = new TextView(getActivity());
        audioBar.addView(positionView);
        addButton(audioBar, android.R.drawable.ic_menu_preferences);
        bar.addView(audioBar);
        ViewPager.LayoutParams params = new ViewPager.LayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        // isDecor makes the ViewPager lay the bar out along its bottom edge instead of treating it
        // as a page.
        params.isDecor = true;
        pager.addView(bar, params);
        // The application-wide audio player reports to this fragment's activity.
        getApp().getAudioPlayer().setListener((AudioListener) getActivity());
        // The bar starts shown or hidden according to the current chapter's audio, without
        // starting playback.
        showAudioBar(false);
    }

    private ImageButton addButton(ViewGroup bar, int icon) {
        ImageButton button = new ImageButton(getActivity());
        button.setImageResource(icon);
        button.setOnClickListener(clicks);
        bar.addView(button);
        return button;
    }

    /**
     * The overlay at the foot of the pages: previous page, show or hide the app bar, next page.
     */
    private void addOverlay() {
        overlay = new LinearLayout(getActivity());
        overlay.setBackgroundColor(0xCC000000);
        overlay.setVisibility(View.GONE);
        // The three labels are indexed 0 to 2: index 1 toggles the app bar, and 0 and 2 move back
        // and forward.
        String[] labels = { "\u25C0", "\u2630", "\u25B6" };
        for (int i = 0; i < labels.length; i++) {
            // Copied into a final local because the anonymous click listener can only capture a
            // final value of the loop index.
            final int button = i;
            TextView view = new TextView(getActivity());
            view.setText(labels[i]);
            view.setTextSize(24);
            view.setTextColor(Color.WHITE);
            view.setGravity(Gravity.CENTER);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (button != 1) {
                        getListener().onViewerNavigate(button == 2);
                    } else if (appBarShown) {
                        getListener().onHideAppBarRequested();
                    } else {
                        getListener().onShowAppBarRequested();
                    }
                }
            });
            // Width 0 with weight 1 for each label splits the overlay into three equal columns.
            overlay.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        ViewPager.LayoutParams params = new ViewPager.LayoutParams();
        params.isDecor = true;
        params.gravity = Gravity.BOTTOM;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        pager.addView(overlay, params);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume tells the activity the viewer is ready for its calls again.
        getListener().onFragmentReady();
    }

    /**
     * The pages, in reading order, of the current book or of every book of its collection.
     */
    private void buildPages() {
        pages.clear();
        ScriptureProject project = getProject();
        Library library = getLibrary();
        Book current = project.getCurrentBook();
        BookLoadController controller = getApp().getOrCreatePresenter();
        List<Book> books = new ArrayList<Book>();
        // With the feature and a known collection, every book of the collection is paged in
        // library order. Otherwise only the current book is paged, and with no current book there
        // are no pages at all.
        if (project.getConfig().hasFeature("book-swipe-between-books") && library != null) {
            books.addAll(library.getBooks());
        } else if (current != null) {
            books.add(current);
        }
        for (Book book : books) {
            // Each book is loaded through the presenter before its chapters are listed, so paging
            // a whole collection loads every book in it.
            controller.ensureBookLoaded(library, book);
            if (book.hasIntroduction()) {
                // The introduction page, when the book has one, precedes the book's chapters.
                pages.add(new Object[] { book, book.getIntroduction() });
            }
            for (Chapter chapter : project.getChapters(book)) {
                pages.add(new Object[] { book, chapter });
            }
        }
        if (library != null && library.isRightToLeft()) {
            // Reversed for right-to-left collections, so reading order runs from the highest
            // position down to 0.
            Collections.reverse(pages);
        }
    }

    private void showCurrentPage() {
        buildPages();
        // Notified right after the rebuild, so the pager's count matches the new list before an
        // item is selected.
        pager.getAdapter().notifyDataSetChanged();
        Book book = getProject().getCurrentBook();
        Chapter chapter = getProject().getCurrentChapter();
        for (int i = 0; i < pages.size(); i++) {
            Chapter pageChapter = (Chapter) pages.get(i)[1];
            // A page matches when its book is the current book and its chapter is the current
            // chapter object, or, when no chapter is current, when it is that book's introduction.
            // If nothing matches, the pager stays where it was.
            if (pages.get(i)[0] == book && (pageChapter == chapter || (chapter == null && pageChapter.isIntroduction()))) {
                pager.setCurrentItem(i, false);
                break;
            }
        }
    }

    /**
     * Shows the current chapter again, rendered anew.
     */
    public void reload() {
        if (pager != null) {
            showCurrentPage();
        }
    }

    private WebView getCurrentWebView() {
        // Pages are tagged with their position, so the view tagged with the current item is the
        // visible page; the result is null before onCreateView or while that page has no view.
        return pager != null ? pager.findViewWithTag(pager.getCurrentItem()) : null;
    }

    public void scrollToVerse(int verse) {
        WebView page = getCurrentWebView();
        if (page != null) {
            // Verse anchors have the id v followed by the number; a verse with no anchor only
            // raises a script error inside the page.
            page.evaluateJavascript("document.getElementById('v" + verse + "').scrollIntoView()", null);
        }
    }

    /**
     * Moves one page on or back; false at either end.
     */
    public boolean navigate(boolean forward) {
        // For example, on page 0 navigate(false) targets -1 and returns false without moving; a
        // move that is allowed is animated.
        int target = pager.getCurrentItem() + (forward ? 1 : -1);
        if (target < 0 || target >= pages.size()) {
            return false;
        }
        pager.setCurrentItem(target, true);
        return true;
    }

    private void rerender() {
        // Settings are pushed into the project before every page is rebuilt and re-rendered;
        // applySettings, applyStyles and updateFontSize all take this same path.
        getProject().updateFromSettings();
        reload();
    }

    public void applySettings() {
        rerender();
    }

    public void applyStyles() {
        rerender();
    }

    public void updateFontSize() {
        rerender();
    }

    public TextEditor getEditor() {
        return editor;
    }

    /**
     * Puts an editor of the current page's SFM lines in the pager's place.
     */
    public void startEditing() {
        // Each change refreshes the menu (Undo, Redo); pasted text goes in through the activity.
        editor = new TextEditor(getActivity()) {
            @Override
            public void afterTextChanged(Editable text) {
                super.afterTextChanged(text);
                // The check skips the menu refresh when the fragment is no longer attached, since
                // getActivity() is then null.
                if (getActivity() != null) {
                    getListener().onMenuRefreshRequested();
                }
            }

            @Override
            public boolean onTextContextMenuItem(int id) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // Only a paste with something on the clipboard is taken over; other menu items,
                // and a paste with an empty clipboard, keep the editor's own handling. The first
                // clip item, coerced to text, goes to the activity instead of being inserted here,
                // and returning true marks the item handled.
                if (id != android.R.id.paste || !clipboard.hasPrimaryClip()) {
                    return super.onTextContextMenuItem(id);
                }
                ((LinkHandler.TextListener) getActivity()).onInsertText(
                        clipboard.getPrimaryClip().getItemAt(0).coerceToText(getActivity()).toString());
                return true;
            }
        };
        editor.setGravity(Gravity.TOP);
        // The chapter's lines are joined with newlines into one text; stopEditing splits on the
        // same separator to get them back.
        editor.setInitialText(TextUtils.join("\n", ((Chapter) pages.get(pager.getCurrentItem())[1]).getLines()));
        // The pager is hidden and the editor is added to the pager's parent at full size, so the
        // editor takes the same area.
        pager.setVisibility(View.GONE);
        ((ViewGroup) pager.getParent()).addView(editor, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * The edited lines replace the chapter's own list (an introduction shares it with the book's
     * header), the book is written to the editor folder and the page is shown rendered.
     */
    public void stopEditing() {
        if (editor != null) {
            Object[] page = pages.get(pager.getCurrentItem());
            Chapter chapter = (Chapter) page[1];
            List<String> lines = chapter.getLines();
            // The list is edited in place instead of being replaced, so every holder of this list
            // sees the new lines.
            lines.clear();
            // A limit of -1 keeps trailing empty strings, so text ending in a newline keeps its
            // empty last line: two lines plus a trailing newline give three entries.
            Collections.addAll(lines, editor.getText().toString().split("\n", -1));
            chapter.setLines(lines);
            getApp().getOrCreatePresenter().exportBook((Book) page[0]);
            ((ViewGroup) editor.getParent()).removeView(editor);
            // A null editor marks editing as over, so insertText and any further stopEditing call
            // do nothing.
            editor = null;
            pager.setVisibility(View.VISIBLE);
            reload();
        }
    }

    public void insertMarker(String text, boolean newParagraph) {
        insertText(text, newParagraph);
    }

    /**
     * A new paragraph starts on a line of its own.
     */
    public void insertText(String text, boolean newParagraph) {
        if (editor != null) {
            // getSelectionStart returns -1 when there is no cursor, and Math.max then places the
            // text at the start instead.
            editor.getText().insert(Math.max(0, editor.getSelectionStart()), newParagraph ? "\n" + text : text);
        }
    }

    /**
     * Prepares the current chapter; the audio bar shows when audio is on and the chapter has audio.
     */
    public void setAudioState(PlaybackState state) {
        Chapter chapter = getProject().getCurrentChapter();
        // The player is prepared for the current chapter on every state change, including a pause.
        getApp().getAudioPlayer().prepare(getProject().getCurrentBook(), chapter);
        // The bar is visible only when the player is on, a chapter is current and that chapter has
        // audio; with no current chapter, for example, the bar hides.
        audioBar.setVisibility(getApp().getAudioPlayer().isOn() && chapter != null && chapter.hasAudio()
                ? View.VISIBLE : View.GONE);
        // PLAYING shows the pause icon; every other state, PAUSED and STOPPED included, shows
        // play.
        playButton.setImageResource(state == PlaybackState.PLAYING ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play);
    }

    public void showAudioBar(boolean play) {
        // The controls are reset to stopped before any playback. scrollToPosition(0) then shows
        // 0:00 and sets the button from the player's own state.
        setAudioState(PlaybackState.STOPPED);
        if (play) {
            getApp().getAudioPlayer().play();
        }
        scrollToPosition(0);
    }

    public void hideAudioBar() {
        audioBar.setVisibility(View.GONE);
    }

    public void resetAudio() {
        // Stops the player, then redraws the bar at 0:00 from the player's new state.
        getApp().getAudioPlayer().stopPlayback();
        scrollToPosition(0);
    }

    public void onPageReadyForAudio() {
        // Marks the player's current verse on the visible page, since a freshly rendered page has
        // no highlight of its own.
        highlightVerse(getApp().getAudioPlayer().getVerse());
    }

    public void highlightVerse(int verse) {
        WebView page = getCurrentWebView();
        if (page != null) {
            // With "audio-highlight-phrase" only the phrase playing is marked, else the whole verse.
            int phrase = getProject().getConfig().hasFeature("audio-highlight-phrase")
                    ? getApp().getAudioPlayer().getPhrase() : -1;
            // The verse number and the phrase index fill the two %d slots of HIGHLIGHT. An index
            // of 0 or more narrows the mark to that phrase within the verse, where phrases end
            // after punctuation, while -1 marks the whole verse.
            page.evaluateJavascript(String.format(HIGHLIGHT, verse, phrase), null);
        }
    }

    /**
     * Shows the audio's position (milliseconds) and state.
     */
    public void scrollToPosition(int position) {
        // Milliseconds become minutes and zero-padded seconds: 75000 gives 1:15 and 3599000 gives
        // 59:59. Minutes are not wrapped into hours.
        positionView.setText(String.format("%d:%02d", position / 60000, position / 1000 % 60));
        // Each position update also refreshes the bar's visibility and icon from the player.
        setAudioState(getApp().getAudioPlayer().getPlaybackState());
    }

    public void closeOverlays() {
        if (overlay != null) {
            overlay.setVisibility(View.GONE);
        }
    }

    public void toggleOverlay() {
        if (overlay != null) {
            // Flips between shown and hidden; before addOverlay has run there is nothing to
            // toggle.
            overlay.setVisibility(overlay.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    public void onAppBarHidden() {
        appBarShown = false;
    }

    public void onAppBarShown() {
        appBarShown = true;
    }

    /**
     * The app bar was shown or hidden from the viewer, so the overlay that asked for it closes.
     */
    public void updateLayoutForAppBar() {
        closeOverlays();
    }

    public void clearSelection() {
        selection.clear();
        refreshSelection();
    }

    public void closeSelectionMenu() {
        // Finds the menu under the "Selection" tag that highlightText uses when it shows the menu.
        Fragment menu = getFragmentManager().findFragmentByTag("Selection");
        if (menu != null) {
            ((MenuDialog) menu).dismiss();
        }
    }

    public void refreshSelection() {
        WebView page = getCurrentWebView();
        if (page != null) {
            String css = "";
            for (Integer verse : selection) {
                // Each selected verse adds a selector for the .v element right after its anchor,
                // so verses 3 and 5 give #v3+.v,#v5+.v,x{background:#9cf}. The trailing x closes
                // the comma-ended list, and with no selection it is the only selector.
                css += "#v" + verse + "+.v,";
            }
            // Replaces the whole text of the page's element with id sel, so each call drops the
            // earlier selection styles.
            page.evaluateJavascript("document.getElementById('sel').textContent='" + css + "x{background:#9cf}'", null);
        }
    }

    public void performAction(Action action) {
        Book book = getProject().getCurrentBook();
        Chapter chapter = getProject().getCurrentChapter();
        // A note goes to the activity with the whole selection; bookmarks and highlights are
        // created here, one annotation per selected verse.
        if (action.getName().equals("note")) {
            ((LinkHandler.AnnotationListener) getActivity()).onAddNote(getLibrary(), book, chapter, selection);
        } else {
            BookLoadController controller = getApp().getOrCreatePresenter();
            for (Integer verse : selection) {
                // The upper-cased action name must name an AnnotationType, so bookmark becomes
                // BOOKMARK; each annotation gets empty text and the current time.
                controller.getAnnotations().add(new Annotation(AnnotationType.valueOf(action.getName().toUpperCase()),
                        new Reference(getLibrary().getId(), book.getId(), chapter.getNumber(), verse.toString()), "",
                        System.currentTimeMillis()));
            }
            // Saved once after the loop, then every page is re-rendered so the new marks show.
            controller.saveAnnotations();
            reload();
        }
        selection.clear();
    }

    public void onBookmarkSelected() {
        performAction(new Action("bookmark"));
    }

    public void onHighlightSelected() {
        performAction(new Action("highlight"));
    }

    public void highlightText(String text) {
        // The verse is the run of digits at the start of the text, so "12 In the beginning" gives
        // 12.
        Integer verse = Integer.valueOf(text.split("\\D")[0]);
        // Tapping a verse that is already selected removes it; tapping any other verse adds it.
        if (!selection.remove(verse)) {
            selection.add(verse);
        }
        refreshSelection();
        if (!selection.isEmpty()) {
            // The labels go to MenuDialog with the ids 201 and 202, and the menu is shown only
            // while at least one verse is selected.
            MenuDialog.newInstance(new String[] { "Bookmark", "Highlight" }, new int[] { 201, 202 })
                    .show(getFragmentManager(), "Selection");
        }
    }

    public void showSearchMatch(SearchMatch match, String keywords) {
        scrollToVerse(match.getReference().getVerseNumber());
    }

    /**
     * The viewer's own popup is its overlay.
     */
    public void closePopup() {
        closeOverlays();
    }

    public boolean isPopupShowing() {
        // Counts as showing only once the overlay exists and is visible.
        return overlay != null && overlay.getVisibility() == View.VISIBLE;
    }

    private class ChapterPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE for every page makes notifyDataSetChanged destroy and recreate each
            // page, which is how reload re-renders.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The object that instantiateItem returns for a page is the WebView itself.
            return view == object;
        }

        @SuppressLint({ "SetJavaScriptEnabled", "ClickableViewAccessibility" })
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Book book = (Book) pages.get(position)[0];
            Chapter chapter = (Chapter) pages.get(position)[1];
            Library library = getProject().getLibraryForBook(book);
            PageRenderer renderer = getApp().getOrCreatePresenter().createPageRenderer();
            WebView page = new WebView(getActivity());
            page.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view, int x, int y, int oldX, int oldY) {
                    ((ScrollListener) getActivity()).onViewerScrolled();
                }
            });
            page.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Fires after every load, including each re-render that reload causes.
                    getListener().onPageLoaded();
                }
            });
            // getCurrentWebView looks pages up by this position tag.
            page.setTag(position);
            page.getSettings().setJavaScriptEnabled(true);
            // Scripts in the page reach a LinkHandler for this page's own collection under the
            // name JsInterfaceBuilder.NAME.
            page.addJavascriptInterface(getApp().createJsInterfaceBuilder().create(
                    new LinkHandler(getActivity(), library)), JsInterfaceBuilder.NAME);
            final GestureDetector detector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    getListener().onDoubleTap();
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    getListener().onSingleTap();
                    return true;
                }
            });
            page.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // The detector only watches the events; returning false leaves each event to
                    // the WebView for scrolling and text handling.
                    detector.onTouchEvent(event);
                    return false;
                }
            });
            page.loadDataWithBaseURL("file:///android_asset/", renderer.renderPage(library, book, chapter),
                    "text/html", "utf-8", null);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // A removed page is discarded, and coming back to it renders it again.
            container.removeView((View) object);
        }
    }
}
