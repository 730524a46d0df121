/*
 * Tests text appearance, the settings screen and sharing. Each appearance test changes settings
 * through the UI and captures the page HTML. It then marks the app unloaded and starts a new
 * activity, and checks that the new page carries the same style, so the settings were stored.
 */
package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import org.renvaren.app.lib.common.data.SettingsList;

@RunWith(ContentRunner.class)
public class AppearanceTest {
    @Test
    public void sizeAndThemeApplyAndHold() {
        MainActivity activity = AppDriver.startReading();
        // Drawer item 401 opens the text appearance panel.
        AppDriver.drawer(activity, 401);
        ViewGroup panel = (ViewGroup) AppDriver.fragment(activity, "TextAppearance").getView();
        // After clicking the third child and moving the bar to 20, the page style is 30px white on
        // black.
        panel.getChildAt(2).performClick();
        ((SeekBar) panel.getChildAt(0)).setProgress(20);
        String html = AppDriver.pageHtml(activity);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Unloading makes the next start build its state again instead of reusing what is loaded.
        activity.getApp().setLoaded(false);
        for (String page : new String[] { html, AppDriver.pageHtml(AppDriver.startReading()) }) {
            assertTrue(page, page.contains("font-size:30px;color:#FFFFFF;background-color:#000000"));
        }
    }

    @Test
    public void settingsApplyWhereAllowedAndHold() {
        // A stored font-size of 0 yields 20px black on white with a border, as checked next.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("font-size", 0)
                .putBoolean("glossary-words", false).commit();
        MainActivity activity = AppDriver.startReading();
        assertTrue(AppDriver.pageHtml(activity).contains("font-size:20px;color:#000000;background-color:#FFFFFF;border:1px solid}.v"));
        AppDriver.drawer(activity, 400);
        ViewGroup list = (ViewGroup) AppDriver.fragment(activity, "Fragment-Settings").getView();
        // Together, these clicks and the two dialogs (children 1 and 3, item 1 each) remove the
        // verse number class, make verses display as blocks, set audio speed 1.5 and turn glossary
        // words on.
        list.getChildAt(0).performClick();
        list.getChildAt(2).performClick();
        for (int choice = 1; choice <= 3; choice += 2) {
            list.getChildAt(choice).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        }
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        String html = AppDriver.pageHtml(activity);

        activity.getApp().setLoaded(false);
        activity = AppDriver.startReading();
        for (String page : new String[] { html, AppDriver.pageHtml(activity) }) {
            assertFalse(page.contains("class=\"v\""));
            assertTrue(page, page.contains("#FFFFFF}[id^=v]{display:block}.v"));
        }
        SettingsList features = activity.getConfig().getFeatures();
        assertEquals(1.5f, features.getFloat("audio-speed"), 0f);
        assertTrue(features.getBoolean("show-glossary-words"));
        // With these two features off, the settings screen shows only 2 rows.
        features.setBoolean("settings-verse-numbers", false);
        features.setBoolean("settings-audio-speed", false);
        AppDriver.drawer(activity, 400);
        assertEquals(2, ((ViewGroup) AppDriver.fragment(activity, "Fragment-Settings").getView()).getChildCount());
    }

    @Test
    public void shareSendsLinkOrFile() {
        MainActivity activity = AppDriver.startReading();
        AppDriver.drawer(activity, 300);
        ViewGroup buttons = (ViewGroup) AppDriver.fragment(activity, "Share").getView();
        // Started activities come out in click order, so the first is the file share and the
        // second is the link; each is a chooser wrapping the real intent in EXTRA_INTENT.
        buttons.getChildAt(0).performClick();
        buttons.getChildAt(1).performClick();
        Intent file = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Intent link = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(link.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=" + activity.getPackageName()));
        assertTrue(file.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content:"));
    }
}
