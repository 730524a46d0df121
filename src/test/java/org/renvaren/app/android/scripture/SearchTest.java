/*
 * Robolectric tests that search verses through the Search screen after choosing drawer item 101.
 * The search helper types the words into the screen's field and presses the view next to it. It
 * then drains the main looper and reads the app state's results back as "BOOK chapter:verse;"
 * text. The first test covers a blank query, a two-hit query with its title and highlight, opening
 * a hit, and a query with no hits. The second test covers how words match.
 */
package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.lib.scripture.model.SearchResult;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(ContentRunner.class)
public class SearchTest {
    @Test
    public void searchListsMatchingVersesAndOpensOne() {
        MainActivity activity = AppDriver.start();
        activity.onNavigationItemSelected(activity.navigationDrawer.getMenu().findItem(101));
        // A query of only a space finds nothing and leaves the search summary null, unlike the
        // later queries, which set the title.
        assertEquals("", search(activity, " "));
        assertNull(activity.getAppState().getSearchSummary());

        assertEquals("GEN 1:1;JHN 1:1;", search(activity, "beginning"));
        // The title joins the query and the number of hits in parentheses.
        assertEquals("beginning (2)", title(activity));
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.list)).getChildAt(0);
        // Position 1 is the second hit, JHN 1:1, following the order asserted above.
        Spanned row = (Spanned) ((TextView) list.getAdapter().getView(1, null, list)).getText();
        assertEquals("John 1:1\nIn the beginning was the Word.", row.toString());
        // Exactly one background-colour span marks the matched word in the row.
        BackgroundColorSpan[] marks = row.getSpans(0, row.length(), BackgroundColorSpan.class);
        assertEquals(1, marks.length);
        assertEquals("beginning", row.subSequence(row.getSpanStart(marks[0]), row.getSpanEnd(marks[0])).toString());

        // Clicking the hit moves the app state to that book, chapter and verse and shows
        // BookViewer.
        list.performItemClick(null, 1, 0);
        assertTrue(AppDriver.fragment(activity, "BookViewer").isVisible());
        assertEquals("JHN 1:1", activity.getAppState().getCurrentBook().getId() + " "
                + activity.getAppState().getCurrentChapter().getNumber() + ":" + activity.getAppState().getCurrentVerse());

        // The search menu item brings the Search screen back so another query can run.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
        assertEquals("", search(activity, "nowhere"));
        assertEquals("nowhere (0)", title(activity));
    }

    @Test
    public void verseMatchesWhenItHoldsEveryWholeWordInAnyCase() {
        MainActivity activity = AppDriver.start();
        activity.onNavigationItemSelected(activity.navigationDrawer.getMenu().findItem(101));
        assertEquals("GEN 1:3;JHN 1:5;", search(activity, "LIGHT"));
        // Every word must occur, so adding "the" drops GEN 1:3, which "LIGHT" alone matched.
        assertEquals("JHN 1:5;", search(activity, "the light"));
        // A word must match whole, so "ever" finds nothing.
        assertEquals("", search(activity, "ever"));
        assertEquals("JHN 2:11;", search(activity, "disciples"));
        assertEquals("GEN 3:1;", search(activity, "garden food"));
        assertEquals("", search(activity, "sky"));
    }

    private static String title(MainActivity activity) {
        return ((TextView) ((ViewGroup) activity.findViewById(R.id.toolbar_controls)).getChildAt(0)).getText().toString();
    }

    /**
     * Expects the Search root's first child to be a row holding the text field at 0 and the button
     * at 1.
     */
    private static String search(MainActivity activity, String words) {
        ViewGroup row = (ViewGroup) ((ViewGroup) AppDriver.fragment(activity, "Search").getView()).getChildAt(0);
        ((EditText) row.getChildAt(0)).setText(words);
        row.getChildAt(1).performClick();
        // Idling lets posted search work finish before the results are read.
        shadowOf(Looper.getMainLooper()).idle();
        String found = "";
        for (SearchResult result : activity.getAppState().getSearchResults()) {
            found += result.getReference().getBookId() + " " + result.getReference().getChapter() + ":"
                    + result.getReference().getVerse() + ";";
        }
        // The text is empty when there are no results, and otherwise ends with a semicolon.
        return found;
    }
}
