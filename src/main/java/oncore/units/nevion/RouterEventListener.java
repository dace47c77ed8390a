/*
 * Callback a router uses to signal events such as periodic updates.
 */
package oncore.units.nevion;

public interface RouterEventListener {
    static final int EVENT_PERIODIC_UPDATE = 1;
    void listenTo(int _event);
}
