package org.renvaren.app.android.scripture.fragment;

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
                onItemSelected(getMenu().getItems().get(position));
            }
        });
        showMenu(getArguments().getString("menu"));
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

    private void onItemSelected(ContentsItem item) {
        if (!item.getMenuId().isEmpty()) {
            getApp().addPendingBook(menuId);
            showMenu(item.getMenuId());
            ((Listener) getActivity()).onContentsShown();
        } else if (item.getReference() != null) {
            ((Listener) getActivity()).onContentsItemSelected(item);
        }
    }

    private void showMenu(String id) {
        menuId = id;
        List<String> rows = new ArrayList<String>();
        ContentsMenu menu = getMenu();
        if (menu != null) {
            for (ContentsItem item : menu.getItems()) {
                rows.add(item.getSubtitle().isEmpty() ? item.getText() : item.getText() + "\n" + item.getSubtitle());
            }
        }
        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, getAppState().getConfig().getContentsFontSize());
                return view;
            }
        });
    }

    /**
     * Shows the menu on top of the contents history.
     */
    public void goBack() {
        showMenu(getApp().popPendingBook());
    }

    public void applyStyles() {
        showMenu(menuId);
    }

    public void updateFontSize() {
        showMenu(menuId);
    }
}
