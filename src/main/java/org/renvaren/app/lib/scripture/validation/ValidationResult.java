/*
 * An unchangeable pass-or-fail flag with a message, both fixed by the constructor.
 */
package org.renvaren.app.lib.scripture.validation;

public class ValidationResult {
    private final boolean valid;
    private final String message;

    public ValidationResult(boolean valid, String message) {
        this.valid = valid;
        this.message = message;
    }

    public boolean isValid() {
        return valid;
    }

    public String getMessage() {
        return message;
    }
}
