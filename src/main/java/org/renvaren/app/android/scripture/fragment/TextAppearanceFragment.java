package org.renvaren.app.android.scripture.fragment;

import android.support.v4.app.Fragment;

/**
 * The font size and colour theme controls.
 */
public class TextAppearanceFragment extends Fragment {
    public interface Listener {
        void onFontSizeChanged(int fontSize);

        void onTextAppearanceChanged();

        void onStylesChanged();
    }
}
