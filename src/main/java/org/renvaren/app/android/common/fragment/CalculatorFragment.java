package org.renvaren.app.android.common.fragment;

import android.support.v4.app.Fragment;

/**
 * The security screen in the form of a calculator.
 */
public class CalculatorFragment extends Fragment {
}
