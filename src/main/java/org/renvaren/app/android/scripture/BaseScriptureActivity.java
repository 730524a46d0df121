/*
 * The base activity of the main screen. LoadAppTask runs the controller's startup on a worker
 * thread, then records the loaded flag on the application and calls onLoadingFinished, where
 * subclasses go on to initializeApp and startApp. Around that it keeps the screen mode, the action
 * bar flag and the splash dialog, and gives subclasses helpers for the drawer, the back stack, the
 * full-screen modes, messages and app-bar styling. Interface strings come from the configuration
 * with an English fallback, and user keys are hashed from the project id and the password.
 */
package org.renvaren.app.android.scripture;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.renvaren.app.android.common.fragment.SecurityFragment;
import org.renvaren.app.android.common.fragment.SettingSelectionDialog;
import org.renvaren.app.android.common.util.UiUtils;
import org.renvaren.app.android.common.util.net.ConnectionCallback;
import org.renvaren.app.android.scripture.helpers.StyleHelper;
import org.renvaren.app.lib.common.model.setting.Setting;
import org.renvaren.app.lib.scripture.config.AppConfig;
import org.renvaren.app.lib.scripture.model.AppState;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.Chapter;

/**
 * The main screen's base: loading the app in the background, the screen mode, the drawer, the
 * app bar's helpers, messages and the interface strings.
 */
public abstract class BaseScriptureActivity extends AppCompatActivity {
    /**
     * A fallback table from interface string names to English text. It is filled once when the
     * class loads, and getLocalString reads it.
     */
    private static final Map<String, String> ENGLISH = new HashMap<String, String>();

    static {
        // Names and texts alternate: each even index holds a name and the next index holds its
        // text. For example, "Menu_Search" maps to "Search". The array must keep an even length,
        // or pairs[i + 1] runs past the end.
        String[] pairs = { "Menu_Contents", "Contents", "Menu_Search", "Search", "Menu_Layout", "Layout",
                "Menu_History", "History", "Annotation_Bookmarks", "Bookmarks", "Annotation_Notes", "Notes",
                "Annotation_Highlights", "Highlights", "Menu_Share_App", "Share App", "Menu_Users_Add", "Add User",
                "Menu_Users_List", "Users", "Menu_Settings", "Settings", "Menu_Text_Appearance", "Text Appearance",
                "Menu_About", "About", "Settings_Title", "Settings", "Security_Calculator", "Calculator",
                "Annotation_Note_Add", "Add Note", "Annotation_Note_Edit", "Edit Note", "Menu_Downloads", "Downloads",
                "Chapter_Introduction_Symbol", "i", "Menu_Edit", "Edit", "Editor_Insert", "Insert",
                "Editor_Insert_Paragraph", "Paragraph", "Editor_Insert_Poetry", "Poetry",
                "Editor_Insert_SubHeading", "Section heading", "Editor_Insert_Footnote", "Footnote",
                "Editor_Insert_Other", "Other", "settings-book-selection", "Book selection",
                "settings-red-letters", "Red letters", "settings-glossary-links", "Glossary links",
                "settings-verse-numbers", "Verse numbers", "settings-verse-layout", "Verse layout",
                "settings-verse-selection", "Verse selection", "settings-show-border", "Border",
                "settings-audio-highlight-phrase", "Highlight phrase", "settings-audio-speed", "Audio speed",
                "share-app-link", "App link", "share-apk-file", "App file" };
        // Steps by two so that each pass reads one name and its text.
        for (int i = 0; i < pairs.length; i += 2) {
            ENGLISH.put(pairs[i], pairs[i + 1]);
        }
    }

