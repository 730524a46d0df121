/*
 * Starts the app with the assets-songs content and checks that the "Songs" fragment lists no rows.
 */
package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ContentRunner.class)
@ContentRunner.Assets("src/test/assets-songs")
public class EmptySongIndexTest {
    @Test
    public void startSongBookWithEmptyIndexShowsEmptyList() {
        MainActivity activity = AppDriver.start();
        assertEquals(0, AppDriver.rows(activity, "Songs").size());
    }
}
