/*
 * Starts the app with the empty assets folder, where loading must fail. It checks that the app
 * reports itself unloaded, that a dialog shows the message, and that no "BookViewer" fragment is
 * created.
 */
package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

@RunWith(ContentRunner.class)
@ContentRunner.Assets("src/test/assets-empty")
public class MissingConfigTest {
    @Test
    public void missingConfigurationIsReported() {
        MainActivity activity = AppDriver.start();
        assertFalse(activity.isAppLoaded());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is read from the dialog's standard android.R.id.message view.
        assertEquals("Configuration file not found",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(AppDriver.fragment(activity, "BookViewer"));
    }
}
