/*
 * Tests reading the assets-reading content: pager pages across every book, the toolbar's book and
 * chapter selectors, an immersive media book, and back handling. activity is started anew for each
 * test instance and replaced when a test restarts the app. The helper shown() gives the current
 * book id and chapter number, then the label of the toolbar's first title widget. The helpers
 * pick, touch and back each idle the main looper, so later checks see the settled UI.
 */
package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.lib.scripture.model.Book;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(ContentRunner.class)
@ContentRunner.Assets("src/test/assets-reading")
public class ReadingTest {
    /**
     * Not final, because tests restart the app and keep the new activity.
     */
    private MainActivity activity = AppDriver.start();

    private ViewPager pager() {
        return (ViewPager) AppDriver.fragment(activity, "BookViewer").getView();
    }

    private View widget(int child) {
        // The second child of the toolbar controls holds the title widgets. Child 0 shows the book
        // and chapter and opens the book selector; child 1 opens the chapter grid.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.toolbar_controls)).getChildAt(1)).getChildAt(child);
    }

    private String shown() {
        Book book = activity.getAppState().getCurrentBook();
        // For example "A1 Alpha ١" is book A, chapter 1, labelled with the Arabic-Indic digit one.
        return book.getId() + book.getCurrentChapterNumber() + " " + ((TextView) widget(0)).getText();
    }

    private void pick(String selector, int item) {
        ((GridView) AppDriver.fragment(activity, selector).getView()).performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(long... times) {
        for (int i = 0; i < times.length; i++) {
            pager().findViewWithTag(pager().getCurrentItem())
                    .dispatchTouchEvent(MotionEvent.obtain(times[i], times[i], i % 2, 1, 1, 0));
        }
        // Idling for a second lets delayed tap handling run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private int back() {
        // Back is sent as a down and an up. The method returns the fragment back stack count after
        // both.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().getBackStackEntryCount();
    }

    @Test
    public void mirroredPagesOfAllBooksAndChapterGridSavePosition() {
        assertEquals("A1 Alpha ١", shown());
        pager().setCurrentItem(5);
        assertEquals("A2 Alpha ٢", shown());
        // The chapter shown is saved in the "chapter" preference and recorded as the newest
        // history entry.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt("chapter", 0));
        assertEquals(2, activity.getReaderState().getHistory().getReferences().get(0).getChapter());
        assertTrue(AppDriver.pageHtml(activity).contains("glossary('Two')\">Two</a> <span>"));
        pager().setCurrentItem(7);
        // Chapter 0 is the introduction, labelled "i".
        assertEquals("A0 Alpha i", shown());
        assertTrue(AppDriver.pageHtml(activity).contains("Alpha intro."));
        widget(1).performClick();
        // Chapter grid item 1 opens chapter 1.
        pick("ChapterSelector", 1);
        assertEquals("A1 Alpha ١", shown());
        pager().setCurrentItem(4);
        assertEquals("B2 B ٢", shown());
        // Restarting opens the position saved before.
        activity = AppDriver.start();
        assertEquals("B2 B ٢", shown());
    }

    @Test
    public void bookOpensFirstNonEmptyChapterOrIntroduction() {
        // Index 0 is unused. Book 1 opens at chapter 2, book 2 at its introduction, and book D
        // (index 3) has no content, so C stays shown and an alert appears.
        String[] opened = { "", "B2 B ٢", "C0 C i", "C0 C i" };
        for (int book = 1; book < 4; book++) {
            widget(0).performClick();
            pick("BookSelector", book);
            assertEquals(opened[book], shown());
        }
        assertEquals("No content found in book 'D'", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        widget(0).performClick();
        pick("BookSelector", 0);
        pick("BookSelector", 2);
        assertNull(AppDriver.fragment(activity, "BookSelector"));
        assertEquals("A2 Alpha ٢", shown());
    }

    @Test
    public void immersiveMediaBookAndDoubleTap() {
        // commit writes synchronously, so the restart sees book M.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("book", "M").commit();
        activity = AppDriver.start();
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(0xFF000000, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        // A single tap shows the overlay, and back hides it again.
        touch(0, 50);
        ViewGroup overlay = (ViewGroup) pager().getChildAt(1);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, overlay.getVisibility());
        touch(1000, 1050);
        // The overlay's second child shows the action bar and hides the overlay.
        overlay.getChildAt(1).performClick();
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, overlay.getVisibility());
        // Two taps 100 ms apart count as a double tap and hide the action bar again.
        touch(2000, 2050, 2150, 2200);
        assertFalse(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void backOrderAndSwallowedBack() throws Exception {
        widget(0).performClick();
        pick("BookSelector", 1);
        assertEquals(1, back());
        assertNull(AppDriver.fragment(activity, "BookSelector"));
        // Waits more than a second before the next back.
        Thread.sleep(1100);
        assertEquals(0, back());
        activity.onActivityResult(900, 0, null);
        assertTrue(activity.isFinishing());
    }
}
