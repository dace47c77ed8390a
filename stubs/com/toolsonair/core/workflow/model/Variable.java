/* Stand-in for the workflow host's API, which is not to be had here: only what the unit calls. */
package com.toolsonair.core.workflow.model;

/**
 * A port of a unit. It keeps its value; setting an input port tells its unit's input listener.
 */
public abstract class Variable<T> {
    private final String m_name;
    private final String m_uid;
    private final boolean m_isInput;
    private volatile T m_value;
    private boolean m_noReset;
    Unit m_unit;

    protected Variable(String _name, String _uid, boolean _isInput, T _value) {
        m_name = _name;
        m_uid = _uid;
        m_isInput = _isInput;
        m_value = _value;
    }

    public String getName() {
        return m_name;
    }

    public String getUid() {
        return m_uid;
    }

    protected T getValue() {
        return m_value;
    }

    protected void setValue(T _value) {
        m_value = _value;
        if (m_isInput && m_unit != null) {
            m_unit.inputValueChanged(this);
        }
    }

    /**
     * Keeps the value when the host resets the unit's ports; the stand-in never resets them.
     */
    public void setNoReset(boolean _noReset) {
        m_noReset = _noReset;
    }

    public void setBooleanValue(boolean _value) {
        throw new UnsupportedOperationException(m_uid + " is not a boolean port");
    }
}
