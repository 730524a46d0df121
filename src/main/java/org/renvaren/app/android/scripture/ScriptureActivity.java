/*
 * Runs the main reading screen: it swaps fragments in one container (book viewer, contents menu,
 * songs, search, annotation lists, history, settings, user screens) and keeps an integer screen
 * mode in step with the fragment shown. Most screen changes follow one order: show the fragment,
 * set its mode, then call updateActionBar, which picks the toolbar title, selector buttons and
 * drawer indicator for that mode and rebuilds the drawer menu. Navigation state such as the
 * current book, chapter, verse and displayed libraries lives in the shared AppState and reader
 * state. openBook and onChapterVerseSelected write that state, then save preferences and history.
 * onCreate either runs finishSetup at once or, when the app is not yet loaded, shows a splash and
 * starts LoadAppTask; onLoadingFinished also leads to finishSetup, and setupFromState picks the
 * first screen. Popups, audio controls, full-screen toggling and a download-complete receiver are
 * wired around this flow.
 */
package org.renvaren.app.android.scripture;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.renvaren.app.android.common.components.BookSelectorView;
import org.renvaren.app.android.common.components.ScrollListener;
import org.renvaren.app.android.common.components.SelectionListener;
import org.renvaren.app.android.common.components.SelectorListener;
import org.renvaren.app.android.common.components.TextEditor;
import org.renvaren.app.android.common.components.ViewerListener;
import org.renvaren.app.android.common.dialog.MenuDialog;
import org.renvaren.app.android.common.fragment.BaseSettingsFragment;
import org.renvaren.app.android.common.fragment.CalculatorFragment;
import org.renvaren.app.android.common.fragment.ImageViewerFragment;
import org.renvaren.app.android.common.fragment.SecurityFragment;
import org.renvaren.app.android.common.fragment.SettingSelectionDialog;
import org.renvaren.app.android.common.fragment.ShareFragment;
import org.renvaren.app.android.common.fragment.UserAddFragment;
import org.renvaren.app.android.common.fragment.UserListFragment;
import org.renvaren.app.android.common.util.UiUtils;
import org.renvaren.app.android.common.util.net.ConnectionCallback;
import org.renvaren.app.android.scripture.adapter.AudioAdapter;
import org.renvaren.app.android.scripture.adapter.BookAdapter;
import org.renvaren.app.android.scripture.audio.AudioEngine;
import org.renvaren.app.android.scripture.audio.AudioListener;
import org.renvaren.app.android.scripture.audio.AudioPlayer;
import org.renvaren.app.android.scripture.audio.PlaybackState;
import org.renvaren.app.android.scripture.dialog.LayoutDialog;
import org.renvaren.app.android.scripture.fragment.AboutFragment;
import org.renvaren.app.android.scripture.fragment.AnnotationListFragment;
import org.renvaren.app.android.scripture.fragment.BookViewerFragment;
import org.renvaren.app.android.scripture.fragment.ContentsFragment;
import org.renvaren.app.android.scripture.fragment.DownloadsFragment;
import org.renvaren.app.android.scripture.fragment.HistoryFragment;
import org.renvaren.app.android.scripture.fragment.LinkHandler;
import org.renvaren.app.android.scripture.fragment.NoteFragment;
import org.renvaren.app.android.scripture.fragment.SearchFragment;
import org.renvaren.app.android.scripture.fragment.SearchResultsFragment;
import org.renvaren.app.android.scripture.fragment.SelectorFragment;
import org.renvaren.app.android.scripture.fragment.SelectorGridFragment;
import org.renvaren.app.android.scripture.fragment.SettingsFragment;
import org.renvaren.app.android.scripture.fragment.SongsFragment;
import org.renvaren.app.android.scripture.fragment.TextAppearanceFragment;
import org.renvaren.app.android.scripture.popup.PopupPanel;
import org.renvaren.app.lib.common.action.Action;
import org.renvaren.app.lib.common.model.SearchSummary;
import org.renvaren.app.lib.common.model.setting.Setting;
import org.renvaren.app.lib.common.model.style.StyleSelector;
import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.scripture.annotation.Annotation;
import org.renvaren.app.lib.scripture.annotation.AnnotationSortOrder;
import org.renvaren.app.lib.scripture.annotation.AnnotationTextBuilder;
import org.renvaren.app.lib.scripture.annotation.AnnotationType;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.contents.ContentsMenu;
import org.renvaren.app.lib.scripture.contents.ContentsNavigation;
import org.renvaren.app.lib.scripture.contents.StartupAction;
import org.renvaren.app.lib.scripture.layout.LayoutConfig;
import org.renvaren.app.lib.scripture.model.AppState;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.BookIds;
import org.renvaren.app.lib.scripture.model.Chapter;
import org.renvaren.app.lib.scripture.model.ChapterSelection;
import org.renvaren.app.lib.scripture.model.Footnote;
import org.renvaren.app.lib.scripture.model.GlossaryItem;
import org.renvaren.app.lib.scripture.model.Library;
import org.renvaren.app.lib.scripture.model.LinkReference;
import org.renvaren.app.lib.scripture.model.PopupContent;
import org.renvaren.app.lib.scripture.model.Reference;
import org.renvaren.app.lib.scripture.model.SearchResult;
import org.renvaren.app.lib.scripture.service.LayoutMode;
import org.renvaren.app.lib.scripture.service.PopupTextBuilder;
import org.renvaren.app.lib.scripture.service.TitleBuilder;
import org.renvaren.app.lib.scripture.text.SearchMatch;
import org.renvaren.app.lib.scripture.text.VerseList;

/**
 * Implements the listener interfaces so the drawer, pager, fragments, popup panel and audio player
 * all call back into this activity, which then routes each call to the fragment concerned or
 * changes screens.
 */
