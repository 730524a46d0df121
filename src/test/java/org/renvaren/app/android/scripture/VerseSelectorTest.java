/*
 * Starts in reading mode and turns on the "show-verse-selector" feature before using the toolbar
 * selectors. Toolbar child 2 opens ChapterSelector, and after a chapter is picked the same
 * fragment tag shows a grid of 3 verses. Picking position 2 there sets verse "3". Toolbar child 1
 * opens BookSelector, and three picks of position 1 end at JHN 2:5.
 */
package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ContentRunner.class)
public class VerseSelectorTest {
    @Test
    public void selectorsGoOnToVersesWithTheVerseSelector() {
        MainActivity activity = AppDriver.startReading();
        // Set before any selector opens, so the selectors show the verse step.
        activity.getConfig().getFeatures().setBoolean("show-verse-selector", true);
        ViewGroup bar = activity.findViewById(R.id.toolbar_controls);
        bar.getChildAt(2).performClick();
        pick(activity, "ChapterSelector", 0);
        // After the chapter pick the grid holds the chapter's 3 verses.
        assertEquals(3, ((GridView) AppDriver.fragment(activity, "ChapterSelector").getView()).getCount());
        pick(activity, "ChapterSelector", 2);
        assertEquals("3", activity.getAppState().getCurrentVerse());

        bar.getChildAt(1).performClick();
        pick(activity, "BookSelector", 1);
        pick(activity, "BookSelector", 1);
        pick(activity, "BookSelector", 1);
        assertEquals("JHN 2:5", activity.getAppState().getCurrentBook().getId() + " "
                + activity.getAppState().getCurrentChapter().getNumber() + ":" + activity.getAppState().getCurrentVerse());
    }

    /**
     * Passes the position as both the position and the row id, then idles so the next screen is
     * shown.
     */
    private static void pick(MainActivity activity, String tag, int position) {
        ((GridView) AppDriver.fragment(activity, tag).getView()).performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
