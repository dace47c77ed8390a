/* Stand-in for the workflow host's API, which is not to be had here: only what the unit calls. */
package com.toolsonair.core.workflow.model.port;

import com.toolsonair.core.workflow.model.Variable;

public class IntegerPort extends Variable<Integer> {
    public IntegerPort(String _name, String _uid, boolean _isInput) {
        super(_name, _uid, _isInput, 0);
    }

    public int get() {
        return getValue();
    }

    public void set(int _value) {
        setValue(_value);
    }

    public void setIntValue(int _value) {
        set(_value);
    }
}
