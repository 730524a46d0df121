package org.renvaren.app.lib.scripture.model;

/**
 * The digits a collection writes numbers in; empty means the digits 0 to 9.
 */
public class Numerals {
    private final String digits;

    public Numerals(String digits) {
        this.digits = digits;
    }

    public String convert(String number) {
        if (digits.length() != 10) {
            return number;
        }
        StringBuilder result = new StringBuilder();
        for (char c : number.toCharArray()) {
            result.append(c >= '0' && c <= '9' ? digits.charAt(c - '0') : c);
        }
        return result.toString();
    }
}
