package org.renvaren.app.lib.common.model.setting;

import java.util.ArrayList;
import java.util.List;

/**
 * A setting the user picks from a list of values, such as the audio speed.
 */
public class Setting {
    private final String id;
    private final List<String> values = new ArrayList<String>();
    private String value = "";

    public Setting(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public List<String> getValues() {
        return values;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
