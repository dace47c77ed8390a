/* Stand-in for the workflow host's API, which is not to be had here: only what the unit calls. */
package com.toolsonair.core.workflow.model;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;
import com.toolsonair.core.workflow.model.unit.exposing.ExposedUnitFunction;

/**
 * A unit of a workflow: its ports by uid, its observers and its default trigger.
 */
public class Unit {
    protected String name = getClass().getSimpleName();

    private final Map<String, Variable<?>> m_ports = new ConcurrentHashMap<>();
    private final List<UnitObserver> m_observers = new CopyOnWriteArrayList<>();
    private Consumer<Variable<?>> m_inputValueChangeListener;
    private volatile boolean m_defaultTrigger;

    public void addPort(Variable<?> _port) {
        _port.m_unit = this;
        m_ports.put(_port.getUid(), _port);
    }

    public Variable<?> getPortWithId(String _uid) {
        return m_ports.get(_uid);
    }

    /**
     * Gives each field annotated with a port parameter its port, as the host does before it calls
     * setupPorts.
     */
    public void createPorts() throws IllegalAccessException {
        for (Class<?> type = getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                StringPortParam s = field.getAnnotation(StringPortParam.class);
                IntegerPortParam i = field.getAnnotation(IntegerPortParam.class);
                BooleanPortParam b = field.getAnnotation(BooleanPortParam.class);
                Variable<?> port = s != null ? new StringPort(s.name(), s.uid(), s.isInput())
                        : i != null ? new IntegerPort(i.name(), i.uid(), i.isInput())
                        : b != null ? new BooleanPort(b.name(), b.uid(), b.isInput()) : null;
                if (port != null) {
                    field.set(this, port);
                    addPort(port);
                }
            }
        }
    }

    /**
     * Calls this unit's exposed function of that name as the host does: the calling unit it
     * returns has the ports that the function declares, set by the call.
     */
    public Unit callExposedFunction(String _name, Object... _arguments) throws Exception {
        for (Method method : getClass().getMethods()) {
            ExposedUnitFunction function = method.getAnnotation(ExposedUnitFunction.class);
            if (function != null && function.name().equals(_name)) {
                Unit caller = new Unit();
                BooleanPortParam b = method.getAnnotation(BooleanPortParam.class);
                if (b != null) {
                    caller.addPort(new BooleanPort(b.name(), b.uid(), false));
                }
                Object[] arguments = new Object[_arguments.length + 1];
                arguments[0] = caller;
                System.arraycopy(_arguments, 0, arguments, 1, _arguments.length);
                method.invoke(this, arguments);
                return caller;
            }
        }
        throw new NoSuchMethodException(_name);
    }

    public void setInputValueChangeListener(Consumer<Variable<?>> _listener) {
        m_inputValueChangeListener = _listener;
    }

    void inputValueChanged(Variable<?> _port) {
        if (m_inputValueChangeListener != null) {
            m_inputValueChangeListener.accept(_port);
        }
    }

    public void addObserver(UnitObserver _observer) {
        m_observers.add(_observer);
    }

    public void broadcastChange(UnitObserver.ChangeType _type, int _argument) {
        for (UnitObserver observer : m_observers) {
            observer.unitChanged(this, _type, _argument);
        }
    }

    public void setDefaultTrigger(boolean _trigger) {
        m_defaultTrigger = _trigger;
    }

    public boolean getDefaultTrigger() {
        return m_defaultTrigger;
    }

    public void info(String _message) {
        Logging.info(_message);
    }

    public void error(String _message) {
        Logging.error(_message);
    }
}
