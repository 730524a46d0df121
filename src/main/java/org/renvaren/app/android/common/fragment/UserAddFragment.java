/*
 * A form that stores a user in the private "users" preferences. The entry's key is the name, and
 * its value is the key that the KeyProvider derives from the password.
 */
package org.renvaren.app.android.common.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The form that adds a user: Save keeps the user's name with the key made from the password, in
 * the "users" preferences.
 */
public class UserAddFragment extends Fragment {
    public interface KeyProvider {
        String getKey(String password);
    }

    /**
     * Must be set before Save is tapped, because the click handler calls it.
     */
    private KeyProvider keyProvider;

    public static UserAddFragment newInstance() {
        return new UserAddFragment();
    }

    public void setKeyProvider(KeyProvider keyProvider) {
        this.keyProvider = keyProvider;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText name = new EditText(getActivity());
        name.setHint("Name");
        final EditText password = new EditText(getActivity());
        password.setHint("Password");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button save = new Button(getActivity());
        save.setText("Save");
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name is the preference key, so saving a name that already exists replaces
                // its key, and an empty name is stored under "". apply writes in the background.
                getActivity().getSharedPreferences("users", Context.MODE_PRIVATE).edit()
                        .putString(name.getText().toString(), keyProvider.getKey(password.getText().toString())).apply();
                // Leaves the form after saving, the same way as the Back key.
                getActivity().onBackPressed();
            }
        });
        layout.addView(name);
        layout.addView(password);
        layout.addView(save);
        return layout;
    }
}
