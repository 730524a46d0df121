/*
 * Tests the popups for footnotes, cross references, glossary entries and scripture links, and the
 * image viewer. Each test calls the current page's JavaScript "App" object directly, as a link on
 * the page would. popup finds the popup as an extra child of the content view, and tap clicks the
 * link in its text that has a given label. JUnit creates a new instance for each test method, so
 * each test starts with a fresh reading activity.
 */
package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.scripture.ReaderJsInterfaceBuilder.ReaderJsInterface;

@RunWith(ContentRunner.class)
public class PopupTest {
    /**
     * A field initializer, so a new reading activity is started for every test method.
     */
    private final MainActivity activity = AppDriver.startReading();

    /**
     * The "App" object of the page showing, which the page's links call.
     */
    private ReaderJsInterface app() {
        ViewPager pager = (ViewPager) AppDriver.fragment(activity, "BookViewer").getView();
        // Pages are tagged with their pager position, so the view tagged with the current item is
        // the page showing.
        WebView page = pager.findViewWithTag(pager.getCurrentItem());
        return (ReaderJsInterface) shadowOf(page).getJavascriptInterface("App");
    }

    /**
     * The popup's text view, or null when no popup shows.
     */
    private TextView popup() {
        // The looper is idled first, so a popup added or removed by posted work is seen.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // With only one child the content view has no popup. Otherwise the text view is the first
        // child of the first child of its second child.
        return content.getChildCount() < 2 ? null
                : (TextView) ((ViewGroup) ((ViewGroup) content.getChildAt(1)).getChildAt(0)).getChildAt(0);
    }

    private String popupText() {
        // Only for use while a popup shows; popup() returns null otherwise.
        return popup().getText().toString();
    }

    private void tap(String label) {
        TextView view = popup();
        Spanned text = (Spanned) view.getText();
        // Every clickable span whose text equals the label is clicked. If none matches, nothing
        // happens.
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(label)) {
                span.onClick(view);
            }
        }
    }

    @Test
    public void footnoteAndCrossReferenceShowTheirTextTitleOpensViewerBackCloses() {
        app().footnote(0);
        // Footnote 0 of the page is shown with its verse number first.
        assertEquals("1:1 Or \"the sky\".", popupText());
        app().crossReference("JHN 1:5");
        assertEquals("John 1:5\nThe light shines in the darkness (GEN 1:3).", popupText());
        // Tapping the popup's title closes it and opens John in the viewer, where the reference
        // inside the verse is rendered as a scriptureLink.
        tap("John 1:5");
        assertNull(popup());
        assertEquals("JHN", activity.getAppState().getCurrentBook().getId());
        assertTrue(AppDriver.pageHtml(activity).contains("<a href=\"javascript:App.scriptureLink('GEN 1:3')\">GEN 1:3</a>"));

        app().footnote(0);
        assertNotNull(popup());
        // A back key press closes the popup.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(popup());
    }

    @Test
    public void glossaryEntryLinksOpenTheNextPopupOrTheViewer() {
        app().glossary("disciples");
        assertEquals("disciples Those who follow a teacher, as at the wedding (JHN 2:11).", popupText());
        // A link in the glossary entry opens the referenced passage in a new popup, and that
        // passage links back to the glossary entry.
        tap("the wedding");
        assertTrue(popupText(), popupText().startsWith("John 2:1-11\nThere was a wedding in Cana. His mother"));
        tap("disciples");
        assertTrue(popupText().startsWith("disciples Those"));
        // A reference link in the glossary entry closes the popup and opens John chapter 2.
        tap("JHN 2:11");
        assertNull(popup());
        assertEquals(2, activity.getAppState().getCurrentChapter().getNumber());
        assertTrue(AppDriver.pageHtml(activity).contains("href=\"javascript:App.glossary('disciples')\""));
    }

    @Test
    public void scriptureLinkOnPageShowsPopupUnlessNoLibraryHasTheBook() {
        // Exodus is in no library, so no popup appears.
        app().scriptureLink("EXO 20:11");
        assertNull(popup());
        app().scriptureLink("GEN 1:3");
        // The trailing plus is part of the verse text shown.
        assertEquals("Genesis 1:3\nGod said, \"Let there be light,\" and there was light.+", popupText());
    }

    @Test
    public void imageOpensInImageViewer() {
        assertTrue(AppDriver.pageHtml(activity).contains(
                "<a href=\"javascript:App.image('illustrations/light.png')\"><img src=\"illustrations/light.png\"></a>"));
        app().image("illustrations/light.png");
        // Called only to idle the looper so the image viewer fragment is in place.
        popup();
        ImageView image = (ImageView) AppDriver.fragment(activity, "ImageViewer").getView();
        // A width of 48 shows the bitmap was decoded from the asset.
        assertEquals(48, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }
}
