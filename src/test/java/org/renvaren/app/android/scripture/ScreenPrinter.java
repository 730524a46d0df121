/*
 * Prints the start screen of the app: the title bar, the drawer items and every visible text, then
 * the current chapter as plain text if a viewer is open. It also renders the whole window at 720
 * by 1280 into target/screen.png. It makes no assertions. Native graphics mode is set so that
 * drawing produces real pixels, and -Dassets picks the content through ContentRunner.
 */
package org.renvaren.app.android.scripture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the launcher, prints what is on screen and writes
 * target/screen.png. Run it with -Dtest=ScreenPrinter (and -Dassets=FOLDER for other content).
 */
@RunWith(ContentRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenPrinter {
    @Test
    public void printScreen() throws Exception {
        MainActivity activity = AppDriver.start();
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        // Texts are joined with " | ", so the title bar line is everything before the first
        // newline in any collected text.
        System.out.println("Title bar: " + texts.toString().split("\n", 2)[0]);
        StringBuilder items = new StringBuilder();
        Menu menu = activity.navigationDrawer.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            items.append(i > 0 ? ", " : "").append(menu.getItem(i).getTitle());
        }
        System.out.println("Drawer: " + items);
        System.out.println("Texts:\n" + texts);
        Fragment viewer = AppDriver.fragment(activity, "BookViewer");
        if (viewer != null) {
            // Without DOTALL the style pattern matches only within one line. Paragraph, heading,
            // div and br tags become newlines, and all other tags are dropped.
            System.out.println("Chapter:\n" + AppDriver.pageHtml(activity).replaceAll("<style.*</style>", "")
                    .replaceAll("<(p|h4|div|br)[^>]*>", "\n").replaceAll("<[^>]+>", ""));
        }
        // The window is measured at an exact 720 by 1280, then laid out and drawn into a bitmap of
        // the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // target/ must exist before the PNG can be written.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views are skipped so they add no separators.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
