package org.renvaren.app.android.scripture.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.renvaren.app.android.common.components.TextEditor;
import org.renvaren.app.android.common.components.ViewerListener;
import org.renvaren.app.android.scripture.BaseScriptureActivity;
import org.renvaren.app.android.scripture.BookLoadController;
import org.renvaren.app.android.scripture.ScriptureApplication;
import org.renvaren.app.android.scripture.audio.PlaybackState;
import org.renvaren.app.lib.common.action.Action;
import org.renvaren.app.lib.scripture.layout.PageRenderer;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.Chapter;
import org.renvaren.app.lib.scripture.model.Library;
import org.renvaren.app.lib.scripture.model.ScriptureProject;
import org.renvaren.app.lib.scripture.text.SearchMatch;

/**
 * The book viewer: a ViewPager of the book's pages (introduction first, then its chapters; all
 * the collection's books with "book-swipe-between-books"), mirrored for right-to-left
 * collections. Each page is a WebView of the chapter rendered by PageRenderer.
 */
public class BookViewerFragment extends Fragment {
    private final List<Object[]> pages = new ArrayList<Object[]>();
    private ViewPager pager;
    private TextEditor editor;
    private LinearLayout overlay;
    private boolean appBarShown = true;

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
        return getProject().getLibraryForBook(getProject().getCurrentBook());
    }

    private ViewerListener getListener() {
        return (ViewerListener) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pager = new ViewPager(getActivity());
        pager.setId(View.generateViewId());
        pager.setAdapter(new ChapterPagerAdapter());
        showCurrentPage();
        pager.addOnPageChangeListener((ViewPager.OnPageChangeListener) getActivity());
        appBarShown = ((BaseScriptureActivity) getActivity()).isActionBarShown();
        addOverlay();
        return pager;
    }

    /**
     * The overlay at the foot of the pages: previous page, show or hide the app bar, next page.
     */
    private void addOverlay() {
        overlay = new LinearLayout(getActivity());
        overlay.setBackgroundColor(0xCC000000);
        overlay.setVisibility(View.GONE);
        String[] labels = { "\u25C0", "\u2630", "\u25B6" };
        for (int i = 0; i < labels.length; i++) {
            final int button = i;
            TextView view = new TextView(getActivity());
            view.setText(labels[i]);
            view.setTextSize(24);
            view.setTextColor(0xFFFFFFFF);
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
        if (project.getConfig().hasFeature("book-swipe-between-books") && library != null) {
            books.addAll(library.getBooks());
        } else if (current != null) {
            books.add(current);
        }
        for (Book book : books) {
            controller.ensureBookLoaded(library, book);
            if (book.hasIntroduction()) {
                pages.add(new Object[] { book, book.getIntroduction() });
            }
            for (Chapter chapter : project.getChapters(book)) {
                pages.add(new Object[] { book, chapter });
            }
        }
        if (library != null && library.isRightToLeft()) {
            Collections.reverse(pages);
        }
    }

    private void showCurrentPage() {
        buildPages();
        pager.getAdapter().notifyDataSetChanged();
        Book book = getProject().getCurrentBook();
        Chapter chapter = getProject().getCurrentChapter();
        for (int i = 0; i < pages.size(); i++) {
            Chapter pageChapter = (Chapter) pages.get(i)[1];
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
        return pager != null ? (WebView) pager.findViewWithTag(pager.getCurrentItem()) : null;
    }

    public void scrollToVerse(int verse) {
        WebView page = getCurrentWebView();
        if (page != null) {
            page.evaluateJavascript("document.getElementById('v" + verse + "').scrollIntoView()", null);
        }
    }

    /**
     * Moves one page on or back; false at either end.
     */
    public boolean navigate(boolean forward) {
        int target = pager.getCurrentItem() + (forward ? 1 : -1);
        if (target < 0 || target >= pages.size()) {
            return false;
        }
        pager.setCurrentItem(target, true);
        return true;
    }

    private void rerender() {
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

    public void startEditing() {
    }

    public void stopEditing() {
    }

    public void insertMarker(String text, boolean newParagraph) {
    }

    public void insertText(String text, boolean newParagraph) {
    }

    public void setAudioState(PlaybackState state) {
    }

    public void showAudioBar(boolean play) {
    }

    public void hideAudioBar() {
    }

    public void resetAudio() {
    }

    public void onPageReadyForAudio() {
    }

    public void highlightVerse(int verse) {
    }

    public void scrollToPosition(int position) {
    }

    public void closeOverlays() {
        if (overlay != null) {
            overlay.setVisibility(View.GONE);
        }
    }

    public void toggleOverlay() {
        if (overlay != null) {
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
    }

    public void closeSelectionMenu() {
    }

    public void refreshSelection() {
    }

    public void performAction(Action action) {
    }

    public void onOptionOneSelected() {
    }

    public void onOptionTwoSelected() {
    }

    public void highlightText(String text) {
    }

    public void showSearchMatch(SearchMatch match, String keywords) {
    }

    public void closePopup() {
    }

    public boolean isPopupShowing() {
        return false;
    }

    private class ChapterPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @SuppressLint({ "SetJavaScriptEnabled", "ClickableViewAccessibility" })
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Book book = (Book) pages.get(position)[0];
            Chapter chapter = (Chapter) pages.get(position)[1];
            Library library = getProject().getLibraryForBook(book);
            PageRenderer renderer = getApp().getOrCreatePresenter().createLayoutInfo();
            WebView page = new WebView(getActivity());
            page.setTag(position);
            page.getSettings().setJavaScriptEnabled(true);
            page.addJavascriptInterface(getApp().createJsInterfaceBuilder().create(
                    new LinkHandler(getActivity(), library)), "App");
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
            container.removeView((View) object);
        }
    }
}
