package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(ContentRunner.class)
public class HistoryTest {
    @Test
    public void visitedReferencesAreListedOpenedKeptAndCleared() {
        MainActivity activity = AppDriver.start();
        AppDriver.click(activity, "Contents", 0);
        activity.onPageSelected(1);
        AppDriver.drawer(activity, 100);
        AppDriver.click(activity, "Contents", 1);
        AppDriver.click(activity, "Contents", 0);
        AppDriver.drawer(activity, 103);
        assertEquals(Arrays.asList("John 1:5", "Genesis 2", "Genesis 1"), AppDriver.rows(activity, "History"));
        AppDriver.click(activity, "History", 1);
        assertEquals(2, activity.getAppState().getCurrentChapter().getNumber());

        activity.getApp().getProject().setHistory(null);
        AppDriver.drawer(activity, 103);
        assertEquals(Arrays.asList("Genesis 2", "John 1:5", "Genesis 2", "Genesis 1"), AppDriver.rows(activity, "History"));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_clear_history));
        assertTrue(AppDriver.rows(activity, "History").isEmpty());
        activity.getApp().getProject().setHistory(null);
        assertTrue(activity.getReaderState().getHistory().getReferences().isEmpty());
    }
}
