/*
 * A screen with one button for each share feature the configuration enables: the store link and
 * the installed package file. Each button's tag holds the feature name, and onClick uses it to
 * build the send intent for the system chooser.
 */
package org.renvaren.app.android.common.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;

import org.renvaren.app.android.scripture.BaseScriptureActivity;

/**
 * Shares the app's store link or its installed file through the system's chooser.
 */
public class ShareFragment extends Fragment implements View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast means this fragment can only be shown by a BaseScriptureActivity, which
        // supplies the configuration and the labels.
        BaseScriptureActivity activity = (BaseScriptureActivity) getActivity();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (String feature : new String[] { "share-app-link", "share-apk-file" }) {
            if (activity.getConfig().hasFeature(feature)) {
                Button button = new Button(activity);
                button.setText(activity.getLocalString(feature));
                // The tag carries the feature name to onClick, which checks only for
                // "share-apk-file" and treats every other button as the link.
                button.setTag(feature);
                button.setOnClickListener(this);
                layout.addView(button);
            }
        }
        return layout;
    }

    @Override
    public void onClick(View button) {
        String name = getActivity().getPackageName();
        Intent send = new Intent(Intent.ACTION_SEND);
        if (button.getTag().equals("share-apk-file")) {
            send.setType("application/vnd.android.package-archive");
            // The authority is the package name plus ".files", and FileProvider requires a
            // provider declared under that authority. The file is the installed package at
            // sourceDir.
            send.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), name + ".files",
                    new File(getActivity().getApplicationInfo().sourceDir)));
            // The read grant lets the receiving app open the content URI.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            send.setType("text/plain");
            // The link is built from the package name, so it always points to this app's own
            // listing.
            send.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + name);
        }
        startActivity(Intent.createChooser(send, null));
    }
}
