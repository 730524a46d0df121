/*
 * An EditText that watches its own changes and keeps a list of text states with a cursor, so the
 * user can step back and forward through edits. Text set by the code passes through a guard flag
 * and is not recorded.
 */
package org.renvaren.app.android.common.components;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * An editable text that keeps each change so that it can be undone and redone.
 */
public class TextEditor extends EditText implements TextWatcher {
    /**
     * The history of texts. position is the index of the state on screen and stays -1 until the
     * first recorded text.
     */
    private final List<String> states = new ArrayList<String>();
    private int position = -1;
    private boolean restoring = false;

    public TextEditor(Context context) {
        super(context);
        addTextChangedListener(this);
    }

    /**
     * Starts a new history with this text.
     */
    public void setInitialText(String text) {
        // The flag is raised around setText so that afterTextChanged does not record this text as
        // an edit before the history is reset.
        restoring = true;
        setText(text);
        restoring = false;
        states.clear();
        states.add(text);
        position = 0;
    }

    public boolean canUndo() {
        return position > 0;
    }

    public boolean canRedo() {
        // The position >= 0 check keeps a history that has not started yet from offering a redo.
        return position >= 0 && position < states.size() - 1;
    }

    public void undo() {
        if (canUndo()) {
            restore(states.get(--position));
        }
    }

    public void redo() {
        if (canRedo()) {
            restore(states.get(++position));
        }
    }

    private void restore(String text) {
        restoring = true;
        setText(text);
        // Moves the caret to the end of the restored text.
        setSelection(text.length());
        restoring = false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!restoring && states != null) {
            // Typing after an undo drops the redo branch. For example, with [a, ab, abc] at
            // position 2, an undo goes to 1 and typing "abx" gives [a, ab, abx] at position 2.
            while (states.size() > position + 1) {
                states.remove(states.size() - 1);
            }
            states.add(s.toString());
            position = states.size() - 1;
        }
    }
}