public abstract class ScriptureActivity extends BaseScriptureActivity
        implements NavigationView.OnNavigationItemSelectedListener, ViewPager.OnPageChangeListener,
        SecurityFragment.Listener,
        ViewerListener, ScrollListener, SelectionListener,
        MenuDialog.Listener,
        AudioListener,
        AnnotationListFragment.Listener,
        SelectorFragment.SelectionListener, SelectorFragment.DisplayListener,
        LinkHandler.ReferenceListener, LinkHandler.FootnoteListener, LinkHandler.ImageListener,
        LinkHandler.AnnotationListener, LinkHandler.TextListener,
        ContentsFragment.Listener,
        SelectorGridFragment.Listener,
        HistoryFragment.Listener,
        SearchResultsFragment.Listener,
        TextAppearanceFragment.Listener,
        PopupPanel.Listener {

    /**
     * Annotation sort menu. It is rebuilt on each showSortMenu call and dismissed from its own
     * item click handler.
     */
    private ListPopupWindow sortPopup;
    /**
     * Read by the sort popup's click handler to turn a row position into a sort order, so it must
     * stay the adapter that popup was given.
     */
    private BookAdapter sortAdapter;
    /**
     * Rows for the audio settings popup. With exactly one row the popup is skipped and the speed
     * dialog opens directly.
     */
    private AudioAdapter audioAdapter;
    /**
     * Instance state kept from onCreate until setup runs. onInitialized passes it to
     * setupFromState, and onLoadingFinished clears it, so after a background load setup starts
     * without saved state.
     */
    private Bundle savedBundle;
    /**
     * Used in place of bookButton and chapterButton when the app uses a selector widget.
     * addTitleViews creates only one of the two title styles, so code that touches them checks
     * both for null.
     */
    private BookSelectorView bookSelectorWidget;
    /**
     * Inflated once in onCreate. It holds the drawer, toolbar and fragment container and is what
     * setContentView receives.
     */
    private View rootView = null;
    /**
     * Custom action bar view shown while editing. updateActionBar compares the action bar's
     * current custom view with it to tell whether edit mode is on.
     */
    private View editorActionBarView = null;
    private TextView bookButton;
    private TextView chapterButton;
    private TextView titleView;
    private Button doneButton;
    private TextView editorTitleView;
    private ListPopupWindow audioSettingsPopup;
    /**
     * True while the app data loads in the background. onCreate and onPrepareOptionsMenu check it,
     * and onLoadingFinished clears it.
     */
    private boolean loading = false;
    /**
     * Set for the length of openBook and onChapterVerseSelected so that onPageSelected ignores the
     * page changes those calls cause.
     */
    private boolean referenceChanging = false;
    /**
     * Guards setContentView against a second call: onCreate sets it when it shows rootView during
     * loading, and setupFromState only sets the content when it is still false.
     */
    private boolean contentSet = false;
    /**
     * Created lazily by getPopupPanel. closePopup and isPopupShowing read the field directly, so
     * they never create a panel.
     */
    private PopupPanel popupPanel = null;
    /**
     * Non-null only while registered. registerDownloadReceiver and unregisterDownloadReceiver keep
     * that rule, so the lifecycle methods neither register twice nor unregister a receiver that is
     * not registered.
     */
    private BroadcastReceiver downloadReceiver = null;
    /**
     * Pixel width taken by the title views. updateTitleBar sets it and updateActionBar resets it
     * to 0 first; limitVisibleMenuItems subtracts it from the screen width before fitting menu
     * items.
     */
    private int titleWidth = 0;
    /**
     * Time, in milliseconds from System.currentTimeMillis, when Back last closed a popup.
     * dispatchKeyEvent swallows further Back presses for one second after it.
     */
    private long popupClosedTime = 0L;

    /**
     * Runs once the app is initialized. With no saved state it picks the first screen: the book
     * viewer when the contents startup action asks to go back to the previous reference and reader
     * state has one, otherwise the contents menu; without contents it opens the songs screen for a
     * song book and the viewer for any other book. With saved state no screen is chosen and
     * whatever fragments the activity has are kept. The toolbar, action bar, layout and UI
     * settings are then set up in a fixed order.
     */
    @SuppressLint("NewApi")
    private void setupFromState(Bundle savedInstanceState) {
        logIntent();
        getReaderState().refreshLoadedBooks();
        if (isFeatureEnabled("audio-turn-on-at-startup")) {
            getAudioPlayer().turnOn();
        }
        if (savedInstanceState == null) {
            if (hasContents()) {
                // Go back to the previous reference only if configured and one exists.
                if (getAppState().getContents().getStartupAction() == StartupAction.GO_TO_PREVIOUS_REFERENCE &&
                        getReaderState().hasBookSetting()) {
                    showBookViewer();
                } else {
                    showContents();
                }
            } else {
                if (getReaderState().getCurrentBook().isSongBook()) {
                    showSongs();
                } else {
                    showBookViewer();
                }
            }
        }
        // During a background load onCreate already gave rootView to setContentView; this flag
        // keeps it from being set a second time.
        if (!contentSet) {
            setContentView(rootView);
            contentSet = true;
        }
        // setupToolbar must come before updateActionBar, because it creates titleView and
        // updateActionBar does nothing with the toolbar until canShowToolbar finds titleView.
        setupToolbar();
        updateActionBar();
        notifyAppBarShown();
        refreshLayout();
        applyUiSettings();
        onSetupComplete();
        // The system UI visibility listener needs API 14. Whenever the system bars become visible
        // again, the app bar is shown as well so the two stay in step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            rootView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                        showAppBar();
                    }
                }
            });
        }
        onSetupFinished();
    }

    @Override
    public void onShowAudioSettingsMenu(View menu) {
        showAudioSettings(menu);
    }

    /**
     * Back closes the innermost layer first: a popup, then the drawer, then back-stack entries
     * above the root, then edit mode. In mode 3 settings are applied and the default Back still
     * runs. In mode 51 playback stops and, when a previous contents menu is pending, the contents
     * go back one menu. Anything not handled stops playback and falls to the default Back.
     */
    @Override
    public void onBackPressed() {
        int mode = getMode();

        boolean handled = true;
        if (isPopupShowing()) {
            closePopup();
        } else if (isDrawerOpen()) {
            closeDrawer();
        } else if (hasBackStackEntries()) {
            // Pops everything down to and including the entry at getBackStackRootId, so one Back
            // returns to the root screen from any depth. setMode(0) then lets updateActionBar
            // detect the mode from the fragment now shown.
            getSupportFragmentManager().popBackStack(getBackStackRootId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            onBackStackCleared();
            setMode(0);
            updateActionBar();
        } else if (getAppState().isEditing()) {
            exitEditMode();
        } else if (mode == 3) {
            // Settings are applied here, but handled stays false so the default Back below also
            // runs.
            onSettingsClosed();
            handled = false;
        } else if (mode == 51) {
            stopPlayback();
            ContentsFragment contents = getContentsFragment();
            // The app keeps a stack of contents menus that were left; with one present Back
            // returns to the previous menu instead of leaving the contents.
            if (contents != null && getApp().hasPendingBook()) {
                contents.goBack();
            } else {
                handled = false;
            }
        } else {
            handled = false;
        }
        if (!handled) {
            stopPlayback();
            // The default Back can throw IllegalStateException when the fragment manager's state
            // is already saved. It is caught so the mode reset and action bar update below still
            // run.
            try {
                super.onBackPressed();
            } catch (IllegalStateException ex) {
                // no-op
            }
            setMode(0);
            updateActionBar();
            // getMode is read right after setMode(0), so it is 51 only if updateActionBar detected
            // a contents fragment; in that case one pending menu is dropped from the stack.
            if (getMode() == 51) {
                getApp().popPendingBook();
            }
        }
    }

    /**
     * Each show helper below follows the same order: put the fragment in the container, set the
     * mode for that screen, then refresh the action bar so the title and menu items match the new
     * mode.
     */
    private void showShare() {
        showFragment(new ShareFragment(), "Share");
        setMode(4);
        updateActionBar();
    }

    private void showSettings() {
        showFragment(new SettingsFragment(), "Fragment-Settings");
        setMode(3);
        updateActionBar();
    }

    private void showDownloads() {
        showFragment(DownloadsFragment.newInstance(), "Downloads");
        setMode(71);
        updateActionBar();
    }

    /**
     * Does nothing when user management is off or the connection check reports no connection.
     * Otherwise the security screen opens first, and onSecurityResult with 1 later opens the
     * add-user form.
     */
    private void addUser() {
        if (isUserManagementEnabled()) {
            checkConnection(new ConnectionCallback() {
                @Override
                public void onResult(Boolean connected) {
                    if (connected) {
                        showAddUserSecurity();
                    } else {
                        showToast("No internet connection");
                    }
                }
            });
        }
    }

    private void showAddUserSecurity() {
        showSecurityScreen(1);
        setMode(23);
        updateActionBar();
    }

    /**
     * Gives the form a callback into getUserKey, so a key is derived from the password only when
     * the form asks for one.
     */
    private void showAddUser() {
        if (isUserManagementEnabled()) {
            UserAddFragment settings = UserAddFragment.newInstance();
            settings.setKeyProvider(new UserAddFragment.KeyProvider() {
                @Override
                public String getKey(String password) {
                    return getUserKey(password);
                }
            });
            showFragment(settings, "Fragment-Users-Add");
            setMode(22);
            updateActionBar();
        }
    }

    /**
     * Mode 21 is also what detectCurrentMode gives for a security fragment whose security mode is
     * not 1.
     */
    private void showUserListSecurity() {
        showSecurityScreen(2);
        setMode(21);
        updateActionBar();
    }

    private void showUserList() {
        if (isUserManagementEnabled()) {
            showFragment(UserListFragment.newInstance(), "Fragment-Users-List");
            setMode(20);
            updateActionBar();
        }
    }

    /**
     * Only a user list in the container can share; with any other fragment this does nothing.
     */
    private void shareSelected() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(getFragmentContainerId());
        if (fragment instanceof UserListFragment) {
            ((UserListFragment) fragment).share();
        }
    }

    /**
     * Only opens when the config has more than one layout. A dialog still showing under the
     * "Layout" tag is removed in the same transaction, and the transaction goes on the back stack
     * so Back dismisses the dialog.
     */
    private void showLayoutChooser() {
        if (getConfig().getLayouts().hasMultiple()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            String fragmentName = "Layout";
            Fragment prev = getSupportFragmentManager().findFragmentByTag(fragmentName);
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            LayoutDialog dialog = LayoutDialog.newInstance(getAppState());
            dialog.show(ft, fragmentName);
        }
    }

    /**
     * Rebuilds the drawer menu from scratch on each updateActionBar call, so items follow the
     * current features, contents, libraries and user data. The item ids are the ones
     * onNavigationItemSelected switches on; the third argument to add sets the order within the
     * menu.
     */
    private void buildNavMenu() {
        Menu menu = navigationDrawer.getMenu();
        styleNavDrawer();
        setNavHeaderImage();

        // Clearing first keeps items from doubling, since this runs on every action bar update.
        menu.clear();

        if (hasContents()) {
            menu.add(R.id.nav_menu_group_1, 100, 100, getLocalString("Menu_Contents")).setIcon(R.drawable.ic_home_white_24dp);
        }
        if (isFeatureEnabled("search")) {
            menu.add(R.id.nav_menu_group_1, 101, 101, getLocalString("Menu_Search")).setIcon(R.drawable.ic_search_black_24dp);
        }
        // The layout item appears when there is more than one library. showLayoutChooser then also
        // needs more than one configured layout before it opens anything.
        if (getAppState().getLibraries().size() > 1) {
            menu.add(R.id.nav_menu_group_1, 102, 101, getLocalString("Menu_Layout")).setIcon(R.drawable.ic_layout_two_pane);
        }

        // App
        if (getConfig().hasUserData() && isFeatureEnabled("history")) {
            menu.add(R.id.nav_menu_group_2, 103, 102, getLocalString("Menu_History")).setIcon(R.drawable.ic_history_black_24dp);
            // Group 2 is made visible by whichever of the history or annotation items is added to
            // it.
            menu.setGroupVisible(R.id.nav_menu_group_2, true);
        }

        if (hasAnnotations()) {
            if (isFeatureEnabled("annotation-bookmarks")) {
                menu.add(R.id.nav_menu_group_2, 200, 201, getLocalString("Annotation_Bookmarks")).setIcon(R.drawable.ic_bookmark_black_24dp);
                menu.setGroupVisible(R.id.nav_menu_group_2, true);
            }
            if (isFeatureEnabled("annotation-notes")) {
                menu.add(R.id.nav_menu_group_2, 201, 202, getLocalString("Annotation_Notes")).setIcon(R.drawable.ic_note_black_24dp);
                menu.setGroupVisible(R.id.nav_menu_group_2, true);
            }
            if (isFeatureEnabled("annotation-highlights")) {
                menu.add(R.id.nav_menu_group_2, 202, 203, getLocalString("Annotation_Highlights")).setIcon(R.drawable.ic_border_color_black_24dp);
                menu.setGroupVisible(R.id.nav_menu_group_2, true);
            }
        }

        if (isFeatureEnabled("share-app-link") || isFeatureEnabled("share-apk-file")) {
            menu.add(R.id.nav_menu_group_3, 300, 301, getLocalString("Menu_Share_App")).setIcon(R.drawable.ic_share_black_24dp);
            menu.setGroupVisible(R.id.nav_menu_group_3, true);
        }
        // Downloads is added in every case; unlike the share item, it does not call
        // setGroupVisible itself.
        menu.add(R.id.nav_menu_group_3, 310, 311, getLocalString("Menu_Downloads")).setIcon(R.drawable.ic_file_download_black_24dp);

        if (isUserManagementEnabled()) {
            menu.add(R.id.nav_menu_group_4, 350, 350, getLocalString("Menu_Users_Add")).setIcon(R.drawable.ic_person_add_black_24dp);
            menu.setGroupVisible(R.id.nav_menu_group_4, true);
            menu.add(R.id.nav_menu_group_4, 360, 360, getLocalString("Menu_Users_List")).setIcon(R.drawable.ic_group_black_24dp);
        }

        // Settings / About
        if (canShowSettings()) {
            menu.add(R.id.nav_menu_group_5, 400, 401, getLocalString("Menu_Settings")).setIcon(R.drawable.ic_settings_black_24dp);
        }
        menu.add(R.id.nav_menu_group_5, 401, 402, getLocalString("Menu_Text_Appearance")).setIcon(R.drawable.ic_action_font_bigger_black);
        if (hasAbout()) {
            menu.add(R.id.nav_menu_group_5, 402, 403, getLocalString("Menu_About")).setIcon(R.drawable.ic_info_black_24dp);
        }
        menu.setGroupVisible(R.id.nav_menu_group_5, true);

        // The listener is set again and the toggle synced after the rebuild, so the drawer icon
        // matches the drawer's current state.
        navigationDrawer.setNavigationItemSelectedListener(this);
        drawerToggle.syncState();

        styleNavigationMenu(navigationDrawer);
    }

    /**
     * Annotations depend on the same user-data flag as history, so both disappear together when
     * user data is off.
     */
    private boolean hasAnnotations() {
        return getConfig().hasUserData();
    }

    /**
     * Colors come from the style config; UiUtils.parseColor is given white for the background and
     * black for text and icons as fallbacks.
     */
    private void styleNavDrawer() {
        // Background color.
        int backgroundColor = UiUtils.parseColor(getConfig().getStyleValue("ui.drawer", "background-color"), Color.WHITE);
        navigationDrawer.setBackgroundColor(backgroundColor);

        // Text and icon colors.
        int[][] states = new int[][] {
                new int[] {-android.R.attr.state_checked},
                new int[] { android.R.attr.state_checked},
                new int[] { }
        };
        int textColor = UiUtils.parseColor(getConfig().getStyleValue("ui.drawer.item.text", "color"), Color.BLACK);
        int[] textColors = new int[] { textColor, textColor, textColor };
        int iconColor = UiUtils.parseColor(getConfig().getStyleValue("ui.drawer.item.icon", "color"), Color.BLACK);
        int[] iconColors = new int[] { iconColor, iconColor, iconColor };
        ColorStateList textList = new ColorStateList(states, textColors);
        navigationDrawer.setItemTextColor(textList);
        ColorStateList iconList = new ColorStateList(states, iconColors);
        navigationDrawer.setItemIconTintList(iconList);

        styleNavigationMenu(navigationDrawer);
    }

    private boolean canShowSettings() {
        return getAppState().hasSettings();
    }

    private boolean hasAbout() { return StringUtils.isNotEmpty(getReaderState().getAboutText()); }

    private void setNavHeaderImage() {
        // Returns early when the drawer or its header is missing, so getHeaderView(0) is only
        // called when a header exists.
        if (navigationDrawer == null || navigationDrawer.getHeaderCount() <= 0) {
            return;
        }

        ImageView imgHeader = navigationDrawer.getHeaderView(0).findViewById(R.id.navImage);
        if (imgHeader != null) {
            imgHeader.setImageResource(R.drawable.nav_drawer);
        }
    }

    /**
     * Needs rootView inflated first, as both drawer views are looked up in it. configureDrawer
     * runs before the toggle is added as a drawer listener, and the toggle's overrides only call
     * super.
     */
    private void initDrawer() {
        drawerLayout = rootView.findViewById(R.id.drawer_layout);
        navigationDrawer = rootView.findViewById(R.id.navigation_drawer);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open,
                R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }
        };
        configureDrawer();
        drawerLayout.addDrawerListener(drawerToggle);
    }

    /**
     * Runs many times: at setup, on style changes, from refreshAppearance, and from showBookViewer
     * for themes other than Normal. The title views are created only on the first run, while
     * titleView is still null. Styling the action bar waits until the app is loaded, since it
     * reads the config.
     */
    private void setupToolbar() {
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (titleView == null) {
                LinearLayout layout = getToolbarControls();
                titleView = new TextView(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                titleView.setLayoutParams(params);
                titleView.setVisibility(View.INVISIBLE);
                layout.addView(titleView);
                addTitleViews(layout);
            }
            // Zero content insets, including next to the navigation icon, let the custom title
            // views start right at the toolbar edge.
            toolbar.setContentInsetsAbsolute(0, 0);

            toolbar.setContentInsetStartWithNavigation(0);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isAppLoaded()) {
            // Custom action bar color.
            String colorCode = getConfig().getStyleValue("ui.bar.action", "background-color");
            if (StringUtils.isNotEmpty(colorCode)) {
                ColorDrawable bkgdColor = UiUtils.colorDrawable(colorCode, Color.BLACK);
                actionBar.setBackgroundDrawable(bkgdColor);
                if (bookSelectorWidget != null) {
                    int color = UiUtils.parseColor(colorCode, Color.BLACK);
                    bookSelectorWidget.setBackgroundColor(color);
                }
            }

            // The built-in title is turned off and custom display turned on, so the views added to
            // toolbar_controls act as the title.
            actionBar.setDisplayShowTitleEnabled(false);

            actionBar.setTitle("");
            actionBar.setDisplayShowCustomEnabled(true);

            configureTitleViews();
            setupEditorActionBar(actionBar);

            // Media books in immersive mode start with the app bar hidden. If the book has audio,
            // the player is turned on and the viewer still receives onAppBarShown after the hide
            // above.
            if (isImmersiveMediaBook()) {
                hideAppBar();

                Book book = getCurrentBook();
                if (book != null) {
                    prepareBook(book);
                    if (book.hasAudio()) {
                        getAudioPlayer().turnOn();
                        notifyAppBarShown();
                    }
                }
            } else {
                actionBar.show();
            }

            applyStatusBar();
        }
    }

    @Override
    public void onAttachedToWindow() {
        // Asks for a 32-bit RGBA window surface once the window is attached.
        super.onAttachedToWindow();
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * Handles options from the selection menu after the base class has seen them: 201 goes to the
     * viewer's bookmark action and 202 to its highlight action; other ids do nothing here, and
     * nothing happens without a viewer.
     */
    @Override
    public void onOptionChosen(int id) {
        super.onOptionChosen(id);

        switch (id) {
            case 201: {
                BookViewerFragment viewer = getBookViewer();
                if (viewer != null) {
                    viewer.onBookmarkSelected();
                }
                break;
            }

            case 202: {
                BookViewerFragment viewer = getBookViewer();
                if (viewer != null) {
                    viewer.onHighlightSelected();
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Screen width minus the 60 dp navigation area and one 56 dp item slot. For example a 1080 px
     * screen at density 3 gives 1080 - 180 - 168 = 732 px.
     */
    private int computeTitleWidth() {
        return getScreenWidth() - getNavWidth() - getNavItemHeight();
    }

    /**
     * Uses the action bar color for the drawer's status bar area; with no color configured the
     * existing status bar background stays.
     */
    private void applyStatusBar() {
        String colorCode = getConfig().getStyleValue("ui.bar.action", "background-color");
        if (StringUtils.isNotEmpty(colorCode)) {
            ColorDrawable bkgdColor = UiUtils.colorDrawable(colorCode, Color.BLACK);
            drawerLayout.setStatusBarBackground(bkgdColor);
        }
    }

    private Toolbar getToolbar() {
        return findViewById(R.id.toolbar);
    }

    private LinearLayout getToolbarControls() {
        return findViewById(R.id.toolbar_controls);
    }

    /**
     * Runs on each setupToolbar call once the title views exist. The book button opens the book
     * selector only in modes 50 and 52 (viewer and songs) and acts as Back in mode 2; in other
     * modes a click does nothing. The chapter button always asks for the chapter selector.
     */
    private void configureTitleViews() {
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);

        if (bookButton != null) {
            bookButton.setMaxLines(1);
            bookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int mode = getMode();
                    switch (mode) {
                        case 50:
                        case 52:
                            showBookSelector();
                            break;

                        case 2:
                            onBackPressed();
                            break;

                        default:
                            break;
                    }
                }
            });
        }
        if (chapterButton != null) {
            chapterButton.setMaxLines(1);
            chapterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showChapterSelector();
                }
            });
        }

        // Title alignment.
        getConfig().setTitleAlignment(getTitleAlignment());
        for (TextView view : new TextView[] { titleView, bookButton, chapterButton }) {
            if (view != null) {
                view.setGravity(getConfig().getTitleAlignment() | Gravity.CENTER_VERTICAL);
            }
        }

        // Apply selectors.
        updateSelectors();
    }

    /**
     * Clickable titles get a drop-down arrow on the trailing side (left for right-to-left, right
     * otherwise) and the theme's selectable item background. Non-clickable ones lose the arrow,
     * and a background resource of 0 clears their background.
     */
    private void setTitleClickable(TextView control, boolean clickable) {
        control.setEnabled(clickable);
        int bkgdrsrc = 0;
        if (clickable) {
            boolean rtl = isRightToLeft();
            Drawable arrow = getTintedDrawable(R.drawable.ic_arrow_drop_down_black_24dp, Color.WHITE);
            control.setCompoundDrawablesWithIntrinsicBounds(rtl ? arrow : null, null, rtl ? null : arrow, null);
            TypedValue outValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
            control.setClickable(true);
            bkgdrsrc = outValue.resourceId;
        } else {
            control.setClickable(false);
            control.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        control.setBackgroundResource(bkgdrsrc);
    }

    /**
     * Restyles the book and chapter buttons with selector styles chosen for the current library
     * and book. With the selector widget neither button exists and nothing changes.
     */
    private void updateSelectors() {
        Library library = getAppState().getCurrentLibrary();
        Book book = getAppState().getCurrentBook();

        // Book selector.
        if (bookButton != null) {
            StyleSelector selector = getConfig().getSelectorStyle("ui.selector.book", library, book);
            getStyleHelper().applyStyle(getAppState(), bookButton, selector, this);
        }

        // Chapter selector.
        if (chapterButton != null) {
            StyleSelector selector = getConfig().getSelectorStyle("ui.selector.chapter", library, book);
            getStyleHelper().applyStyle(getAppState(), chapterButton, selector, this);
        }
    }

    /**
     * The drawer is closed first for every item. Ids match the ones added in buildNavMenu; an
     * unknown id returns false so other handlers may take it.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        boolean handled = true;

        closeDrawer();

        switch (item.getItemId()) {
            // Contents
            case 100:
                showHome();
                break;

            case 101:
                showSearch();
                break;

            case 102:
                showLayoutChooser();
                break;

            case 103:
                showHistory();
                break;

            // Annotations
            case 200:
                showBookmarks();
                break;

            case 201:
                showNotes();
                break;

            case 202:
                showHighlights();
                break;

            // Share App
            case 300:
                showShare();
                break;

            // Downloads
            case 310:
                showDownloads();
                break;

            // Users
            case 350:
                addUser();
                break;

            case 360:
                showUserListSecurity();
                break;

            // Settings/About
            case 400:
                showSettings();
                break;

            case 401:
                showTextAppearance();
                break;

            case 402:
                showAbout();
                break;

            default:
                handled = false;
        }
        return handled;
    }

    /**
     * Returns to the top of the contents. The current book and chapter and all pending menus are
     * cleared whether or not a root menu exists; only with a root menu is the back stack emptied,
     * the contents shown and playback stopped.
     */
    private void showHome() {
        closeViewerOverlays();
        // Every time home is shown, set everything to nothing.
        getAppState().setCurrentBook(null);
        getAppState().setCurrentChapter(null);
        getApp().clearPendingBooks();

        // But show first level of contents
        ContentsMenu rootMenu = getAppState().getContents().getRootMenu();
        if (rootMenu != null) {
            // The root menu replaces every screen, so Back leaves it as it does at start.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            showContents();
            stopPlayback();
        }
    }

    /**
     * Goes up one contents level: to the last menu pushed on the pending stack, or to the root
     * menu when the stack is empty. Popping removes that entry, so repeated calls climb one level
     * each.
     */
    private void goUp() {
        if (getAppState().hasContents()) {
            showContentsTitle(getApp().hasPendingBook() ? getApp().popPendingBook()
                    : getAppState().getContents().getRootMenu().getId());
        }
    }

    /**
     * Startup path for a song book. It replaces the container directly instead of going through
     * showFragment, and does nothing until the app is loaded.
     */
    private void showSongs() {
        if (isAppLoaded()) {
            applyPreferences();
            Book book = getReaderState().getCurrentBook();
            getAppState().setCurrentBook(book);
            SongsFragment songs = SongsFragment.newInstance(book.getId());
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(getFragmentContainerId(), songs, "Songs");
            ft.commit();
            setMode(52);
        }
    }

    /**
     * Used when a song book is chosen or when Up is pressed in a song book's viewer. The book is
     * loaded before its fragment is made, and any playing audio stops.
     */
    private void showSongsBook(Book book) {
        prepareBook(book);
        getAppState().setCurrentBook(book);
        SongsFragment songs = SongsFragment.newInstance(book.getId());
        showFragment(songs, "Songs");
        stopPlayback();
        setMode(52);
        updateActionBar();
        updateBackground();
    }

    private void showHistory() {
        showFragment(HistoryFragment.newInstance(), "History");
        setMode(70);
        updateActionBar();
    }

    private void showAbout() {
        showFragment(AboutFragment.newInstance(), "Fragment-About");
        setMode(1);
        updateActionBar();
    }

    /**
     * Starts a new main activity and finishes this one, so all screen state is built again from
     * scratch.
     */
    private void restartActivity() {
        startActivity(new Intent(this, getMainActivityClass()));
        finish();
    }

    private void finishSetup() {
        initializeApp();
        startApp();
    }

    /**
     * Copies saved font sizes and the color theme into the config. A stored size of 0 or less, or
     * an empty theme, counts as nothing saved, and the config keeps its own value. These are the
     * keys savePreferences writes.
     */
    private void applyPreferences() {
        SharedPreferences prefs = getAppPreferences();
        int fontSize = prefs.getInt("font-size", 0);
        if (fontSize > 0) {
            getConfig().setFontSize(fontSize);
        }

        fontSize = prefs.getInt("contents-font-size", 0);
        if (fontSize > 0) {
            getConfig().setContentsFontSize(fontSize);
        }

        String theme = prefs.getString("color-theme", "");
        if (StringUtils.isNotEmpty(theme)) {
            getConfig().setColorTheme(theme);
        }
    }

    /**
     * Opens the reader's last book at startup. The chapter index from reader state picks the
     * chapter: above 0 picks that chapter, 0 shows the introduction when the book has one, and any
     * other case, or a chapter not found, falls back to the first chapter. For example index 0 on
     * a book without an introduction opens its first chapter.
     */
    private void showBookViewer() {
        if (isAppLoaded()) {
            Book book = getReaderState().getCurrentBook();
            prepareBook(book);
            getAppState().setCurrentBook(book);

            Chapter chapter = null;
            boolean introduction = false;

            int chapterNum = getReaderState().getChapterIndex(book);
            if (chapterNum > 0) {
                chapter = book.getChapter(chapterNum);
            } else if (chapterNum == 0 && book.hasIntroduction()) {
                introduction = true;
            }
            if (chapter == null && !introduction) {
                chapter = book.getFirstChapter();
            }

            getAppState().setCurrentChapter(chapter);

            applyPreferences();

            // Themes other than Normal run setupToolbar again once applyPreferences has set the
            // theme in the config.
            if (!getConfig().getColorTheme().equals("Normal")) {
                setupToolbar();
            }

            BookViewerFragment viewer = BookViewerFragment.newInstance(getAppState().getCurrentBook().getId());
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(getFragmentContainerId(), viewer, "BookViewer");
            setMode(50);
            // The mode is set before the commit. commitAllowingStateLoss lets this run even after
            // the activity state is saved, with the change lost if the activity is then recreated
            // from that state.
            ft.commitAllowingStateLoss();
            prepareAudio(getCurrentBook(), getAppState().getCurrentChapter());
        }
    }

    /**
     * Shows the root contents menu in place of whatever fills the container, without going through
     * showFragment, and sets mode 51.
     */
    private void showContents() {
        if (isAppLoaded()) {
            applyPreferences();
            ContentsFragment contents = ContentsFragment.newInstance(getAppState().getContents().getRootMenu().getId());
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(getFragmentContainerId(), contents, "Contents");
            ft.commit();
            setMode(51);
        }
    }

    /**
     * Logs only intents that carry an action; a missing data URI is logged as <null>.
     */
    private void logIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        } else {
            String action = intent.getAction();
            if (StringUtils.isNotEmpty(action)) {
                Uri data = intent.getData();
                String dataDump = data != null ? data.toString() : "<null>";
                Log.i("Intent", "Action: " + action + " Data: " + dataDump);
            }
        }
    }

    private void showTitledScreen(AnnotationType type, String title) {
        setScreenTitle(getLocalString(title), "ui.screen-title");
        onScreenTitleChanged();
    }

    /**
     * False when app state is not yet available, so it can be called before the app loads.
     */
    private boolean hasContents() {
        AppState appState = getAppState();
        return appState != null && appState.hasContents();
    }

    /**
     * Audio can be toggled only in the viewer (mode 50), with the feature on and audio present:
     * the whole book's audio for a media book, otherwise the audio chapter held in app state.
     */
    private boolean canToggleAudio() {
        boolean audioAvailable = hasAudio(getCurrentBook(), getAppState().getAudioChapter());
        return isFeatureEnabled("audio-allow-turn-on-off") && audioAvailable && getMode() == 50;
    }

    /**
     * The edit flag and the editor view are set before updateActionBar, which then sees the editor
     * view as the custom view and fills in its title. exitEditMode undoes these steps in the
     * opposite order, stopping the viewer's editing first.
     */
    private void enterEditMode() {
        getAppState().setEditing(true);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setCustomView(editorActionBarView);
        }

        BookViewerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.startEditing();
        }
        updateActionBar();
    }

    private void exitEditMode() {
        BookViewerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.stopEditing();
        }

        getAppState().setEditing(false);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setCustomView(null);
        }

        updateActionBar();
    }

    /**
     * Null when no viewer is showing; onPrepareOptionsMenu checks for that before asking about
     * undo and redo.
     */
    private TextEditor getTextEditor() {
        BookViewerFragment viewer = getBookViewer();
        return viewer != null ? viewer.getEditor() : null;
    }

    /**
     * Main way to show a book. A chapter of 0 or less opens the introduction when the book has one
     * (the current chapter becomes null) and otherwise the first chapter. After setting state it
     * shows a new viewer, saves preferences, switches to mode 50, updates bars and audio, and
     * records and writes history.
     */
    private void openBook(Book book, int chapter, String verse, boolean ensureVerseDisplays) {
        // Set for the whole call so chapter-change notifications from the new viewer are ignored;
        // see onPageSelected(int).
        referenceChanging = true;

        AppState appState = getAppState();
        // Reader state may close the previous book when the book changes, before the new one is
        // loaded.
        getReaderState().closeBookIfChanged(appState.getCurrentBook(), book);
        prepareBook(book);
        appState.setCurrentBook(book);
        appState.setCurrentChapter(chapter > 0 ? book.getChapter(chapter)
                : book.hasIntroduction() ? null : book.getFirstChapter());
        appState.setCurrentVerse(verse);
        appState.getConfig().setEnsureVerseVisible(ensureVerseDisplays);
        // Reading progress is only updated for a real chapter, not for the introduction.
        if (appState.getCurrentChapter() != null) {
            getReaderState().getReadingProgress().update(book, appState.getCurrentChapter());
        }
        BookViewerFragment viewer = BookViewerFragment.newInstance(getCurrentBook().getId());
        showFragment(viewer, "BookViewer");
        savePreferences();
        setMode(50);
        updateActionBar();
        updateBackground();
        // Audio is prepared for the new chapter, but playback stops, so nothing keeps playing from
        // the old position.
        prepareAudio(getCurrentBook(), getAppState().getCurrentChapter());
        stopPlayback();
        // History is added and written at once here, whereas onPageSelected only adds.
        saveHistory();
        flushHistory();

        referenceChanging = false;
    }

    /**
     * The verse number is passed as text. ensureEndOfVerse becomes the config flag that asks the
     * viewer to keep the verse visible.
     */
    private void openReference(Book book, Reference reference, boolean ensureEndOfVerse) {
        openBook(book, reference.getChapter(), Integer.toString(reference.getVerseNumber()), ensureEndOfVerse);
    }

    /**
     * A new popup and adapter are built each time. measureAdapter sizes the popup to the widest
     * row and the sum of row heights; a click sorts the annotation list in the container by that
     * row's order and closes the popup.
     */
    private void showSortMenu(View anchor) {
        sortPopup = new ListPopupWindow(this);

        // Fill with items
        sortAdapter = new BookAdapter(this, getAppState(), getMode());

        sortPopup.setAdapter(sortAdapter);
        sortPopup.setAnchorView(anchor);

        Point pt = measureAdapter(sortAdapter);

        // Set width and height
        sortPopup.setContentWidth(pt.x);
        sortPopup.setHeight(pt.y);

        sortPopup.setModal(true);
        sortPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                AnnotationSortOrder sortOrder = sortAdapter.getSortOrder(position);

                Fragment frag = getSupportFragmentManager().findFragmentById(getFragmentContainerId());
                if (frag instanceof AnnotationListFragment) {
                    ((AnnotationListFragment) frag).sort(sortOrder);
                }
                sortPopup.dismiss();
            }
        });
        sortPopup.show();
    }

    /**
     * Builds a reference from the current library, book, chapter and verse; with no current
     * chapter, as for the introduction, the chapter number is 0. It expects a current book and
     * library to exist.
     */
    private void saveHistory() {
        AppState state = getAppState();
        Book book = state.getCurrentBook();
        Library library = state.getCurrentLibrary();
        Chapter chapter = state.getCurrentChapter();
        int chapterNum = 0;
        if (chapter != null) {
            chapterNum = chapter.getNumber();
        }
        String verse = state.getCurrentVerse();
        Reference reference = new Reference(library.getId(), book.getId(), chapterNum, verse);
        getReaderState().getHistory().add(reference);
    }

    private void flushHistory() {
        getReaderState().saveHistory();
    }

    /**
     * Clears the history and, when the history screen is open, refreshes it so it shows empty at
     * once.
     */
    private void clearHistory() {
        getReaderState().clearHistory();

        // Refresh history window if open.
        Fragment historyFrag = getSupportFragmentManager().findFragmentByTag("History");
        if (historyFrag != null) {
            ((HistoryFragment) historyFrag).refresh();
        }
    }

    private Book getCurrentBook() {
        return getAppState().getCurrentBook();
    }

    private boolean isImmersiveMediaBook() {
        return Book.isMediaBook(getCurrentBook()) && isImmersiveMode();
    }

    /**
     * Media books report audio for the whole book; other books report it per chapter, and no
     * chapter means no audio.
     */
    private boolean hasAudio(Book book, Chapter chapter) {
        return Book.isMediaBook(book) ? book.hasAudio() : chapter != null && chapter.hasAudio();
    }

    /**
     * The editor bar view is inflated once, with the action bar's themed context, and its Done
     * button leaves edit mode. The title view is restyled on every call.
     */
    private void setupEditorActionBar(ActionBar ab) {
        if (editorActionBarView == null) {
            LayoutInflater inflater = (LayoutInflater) ab.getThemedContext().getSystemService(LAYOUT_INFLATER_SERVICE);
            editorActionBarView = inflater.inflate(R.layout.actionbar_editor, null);

            doneButton = editorActionBarView.findViewById(R.id.btnDone);
            doneButton.setText("DONE");
            doneButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitEditMode();
                }
            });

            editorTitleView = editorActionBarView.findViewById(R.id.txtTitle);
            editorTitleView.setSingleLine();
        }
        getStyleHelper().applyStyle(getAppState(), editorTitleView, "ui.selector.book", this);
    }

    /**
     * Search state is cleared before the search screen opens.
     */
    private void showSearch() {
        getAppState().clearSearch();
        showFragment(new SearchFragment(), "Search");
        setMode(2);
        updateActionBar();
    }

    /**
     * With mode 0, detectCurrentMode first works out the mode from the shown fragment and stores
     * it. Media books in immersive mode get black in the viewer; everything else uses the
     * configured background with white as the fallback. Both rootView and the window's decor view
     * are painted.
     */
    private void updateBackground() {
        int mode = getMode();
        if (mode == 0) {
            mode = detectCurrentMode();
        }

        int backColor;
        if (mode == 50 && isImmersiveMediaBook()) {
            backColor = Color.BLACK;
        } else {
            backColor = UiUtils.parseColor(getConfig().getBackgroundColor(), Color.WHITE);
        }
        rootView.setBackgroundColor(backColor);
        getWindow().getDecorView().setBackgroundColor(backColor);
    }

    /**
     * Maps the fragment in the container back to the mode its show method sets, and stores it. No
     * fragment gives 50, an about fragment 1, a note fragment 63 for a new note and 64 otherwise,
     * and a security fragment 23 when its security mode is 1 and 21 otherwise. Any fragment not
     * listed falls back to 50.
     */
    private int detectCurrentMode() {
        Fragment fragment = getCurrentFragment();
        // This starting value survives only when the fragment is an AboutFragment; every other
        // branch overwrites it.
        int mode = 1;
        if (fragment != null) {
            if (fragment instanceof SearchFragment) {
                mode = 2;
            } else if (fragment instanceof ContentsFragment) {
                mode = 51;
            } else if (!(fragment instanceof AboutFragment)) {
                if (fragment instanceof CalculatorFragment) {
                    mode = 5;
                } else if (fragment instanceof NoteFragment) {
                    mode = ((NoteFragment) fragment).isNewNote() ? 63 : 64;
                } else if (fragment instanceof HistoryFragment) {
                    mode = 70;
                } else if (fragment instanceof BaseSettingsFragment) {
                    mode = 3;
                } else if (fragment instanceof ShareFragment) {
                    mode = 4;
                } else if (fragment instanceof SongsFragment) {
                    mode = 52;
                } else if (fragment instanceof AnnotationListFragment) {
                    AnnotationListFragment annotations = (AnnotationListFragment) fragment;
                    switch (annotations.getAnnotationType()) {
                        case HIGHLIGHT:
                            mode = 61;
                            break;
                        case NOTE:
                            mode = 62;
                            break;
                        case BOOKMARK:
                            mode = 60;
                            break;
                        default:
                            mode = 50;
                            break;
                    }
                } else if (fragment instanceof SecurityFragment) {
                    mode = ((SecurityFragment) fragment).getSecurityMode() == 1 ? 23 : 21;
                } else if (fragment instanceof UserAddFragment) {
                    mode = 22;
                } else if (fragment instanceof UserListFragment) {
                    mode = 20;
                } else {
                    mode = 50;
                }
            }
        } else {
            mode = 50;
        }
        setMode(mode);
        return mode;
    }

    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(getFragmentContainerId());
    }

    @Override
    protected void updateActionBar() {
        ActionBar actionBar = getSupportActionBar();

        if (canShowToolbar() && actionBar != null) {
            applyLayoutDirection();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // Reset here so that only the viewer and songs modes, through updateTitleBar, take
            // width for the title; other screens leave the full width to menu items.
            titleWidth = 0;
            actionBar.setIcon(android.R.color.transparent);

            // The editor view is the custom view only between enterEditMode and exitEditMode.
            if (actionBar.getCustomView() != null && actionBar.getCustomView() == editorActionBarView) {
                // Editing
                String title = getAppState().getCurrentBook().getName();
                if (getAppState().getCurrentChapter() != null) {
                    title += " " + getAppState().getCurrentChapter().getNumber();
                }
                editorTitleView.setText(title);
                int screenWidth = UiUtils.getScreenWidth(this);
                // Above 720 px of screen width the Done button shows its text with 8 dp of
                // drawable padding; on narrower screens the text is cleared and the padding
                // dropped.
                if (screenWidth > 720) {
                    doneButton.setText("DONE");
                    doneButton.setCompoundDrawablePadding(dpToPx(8));
                } else {
                    doneButton.setText("");
                    doneButton.setCompoundDrawablePadding(0);
                }
            }

            if (getMode() == 0) {
                detectCurrentMode();
            }
            int mode = getMode();

            switch (mode) {
                case 1:
                    setScreenTitle(getLocalString("Menu_About"), "ui.screen-title");
                    onScreenTitleChanged();
                    break;

                case 2: {
                    String title;
                    if (getSearchSummary() != null && getAppState().isSearchComplete()) {
                        title = getSearchSummary().getTitle();
                    } else {
                        title = getLocalString("Menu_Search");
                    }
                    setScreenTitle(title, "ui.screen-title");
                    onScreenTitleChanged();
                    break;
                }

                case 3:
                    setScreenTitle(getLocalString("Settings_Title"), "ui.screen-title");
                    onScreenTitleChanged();
                    break;

                case 4:
                    setScreenTitle(getLocalString("Menu_Share_App"), "ui.screen-title");
                    onScreenTitleChanged();
                    break;

                // Mode 5 sets its title but does not call onScreenTitleChanged, unlike the other
                // titled screens.
                case 5:
                    setScreenTitle(getLocalString("Security_Calculator"), "ui.screen-title");
                    break;

                // Mode 6 only signals a title change; the title views are left as they are.
                case 6:
                    onScreenTitleChanged();
                    break;

                case 20:
                case 21:
                    setScreenTitle(getLocalString("Menu_Users_List"), "ui.screen-title");
                    onScreenTitleChanged();
                    break;

                case 22:
                case 23:
                    setScreenTitle(getLocalString("Menu_Users_Add"), "ui.screen-title");
                    onScreenTitleChanged();
                    break;

                // Book viewer and songs
                case 50:
                case 52: {
                    // The selectors and title bar change only when there is a current book.
                    Book book = (getAppState() != null ? getAppState().getCurrentBook() : null);
                    if (book != null) {
                        updateSelectors();
                        updateTitleBar(book);
                    }

                    // Allow going up for songs and successive contents.
                    boolean canGoUp = (Book.hasSongs(book) && getMode() == 50) ||
                            (getAppState().hasContents() &&
                                    getAppState().getContents().getNavigationType() == ContentsNavigation.UP_NAVIGATION);
                    // The drawer icon gives way to an Up arrow when going up is possible: from a
                    // song book's viewer, or whenever the contents use up navigation.
                    drawerToggle.setDrawerIndicatorEnabled(!canGoUp);
                    break;
                }

                // Contents
                case 51: {
                    // Contents without a title hide all three title views, leaving the bar empty.
                    if (getAppState().getContents().hasTitle()) {
                        setScreenTitle(getAppState().getContents().getTitle().getText(), "ui.contents-title");
                    } else {
                        hideTitle();
                        hideBookButton();
                        hideChapterButton();
                    }
                    // Up is offered only while a previous menu is on the pending stack.
                    boolean canGoUp = getApp().hasPendingBook();
                    drawerToggle.setDrawerIndicatorEnabled(!canGoUp);
                    break;
                }

                case 60:
                    showTitledScreen(AnnotationType.BOOKMARK, "Annotation_Bookmarks");
                    break;

                case 61:
                    showTitledScreen(AnnotationType.HIGHLIGHT, "Annotation_Highlights");
                    break;

                case 62:
                    showTitledScreen(AnnotationType.NOTE, "Annotation_Notes");
                    break;

                case 63:
                case 64: {
                    // Mode 63 gets the add-note title and 64 the edit-note title.
                    String title = getMode() == 63 ? getLocalString("Annotation_Note_Add")
                            : getLocalString("Annotation_Note_Edit");
                    setScreenTitle(title, "ui.screen-title");
                    onScreenTitleChanged();
                    break;
                }

                case 70:
                    setScreenTitle(getLocalString("Menu_History"), "ui.screen-title");
                    onScreenTitleChanged();
                    break;

                case 71:
                    setScreenTitle(getLocalString("Menu_Downloads"), "ui.screen-title");
                    onScreenTitleChanged();
                    break;

                default:
                    break;
            }

            supportInvalidateOptionsMenu();
        }
        // Outside the toolbar check, so the drawer menu is rebuilt even when canShowToolbar is
        // false.
        buildNavMenu();
    }

    private boolean canShowToolbar() {
        return getSupportActionBar() != null && titleView != null;
    }

    private SearchSummary getSearchSummary() {
        return getAppState().getSearchSummary();
    }

    /**
     * The panel opens with the size of what is being read: the contents size in mode 51, the main
     * size elsewhere. setFontSize applies a change by the same rule.
     */
    private void showTextAppearance() {
        boolean contents = getMode() == 51;
        int fontSize = contents ? getConfig().getContentsFontSize() : getConfig().getFontSize();
        getPopupPanel().setFontSize(fontSize);
        getPopupPanel().showTextAppearance(getPopupParent());
    }

    /**
     * Fixed 60 dp allowance for the navigation icon area, used in each title and menu width sum.
     */
    private int getNavWidth() {
        return dpToPx(60);
    }

    /**
     * Used as the width of one action item slot in the width sums.
     */
    private int getNavItemHeight() {
        return dpToPx(56);
    }

    private void refreshLayout() {
        updateBackground();
        styleNavDrawer();
    }

    /**
     * Looked up by the "BookViewer" tag that each viewer transaction uses; null when no viewer
     * exists.
     */
    private BookViewerFragment getBookViewer() {
        return (BookViewerFragment) getSupportFragmentManager().findFragmentByTag("BookViewer");
    }

    private SearchFragment getSearchFragment() {
        return (SearchFragment) getSupportFragmentManager().findFragmentByTag("Search");
    }

    private ContentsFragment getContentsFragment() {
        return (ContentsFragment) getSupportFragmentManager().findFragmentByTag("Contents");
    }

    /**
     * Created once on first use. Each call updates the action bar and status bar heights and the
     * fragment manager before returning it.
     */
    private PopupPanel getPopupPanel() {
        if (popupPanel == null) {
            popupPanel = new PopupPanel(this, getAppState(), rootView);
        }
        popupPanel.setActionBarHeight(getActionBarHeight());
        popupPanel.setStatusBarHeight(getStatusBarHeight());

        popupPanel.setFragmentManager(getSupportFragmentManager());
        return popupPanel;
    }

    private void showBookSelector() {
        closeViewerOverlays();
        getPopupPanel().showBookSelector();
    }

    /**
     * Does nothing when app state says the chapter cannot be chosen.
     */
    private void showChapterSelector() {
        if (getAppState().canSelectChapter()) {
            getPopupPanel().showChapterSelector(getPopupParent());
        }
    }

    /**
     * Called when the pager selects another chapter. Ignored while referenceChanging is set, so
     * chapter changes made by openBook or onChapterVerseSelected are not handled twice. Otherwise
     * it resets audio and selection, moves reader state to the new position, shows audio as
     * paused, saves preferences and adds history without writing it out.
     */
    @Override
    public void onPageSelected(int chapter) {
        if (!referenceChanging) {
            resetAudioPosition();
            clearViewerSelection();
            Library library = getAppState().getLibraryForBook(getAppState().getCurrentBook());
            getReaderState().navigateToPosition(library, chapter);
            updateActionBar();
            updateAudioState(PlaybackState.PAUSED);

            savePreferences();

            saveHistory();
        }
    }

    /**
     * A contents item may carry a layout, which is applied before the book opens. The book is
     * looked up only in the current library; if it is not found there, nothing opens.
     */
    @Override
    public void onContentsItemSelected(ContentsItem item) {
        Reference ref = item.getReference();

        if (item.hasLayout()) {
            LayoutConfig pane = item.getLayout();
            getAppState().getConfig().setLayoutMode(pane.getMode());
            getAppState().setLayout(pane);
        }

        Library lib = getAppState().getCurrentLibrary();
        if (lib != null) {
            Book book = lib.getBook(ref.getBookId());
            if (book != null) {
                // The menu left goes on the contents history, as when a submenu opens.
                getApp().addPendingBook(getContentsFragment().getMenuId());
                prepareBook(book);
                openReference(book, ref, false);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float offset, int positionOffsetPixels) {
    }

    /**
     * Hides the progress indicator and, only while audio is playing, tells the viewer the page is
     * ready for audio.
     */
    @Override
    public void onPageLoaded() {
        Log.i("App", "Page loaded");
        hideProgress();
        if (getAudioPlayer().isPlaying()) {
            BookViewerFragment viewer = getBookViewer();
            if (viewer != null) {
                viewer.onPageReadyForAudio();
            }
        }
    }

    /**
     * Sets mode 51 and refreshes the bars and background when a contents fragment reports it is
     * shown.
     */
    @Override
    public void onContentsShown() {
        setMode(51);
        updateActionBar();
        updateBackground();
    }

    /**
     * Each fragment found by tag gets the new styles, then the toolbar, action bar and layout are
     * refreshed in the same order as refreshAppearance.
     */
    @Override
    public void onStylesChanged() {
        // Make changes to layout and style.
        BookViewerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.applyStyles();
        }

        SearchFragment search = getSearchFragment();
        if (search != null) {
            search.applyStyles();
        }

        ContentsFragment contents = getContentsFragment();
        if (contents != null) {
            contents.applyStyles();
        }

        setupToolbar();
        updateActionBar();
        refreshLayout();
    }

    /**
     * With the feature on, toggles full screen by whether the action bar is showing, then drops
     * any selection and lets the viewer adjust its layout to the new bar state.
     */
    @Override
    public void onDoubleTap() {
        if (isFeatureEnabled("full-screen-double-tap")) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && actionBar.isShowing()) {
                hideAppBar();
            } else {
                showAppBar();
            }
            closeSelectionMenu();
            clearViewerSelection();
            updateViewerLayout();
        }
    }

    /**
     * Leaves full screen and shows the bars only when the action bar is hidden, but the viewer is
     * told the bar is shown in every case.
     */
    private void showAppBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && !actionBar.isShowing()) {
            exitFullScreen();
            actionBar.show();
            setActionBarShown(true);
            showSystemBars();
        }
        notifyAppBarShown();
    }

    /**
     * Unlike showAppBar, runs the whole sequence even when the bar is already hidden.
     */
    private void hideAppBar() {
        ActionBar actionBar = getSupportActionBar();
        enterFullScreen();
        if (actionBar != null) {
            actionBar.hide();
        }
        setActionBarShown(false);
        notifyAppBarHidden();
        hideSystemBars();
    }

    @Override
    public void onLayoutButtonClicked() {
        showLayoutChooser();
    }

    /**
     * Applies a new library layout to the open book. Libraries are refreshed and each displayed
     * one loads its current book; the first displayed library then supplies the book with the same
     * id, or its first special book for a special id, or its first book. The chapter number is
     * kept if that book has it, otherwise the book's first chapter number is used.
     */
    @Override
    public void onLayoutChanged() {
        Book currentBook = getAppState().getCurrentBook();
        if (currentBook != null) {
            getAppState().refreshLibraries();
            for (Library library : getAppState().getDisplayedLibraries()) {
                getReaderState().loadCurrentBook(library);
            }
            // Expects at least one displayed library after the refresh.
            Library library = getAppState().getDisplayedLibraries().get(0);
            String bookId = currentBook.getId();
            Book book = library.getBook(bookId);
            if (book == null) {
                if (BookIds.isSpecialBook(bookId)) {
                    book = library.getFirstSpecialBook();
                }
                if (book == null) {
                    book = library.getFirstBook();
                }
            }
            getAppState().setCurrentBook(book);
            prepareBook(book);
            Chapter chapter = getAppState().getCurrentChapter();
            int chapterNum;
            if (chapter != null) {
                chapterNum = chapter.getNumber();
            } else {
                chapterNum = book.getFirstChapterNumber();
            }
            openBook(book, !book.hasChapter(chapterNum) ? book.getFirstChapterNumber() : chapterNum, "", false);
        }
    }

    @Override
    public void onGoHome() {
        showAppBar();
        showHome();
    }

    @Override
    public void onHideAppBarRequested() {
        hideAppBar();
        updateViewerLayout();
    }

    @Override
    public void onShowAppBarRequested() {
        showAppBar();
        updateViewerLayout();
    }

    @Override
    public void onMenuRefreshRequested() {
        refreshMenu();
    }

    private void refreshMenu() {
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onFontSizeChanged(int fontSize) {
        setFontSize(fontSize);
    }

    @Override
    public void onFragmentReady() {
        hideProgress();
        updateActionBar();
    }

    @Override
    public void onRestartRequested() {
        restartActivity();
    }

    @Override
    public void onSearchStarted() {
        setMode(2);
        updateActionBar();
    }

    @Override
    public void onSingleTap() {
        if (isImmersiveMediaBook()) {
            toggleViewerOverlay();
        }
    }

    @Override
    public void onSearchUpdated() {
        if (!getAppState().isSearchComplete()) {
            SearchFragment search = getSearchFragment();
            if (search != null) {
                search.showProgress();
            }
        }
    }

    @Override
    public void onSearchFinished() {
        SearchFragment search = getSearchFragment();
        if (search != null) {
            search.onSearchComplete();
        }
        updateActionBar();
    }

    @Override
    public void onViewerScrolled() {
        clearViewerSelection();
    }

    @Override
    public void onViewerResized() {
        BookViewerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.refreshSelection();
        }
    }

    /**
     * The current verse is cleared first. A match is shown in the viewer only in two-pane mode
     * when that layout's features have "link" on; otherwise nothing opens here.
     */
    @Override
    public void onSearchMatchSelected(SearchMatch match, String keywords) {
        getAppState().setCurrentVerse("");
        if (match != null && getConfig().getLayoutMode() == LayoutMode.TWO_PANE &&
                getConfig().getLayouts().getLayout(LayoutMode.TWO_PANE).getFeatures().getBoolean("link")) {
            BookViewerFragment viewer = getBookViewer();
            if (viewer != null) {
                viewer.showSearchMatch(match, keywords);
            }
        }
    }

    @Override
    public void onSearchResultFound(SearchResult result) {
        SearchFragment search = getSearchFragment();
        if (search != null) {
            search.addResult(result);
        }
    }

    /**
     * A note is tied to the first verse of the selection; an empty selection does nothing.
     */
    @Override
    public void onAddNote(Library library, Book book, Chapter chapter, VerseList verses) {
        if (!verses.isEmpty()) {
            showFragment(NoteFragment.newInstance(library, book, chapter, verses.get(0)), "Annotation_Note");
            setMode(63);
            updateActionBar();
        }
    }

    /**
     * Builds the annotation's text and shows it in the popup panel with the annotation attached to
     * the popup content.
     */
    @Override
    public void onAnnotationSelected(Annotation annotation) {
        AnnotationTextBuilder builder = new AnnotationTextBuilder(getAppState());
        String text = builder.getText(annotation);

        PopupContent content = new PopupContent();
        content.addAnnotation(annotation);
        getPopupPanel().showText(text, content);
    }

    @Override
    public void onAnnotationAction(Action action) {
        BookViewerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.performAction(action);
        }
    }

    @Override
    public void onImageClicked(int index, PopupContent content) {
        String path = content.getImagePath(index);
        showImage(path);
    }

    private void showImage(String imagePath) {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        final String fragmentName = "ImageViewer";
        Fragment prev = getSupportFragmentManager().findFragmentByTag(fragmentName);
        if (prev != null) {
            ft.remove(prev);
        }
        // Create and show the dialog.
        ft.addToBackStack(null);
        ImageViewerFragment fragment = ImageViewerFragment.newInstance(imagePath);
        fragment.show(ft, fragmentName);
    }

    /**
     * The index points into the library's footnote list; a null entry shows nothing.
     */
    @Override
    public void onFootnoteClicked(Library library, int index) {
        Footnote footnote = library.getFootnotes().get(index);
        if (footnote != null) {
            PopupTextBuilder builder = getReaderState().getPopupTextBuilder();
            PopupContent content = new PopupContent();
            String text = builder.buildText(library, footnote, content);
            getPopupPanel().showText(text, content);
        }
    }

    /**
     * Builds a new popup from a link inside the popup now shown. Each nested popup gets its own
     * content object, so the indexes of its links refer to that object rather than to the
     * parent's. The cross-reference and glossary handlers below work the same way.
     */
    @Override
    public void onLinkClicked(Library library, int index, PopupContent content) {
        PopupTextBuilder builder = getReaderState().getPopupTextBuilder();
        LinkReference nestedRef = content.getLink(index);
        PopupContent nestedContent = new PopupContent();
        String text = builder.buildText(library, nestedRef, nestedContent);
        getPopupPanel().showText(text, nestedContent);
    }

    @Override
    public void onCrossReferenceClicked(Library library, int index, PopupContent content) {
        PopupTextBuilder builder = getReaderState().getPopupTextBuilder();
        LinkReference nestedRef = content.getCrossReference(index);
        PopupContent nestedContent = new PopupContent();
        String text = builder.buildText(library, nestedRef, nestedContent);
        getPopupPanel().showText(text, nestedContent);
    }

    @Override
    public void onGlossaryClicked(Library library, int index, PopupContent content) {
        PopupTextBuilder builder = getReaderState().getPopupTextBuilder();
        GlossaryItem nestedRef = content.getGlossaryItem(index);
        PopupContent nestedContent = new PopupContent();
        String text = builder.buildText(library, nestedRef, nestedContent);
        getPopupPanel().showText(text, nestedContent);
    }

    /**
     * Closes the popup, loads the book and opens the reference; a book the library lacks does
     * nothing.
     */
    @Override
    public void onReferenceClicked(Library library, Reference reference) {
        Book book = library.getBook(reference.getBookId());
        if (book != null) {
            getPopupPanel().close();
            prepareBook(book);
            openReference(book, reference, false);
        }
    }

    /**
     * Picks the library for a scripture link: the reference's own library if it names one that
     * exists; otherwise, when other libraries are allowed, the clicked library if it has the book,
     * else the first library in app order that does. A missing chapter does nothing. Source 0
     * reads the "scripture-refs-display" feature and any other value the "-from-popup" one;
     * "viewer" opens the reference, any other value shows its text in a popup.
     */
    @Override
    public void onScriptureLinkClicked(Library library, Reference reference, int source) {
        String bookId = reference.getBookId();
        boolean hasLibrary = reference.hasLibraryId();
        Book book = null;
        Library targetLibrary = hasLibrary ? getAppState().getLibrary(reference.getLibraryId()) : null;
        if (targetLibrary == null && reference.allowsOtherLibraries()) {
            if (library != null && library.hasBook(bookId)) {
                targetLibrary = library;
            } else {
                // Look for another library that contains the book.
                Iterator<Library> iterator = getAppState().getLibraries().iterator();
                while (iterator.hasNext()) {
                    Library candidate = iterator.next();
                    if (candidate.hasBook(bookId)) {
                        targetLibrary = candidate;
                        break;
                    }
                }
            }
        }
        // When no library was found, targetLibrary is null here and the link is dropped.
        library = targetLibrary;
        if (library != null) {
            book = library.getBook(bookId);
        }
        if (book != null) {
            prepareBook(book);
            if (book.hasChapter(reference.getChapter())) {
                getReaderState().loadChapterNumber(library, book, reference.getChapter());
                String featureName = source == 0 ? "scripture-refs-display" : "scripture-refs-display-from-popup";
                if (getConfig().getFeatures().getString(featureName).equals("viewer")) {
                    // A reference in another library switches to single pane with only that
                    // library displayed.
                    if (library != getAppState().getCurrentLibrary()) {
                        getConfig().setLayoutMode(LayoutMode.SINGLE_PANE);
                        getAppState().getDisplayedLibraries().clear();
                        getAppState().getDisplayedLibraries().add(library);
                    }
                    getPopupPanel().close();
                    openReference(book, reference, false);
                } else {
                    PopupTextBuilder builder = getReaderState().getPopupTextBuilder();
                    builder.setIncludeTitle(true);
                    PopupContent content = new PopupContent();
                    String text = builder.buildText(library, reference, content);
                    getPopupPanel().showText(text, content);
                }
            }
        }
    }

    @Override
    public void onHistoryReferenceSelected(Reference reference) {
        openReferenceLink(reference);
    }

    @Override
    public void onAnnotationReferenceSelected(Reference reference) {
        openReferenceLink(reference);
    }

    /**
     * Used for history and annotation references, which name their library. An unknown library or
     * book does nothing. A library other than the current one is shown alone by rewriting the
     * single-pane layout's library list and refreshing libraries before opening.
     */
    private void openReferenceLink(Reference reference) {
        AppState appState = getAppState();
        Library library = appState.getLibrary(reference.getLibraryId());
        if (library != null) {
            Book book = library.getBook(reference.getBookId());
            if (book != null) {
                if (library != appState.getCurrentLibrary()) {
                    // Show the reference's library on its own.
                    appState.getConfig().setLayoutMode(LayoutMode.SINGLE_PANE);
                    LayoutConfig layout = appState.getConfig().getLayouts().getLayout(LayoutMode.SINGLE_PANE);
                    layout.getLibraryIds().clear();
                    layout.getLibraryIds().add(library.getId());
                    appState.refreshLibraries();
                }
                openReference(book, reference, false);
            }
        }
    }

    @Override
    public void onChapterItemSelected(ChapterSelection selection) {
        openBook(getCurrentBook(), selection.getChapterNumber(), "", false);
    }

    @Override
    public void onBookTitleChanged(Book book) {
        if (book != null) {
            updateTitleBar(book);
        }
    }

    /**
     * A different book goes through openBook; the same book, or a null book, takes the lighter
     * onChapterVerseSelected path, which can reuse the open viewer.
     */
    @Override
    public void onReferenceSelected(Book book, int chapter, int verse) {
        if (book != null && book != getAppState().getCurrentBook()) {
            openBook(book, chapter, verse > 0 ? Integer.toString(verse) : "", false);
        } else {
            onChapterVerseSelected(chapter, verse);
        }
    }

    /**
     * Moves within the current book. The viewer is reused only in mode 50 and only if it shows
     * this book; it reloads just when the chapter changed and scrolls when the verse is above 0.
     * Otherwise a new viewer is shown and reloaded. For example chapter 3 verse 0 while on chapter
     * 2 reloads, and chapter 2 verse 5 on chapter 2 only scrolls.
     */
    @Override
    public void onChapterVerseSelected(int chapterNum, int verse) {
        boolean chapterChanged = true;
        referenceChanging = true;
        String bookId = getCurrentBook().getId();
        String reference = bookId + " " + chapterNum;
        Log.i("Reference Selected", verse > 0 ? reference + ":" + verse : reference);
        Chapter chapter = getCurrentBook().getChapter(chapterNum);
        // Compared by identity: the same chapter object means no change and no reload.
        if (chapter == getAppState().getCurrentChapter()) {
            chapterChanged = false;
        }
        resetAudioPosition();
        getAppState().setCurrentChapter(chapter);
        String verseText = verse > 0 ? Integer.toString(verse) : "";
        getAppState().setCurrentVerse(verseText);
        BookViewerFragment viewer;
        if (getMode() == 50) {
            viewer = getBookViewer();
        } else {
            viewer = null;
        }
        if (viewer != null) {
            if (viewer.getBookId().equals(bookId)) {
                if (chapterChanged) {
                    viewer.reload();
                }
                if (verse > 0) {
                    viewer.scrollToVerse(verse);
                }
            } else {
                viewer = null;
            }
        }
        if (viewer == null) {
            BookViewerFragment newViewer = BookViewerFragment.newInstance(bookId);
            showFragment(newViewer, "BookViewer");
            newViewer.reload();
        }
        setMode(50);
        updateActionBar();
        savePreferences();
        // Audio restarts for the new chapter whenever the player is not off.
        if (getAudioPlayer().getPlaybackState() != PlaybackState.OFF) {
            startAudio();
        }
        // History is added but not written here; onPause writes it out.
        saveHistory();
        referenceChanging = false;
    }

    /**
     * The item is a position in the current library's book list. Song books go to the songs
     * screen. Others open at the first chapter, or the first non-empty one when
     * hide-empty-chapters is on, or at the introduction when no chapter is found; a book with
     * neither shows a message.
     */
    @Override
    public void onBookSelected(int item) {
        Book chosenBook = getAppState().getCurrentLibrary().getBooks().get(item);
        prepareBook(chosenBook);
        Chapter chapter;
        if (getConfig().getFeatures().getBoolean("hide-empty-chapters")) {
            chapter = chosenBook.getFirstNonEmptyChapter();
        } else {
            chapter = chosenBook.getFirstChapter();
        }

        if (chosenBook.isSongBook()) {
            showSongsBook(chosenBook);
        } else if (chapter != null) {
            openBook(chosenBook, chapter.getNumber(), "", false);
        } else if (chosenBook.hasIntroduction()) {
            openBook(chosenBook, 0, "", false);
        } else {
            showMessage(getApp().getString(R.string.app_name), "No content found in book '" + chosenBook.getId() + "'");
        }
    }

    @Override
    public void onChapterSelected(int chapter) {
        onChapterVerseSelected(chapter, 0);
    }

    /**
     * The result index points into app state's search results. The book is looked up in the
     * current library, and ensureVerseDisplays is true so the matched verse is kept in view.
     */
    @Override
    public void onSearchResultSelected(int result) {
        SearchResult found = getAppState().getSearchResults().get(result);
        Reference reference = found.getReference();
        Book book = getAppState().getCurrentLibrary().getBook(reference.getBookId());
        setMode(50);
        openBook(book, reference.getChapter(), reference.getVerse(), true);
    }

    /**
     * Audio progress drives the viewer: the verse being read is highlighted here, and the next
     * method scrolls to the reported position.
     */
    @Override
    public void onAudioVerseChanged(int verse) {
        BookViewerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.highlightVerse(verse);
        }
    }

    @Override
    public void onAudioPositionChanged(int position) {
        BookViewerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.scrollToPosition(position);
        }
    }

    @Override
    public void onAnnotationEditRequested(Annotation annotation) {
        onNoteEditRequested(annotation);
    }

    /**
     * Mode 64 is the edit variant; onAddNote uses 63 for a new note.
     */
    @Override
    public void onNoteEditRequested(Annotation annotation) {
        showFragment(NoteFragment.newInstance(annotation), "Annotation_Note");
        setMode(64);
        updateActionBar();
    }

    /**
     * False when there is no viewer; otherwise whatever the viewer's navigate returns.
     */
    @Override
    public boolean onViewerNavigate(boolean forward) {
        BookViewerFragment viewer = getBookViewer();
        return viewer != null && viewer.navigate(forward);
    }

    /**
     * 1 continues to adding a user and 2 to the user list, the same values passed to
     * showSecurityScreen; other results do nothing.
     */
    @Override
    public void onSecurityResult(int result) {
        switch (result) {
            case 1:
                showAddUser();
                break;
            case 2:
                showUserList();
                break;
            default:
                break;
        }
    }

    @Override
    public void onSelectorShown(SelectorFragment fragment) {
    }

    @Override
    public void onTextAppearanceChanged() {
        BookViewerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.updateFontSize();
        }
    }

    @Override
    public void onCloseRequested() {
        finish();
    }

    @Override
    public void onTextSelected(String text) {
        BookViewerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.highlightText(text);
        }
    }

    @Override
    public void onInsertText(String text) {
        BookViewerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.insertText(text, false);
        }
    }

    /**
     * The argument is passed to ContentsFragment.newInstance as the menu id; goUp passes a menu id
     * from the pending stack or the root menu.
     */
    private void showContentsTitle(String title) {
        ContentsFragment contents = ContentsFragment.newInstance(title);
        showFragment(contents, "Contents");
        stopPlayback();
        setMode(51);
        updateActionBar();
        updateBackground();
    }

    /**
     * 1 for a right-to-left current library, 0 otherwise; expects a current library.
     */
    @Override
    protected int getTextDirection() {
        Library library = getAppState().getCurrentLibrary();
        return library.isRightToLeft() ? 1 : 0;
    }

    @Override
    protected int getFragmentContainerId() {
        return R.id.containerId;
    }

    @Override
    protected void setupWithoutState() {
        setupFromState(null);
    }

    /**
     * End of the background load: the flag is cleared and the saved bundle dropped, so setup
     * starts without old state, then finishSetup initializes and starts the app.
     */
    @Override
    protected void onLoadingFinished() {
        loading = false;
        savedBundle = null;
        finishSetup();
    }

    /**
     * Setup goes on only after a successful initialization, with whatever savedBundle then holds:
     * the bundle from onCreate when no load happened, null after a load.
     */
    @Override
    protected void onInitialized(boolean success) {
        if (success) {
            setupFromState(savedBundle);
        }
    }

    @Override
    protected void refreshAppearance() {
        setupToolbar();
        updateActionBar();
        refreshLayout();
    }

    /**
     * On API 17 and above the title and book button get 10 dp on the trailing side and 1 dp on the
     * leading side, swapped for right-to-left.
     */
    @Override
    protected void applyLayoutDirection() {
        super.applyLayoutDirection();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            boolean rtl = isRightToLeft();
            int paddingLeft = rtl ? dpToPx(10) : dpToPx(1);
            int paddingRight = rtl ? dpToPx(1) : dpToPx(10);
            if (titleView != null) {
                titleView.setPadding(paddingLeft, 0, paddingRight, 0);
            }
            if (bookButton != null) {
                bookButton.setPadding(paddingLeft, 0, paddingRight, 0);
            }
        }
    }

    /**
     * While the app is not loaded the saved state is withheld from super.onCreate, so no old
     * fragments are restored before the data exists; a splash shows and LoadAppTask starts. When
     * already loaded, setup runs now with the saved state; otherwise rootView is shown at once and
     * setup waits for the load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(isAppLoaded() ? savedInstanceState : null);
        if (!isAppLoaded()) {
            loading = true;
            showSplash();
            new LoadAppTask().execute();
        }
        rootView = getLayoutInflater().inflate(R.layout.activity_main, null);
        initDrawer();
        // The container gets the id returned by getFragmentContainerId before any fragment
        // transaction, so transactions and lookups find it.
        rootView.findViewById(R.id.fragment_container).setId(getFragmentContainerId());
        if (!loading) {
            contentSet = false;
            savedBundle = savedInstanceState;
            finishSetup();
        } else {
            setContentView(rootView);
            contentSet = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_menu, menu);
        return true;
    }

    /**
     * Does nothing until loading ends. Edit shows only in the viewer when editing is allowed and
     * not already on; undo and redo only while editing; search in viewer, contents and songs; font
     * in viewer and contents; delete and done in the note editor; share in annotation lists and
     * the user list; sort in annotation lists; clear history in mode 70. The result is then cut to
     * fit.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (!loading && isAppLoaded()) {
            Typeface typeface = getStyleHelper().getTypeface(this, getAppState(), "ui.menu");
            boolean editing = getAppState().isEditing();
            MenuItem editItem = menu.findItem(R.id.menu_edit);
            setMenuItemText(editItem, "Menu_Edit", typeface);
            boolean editorAvailable = isFeatureEnabled("editor") && !getAppState().isReadOnly();
            editItem.setVisible(editorAvailable && !editing && getMode() == 50);

            MenuItem undoItem = menu.findItem(R.id.menu_undo);
            MenuItem redoItem = menu.findItem(R.id.menu_redo);
            TextEditor editor = getTextEditor();
            if (editorAvailable && editing && editor != null) {
                undoItem.setVisible(editor.canUndo());
                // Redo stays visible whenever undo is possible.
                redoItem.setVisible(editor.canRedo() || editor.canUndo());
            } else {
                undoItem.setVisible(false);
                redoItem.setVisible(false);
            }

            MenuItem addItem = menu.findItem(R.id.menu_add);
            setMenuItemText(addItem, "Editor_Insert", typeface);
            addItem.setVisible(editing);
            setMenuItemText(menu.findItem(R.id.menu_add_paragraph), "Editor_Insert_Paragraph", typeface);
            setMenuItemText(menu.findItem(R.id.menu_add_poetry), "Editor_Insert_Poetry", typeface);
            setMenuItemText(menu.findItem(R.id.menu_add_subheading), "Editor_Insert_SubHeading", typeface);
            setMenuItemText(menu.findItem(R.id.menu_add_footnote), "Editor_Insert_Footnote", typeface);
            setMenuItemText(menu.findItem(R.id.menu_add_other), "Editor_Insert_Other", typeface);

            int mode = getMode();
            boolean contents = mode == 51;
            boolean noteEditor = mode == 63 || mode == 64;
            boolean viewer = mode == 50;
            boolean songs = mode == 52;
            boolean annotationList = mode == 60 || mode == 62 || mode == 61;

            boolean audioToggle = canToggleAudio();
            boolean audioOn = getAudioPlayer().isOn();
            MenuItem showAudioItem = menu.findItem(R.id.menu_show_audio);
            MenuItem hideAudioItem = menu.findItem(R.id.menu_hide_audio);
            showAudioItem.setVisible(audioToggle && !audioOn);
            hideAudioItem.setVisible(audioToggle && audioOn);

            MenuItem searchItem = menu.findItem(R.id.menu_search);
            setMenuItemText(searchItem, "Menu_Search", typeface);
            searchItem.setVisible(isFeatureEnabled("search") && (viewer || contents || songs));

            MenuItem fontItem = menu.findItem(R.id.menu_font);
            fontItem.setIcon(getTintedDrawable(R.drawable.ic_action_font_bigger_black, Color.WHITE));
            setMenuItemText(fontItem, "Menu_Text_Appearance", typeface);
            fontItem.setVisible(viewer || contents);

            MenuItem deleteItem = menu.findItem(R.id.menu_delete);
            deleteItem.setIcon(getTintedDrawable(R.drawable.ic_delete_black_24dp, Color.WHITE));
            deleteItem.setVisible(noteEditor);

            MenuItem doneItem = menu.findItem(R.id.menu_done);
            doneItem.setIcon(getTintedDrawable(R.drawable.ic_done_black_24dp, Color.WHITE));
            doneItem.setVisible(noteEditor);

            MenuItem shareItem = menu.findItem(R.id.menu_share);
            shareItem.setIcon(getTintedDrawable(R.drawable.ic_share_black_24dp, Color.WHITE));
            shareItem.setVisible(annotationList || mode == 20);

            MenuItem sortItem = menu.findItem(R.id.menu_sort);
            sortItem.setIcon(getTintedDrawable(R.drawable.ic_sort_black_24dp, Color.WHITE));
            sortItem.setVisible(annotationList);

            MenuItem clearHistoryItem = menu.findItem(R.id.menu_clear_history);
            clearHistoryItem.setIcon(getTintedDrawable(R.drawable.ic_delete_sweep_black_24dp, Color.WHITE));
            clearHistoryItem.setVisible(mode == 70);

            limitVisibleMenuItems(menu);
        }
        return true;
    }

    /**
     * Hides the lowest priority action bar items that do not fit next to the title.
     */
    private void limitVisibleMenuItems(Menu menu) {
        List<MenuItem> visibleItems = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                visibleItems.add(item);
            }
        }
        // For example a 1080 px screen at density 3 with a 600 px title: 1080 - 180 - 600 = 300,
        // and 300 / 168 = 1.78, so one item stays.
        double availableSpace = getScreenWidth() - getNavWidth() - titleWidth;
        double itemWidth = getNavItemHeight();
        // The cast truncates toward zero. If the title leaves less than one item width, maxItems
        // is 0 or negative and every visible item gets hidden.
        int maxItems = (int) (availableSpace / itemWidth);
        if (visibleItems.size() > maxItems) {
            // Sorted by ascending priority number, so the highest numbers end up last and go
            // first: other items, then search, then font, then the audio items.
            Collections.sort(visibleItems, new Comparator<MenuItem>() {
                @Override
                public int compare(MenuItem item1, MenuItem item2) {
                    return Integer.compare(getMenuItemPriority(item1), getMenuItemPriority(item2));
                }
            });
            // Math.max keeps the loop from running past an empty list when maxItems is negative.
            while (visibleItems.size() > Math.max(maxItems, 0)) {
                MenuItem item = visibleItems.get(visibleItems.size() - 1);
                item.setVisible(false);
                visibleItems.remove(item);
            }
        }
    }

    /**
     * A lower number means the item stays visible longer when space is short.
     */
    private int getMenuItemPriority(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_show_audio || itemId == R.id.menu_hide_audio) {
            return 1;
        }
        if (itemId == R.id.menu_font) {
            return 5;
        }
        if (itemId == R.id.menu_search) {
            return 10;
        }
        return 100;
    }

    /**
     * Home opens the drawer when its indicator shows, unless the drawer is disabled or the mode is
     * 5. Otherwise it goes up: to the songs screen from a song book's viewer, up a contents level
     * in modes 50 and 51 when there are contents, or Back in any other case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            if (drawerToggle.isDrawerIndicatorEnabled()) {
                if (isDrawerEnabled() && getMode() != 5) {
                    openDrawer();
                }
            } else if (Book.hasSongs(getAppState().getCurrentBook()) && getMode() == 50) {
                showSongsBook(getAppState().getCurrentBook());
            } else if (getAppState().hasContents() && (getMode() == 51 || getMode() == 50)) {
                goUp();
            } else {
                onBackPressed();
            }
        } else if (itemId == R.id.menu_edit) {
            enterEditMode();
        } else if (itemId == R.id.menu_add_paragraph) {
            // Each insert item passes a marker string to the viewer; the boolean asks for the
            // marker to start a new paragraph.
            insertMarker("\\p ", true);
        } else if (itemId == R.id.menu_add_poetry) {
            insertMarker("\\q1 ", true);
        } else if (itemId == R.id.menu_add_subheading) {
            insertMarker("\\s ", true);
        } else if (itemId == R.id.menu_add_footnote) {
            insertMarker("\\f +  \\f*", false);
        } else if (itemId == R.id.menu_add_other) {
            insertMarker("\\", false);
        } else if (itemId == R.id.menu_undo) {
            getTextEditor().undo();
        } else if (itemId == R.id.menu_redo) {
            getTextEditor().redo();
        } else if (itemId == R.id.menu_search) {
            showSearch();
        } else if (itemId == R.id.menu_show_audio) {
            startAudio();
        } else if (itemId == R.id.menu_hide_audio) {
            stopAudio();
        } else if (itemId == R.id.menu_font) {
            showTextAppearance();
        } else if (itemId == R.id.menu_done) {
            if (getMode() == 63 || getMode() == 64) {
                saveNote();
            }
        } else if (itemId == R.id.menu_delete) {
            if (getMode() == 63 || getMode() == 64) {
                deleteNote();
            }
        } else if (itemId == R.id.menu_share) {
            if (getMode() == 20) {
                shareSelected();
            } else {
                shareAnnotations();
            }
        } else if (itemId == R.id.menu_sort) {
            showSortMenu(findViewById(R.id.menu_sort));
        } else if (itemId == R.id.menu_clear_history) {
            clearHistory();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void insertMarker(String text, boolean newParagraph) {
        BookViewerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.insertMarker(text, newParagraph);
        }
    }

    private void updateAudioState(PlaybackState state) {
        BookViewerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.setAudioState(state);
        }
    }

    /**
     * Back is caught before onBackPressed: a showing popup is closed here and the time noted, and
     * any further Back within 1000 ms is consumed. For example after a close at t, a Back at t +
     * 400 ms is ignored and one at t + 1200 ms goes on.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            long currentTime = System.currentTimeMillis();
            if (isPopupShowing()) {
                closePopup();
                popupClosedTime = currentTime;
                return true;
            }
            // Ignore back presses that come too soon after a popup was closed.
            if (currentTime - popupClosedTime < 1000L) {
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Only request code 900 is handled, by acting as Back.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 900) {
            onBackPressed();
        }
    }

    /**
     * Only logs the orientation; any value other than portrait or landscape returns before
     * logging.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        String message;
        switch (configuration.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                message = "Orientation: portrait";
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                message = "Orientation: landscape";
                break;
            default:
                return;
        }
        Log.i("Configuration", message);
    }

    @Override
    protected void onDestroy() {
        unregisterDownloadReceiver();
        super.onDestroy();
    }

    /**
     * Unregisters the receiver and pauses the app, then saves preferences and writes history, so
     * the current position is stored whenever the activity pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterDownloadReceiver();
        pauseApp();
        hideProgress();
        savePreferences();
        flushHistory();
    }

    /**
     * onStart and onResume both register when needed; the null check keeps a receiver that is
     * already registered from being registered again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (downloadReceiver == null) {
            registerDownloadReceiver();
        }
        resumeApp();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (downloadReceiver == null) {
            registerDownloadReceiver();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterDownloadReceiver();
    }

    /**
     * On a download-complete broadcast while the app is loaded, stores the download id (-1 when
     * the extra is missing), queries the download manager for that id and hands the row's URI to
     * app services whatever the status; success is only logged.
     */
    private void registerDownloadReceiver() {
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null && action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                        && isAppLoaded()) {
                    getConfig().setDownloadId(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(getConfig().getDownloadId());
                    Cursor cursor = getDownloadManager().query(query);
                    // The cursor is closed in finally even if app services throw.
                    try {
                        if (cursor.moveToFirst()) {
                            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                            getAppServices().onDownloadComplete(uri);
                            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                Log.i("Download", "Download success: " + StringUtils.getFileName(uri));
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        };
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    private void unregisterDownloadReceiver() {
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }

    private void closePopup() {
        // Both the popup panel and the viewer's popup are closed, as either can be showing.
        if (popupPanel != null) {
            popupPanel.close();
        }
        BookViewerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.closePopup();
        }
    }

    private boolean isPopupShowing() {
        // The popup panel is checked first; the viewer is asked only if the panel isn't showing.
        boolean popupShown = popupPanel != null && popupPanel.isShowing();
        if (!popupShown) {
            BookViewerFragment viewer = getBookViewer();
            if (viewer != null) {
                popupShown = viewer.isPopupShowing();
            }
        }
        return popupShown;
    }

    private AudioPlayer getAudioPlayer() {
        return getApp().getAudioPlayer();
    }

    /**
     * Turns the player on, shows the viewer's audio bar and invalidates the menu so the show and
     * hide audio items swap; stopAudio below does the reverse.
     */
    private void startAudio() {
        getAudioPlayer().turnOn();
        BookViewerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.showAudioBar(false);
        }
        supportInvalidateOptionsMenu();
    }

    private void stopAudio() {
        getAudioPlayer().turnOff();
        BookViewerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.hideAudioBar();
        }
        supportInvalidateOptionsMenu();
    }

    /**
     * Stops playback without turning the player off, and does nothing when there is no player.
     */
    private void stopPlayback() {
        AudioPlayer player = getAudioPlayer();
        if (player != null) {
            player.stopPlayback();
        }
    }

    /**
     * Only acts while the player is on.
     */
    private void resetAudioPosition() {
        if (getAudioPlayer().isOn()) {
            BookViewerFragment viewer = getBookViewer();
            if (viewer != null) {
                viewer.resetAudio();
            }
        }
    }

    private void closeViewerOverlays() {
        BookViewerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.closeOverlays();
        }
    }

    private void notifyAppBarHidden() {
        BookViewerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.onAppBarHidden();
        }
    }

    private void notifyAppBarShown() {
        BookViewerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.onAppBarShown();
        }
    }

    private void toggleViewerOverlay() {
        BookViewerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.toggleOverlay();
        }
    }

    private void updateViewerLayout() {
        BookViewerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.updateLayoutForAppBar();
        }
    }

    /**
     * Writes the current book, the chapter (0 for the introduction), both font sizes, the theme
     * and the layout through one editor; apply saves asynchronously, then preference sync is
     * notified. Nothing is written before the app loads or without a current book.
     */
    private void savePreferences() {
        if (isAppLoaded() && getAppState().getCurrentBook() != null) {
            SharedPreferences.Editor editor = getAppPreferences().edit();
            editor.putString("book", getAppState().getCurrentBook().getId());
            editor.putInt("chapter", getAppState().getCurrentChapter() != null ? getAppState().getCurrentChapter().getNumber() : 0);
            editor.putInt("font-size", getAppState().getConfig().getFontSize());
            editor.putInt("contents-font-size", getAppState().getConfig().getContentsFontSize());
            editor.putString("color-theme", getAppState().getConfig().getColorTheme());
            getReaderState().saveLayoutPrefs(editor);
            editor.apply();

            getPreferenceSync().notifyChanged();
        }
    }

    /**
     * Runs on Back from settings before the default Back: it reapplies layout direction, drawer
     * styling, UI settings, app state settings, audio speed and the viewer's settings.
     */
    private void onSettingsClosed() {
        applyLayoutDirection();

        styleNavigationMenu(navigationDrawer);

        applyUiSettings();
        getAppState().updateFromSettings();
        applyAudioSpeed();
        BookViewerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.applySettings();
        }
    }

    /**
     * Skipped when the player has no engine yet.
     */
    private void applyAudioSpeed() {
        AudioEngine engine = getAudioPlayer().getEngine();
        if (engine != null) {
            float speed = getConfig().getFeatures().getFloat("audio-speed");
            engine.setSpeed(speed);
        }
    }

    /**
     * The selector widget reports a path, and only the part after the last slash counts, so "x/B"
     * opens the book selector and "C" the chapter selector. Other values do nothing.
     */
    private void handleNavClick(String fragmentTag) {
        int ndx = fragmentTag.lastIndexOf("/");
        if (ndx >= 0) {
            fragmentTag = fragmentTag.substring(ndx + 1);
        }
        if (fragmentTag.equals("B")) {
            showBookSelector();
        } else if (fragmentTag.equals("C")) {
            showChapterSelector();
        }
    }

    private int dpToPx(int dp) {
        return UiUtils.dpToPx(this, dp);
    }

    /**
     * Space left for the book title: screen width less the nav area, the chapter button and one 56
     * dp slot per extra item. For example 1080 px at density 3 with a 120 px chapter button and
     * one item: 1080 - 180 - 120 - 168 = 612 px.
     */
    private int availableWidth(int numTitleItems) {
        int nav = getNavWidth();
        int navItem = getNavItemHeight();
        int chapterWidth = measureChapterWidth();
        return UiUtils.getScreenWidth(this) - nav - chapterWidth - navItem * numTitleItems;
    }

    /**
     * Text width plus the book button's padding, plus 24 dp for the drop-down arrow when
     * clickable. It uses the book button's paint, so its style must be applied first, as
     * updateBookButton does.
     */
    private int measureTitleWidth(String title, boolean clickable) {
        int width = (int) bookButton.getPaint().measureText(title) + bookButton.getPaddingLeft() + bookButton.getPaddingRight();
        if (clickable) {
            width += dpToPx(24);
        }
        return width;
    }

    /**
     * A hidden or missing chapter button takes no width. Otherwise the text width, plus 24 dp when
     * clickable, plus both paddings.
     */
    private int measureChapterWidth() {
        int width;
        if (chapterButton != null && chapterButton.getVisibility() == View.VISIBLE) {
            int textWidth = (int) chapterButton.getPaint().measureText(chapterButton.getText().toString());
            width = (chapterButton.isClickable() ? textWidth + dpToPx(24) : textWidth)
                    + chapterButton.getPaddingLeft() + chapterButton.getPaddingRight();
        } else {
            width = 0;
        }
        return width;
    }

    /**
     * The size goes to the contents or main setting by the same mode-51 rule as
     * showTextAppearance, and is saved right away.
     */
    private void setFontSize(int fontSize) {
        if (getMode() == 51) {
            getConfig().setContentsFontSize(fontSize);
            ContentsFragment contents = getContentsFragment();
            if (contents != null) {
                contents.updateFontSize();
            }
        } else {
            getConfig().setFontSize(fontSize);
            BookViewerFragment viewer = getBookViewer();
            if (viewer != null) {
                viewer.updateFontSize();
            }
        }
        savePreferences();
    }

    /**
     * With exactly one audio setting the speed dialog opens directly; otherwise a popup sized by
     * measureAdapter lists the settings, and any row opens the speed dialog.
     */
    private void showAudioSettings(View anchor) {
        audioAdapter = new AudioAdapter(this, getAppState());

        if (audioAdapter.getCount() == 1) {
            showAudioSpeed();
        } else {
            audioSettingsPopup = new ListPopupWindow(this);

            audioSettingsPopup.setAdapter(audioAdapter);
            audioSettingsPopup.setAnchorView(anchor);

            Point pt = measureAdapter(audioAdapter);

            // Set width and height
            audioSettingsPopup.setContentWidth(pt.x);
            audioSettingsPopup.setHeight(pt.y);

            audioSettingsPopup.setModal(true);
            audioSettingsPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                    showAudioSpeed();
                    audioSettingsPopup.dismiss();
                }
            });

            // Show menu
            audioSettingsPopup.show();
        }
    }

    /**
     * Needs an "audio-speed" setting and shows nothing without one. beginSettingChange is called
     * before the dialog; a chosen speed is applied to reader state and then pushed to the audio
     * engine.
     */
    private void showAudioSpeed() {
        Setting speeds = getAppState().getSettings().getSetting("audio-speed");
        if (speeds != null) {
            getReaderState().beginSettingChange();
            showSettingDialog(speeds, new SettingSelectionDialog.Listener() {
                @Override
                public void onSettingSelected(Setting selectedSpeed) {
                    onSettingChanged();
                    getReaderState().applySetting(selectedSpeed);
                    applyAudioSpeed();
                }
            });
        }
    }

    private void clearViewerSelection() {
        BookViewerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.clearSelection();
        }
    }

    private void closeSelectionMenu() {
        BookViewerFragment viewer = getBookViewer();
        if (viewer != null) {
            viewer.closeSelectionMenu();
        }
    }

    /**
     * Saves the note when the note fragment is found, then goes Back in either case, leaving the
     * editor; deleteNote follows the same pattern.
     */
    private void saveNote() {
        NoteFragment note = (NoteFragment) getSupportFragmentManager().findFragmentByTag("Annotation_Note");
        if (note != null) {
            note.save();
        }
        onBackPressed();
    }

    private void deleteNote() {
        NoteFragment note = (NoteFragment) getSupportFragmentManager().findFragmentByTag("Annotation_Note");
        if (note != null) {
            note.delete();
        }
        onBackPressed();
    }

    private void shareAnnotations() {
        Fragment frag = getSupportFragmentManager().findFragmentById(getFragmentContainerId());
        if (frag instanceof AnnotationListFragment) {
            ((AnnotationListFragment) frag).share();
        }
    }

    /**
     * The modes 62, 61 and 60 used here match what detectCurrentMode gives for these annotation
     * types, so a mode detected from the fragment comes out the same.
     */
    private void showNotes() {
        showFragment(AnnotationListFragment.newInstance(AnnotationType.NOTE), "Annotation_Notes");
        setMode(62);
        updateActionBar();
    }

    private void showHighlights() {
        showFragment(AnnotationListFragment.newInstance(AnnotationType.HIGHLIGHT), "Annotation_Highlights");
        setMode(61);
        updateActionBar();
    }

    private void showBookmarks() {
        showFragment(AnnotationListFragment.newInstance(AnnotationType.BOOKMARK), "Annotation_Bookmarks");
        setMode(60);
        updateActionBar();
    }

    /**
     * Creates either a book button and chapter button, both hidden until a title is set, or the
     * app's book selector widget sized by computeTitleWidth and the action bar height. Paths the
     * widget reports go to handleNavClick.
     */
    private void addTitleViews(LinearLayout layout) {
        if (!getApp().usesSelectorWidget()) {
            bookButton = new TextView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            bookButton.setLayoutParams(params);
            bookButton.setVisibility(View.INVISIBLE);
            layout.addView(bookButton);
            chapterButton = new TextView(this);
            LinearLayout.LayoutParams chapterParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            chapterButton.setLayoutParams(chapterParams);
            chapterButton.setVisibility(View.INVISIBLE);
            layout.addView(chapterButton);
        } else {
            bookSelectorWidget = getAppServices().createBookSelector(getAppState(), this);
            int width = computeTitleWidth();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, getActionBarHeight());
            bookSelectorWidget.setLayoutParams(params);
            bookSelectorWidget.setVisibility(View.INVISIBLE);
            layout.addView(bookSelectorWidget);
            bookSelectorWidget.initialize();
            bookSelectorWidget.updateStyles();
            SelectorListener listener = new SelectorListener() {
                @Override
                public void onSelect(String path) {
                    handleNavClick(path);
                }
            };
            bookSelectorWidget.setOnSelectListener(listener);
        }
    }

    private void hideTitle() {
        titleView.setVisibility(View.GONE);
    }

    /**
     * Hides whichever of the two title styles exists.
     */
    private void hideBookButton() {
        if (bookButton != null) {
            bookButton.setVisibility(View.GONE);
        } else if (bookSelectorWidget != null) {
            bookSelectorWidget.setVisibility(View.GONE);
        }
    }

    private void hideChapterButton() {
        if (chapterButton != null) {
            chapterButton.setVisibility(View.GONE);
        }
    }

    /**
     * A screen title takes the place of the book and chapter controls, and its width limit is
     * lifted. The "ui.screen-title" style gets its typeface from getTitleTypeface, any other style
     * from the style helper.
     */
    private void setScreenTitle(String title, String styleName) {
        hideBookButton();
        hideChapterButton();
        titleView.setMaxWidth(Integer.MAX_VALUE);
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
        Typeface typeface = styleName.equals("ui.screen-title") ? getTitleTypeface(styleName)
                : getStyleHelper().getTypeface(this, getAppState(), styleName);
        getStyleHelper().applyStyle(getAppState(), titleView, styleName, typeface);
    }

    /**
     * Loads the book in the current library, then the book with the same id in each displayed
     * library, so each displayed library has its copy loaded.
     */
    private void prepareBook(Book book) {
        getReaderState().ensureBookLoaded(getAppState().getCurrentLibrary(), book);
        String bookId = book.getId();
        for (Library library : getAppState().getDisplayedLibraries()) {
            Book libraryBook = library.getBook(bookId);
            if (libraryBook != null) {
                getReaderState().ensureBookLoaded(library, libraryBook);
            }
        }
    }

    /**
     * Hides the plain title and sets titleWidth: with buttons it is the chapter width plus the
     * book width, and with the selector widget it is computeTitleWidth. The chapter button is
     * updated first because availableWidth, used when fitting the book title, subtracts the
     * chapter button's width.
     */
    private void updateTitleBar(Book book) {
        hideTitle();
        if (bookButton != null) {
            titleWidth = updateChapterButton(book) + updateBookButton(book);
        } else {
            updateBookSelectorWidget(book);
            titleWidth = computeTitleWidth();
        }
    }

    /**
     * Fits the book name into availableWidth: the name (or the id when the name is empty), then
     * the abbreviation if too wide, then characters cut from the end with "..." added. The button
     * is clickable only when book-select is not "none" and the library has more than one book, and
     * one slot is reserved when audio can be toggled. Returns the last measured width.
     */
    private int updateBookButton(Book book) {
        int width = 0;
        if (bookButton != null) {
            String title = book.getName();
            if (StringUtils.isEmpty(title)) {
                title = book.getId();
            }
            StyleSelector selector = getConfig().getSelectorStyle("ui.selector.book", getAppState().getCurrentLibrary(), book);
            getStyleHelper().applyStyle(getAppState(), bookButton, selector, this);
            String bookSelect = getConfig().getFeatures().getString("book-select");
            boolean selectable = !(bookSelect != null && bookSelect.equals("none"));
            int bookCount = getAppState().getCurrentLibrary().getBooks().size();
            boolean clickable = selectable && bookCount > 1;
            width = measureTitleWidth(title, clickable);
            int maxWidth = availableWidth(canToggleAudio() ? 1 : 0);
            if (width > maxWidth) {
                // Try the abbreviation first, then truncate.
                if (StringUtils.isNotEmpty(book.getAbbreviation())) {
                    title = book.getAbbreviation();
                }
                width = measureTitleWidth(title, clickable);
            }
            if (width > maxWidth) {
                // Each pass drops one character and measures the text with the ellipsis, stopping
                // once it fits or nothing is left. For example a 300 px limit cuts letters until a
                // form such as "Gene..." fits.
                while (width > maxWidth && StringUtils.isNotEmpty(title)) {
                    title = StringUtils.left(title, title.length() - 1);
                    width = measureTitleWidth(title + "...", clickable);
                }
                title = title + "...";
            }
            bookButton.setText(title);
            bookButton.setVisibility(View.VISIBLE);
            setTitleClickable(bookButton, clickable);
        }
        return width;
    }

    /**
     * Shows a non-empty chapter title and returns its width; an empty title hides the button and
     * returns 0.
     */
    private int updateChapterButton(Book book) {
        int width = 0;
        if (chapterButton != null) {
            String chapterTitle = getChapterTitle(book);
            if (StringUtils.isNotEmpty(chapterTitle)) {
                chapterButton.setText(chapterTitle);
                chapterButton.setVisibility(View.VISIBLE);
                boolean selectable = isFeatureEnabled("show-chapter-selector");
                setTitleClickable(chapterButton, selectable);
                width = measureChapterWidth();
            } else {
                hideChapterButton();
            }
        }
        return width;
    }

    /**
     * Empty unless the feature is on. In songs mode it is "1". A one-chapter book that hides its
     * number shows nothing. For the introduction or no chapter, the introduction symbol appears
     * only if the book has an introduction. A chapter otherwise shows its display name, or its
     * number converted through the library's numerals, and in a one-chapter book only if the
     * chapter shows its number.
     */
    private String getChapterTitle(Book book) {
        String title = "";
        if (isFeatureEnabled("show-chapter-number-on-app-bar")) {
            Chapter chapter = getAppState() != null ? getAppState().getCurrentChapter() : null;
            int chapterCount = book != null ? book.getChapterCount() : 0;
            if (getMode() == 52) {
                title = "1";
            } else if (book == null || !book.hidesSingleChapterNumber() || chapterCount != 1) {
                if (chapter == null || chapter.isIntroduction()) {
                    if (book != null && book.hasIntroduction()) {
                        title = getLocalString("Chapter_Introduction_Symbol");
                    }
                } else if (chapterCount != 1 || chapter.showsNumber()) {
                    if (chapter.hasDisplayName()) {
                        title = chapter.getDisplayName();
                    } else {
                        String number = chapter.getNumberString();
                        title = getAppState().getLibraryForBook(book).getNumerals().convert(number);
                    }
                }
            }
        }
        return title;
    }

    /**
     * Builds the combined reference text from the library, book and chapter title and puts it in
     * the widget.
     */
    private void updateBookSelectorWidget(Book book) {
        if (bookSelectorWidget != null) {
            bookSelectorWidget.setVisibility(View.VISIBLE);
            TitleBuilder titleBuilder = new TitleBuilder(getAppState());
            String chapterTitle = getChapterTitle(book);
            String title = titleBuilder.getTitle(getAppState().getCurrentLibrary(), book, chapterTitle);
            bookSelectorWidget.setReferenceText(title);
        }
    }

    /**
     * Measures the views of an adapter and returns the widest width and the total height.
     */
    private Point measureAdapter(ListAdapter adapter) {
        int count = adapter.getCount();

        int maxWidth = 0;
        int totalHeight = 0;

        // Calculate measure specifications for the child views.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        // A row view goes back to getView only while the view type stays the same, so the adapter
        // can reuse it; a type change starts again from null. An empty adapter gives a point of 0
        // by 0.
        int lastType = 0;
        View item = null;
        FrameLayout parent = null;
        for (int n = 0; n < count; n++) {
            // Views may be reused based on type.
            int type = adapter.getItemViewType(n);
            if (type != lastType) {
                item = null;
                lastType = type;
            }
            // One FrameLayout, made on the first row, is shared as the parent passed to getView
            // for every row.
            if (parent == null) {
                parent = new FrameLayout(this);
            }
            item = adapter.getView(n, item, parent);
            item.measure(widthMeasureSpec, heightMeasureSpec);
            int width = item.getMeasuredWidth();
            totalHeight += item.getMeasuredHeight();
            if (width > maxWidth) {
                maxWidth = width;
            }
        }

        return new Point(maxWidth, totalHeight);
    }
}
