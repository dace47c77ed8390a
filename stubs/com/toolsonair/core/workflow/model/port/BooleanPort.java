/* Stand-in for the workflow host's API, which is not to be had here: only what the unit calls. */
package com.toolsonair.core.workflow.model.port;

import com.toolsonair.core.workflow.model.Variable;

public class BooleanPort extends Variable<Boolean> {
    public BooleanPort(String _name, String _uid, boolean _isInput) {
        super(_name, _uid, _isInput, false);
    }

    public boolean get() {
        return getValue();
    }

    public void set(boolean _value) {
        setValue(_value);
    }

    @Override
    public void setBooleanValue(boolean _value) {
        set(_value);
    }
}
