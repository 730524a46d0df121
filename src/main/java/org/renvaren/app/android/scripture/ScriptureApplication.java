/*
 * Application object that owns the shared scripture project and the helpers built around it.
 * onCreate creates the project, session, settings, book helper, asset cache and pending-book list,
 * so those getters return null before it runs. The data controller and audio player are instead
 * built on first request and then reused. Pending book paths act as a last-in, first-out stack,
 * and finished download URIs are kept in a list for later lookup.
 */
package org.renvaren.app.android.scripture;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.android.common.AppSession;
import org.renvaren.app.android.common.AppSettings;
import org.renvaren.app.android.common.BaseApplication;
import org.renvaren.app.android.common.BaseDataManager;
import org.renvaren.app.android.common.JsInterfaceBuilder;
import org.renvaren.app.android.common.components.BookSelectorView;
import org.renvaren.app.android.scripture.audio.AudioPlayer;
import org.renvaren.app.android.scripture.helpers.AssetCache;
import org.renvaren.app.android.scripture.helpers.BookHelper;
import org.renvaren.app.lib.scripture.model.AppState;
import org.renvaren.app.lib.scripture.model.ScriptureProject;

public class ScriptureApplication extends BaseApplication {

    private AppSession sessionState = null;
    private AppSettings settings = null;
    /**
     * Created empty in onCreate and registered as the app project; BookLoadController takes it
     * from here.
     */
    private ScriptureProject project = null;
    private AssetCache assetCache = null;
    private BookLoadController presenter = null;
    private BookHelper helper;
    /**
     * Newest entry first: addPendingBook inserts at index 0 and popPendingBook removes from index
     * 0, so the last path added is the first one returned.
     */
    private List<String> pendingBooks;
    private AudioPlayer audioPlayer;
    /**
     * Download URIs recorded by onDownloadComplete; duplicates are kept, and lookups scan the
     * list.
     */
    private final List<String> completedDownloads = new ArrayList<String>();


    @Override
    public AppSession getSession() {
        return sessionState;
    }

    @Override
    public AppSettings getSettings() {
        return settings;
    }

    public void addPendingBook(String filePath)
    {
        pendingBooks.add(0, filePath);
    }

    @Override
    public JsInterfaceBuilder createJsInterfaceBuilder() {
        return new ReaderJsInterfaceBuilder();
    }

    @Override
    public BaseDataManager getDataManager() {
        // The base class gets the same lazily created controller that getOrCreatePresenter
        // returns.
        return getOrCreatePresenter();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        project = new ScriptureProject("");

        setAppProject(project);

        sessionState = new AppSession(this);
        settings = new AppSettings(getAppProject());
        helper = new BookHelper();
        assetCache = new AssetCache(this);
        pendingBooks = new ArrayList<String>();
    }

    public BookLoadController getOrCreatePresenter() {
        if (presenter == null) {
            // Passing this satisfies the controller's cast of its context to ScriptureApplication.
            presenter = new BookLoadController(this);
        }
        return presenter;
    }

    public ScriptureProject getProject() {
        return project;
    }

    public AssetCache getAssetCache() {
        return assetCache;
    }

    public BookHelper getBookHelper() {
        return helper;
    }

    public String popPendingBook() {
        // Returns an empty string when nothing is pending.
        String bid = "";
        if (hasPendingBook()) {
            bid = pendingBooks.get(0);
            pendingBooks.remove(0);
        }
        return bid;
    }

    public boolean hasPendingBook() {
        return pendingBooks != null && !pendingBooks.isEmpty();
    }

    public void clearPendingBooks() {
        if (pendingBooks != null) {
            pendingBooks.clear();
        }
    }

    public AudioPlayer getAudioPlayer() {
        if (audioPlayer == null) {
            audioPlayer = new AudioPlayer(this);
        }
        return audioPlayer;
    }

    /**
     * The app bar shows the book selector widget instead of book and chapter buttons when the
     * "book-selector-widget" feature is on.
     */
    public boolean usesSelectorWidget() {
        return project.getConfig().hasFeature("book-selector-widget");
    }

    public BookSelectorView createBookSelector(AppState appState, Context context) {
        return new BookSelectorView(context, appState);
    }

    public void onDownloadComplete(String uri) {
        completedDownloads.add(uri);
    }

    public boolean isDownloadComplete(String uri) {
        return completedDownloads.contains(uri);
    }
}
