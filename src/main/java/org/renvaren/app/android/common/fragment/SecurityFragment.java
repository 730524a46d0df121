/*
 * A password screen: a text field, the keys, and a Close key that always comes last. Every key
 * press goes to onKey, which reports to the activity either the mode of the protected screen or a
 * close request. CalculatorFragment swaps the keys and the input handling but keeps the same
 * arguments and check.
 */
package org.renvaren.app.android.common.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * Asks for the password before a protected screen; the result is the screen's mode.
 */
public class SecurityFragment extends Fragment {
    public interface Listener {
        void onSecurityResult(int result);

        void onCloseRequested();
    }

    protected EditText input;

    public static SecurityFragment newInstance(int securityMode, String password, boolean calculator) {
        // Both forms read the same "mode" and "password" arguments, so the calculator form only
        // changes the keys and the input.
        SecurityFragment fragment = calculator ? new CalculatorFragment() : new SecurityFragment();
        Bundle args = new Bundle();
        args.putInt("mode", securityMode);
        args.putString("password", password);
        fragment.setArguments(args);
        return fragment;
    }

    public int getSecurityMode() {
        return getArguments().getInt("mode");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(input);
        // Subclasses add their own keys here. The default is a single OK key.
        addKeys(layout);
        // Close is added after the subclass's keys, so it stays below them.
        layout.addView(key("Close"));
        return layout;
    }

    protected void addKeys(ViewGroup layout) {
        layout.addView(key("OK"));
    }

    /**
     * The key's label is also the value passed to onKey, so subclasses tell keys apart by their
     * label.
     */
    protected Button key(final String text) {
        Button button = new Button(getActivity());
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onKey(text);
            }
        });
        return button;
    }

    /**
     * Any key but Close checks the password: the right one gives the screen's mode as the result,
     * a wrong one shows a message and the screen stays.
     */
    protected void onKey(String key) {
        // The hosting activity must implement Listener, or the cast throws ClassCastException.
        Listener listener = (Listener) getActivity();
        if (key.equals("Close")) {
            listener.onCloseRequested();
        } else if (input.getText().toString().equals(getArguments().getString("password"))) {
            listener.onSecurityResult(getSecurityMode());
        } else {
            Toast.makeText(getActivity(), "Wrong password", Toast.LENGTH_SHORT).show();
        }
    }
}
