/*
 * A multiple-choice list of the users stored in the "users" preferences, sorted by name. share
 * sends a line for each checked user. onCreateView must have run before share, because share reads
 * the users and the list it creates.
 */
package org.renvaren.app.android.common.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * The list of users, by name; share sends the names and keys of the checked ones.
 */
public class UserListFragment extends Fragment {
    private Map<String, ?> users;
    private ListView list;

    public static UserListFragment newInstance() {
        return new UserListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The TreeMap sorts the entries by name, and the adapter below takes its rows from the
        // same key order.
        users = new TreeMap<String, Object>(getActivity().getSharedPreferences("users", Context.MODE_PRIVATE).getAll());
        list = new ListView(getActivity());
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, new ArrayList<String>(users.keySet())));
        return list;
    }

    public void share() {
        StringBuilder text = new StringBuilder();
        int i = 0;
        for (Map.Entry<String, ?> user : users.entrySet()) {
            // Row i matches the i-th map entry, because both follow the TreeMap's order.
            if (list.isItemChecked(i++)) {
                // Each line is the name, a space and the stored key. For example, user "ann" with
                // key "ab12" gives "ann ab12".
                text.append(user.getKey()).append(' ').append(user.getValue()).append('\n');
            }
        }
        // When nothing is checked, the text sent is empty.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text.toString());
        startActivity(Intent.createChooser(intent, null));
    }
}
