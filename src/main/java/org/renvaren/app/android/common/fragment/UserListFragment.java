package org.renvaren.app.android.common.fragment;

import android.support.v4.app.Fragment;

/**
 * The list of users.
 */
public class UserListFragment extends Fragment {
    public static UserListFragment newInstance() {
        return new UserListFragment();
    }

    public void share() {
    }
}
