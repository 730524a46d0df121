package org.renvaren.app.android.scripture.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * The song list of a song book.
 */
public class SongsFragment extends Fragment {
    public static SongsFragment newInstance(String bookId) {
        SongsFragment fragment = new SongsFragment();
        Bundle args = new Bundle();
        args.putString("book", bookId);
        fragment.setArguments(args);
        return fragment;
    }
}
