/*
 * Tests the chapter editor with the assets-tools content, then checks that SfmConverter reproduces
 * the lines it read. The editor test opens the editor from the toolbar's edit action and adds a
 * paragraph with undo and redo. It then saves with Done and checks the page both immediately and
 * after a reload. The main looper is idled after each action whose UI changes are posted rather
 * than applied at once.
 */
package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.Button;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.components.TextEditor;
import org.renvaren.app.android.scripture.fragment.BookViewerFragment;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.parsers.sfm.SfmConverter;

@RunWith(ContentRunner.class)
@ContentRunner.Assets("src/test/assets-tools")
public class EditorTest {
    @Test
    public void editedChapterIsShownWrittenAndLoadedAtNextStart() {
        MainActivity activity = AppDriver.start();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        AppDriver.drawer(activity, 360);
        // The edit action is hidden while the drawer is open and appears once back closes it.
        assertFalse(menu.findItem(R.id.menu_edit).isVisible());
        activity.onBackPressed();
        // Idling the looper lets the posted menu update run before visibility is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.findItem(R.id.menu_edit).isVisible());
        menu.performIdentifierAction(R.id.menu_edit, 0);
        shadowOf(Looper.getMainLooper()).idle();
        TextEditor editor = ((BookViewerFragment) AppDriver.fragment(activity, "BookViewer")).getEditor();
        // The editor holds the chapter's SFM lines joined by newlines.
        assertEquals("\\p\n\\v 1 In the beginning.", editor.getText().toString());
        assertEquals("Genesis 1", ((TextView) activity.findViewById(R.id.txtTitle)).getText().toString());
        assertFalse(menu.findItem(R.id.menu_undo).isVisible());
        assertNotNull(((Button) activity.findViewById(R.id.btnDone)).getCompoundDrawables()[0]);

        // The cursor is moved to the end so the paragraph marker is appended after the last verse.
        editor.setSelection(editor.length());
        menu.performIdentifierAction(R.id.menu_add_paragraph, 0);
        editor.append("Amen");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.findItem(R.id.menu_undo).isVisible());
        menu.performIdentifierAction(R.id.menu_undo, 0);
        // Undo removes only the typed "Amen", leaving the newline and paragraph marker that the
        // add-paragraph action inserted.
        assertTrue(editor.getText().toString().endsWith("\n\\p "));
        menu.performIdentifierAction(R.id.menu_redo, 0);
        // Redo brings "Amen" back before Done saves; leaving the editor removes the Done button.
        activity.findViewById(R.id.btnDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppDriver.pageHtml(activity).contains("<p class=\"p\">Amen</p>"));
        assertNull(activity.findViewById(R.id.btnDone));

        activity.finish();
        // Marking the app unloaded makes the next start read the content again, so the paragraph
        // can only come from what was saved.
        activity.getApp().setLoaded(false);
        assertTrue(AppDriver.pageHtml(AppDriver.start()).contains("<p class=\"p\">Amen</p>"));
    }

    @Test
    public void sfmConverterWritesWhatItRead() {
        Book book = new Book("GEN", "");
        // The \ip line belongs before chapter 1, so it becomes the introduction, and chapter 1
        // holds only the \p line.
        new SfmConverter(null).readBook(Arrays.asList("\\id GEN", "\\ip Intro", "\\c 1", "\\p", "\\c 2", "\\v 1 A"), book);
        assertEquals("[\\p]", book.getChapter(1).getLines().toString());
        assertTrue(book.hasIntroduction());
        // Writing the book back gives the same six lines in the same order.
        assertEquals(Arrays.asList("\\id GEN", "\\ip Intro", "\\c 1", "\\p", "\\c 2", "\\v 1 A"), new SfmConverter(null).writeBook(book));
    }
}
