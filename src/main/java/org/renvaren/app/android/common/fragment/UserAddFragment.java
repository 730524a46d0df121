package org.renvaren.app.android.common.fragment;

import android.support.v4.app.Fragment;

/**
 * The form that adds a user.
 */
public class UserAddFragment extends Fragment {
    public interface KeyProvider {
        String getKey(String password);
    }

    private KeyProvider keyProvider;

    public static UserAddFragment newInstance() {
        return new UserAddFragment();
    }

    public void setKeyProvider(KeyProvider keyProvider) {
        this.keyProvider = keyProvider;
    }
}
