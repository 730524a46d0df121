/*
 * Modes for rendering content; APP is its only value.
 */
package org.renvaren.app.lib.common.render;

public enum RenderMode {
    APP
}
