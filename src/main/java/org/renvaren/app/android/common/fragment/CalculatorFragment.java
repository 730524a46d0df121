package org.renvaren.app.android.common.fragment;

import android.text.InputType;
import android.view.ViewGroup;
import android.widget.GridLayout;

/**
 * The security screen in the form of a calculator: the digits keyed in are the password and =
 * checks them.
 */
public class CalculatorFragment extends SecurityFragment {
    @Override
    protected void addKeys(ViewGroup layout) {
        input.setInputType(InputType.TYPE_NULL);
        GridLayout keys = new GridLayout(getActivity());
        keys.setColumnCount(3);
        for (String key : "7 8 9 4 5 6 1 2 3 C 0 =".split(" ")) {
            keys.addView(key(key));
        }
        layout.addView(keys);
    }

    @Override
    protected void onKey(String key) {
        if (key.equals("C")) {
            input.setText("");
        } else if (Character.isDigit(key.charAt(0))) {
            input.append(key);
        } else {
            super.onKey(key);
        }
    }
}
