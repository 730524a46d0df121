/*
 * Plays chapter audio through Robolectric's fake media player, whose media lasts 4500 ms. It moves
 * the main looper's clock forward and reads the last JavaScript evaluated in the page to find the
 * highlighted verse. It checks that the audio buttons appear only once shown, then play, pause and
 * resume, phrase highlighting, the stop at the end, choosing a speed, and that the speed is kept
 * across a restart.
 */
package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import org.renvaren.app.android.scripture.audio.AudioPlayer;
import org.renvaren.app.android.scripture.audio.PlaybackState;
import org.renvaren.app.android.scripture.fragment.BookViewerFragment;

@RunWith(ContentRunner.class)
public class AudioTest {
    @Test
    public void audioFollowsTheTimingsAtTheChosenSpeed() {
        // Duration 4500 ms and a preparation delay of 0 for every source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4500, 0));
        MainActivity activity = AppDriver.startReading();
        BookViewerFragment viewer = (BookViewerFragment) AppDriver.fragment(activity, "BookViewer");
        // Before the show-audio toolbar item is used, no buttons are visible and drawer item 102
        // is absent.
        assertTrue(buttons(viewer.getView()).isEmpty());
        assertNull(activity.navigationDrawer.getMenu().findItem(102));
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.menu_show_audio).isVisible());
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_show_audio));
        List<View> buttons = buttons(viewer.getView());
        AudioPlayer player = activity.getApp().getAudioPlayer();

        buttons.get(0).performClick();
        // Cumulative play time: at 100 ms verse 1 is highlighted, and at 1600 ms verse 2.
        assertEquals("1", play(viewer, 100));
        assertEquals("2", play(viewer, 1500));
        // The second click pauses, so 2000 ms of idling leave the position unchanged; the third
        // click resumes.
        buttons.get(0).performClick();
        int position = player.getEngine().getPosition();
        play(viewer, 2000);
        assertEquals(position, player.getEngine().getPosition());
        buttons.get(0).performClick();
        // With phrase highlighting on, 700 ms more (about 2300 ms of play) gives a script ending
        // "('v2'),1)".
        activity.getConfig().getFeatures().setBoolean("audio-highlight-phrase", true);
        play(viewer, 700);
        ViewPager pager = (ViewPager) viewer.getView();
        String script = shadowOf((WebView) pager.findViewWithTag(pager.getCurrentItem())).getLastEvaluatedJavascript();
        assertTrue(script, script.endsWith("('v2'),1)"));
        // At about 3100 ms verse 3 is highlighted. At about 4600 ms the 4500 ms media has ended,
        // so the player is stopped at position 0.
        assertEquals("3", play(viewer, 800));
        play(viewer, 1500);
        assertEquals(PlaybackState.STOPPED, player.getPlaybackState());
        assertEquals(0, player.getEngine().getPosition());

        // The second button opens the speed dialog, where item 1 sets 1.5.
        buttons.get(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals(1.5f, player.getEngine().getSpeed(), 0);

        // On the page navigated to, neither audio toolbar item is visible.
        viewer.navigate(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(menu.findItem(R.id.menu_show_audio).isVisible() || menu.findItem(R.id.menu_hide_audio).isVisible());

        assertEquals(1.5f, AppDriver.start().getConfig().getFeatures().getFloat("audio-speed"), 0);
    }

    /**
     * Collects visible ImageButtons depth first in child order, so indexes 0 and 1 follow the
     * layout order.
     */
    static List<View> buttons(View view) {
        List<View> buttons = new ArrayList<View>();
        if (view instanceof ImageButton && view.isShown()) {
            buttons.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            buttons.addAll(buttons(((ViewGroup) view).getChildAt(i)));
        }
        return buttons;
    }

    /**
     * Plays on for the time given and gives the verse last highlighted.
     */
    private static String play(BookViewerFragment viewer, long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        ViewPager pager = (ViewPager) viewer.getView();
        // ".*'v" removes everything up to the last 'v, and "'.*" removes everything from the next
        // quote, so "...('v2'),1)" gives "2".
        return shadowOf((WebView) pager.findViewWithTag(pager.getCurrentItem())).getLastEvaluatedJavascript().replaceAll(".*'v|'.*", "");
    }
}
