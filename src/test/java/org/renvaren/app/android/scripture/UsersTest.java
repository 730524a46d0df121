/*
 * Tests with the tools assets for adding, listing and sharing users, the no-network case, and the
 * downloads list. The drawer helper picks a drawer item by id, and fill types into a screen's
 * leading fields. Both drain the main looper so fragment changes and toasts happen before the
 * asserts. Adding and listing users each need item 350 or 360 and then the password on the
 * Security screen. A finished download is fed in through the download-complete broadcast.
 */
package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(ContentRunner.class)
@ContentRunner.Assets("src/test/assets-tools")
public class UsersTest {
    private static void drawer(MainActivity activity, int id) {
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.navigation_drawer)).getMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Types the texts into the screen's first fields and presses the view after them.
     */
    private static void fill(Fragment screen, String... texts) {
        // The root must be a ViewGroup with the fields first, then the view to press. For example,
        // two texts fill children 0 and 1 and click child 2.
        ViewGroup view = (ViewGroup) screen.getView();
        for (int i = 0; i < texts.length; i++) {
            ((EditText) view.getChildAt(i)).setText(texts[i]);
        }
        view.getChildAt(texts.length).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void userAddedWithThePasswordIsListedAndShared() {
        MainActivity activity = AppDriver.start();
        drawer(activity, 350);
        Fragment security = AppDriver.fragment(activity, "Security");
        // A password of "12" is rejected with a toast.
        fill(security, "12");
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        // assertSame shows the same Security fragment is still in place after the wrong password.
        assertSame(security, AppDriver.fragment(activity, "Security"));
        fill(security, "1234");
        // "1234" passes Security and leads to the add screen, which takes a name then a password.
        fill(AppDriver.fragment(activity, "Fragment-Users-Add"), "Ann", "pw");

        drawer(activity, 360);
        fill(AppDriver.fragment(activity, "Security"), "1234");
        ListView list = (ListView) AppDriver.fragment(activity, "Fragment-Users-List").getView();
        assertEquals("Ann", list.getAdapter().getItem(0));
        // The checked row is what the share action sends.
        list.setItemChecked(0, true);
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_share, 0);
        // The started intent wraps the share intent under EXTRA_INTENT, as a chooser does.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared line is the name, a space, the key the activity derives from the password,
        // and a newline.
        assertEquals("Ann " + activity.getUserKey("pw") + "\n", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void noConnectionStopsAddingAUser() {
        MainActivity activity = AppDriver.start();
        // Setting no active network makes the connection check fail before Security opens.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        drawer(activity, 350);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertNull(AppDriver.fragment(activity, "Security"));
    }

    @Test
    public void completedDownloadIsShownComplete() {
        MainActivity activity = AppDriver.start();
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = manager.enqueue(new DownloadManager.Request(Uri.parse("https://example.org/a.zip")));
        // The broadcast carries the id from enqueue, tying the completion to that request.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        AppDriver.drawer(activity, 310);
        ListView list = (ListView) AppDriver.fragment(activity, "Downloads").getView();
        // Each downloads row is the URI, a newline, then the status.
        assertEquals("https://example.org/a.zip\nComplete", list.getAdapter().getItem(0));
    }
}
