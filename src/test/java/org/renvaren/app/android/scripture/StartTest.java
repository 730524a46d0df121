/*
 * With the plain assets, checks that launch loads the app and shows BookViewer at GEN chapter 1.
 * The page HTML must hold the first verse and its heading but not "The seventh day". Every toolbar
 * control must align its text to the start and centre it vertically. A second test narrows the
 * screen to 60dp, and the book title in toolbar child 1 then shrinks to "...".
 */
package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

@RunWith(ContentRunner.class)
@ContentRunner.Assets("src/test/assets-plain")
public class StartTest {
    @Test
    public void startShowsFirstChapterOfFirstBook() {
        MainActivity activity = AppDriver.start();
        assertTrue(activity.isAppLoaded());
        assertNotNull(AppDriver.fragment(activity, "BookViewer"));
        assertEquals("GEN", activity.getAppState().getCurrentBook().getId());
        assertEquals(1, activity.getAppState().getCurrentChapter().getNumber());
        String html = AppDriver.pageHtml(activity);
        // The page HTML is the failure message, so a miss prints what was rendered.
        assertTrue(html, html.contains("In the beginning God made the heavens and the earth."));
        assertTrue(html.contains("<h4 class=\"s\">The beginning</h4>"));
        assertFalse(html.contains("The seventh day"));
        ViewGroup bar = activity.findViewById(R.id.toolbar_controls);
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Each child is cast to TextView, so any other view in the bar fails the test.
            assertEquals(Gravity.START | Gravity.CENTER_VERTICAL, ((TextView) bar.getChildAt(i)).getGravity());
        }
    }

    @Test
    @Config(qualifiers = "w60dp")
    public void bookTitleWiderThanTheBarShrinksToTheEllipsis() {
        ViewGroup bar = AppDriver.start().findViewById(R.id.toolbar_controls);
        assertEquals("...", ((TextView) bar.getChildAt(1)).getText().toString());
    }
}