    /**
     * The drawer views are set by the subclass. When drawerLayout is null, closeDrawer,
     * isDrawerOpen and applyUiSettings do nothing or return false, while openDrawer expects it to
     * be set.
     */
    protected DrawerLayout drawerLayout;
    protected NavigationView navigationDrawer;
    protected ActionBarDrawerToggle drawerToggle;
    /**
     * The screen mode is kept for subclasses through getMode and setMode, and starts at 0.
     */
    private int mode = 0;
    /**
     * Only records whether the action bar is shown. Showing and hiding the bar happen in
     * subclasses.
     */
    private boolean actionBarShown = true;
    /**
     * Not null only while the splash dialog is on screen. hideProgress resets it, so a second call
     * does nothing.
     */
    private ProgressDialog progress;
    private final StyleHelper styleHelper = new StyleHelper();

    /**
     * A value of 1 means right-to-left, as isRightToLeft reads it.
     */
    protected abstract int getTextDirection();

    protected abstract int getFragmentContainerId();

    protected abstract void setupWithoutState();

    protected abstract void onLoadingFinished();

    protected abstract void onInitialized(boolean success);

    protected abstract void refreshAppearance();

    protected abstract void updateActionBar();

    protected abstract Class getMainActivityClass();

    /**
     * Runs the controller's startup off the main thread, then finishes setting up on it.
     */
    protected class LoadAppTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on the worker thread, so startup must not touch views. Its result becomes the
            // application's loaded flag.
            return getReaderState().startup();
        }

        @Override
        protected void onPostExecute(Boolean loaded) {
            // Runs on the main thread. The flag is set before onLoadingFinished, so the subclass
            // already sees the right isAppLoaded.
            getApp().setLoaded(loaded);
            onLoadingFinished();
        }
    }

    public ScriptureApplication getApp() {
        // The cast requires the application class to be ScriptureApplication.
        return (ScriptureApplication) getApplication();
    }

    public ScriptureApplication getAppServices() {
        return getApp();
    }

    public AppState getAppState() {
        return getApp().getProject();
    }

    public AppConfig getConfig() {
        return getAppState().getConfig();
    }

    public BookLoadController getReaderState() {
        // All reads of the controller go through the application's getOrCreatePresenter.
        return getApp().getOrCreatePresenter();
    }

    public boolean isAppLoaded() {
        return getApp().isLoaded();
    }

    protected int getMode() {
        return mode;
    }

    protected void setMode(int mode) {
        this.mode = mode;
    }

    protected boolean isFeatureEnabled(String name) {
        return getConfig().hasFeature(name);
    }

    /**
     * The configuration's text of an interface string, or its English text.
     */
    public String getLocalString(String name) {
        // The lookup order is configuration, then the English table, then the name itself. For
        // example, "Menu_Search" with no configured text gives "Search", and an unknown "foo"
        // gives "foo".
        String text = getConfig().getString(name);
        if (text == null) {
            text = ENGLISH.get(name);
        }
        return text != null ? text : name;
    }

    protected StyleHelper getStyleHelper() {
        return styleHelper;
    }

    protected SharedPreferences getAppPreferences() {
        // The default shared preferences, the same file that BaseDataManager.getPreferences opens
        // for the same context package.
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    protected PreferenceSync getPreferenceSync() {
        // Each call builds a new PreferenceSync on this activity.
        return new PreferenceSync(this);
    }

    protected DownloadManager getDownloadManager() {
        return (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Shows a screen in the fragment container; Back returns to the screen below.
     */
    protected void showFragment(Fragment fragment, String tag) {
        // Replaces the container's content and records the change under the tag.
        // commitAllowingStateLoss lets this run even after the state is saved, though the change
        // can then be lost if the activity is recreated.
        getSupportFragmentManager().beginTransaction().replace(getFragmentContainerId(), fragment, tag)
                .addToBackStack(tag).commitAllowingStateLoss();
        // Applies the transaction at once, so findFragmentById sees the new screen right after
        // this call.
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Dialogs (the image viewer, the layout dialog) go on the back stack unnamed; screens shown
     * with showFragment go on it under their tag and leave through the default Back.
     */
    protected boolean hasBackStackEntries() {
        // Only unnamed entries count. A stack holding just the named "Security" entry gives false,
        // and adding an unnamed dialog entry makes it true.
        return getBackStackRootId() >= 0;
    }

    protected int getBackStackRootId() {
        FragmentManager manager = getSupportFragmentManager();
        // Scans from the bottom of the stack and returns the id of the first unnamed entry, or -1
        // when there is none. Ids given by FragmentManager are never negative, so -1 cannot
        // collide with a real id.
        for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
            if (manager.getBackStackEntryAt(i).getName() == null) {
                return manager.getBackStackEntryAt(i).getId();
            }
        }
        return -1;
    }

    protected void onBackStackCleared() {
        // Brings back the drawer indicator in place of the up arrow once no dialog entries remain.
        drawerToggle.setDrawerIndicatorEnabled(true);
    }

    protected void showSplash() {
        progress = new ProgressDialog(this);
        progress.setMessage("Loading...");
        // The splash cannot be cancelled, so Back leaves it on screen until hideProgress is
        // called.
        progress.setCancelable(false);
        progress.show();
    }

    protected void hideProgress() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    /**
     * After loading, the errors met are shown; the app starts only when it loaded.
     */
    protected void initializeApp() {
        hideProgress();
        // takeErrors also clears the error list. Errors met during a successful load are dropped
        // here, and after a failed load only the first one is shown.
        List<String> errors = getReaderState().takeErrors();
        if (!isAppLoaded() && !errors.isEmpty()) {
            showMessage(getString(R.string.app_name), errors.get(0));
        }
    }

    protected void startApp() {
        // startApp passes the loaded flag, so subclasses must handle a failed load in
        // onInitialized.
        onInitialized(isAppLoaded());
    }

    protected void pauseApp() {
        getApp().getAudioPlayer().stopPlayback();
    }

    /**
     * A loaded app whose screen was lost chooses its start screen again.
     */
    protected void resumeApp() {
        // An empty container after a resume means the screen was lost, so the start screen is
        // rebuilt. This happens only once loading has succeeded.
        if (isAppLoaded() && getSupportFragmentManager().findFragmentById(getFragmentContainerId()) == null) {
            setupWithoutState();
        }
    }

    protected void onSetupComplete() {
        hideProgress();
    }

    protected void onSetupFinished() {
        supportInvalidateOptionsMenu();
    }

    protected void onScreenTitleChanged() {
        supportInvalidateOptionsMenu();
    }

    protected void onSettingChanged() {
        applyUiSettings();
    }

    public void onOptionChosen(int id) {
        // Only logs the id. Subclasses that show MenuDialog override this to act on it.
        Log.i("Menu", "Option chosen: " + id);
    }

    protected void configureDrawer() {
        drawerToggle.setDrawerIndicatorEnabled(true);
    }

    protected boolean isDrawerEnabled() {
        // The drawer counts as enabled only when it exists and its menu has at least one item.
        return navigationDrawer != null && navigationDrawer.getMenu().size() > 0;
    }

    protected boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    protected void openDrawer() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    protected void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * The drawer can be opened only when it has items.
     */
    protected void applyUiSettings() {
        if (drawerLayout != null) {
            // LOCK_MODE_LOCKED_CLOSED also stops opening the drawer by swiping from the edge.
            drawerLayout.setDrawerLockMode(isDrawerEnabled() ? DrawerLayout.LOCK_MODE_UNLOCKED
                    : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    protected void styleNavigationMenu(NavigationView navigationView) {
        Typeface typeface = getStyleHelper().getTypeface(this, getAppState(), "ui.drawer.item.text");
        Menu menu = navigationView.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // A null name keeps each item's own title, so only the typeface changes.
            setMenuItemText(menu.getItem(i), null, typeface);
        }
    }

    /**
     * Sets the item's text to the interface string (or keeps its title when name is null), in the
     * typeface when there is one.
     */
    protected void setMenuItemText(MenuItem item, String name, Typeface typeface) {
        String title = name != null ? getLocalString(name) : item.getTitle().toString();
        SpannableString text = new SpannableString(title);
        // TypefaceSpan takes a Typeface only from Android P, so older versions keep the default
        // typeface and only the text is set.
        if (typeface != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            text.setSpan(new TypefaceSpan(typeface), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        item.setTitle(text);
    }

    protected Typeface getTitleTypeface(String styleName) {
        return getStyleHelper().getTypeface(this, getAppState(), styleName);
    }

    protected int getTitleAlignment() {
        // Any value other than "center" aligns the title to the start. The style lookup must
        // return a non-null value for the equals call.
        return getConfig().getStyleValue("ui.bar.action", "text-align").equals("center") ? Gravity.CENTER
                : Gravity.START;
    }

    protected Drawable getTintedDrawable(int resourceId, int color) {
        // mutate gives this drawable its own state, so tinting it does not recolour other uses of
        // the same resource.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(this, resourceId)).mutate();
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    protected int getScreenWidth() {
        return UiUtils.getScreenWidth(this);
    }

    protected int getActionBarHeight() {
        TypedValue value = new TypedValue();
        // Reads the theme's action bar size attribute and converts it to pixels for this display.
        // It returns 0 when the theme does not define it.
        if (getTheme().resolveAttribute(R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, getResources().getDisplayMetrics());
        }
        return 0;
    }

    protected int getStatusBarHeight() {
        // Looks up the platform dimension by name. An id of 0 means it was not found, and the
        // height is then 0.
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    protected View getPopupParent() {
        return findViewById(android.R.id.content);
    }

    protected boolean isRightToLeft() {
        return getTextDirection() == 1;
    }

    protected void applyLayoutDirection() {
        // Sets the direction on the window's root view, so all child views follow it unless they
        // set their own.
        getWindow().getDecorView().setLayoutDirection(isRightToLeft() ? View.LAYOUT_DIRECTION_RTL
                : View.LAYOUT_DIRECTION_LTR);
    }

    protected boolean isImmersiveMode() {
        return isFeatureEnabled("immersive-mode");
    }

    protected void setActionBarShown(boolean shown) {
        actionBarShown = shown;
    }

    public boolean isActionBarShown() {
        return actionBarShown;
    }

    protected void enterFullScreen() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    protected void exitFullScreen() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    protected void hideSystemBars() {
        // IMMERSIVE_STICKY shows the bars for a moment after an edge swipe and then hides them
        // again, without clearing these flags.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    protected void showSystemBars() {
        // Setting the visible flag clears the hide flags set by hideSystemBars.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    protected void prepareAudio(Book book, Chapter chapter) {
        getApp().getAudioPlayer().prepare(book, chapter);
    }

    protected void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    protected void showMessage(String title, String message) {
        // The OK button has no listener, so tapping it only closes the dialog.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    protected void showSettingDialog(Setting setting, SettingSelectionDialog.Listener listener) {
        SettingSelectionDialog.newInstance(setting, listener).show(getSupportFragmentManager(), "Setting");
    }

    protected boolean isUserManagementEnabled() {
        return isFeatureEnabled("user-management");
    }

    protected void checkConnection(ConnectionCallback callback) {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network reports false. The callback runs at
        // once on the calling thread.
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        callback.onResult(network != null && network.isConnected());
    }

    protected void showSecurityScreen(int securityMode) {
        // The password comes from the "security-password" feature value, and the calculator form
        // is used when "security-calculator" is enabled.
        showFragment(SecurityFragment.newInstance(securityMode, getConfig().getFeatures().getString("security-password"),
                isFeatureEnabled("security-calculator")), "Security");
    }

    /**
     * A user's key: the SHA-256 of the project id and the password, in hex.
     */
    protected String getUserKey(String password) {
        try {
            // The project id and the password are joined with a colon and encoded as UTF-8; for
            // example, id "p" and password "x" hash "p:x". So the same password gives a different
            // key in another project.
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((getAppState().getId() + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder();
            for (byte b : hash) {
                // With a byte argument, %02x prints its unsigned value as two digits, so the key
                // is always 64 characters long.
                key.append(String.format("%02x", b));
            }
            return key.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this exception is only rethrown as
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
