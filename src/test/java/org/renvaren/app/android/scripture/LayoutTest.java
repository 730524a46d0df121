/*
 * Tests the layouts of the assets-layouts content, which show two collections, English and Arabic,
 * side by side or verse by verse. choose opens the layout dialog through the viewer's first
 * button, picks an item and returns its label. The test checks the page HTML after each choice and
 * after moving to the next chapter. After a restart it checks that the verse-by-verse order and
 * the page are the same.
 */
package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import org.renvaren.app.android.scripture.fragment.BookViewerFragment;
import org.renvaren.app.lib.scripture.layout.LayoutType;

@RunWith(ContentRunner.class)
@ContentRunner.Assets("src/test/assets-layouts")
public class LayoutTest {
    @Test
    public void layoutsShowTheirCollectionsInStepAndHoldAfterRestart() {
        MainActivity activity = AppDriver.start();
        assertTrue(AppDriver.pageHtml(activity).contains("In the beginning."));

        // Item 3 shows two panes, with the Arabic text inside a right-to-left div and the first
        // pane given flex:60.
        assertEquals("Two panes: English | Arabic", choose(activity, 3));
        String html = AppDriver.pageHtml(activity);
        assertTrue(html, html.contains("flex:60") && html.contains("In the beginning.")
                && html.indexOf("<div dir=\"rtl\">") < html.indexOf("في البدء."));
        ((BookViewerFragment) AppDriver.fragment(activity, "BookViewer")).navigate(true);
        shadowOf(Looper.getMainLooper()).idle();
        html = AppDriver.pageHtml(activity);
        assertTrue(html.contains("The heavens were finished.") && html.contains("فأكملت السماوات."));

        // Item 11 is verse by verse with Arabic first, so each Arabic verse comes before its
        // English one.
        assertEquals("Verse by verse: Arabic | English", choose(activity, 11));
        html = AppDriver.pageHtml(activity);
        assertTrue(html, html.indexOf("فأكملت") < html.indexOf("The heavens were finished."));

        // A new process: startup runs again and reads the layout prefs.
        activity.getApp().setLoaded(false);
        activity = AppDriver.start();
        // The saved layout keeps the library order of the choice.
        assertEquals(Arrays.asList("AR", "EN"), activity.getConfig().getLayouts()
                .getLayout(LayoutType.VERSE_BY_VERSE).getLibraryIds());
        // After the restart the page HTML matches the one rendered before.
        assertEquals(html, AppDriver.pageHtml(activity));
    }

    /**
     * Chooses the layout dialog's item (opened by the viewer's button) and gives its name.
     */
    private static Object choose(MainActivity activity, int item) {
        // Uses AudioTest's helper to find the viewer's buttons; the first one opens the dialog,
        // which appears once the looper is idled.
        AudioTest.buttons(AppDriver.fragment(activity, "BookViewer").getView()).get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
        // The adapter item at that position is the label shown in the dialog.
        return dialog.getListView().getAdapter().getItem(item);
    }
}
