/*
 * Tests a song book: after Contents and book index 3, the Songs list shows "2 Evening song" before
 * "1 Morning song". Clicking the first row opens chapter 2 in the viewer, and Home returns to the
 * two-row list.
 */
package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(ContentRunner.class)
public class SongsTest {
    @Test
    public void songBookListsSongsAndOpensThemInTheViewer() {
        MainActivity activity = AppDriver.start();
        AppDriver.click(activity, "Contents", 0);
        activity.onBookSelected(3);
        assertEquals(Arrays.asList("2 Evening song", "1 Morning song"), AppDriver.rows(activity, "Songs"));

        AppDriver.click(activity, "Songs", 0);
        // The first row is song 2, so the chapter opened is 2, not 1.
        assertEquals(2, activity.getAppState().getCurrentChapter().getNumber());
        assertTrue(AppDriver.pageHtml(activity).contains("The day is done"));

        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(2, AppDriver.rows(activity, "Songs").size());
    }
}
