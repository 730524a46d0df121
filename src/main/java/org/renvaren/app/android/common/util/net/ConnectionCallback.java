/*
 * Receives whether a network connection is currently present.
 */
package org.renvaren.app.android.common.util.net;

public interface ConnectionCallback {
    void onResult(Boolean connected);
}
