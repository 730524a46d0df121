/*
 * Robolectric tests of annotations through MainActivity. They select verses with the viewer page's
 * "App" JavaScript interface, then pick an option from the dialog or open the note editor. They
 * check the page HTML and the notes list with its sorting, sharing, editing and deleting. A fresh
 * BookLoadController is used to confirm that annotations were stored. The helpers idle the main
 * looper after each UI step, so posted work has run before the asserts.
 */
package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import org.renvaren.app.android.scripture.ReaderJsInterfaceBuilder.ReaderJsInterface;
import org.renvaren.app.lib.scripture.annotation.Annotation;
import org.renvaren.app.lib.scripture.annotation.AnnotationType;
import org.renvaren.app.lib.scripture.model.Reference;

@RunWith(ContentRunner.class)
public class AnnotationTest {
    private static ReaderJsInterface page(MainActivity activity) {
        // The current page is the pager child whose tag equals the current item index.
        ViewPager pager = (ViewPager) AppDriver.fragment(activity, "BookViewer").getView();
        return (ReaderJsInterface) shadowOf((WebView) pager.findViewWithTag(pager.getCurrentItem())).getJavascriptInterface("App");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void select(MainActivity activity, String verse, int option) {
        page(activity).selectVerse(verse);
        idle();
        // A negative option opens the note editor through the "note" action; otherwise it clicks
        // that item of the latest alert dialog shown after the selection.
        if (option < 0) {
            page(activity).action("note");
        } else {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        }
        idle();
    }

    private static ListView list(MainActivity activity, int item, String tag) {
        // Drawer item 201 opens the notes list under the tag "Annotation_Notes".
        activity.onNavigationItemSelected(activity.navigationDrawer.getMenu().findItem(item));
        idle();
        return ((ListFragment) AppDriver.fragment(activity, tag)).getListView();
    }

    private static void edit(MainActivity activity, String text, int menuItem) {
        ((EditText) AppDriver.fragment(activity, "Annotation_Note").getView()).setText(text);
        shadowOf(activity).clickMenuItem(menuItem);
        idle();
    }

    @Test
    public void annotationsAreShownListedOpenedAndKept() {
        MainActivity activity = AppDriver.startReading();
        select(activity, "3", 0);
        select(activity, "1", 1);
        String html = AppDriver.pageHtml(activity);
        // After the two choices, verse 3 carries an anchor of class "a" after its number, and
        // verse 1 is wrapped in <mark>.
        assertTrue(html.contains("3</span> <a class=\"a\""));
        assertTrue(html.contains("<mark>In the beginning"));
        // Asking for a note right after those choices opens no editor.
        page(activity).action("note");
        idle();
        assertNull(AppDriver.fragment(activity, "Annotation_Note"));

        activity.onReferenceSelected(activity.getAppState().getLibrary("C01").getBook("JHN"), 1, 0);
        idle();
        select(activity, "5", -1);
        edit(activity, "Light", R.id.menu_done);
        // The new note is the third annotation, index 2, and the page links it as
        // App.annotation(2).
        assertTrue(AppDriver.pageHtml(activity).contains("App.annotation(2)"));

        ListView notes = list(activity, 201, "Annotation_Notes");
        // A row holds the reference and more on its first line, then the note text on the next
        // line.
        assertTrue(notes.getAdapter().getItem(0).toString().matches("John 1:5 .*\nLight"));
        shadowOf(notes).performItemClick(0);
        idle();
        assertEquals("JHN", activity.getAppState().getCurrentBook().getId());
        assertEquals("Light", new BookLoadController(activity.getApp()).getAnnotations().get(2).getText());
    }

    private static String sortBy(MainActivity activity, ListView list, int order) {
        // Opens the sort popup and clicks the given order. Each row then loses everything from its
        // first space to the newline, so "Genesis 2:1 ...\nb" becomes "Genesisb".
        shadowOf(activity).clickMenuItem(R.id.menu_sort);
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView())
                .performItemClick(null, order, order);
        String texts = "";
        for (int i = 0; i < list.getCount(); i++) {
            texts += list.getAdapter().getItem(i).toString().replaceAll(" .*\n", "");
        }
        return texts;
    }

    @Test
    public void notesAreSortedSharedEditedAndDeleted() {
        MainActivity activity = AppDriver.start();
        List<Annotation> store = activity.getApp().getOrCreatePresenter().getAnnotations();
        store.add(new Annotation(AnnotationType.NOTE, new Reference("C01", "GEN", 2, "1"), "b", 3));
        store.add(new Annotation(AnnotationType.NOTE, new Reference("C01", "JHN", 1, "5"), "c", 2));
        store.add(new Annotation(AnnotationType.NOTE, new Reference("C01", "GEN", 1, "10"), "a", 1));
        ListView list = list(activity, 201, "Annotation_Notes");
        // Order 0 sorts by place (Genesis 1:10, Genesis 2:1, John 1:5). Order 1 sorts descending
        // by the last constructor argument (3, 2, 1).
        assertEquals("GenesisaGenesisbJohnc", sortBy(activity, list, 0));
        assertEquals("GenesisbJohncGenesisa", sortBy(activity, list, 1));
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text follows the list's current order, with a blank line between notes.
        assertEquals("Genesis 2:1\nb\n\nJohn 1:5\nc\n\nGenesis 1:10\na", shared.getStringExtra(Intent.EXTRA_TEXT));

        // After sort 1, position 1 is the John note "c", which becomes "changed".
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        edit(activity, "changed", R.id.menu_done);
        list = ((ListFragment) AppDriver.fragment(activity, "Annotation_Notes")).getListView();
        assertEquals(3, list.getCount());
        // Position 2 is "a" (Genesis 1:10). Deleting it leaves store order b, c, so kept.get(1) is
        // the edited note.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        edit(activity, "", R.id.menu_delete);
        assertEquals(2, ((ListFragment) AppDriver.fragment(activity, "Annotation_Notes")).getListView().getCount());
        List<Annotation> kept = new BookLoadController(activity.getApp()).getAnnotations();
        assertEquals(2, kept.size());
        assertEquals("changed", kept.get(1).getText());
    }
}
