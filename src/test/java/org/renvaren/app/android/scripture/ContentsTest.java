/*
 * Tests the contents menu in the navigation drawer against the default content. Each test starts a
 * fresh activity through AppDriver and clicks rows of the "Contents" fragment by index. It then
 * checks which menu is shown, the current verse and page text, the drawer indicator and whether a
 * book is still pending. Menu ids "main" and "john" identify the root menu and the John submenu.
 */
package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenuItem;

import org.renvaren.app.android.scripture.fragment.ContentsFragment;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.contents.ContentsNavigation;
import org.renvaren.app.lib.scripture.model.Reference;

@RunWith(ContentRunner.class)
public class ContentsTest {
    /**
     * Returns the id of the menu the contents fragment is currently showing.
     */
    private static String menuId(MainActivity activity) {
        return ((ContentsFragment) AppDriver.fragment(activity, "Contents")).getMenuId();
    }

    @Test
    public void itemsOpenSubmenusAndReferences() {
        MainActivity activity = AppDriver.start();
        // The root menu has two rows; a row's subtitle follows its title after a newline.
        assertEquals(Arrays.asList("Genesis\nThe beginning", "John"), AppDriver.rows(activity, "Contents"));
        activity.onFontSizeChanged(30);
        ListView list = (ListView) AppDriver.fragment(activity, "Contents").getView();
        // After the font size changes, a freshly built row uses the new size.
        assertEquals(30f, ((TextView) list.getAdapter().getView(0, null, list)).getTextSize(), 0);
        // This item refers to book XYZ, and adding it to the root menu makes it row 2, after
        // Genesis and John.
        ContentsItem missing = new ContentsItem("");
        missing.setReference(new Reference("", "XYZ", 1, ""));
        activity.getAppState().getContents().getRootMenu().getItems().add(missing);
        AppDriver.click(activity, "Contents", 2);
        assertEquals(51, activity.getMode());

        // Row 1 opens John's submenu, and that submenu's row 0 opens the reading at verse 5.
        AppDriver.click(activity, "Contents", 1);
        AppDriver.click(activity, "Contents", 0);
        assertEquals("5", activity.getAppState().getCurrentVerse());
        assertTrue(AppDriver.pageHtml(activity).contains("The light shines in the darkness"));
    }

    @Test
    public void backUpArrowAndHomeStepBackToRootMenu() {
        MainActivity activity = AppDriver.start();
        AppDriver.click(activity, "Contents", 1);
        // Inside a submenu the drawer indicator is replaced by an up arrow. Back restores it and
        // the root menu.
        assertFalse(activity.drawerToggle.isDrawerIndicatorEnabled());
        activity.onBackPressed();
        assertEquals("main", menuId(activity));
        assertTrue(activity.drawerToggle.isDrawerIndicatorEnabled());
        AppDriver.click(activity, "Contents", 1);
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals("main", menuId(activity));
        AppDriver.click(activity, "Contents", 1);
        AppDriver.click(activity, "Contents", 2);
        assertFalse(activity.getApp().hasPendingBook());
        AppDriver.click(activity, "Contents", 1);
        // Choosing the drawer item with id 100 also returns to the root menu and leaves no book
        // pending.
        AppDriver.drawer(activity, 100);
        assertEquals("main", menuId(activity));
        assertFalse(activity.getApp().hasPendingBook());
    }

    @Test
    public void readingKeepsItsMenuForUpAndBackAndHomeLeavesOnBack() {
        MainActivity activity = AppDriver.start();
        // With UP_NAVIGATION, opening a reading keeps its submenu, so home and back return to
        // "john" rather than "main".
        activity.getAppState().getContents().setNavigationType(ContentsNavigation.UP_NAVIGATION);
        AppDriver.click(activity, "Contents", 1);
        AppDriver.click(activity, "Contents", 0);
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals("john", menuId(activity));
        AppDriver.click(activity, "Contents", 0);
        activity.onBackPressed();
        assertEquals("john", menuId(activity));
        activity.onBackPressed();
        assertEquals("main", menuId(activity));
        AppDriver.click(activity, "Contents", 0);
        AppDriver.drawer(activity, 100);
        // The reading was opened from the root menu and the drawer action has run, so back leaves
        // the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
