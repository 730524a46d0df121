/*
 * A launcher activity that gives itself as the main activity class to its ScriptureActivity base.
 */
package org.renvaren.app.android.scripture;

/**
 * The app's launcher.
 */
public class MainActivity extends ScriptureActivity {
    @Override
    protected Class getMainActivityClass() {
        return MainActivity.class;
    }
}
