package org.renvaren.app.android.scripture.fragment;

import android.support.v4.app.Fragment;

/**
 * The app's downloads and their status.
 */
public class DownloadsFragment extends Fragment {
    public static DownloadsFragment newInstance() {
        return new DownloadsFragment();
    }
}
