package org.renvaren.app.lib.scripture.contents;

/**
 * What the app does on start; Contents defaults to SHOW_CONTENTS.
 */
public enum StartupAction {
    SHOW_CONTENTS, GO_TO_PREVIOUS_REFERENCE
}
