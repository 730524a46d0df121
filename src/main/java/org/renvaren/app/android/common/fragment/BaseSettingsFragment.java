package org.renvaren.app.android.common.fragment;

import android.support.v4.app.Fragment;

/**
 * The base of a screen of settings.
 */
public abstract class BaseSettingsFragment extends Fragment {
}
