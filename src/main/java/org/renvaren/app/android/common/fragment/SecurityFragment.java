package org.renvaren.app.android.common.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Asks for the password before a protected screen; the result is the screen's mode.
 */
public class SecurityFragment extends Fragment {
    public interface Listener {
        void onSecurityResult(int result);

        void onCloseRequested();
    }

    public static SecurityFragment newInstance(int securityMode) {
        SecurityFragment fragment = new SecurityFragment();
        Bundle args = new Bundle();
        args.putInt("mode", securityMode);
        fragment.setArguments(args);
        return fragment;
    }

    public int getSecurityMode() {
        return getArguments().getInt("mode");
    }
}
