/*
 * Stores every setting as a string in a map and converts it on read, so each typed getter turns an
 * absent or badly formed value into its default.
 */
package org.renvaren.app.lib.common.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values kept as text. A missing value reads as "", false or 0.
 */
public class SettingsList {
    private final Map<String, String> values = new HashMap<String, String>();

    public String getString(String name) {
        String value = values.get(name);
        return value != null ? value : "";
    }

    public void setString(String name, String value) {
        values.put(name, value);
    }

    public boolean getBoolean(String name) {
        // Only the exact text "true" counts: "True" or "yes" reads as false.
        return getString(name).equals("true");
    }

    public void setBoolean(String name, boolean value) {
        setString(name, Boolean.toString(value));
    }

    public int getInt(String name) {
        // Non-numbers and out-of-range digits both give 0, so "12a" reads as 0.
        try {
            return Integer.parseInt(getString(name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setInt(String name, int value) {
        setString(name, Integer.toString(value));
    }

    public float getFloat(String name) {
        try {
            return Float.parseFloat(getString(name));
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    public void setFloat(String name, float value) {
        setString(name, Float.toString(value));
    }
}
