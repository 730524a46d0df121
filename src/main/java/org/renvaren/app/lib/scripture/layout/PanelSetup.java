package org.renvaren.app.lib.scripture.layout;

import org.renvaren.app.lib.common.render.RenderMode;
import org.renvaren.app.lib.scripture.model.ScriptureProject;

/**
 * The panes of a screen for a project, rendered in the given mode.
 */
public class PanelSetup {
    private final ScriptureProject project;
    private final RenderMode mode;

    public PanelSetup(ScriptureProject project, RenderMode mode) {
        this.project = project;
        this.mode = mode;
    }
}
