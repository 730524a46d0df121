/*
 * Tests the reading history shown in the drawer, and the XML round trip through HistoryWriter and
 * HistoryReader. setHistory(null) on the project makes the next read of the history reload it from
 * storage, so the tests use it to check what was saved. A truncated history file must load as an
 * empty history.
 */
package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenuItem;

import org.renvaren.app.lib.scripture.history.History;
import org.renvaren.app.lib.scripture.history.HistoryReader;
import org.renvaren.app.lib.scripture.history.HistoryWriter;
import org.renvaren.app.lib.scripture.model.Reference;

@RunWith(ContentRunner.class)
public class HistoryTest {
    @Test
    public void visitedReferencesAreListedOpenedKeptAndCleared() {
        MainActivity activity = AppDriver.start();
        AppDriver.click(activity, "Contents", 0);
        // Moving the pager to page 1 shows Genesis 2, which adds another history entry.
        activity.onPageSelected(1);
        AppDriver.drawer(activity, 100);
        AppDriver.click(activity, "Contents", 1);
        AppDriver.click(activity, "Contents", 0);
        AppDriver.drawer(activity, 103);
        // The newest reference comes first.
        assertEquals(Arrays.asList("John 1:5", "Genesis 2", "Genesis 1"), AppDriver.rows(activity, "History"));
        AppDriver.click(activity, "History", 1);
        // History row 1 (Genesis 2) opens chapter 2.
        assertEquals(2, activity.getAppState().getCurrentChapter().getNumber());

        activity.getApp().getProject().setHistory(null);
        AppDriver.drawer(activity, 103);
        // Opening that entry added it at the top. The reloaded list keeps all four entries, so
        // opening from history was saved too.
        assertEquals(Arrays.asList("Genesis 2", "John 1:5", "Genesis 2", "Genesis 1"), AppDriver.rows(activity, "History"));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_clear_history));
        assertTrue(AppDriver.rows(activity, "History").isEmpty());
        activity.getApp().getProject().setHistory(null);
        // After clearing, even a reload from storage is empty.
        assertTrue(activity.getReaderState().getHistory().getReferences().isEmpty());
    }

    @Test
    public void writerAndReaderKeepTheReferencesAndABrokenFileLeavesNone() throws Exception {
        History history = new History();
        history.add(new Reference("C01", "GEN", 1, ""));
        // The quote, ampersand and less-than sign in the library id check that the writer escapes
        // XML and the reader unescapes it.
        history.add(new Reference("C\"&<", "JHN", 2, "5-6"));
        History read = new History();
        HistoryReader reader = new HistoryReader();
        reader.setHistory(read);
        reader.setInputStream(new ByteArrayInputStream(new HistoryWriter().write(history).getBytes(StandardCharsets.UTF_8)));
        reader.parse();
        String text = "";
        for (Reference reference : read.getReferences()) {
            text += reference.getLibraryId() + " " + reference.getBookId() + " " + reference.getChapter() + ":" + reference.getVerse() + ";";
        }
        // References are read newest first, and the empty verse comes back as an empty string
        // after the colon.
        assertEquals("C\"&< JHN 2:5-6;C01 GEN 1:;", text);

        MainActivity activity = AppDriver.start();
        File file = new File(activity.getFilesDir(), "history/history.xml");
        file.getParentFile().mkdirs();
        // This is a truncated XML document; reloading it gives an empty history.
        Files.write(file.toPath(), "<history><reference book=".getBytes(StandardCharsets.UTF_8));
        activity.getApp().getProject().setHistory(null);
        assertTrue(activity.getReaderState().getHistory().getReferences().isEmpty());
    }
}
