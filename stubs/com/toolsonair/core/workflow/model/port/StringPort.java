/* Stand-in for the workflow host's API, which is not to be had here: only what the unit calls. */
package com.toolsonair.core.workflow.model.port;

import com.toolsonair.core.workflow.model.Variable;

public class StringPort extends Variable<String> {
    public StringPort(String _name, String _uid, boolean _isInput) {
        super(_name, _uid, _isInput, "");
    }

    public String get() {
        return getValue();
    }

    public void set(String _value) {
        setValue(_value);
    }

    public boolean isEmpty() {
        return getValue() == null || getValue().isEmpty();
    }
}
