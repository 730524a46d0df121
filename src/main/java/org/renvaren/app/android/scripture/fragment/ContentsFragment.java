/*
 * Shows one menu of the configured contents as a list and moves between menus in place. showMenu
 * sets menuId and rebuilds the rows from that menu, and clicks and row views look the item up
 * again by position through getMenu, so both read the same menu. Entering a submenu records the
 * menu being left through getApp().addPendingBook, and goBack shows whatever popPendingBook
 * returns. The activity must implement Listener: it hears of each menu shown, of items with
 * references and of going home.
 */
package org.renvaren.app.android.scripture.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.android.scripture.ScriptureApplication;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.contents.ContentsMenu;
import org.renvaren.app.lib.scripture.model.AppState;

/**
 * A contents menu of the configuration. An item with a submenu shows it here and keeps the menu
 * left in the contents history; an item with a reference goes to the activity.
 */
public class ContentsFragment extends Fragment {
    public interface Listener {
        void onContentsItemSelected(ContentsItem item);

        void onContentsShown();

        void onGoHome();
    }

    private ListView list;
    /**
     * The menu on screen, kept by the fragment instance, so a recreated view returns to it in
     * preference to the argument.
     */
    private String menuId;

    public static ContentsFragment newInstance(String menuId) {
        ContentsFragment fragment = new ContentsFragment();
        Bundle args = new Bundle();
        args.putString("menu", menuId);
        fragment.setArguments(args);
        return fragment;
    }

    private ScriptureApplication getApp() {
        return (ScriptureApplication) getActivity().getApplication();
    }

    private AppState getAppState() {
        return getApp().getProject();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(getActivity());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is looked up by position in the current menu, which matches the rows
                // showMenu built from it.
                onItemSelected(getMenu().getItems().get(position));
            }
        });
        showMenu(menuId != null ? menuId : getArguments().getString("menu"));
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((Listener) getActivity()).onContentsShown();
    }

    public String getMenuId() {
        return menuId;
    }

    private ContentsMenu getMenu() {
        return getAppState().getContents().getMenu(menuId);
    }

    /**
     * An item leading to the root menu goes home, which clears the contents history.
     */
    private void onItemSelected(ContentsItem item) {
        // An item with a reference goes to the activity; otherwise an item naming the root menu
        // goes home, any other non-empty menu id opens that submenu, and an empty menu id does
        // nothing.
        if (item.getReference() != null) {
            ((Listener) getActivity()).onContentsItemSelected(item);
        } else if (item.getMenuId().equals(getAppState().getContents().getRootMenu().getId())) {
            ((Listener) getActivity()).onGoHome();
        } else if (!item.getMenuId().isEmpty()) {
            // The menu being left is recorded before showMenu changes menuId.
            getApp().addPendingBook(menuId);
            showMenu(item.getMenuId());
            ((Listener) getActivity()).onContentsShown();
        }
    }

    private void showMenu(String id) {
        menuId = id;
        List<String> rows = new ArrayList<String>();
        ContentsMenu menu = getMenu();
        // An id with no menu gives null here and an empty list.
        if (menu != null) {
            for (ContentsItem item : menu.getItems()) {
                // The subtitle goes on a second line, and only when it is non-empty.
                rows.add(item.getSubtitle().isEmpty() ? item.getText() : item.getText() + "\n" + item.getSubtitle());
            }
        }
        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                // Each row is styled in getView, so a new font size takes effect when a new
                // adapter is set, as applyStyles and updateFontSize do through showMenu.
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, getAppState().getConfig().getContentsFontSize());
                // The item's image is drawn to the left of its text.
                view.setCompoundDrawablesWithIntrinsicBounds(getImage(getMenu().getItems().get(position)), null, null, null);
                return view;
            }
        });
    }

    /**
     * The item's image from the assets, or null when it has none or it cannot be read.
     */
    private Drawable getImage(ContentsItem item) {
        try {
            // An empty image path gives null without opening anything; an IOException, such as a
            // missing asset, also gives null, and the row shows without an image.
            return item.getImagePath().isEmpty() ? null
                    : Drawable.createFromStream(getActivity().getAssets().open(item.getImagePath()), null);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Shows the menu on top of the contents history.
     */
    public void goBack() {
        // Shows the menu that the application hands back, then tells the activity as a normal
        // submenu change would.
        showMenu(getApp().popPendingBook());
        ((Listener) getActivity()).onContentsShown();
    }

    public void applyStyles() {
        // Setting a new adapter re-applies the current styles to every row.
        showMenu(menuId);
    }

    public void updateFontSize() {
        showMenu(menuId);
    }
}
