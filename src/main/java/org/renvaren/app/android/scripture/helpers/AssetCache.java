package org.renvaren.app.android.scripture.helpers;

import android.content.Context;

/**
 * The application's cache of content read from the assets.
 */
public class AssetCache {
    private final Context context;

    public AssetCache(Context context) {
        this.context = context;
    }
}
