/*
 * Helpers for app tests. start runs MainActivity through its lifecycle with AsyncTasks run inline
 * and the main looper idled, so loading has finished when it returns. The other helpers find
 * fragments by tag, read and click list rows, tap drawer items, and read the HTML last loaded into
 * the viewer's current page. The helpers that act idle the main looper afterwards.
 */
package org.renvaren.app.android.scripture;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the launcher as Android does and runs its loading to the end.
 */
public class AppDriver {
    public static MainActivity start() {
        // Each AsyncTask runs on the calling thread, so background loading finishes before setup
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Starts the app and, when it opens on the contents menu, opens its first item (Genesis 1).
     */
    public static MainActivity startReading() {
        MainActivity activity = start();
        // Without a contents fragment, the app opened elsewhere and is returned as it is.
        if (fragment(activity, "Contents") != null) {
            click(activity, "Contents", 0);
        }
        return activity;
    }

    /**
     * Taps a drawer item.
     */
    public static void drawer(MainActivity activity, int id) {
        activity.onNavigationItemSelected(activity.navigationDrawer.getMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Fragment fragment(MainActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    public static List<Object> rows(MainActivity activity, String tag) {
        ListView list = (ListView) fragment(activity, tag).getView();
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(list.getItemAtPosition(i));
        }
        return rows;
    }

    public static void click(MainActivity activity, String tag, int position) {
        ((ListView) fragment(activity, tag).getView()).performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The HTML of the viewer's page now showing.
     */
    public static String pageHtml(MainActivity activity) {
        Fragment viewer = fragment(activity, "BookViewer");
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) viewer.getView();
        // The page showing is the child tagged with the pager's current item index.
        WebView page = pager.findViewWithTag(pager.getCurrentItem());
        // Reads the data of the last loadDataWithBaseURL call on that WebView.
        return shadowOf(page).getLastLoadDataWithBaseURL().data;
    }
}
