package org.renvaren.app.android.scripture.fragment;

import org.renvaren.app.android.common.fragment.BaseSettingsFragment;

/**
 * The settings the configuration lets the user change.
 */
public class SettingsFragment extends BaseSettingsFragment {
}
