/*
 * A dialog fragment that decodes one asset image into an ImageView. The path is kept in the
 * arguments so that the image can be loaded again after recreation.
 */
package org.renvaren.app.android.common.fragment;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows an image of the assets.
 */
public class ImageViewerFragment extends DialogFragment {
    public static ImageViewerFragment newInstance(String imagePath) {
        ImageViewerFragment fragment = new ImageViewerFragment();
        Bundle args = new Bundle();
        args.putString("path", imagePath);
        fragment.setArguments(args);
        return fragment;
    }

    public String getImagePath() {
        return getArguments().getString("path");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView image = new ImageView(getActivity());
        // The path is relative to the assets, and try-with-resources closes the stream after
        // decoding.
        try (InputStream stream = getActivity().getAssets().open(getImagePath())) {
            image.setImageBitmap(BitmapFactory.decodeStream(stream));
        } catch (IOException e) {
            // A missing asset is only logged, so the dialog still opens with an empty image. Data
            // that BitmapFactory cannot decode also leaves the image empty.
            Log.e("ImageViewer", "Cannot open " + getImagePath());
        }
        return image;
    }
}
