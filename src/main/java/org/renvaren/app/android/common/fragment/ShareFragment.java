package org.renvaren.app.android.common.fragment;

import android.support.v4.app.Fragment;

/**
 * The screen that shares the app.
 */
public class ShareFragment extends Fragment {
}
