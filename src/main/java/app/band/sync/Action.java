/*
 * A callback with no argument and no result, implemented here by BleConnectionAction.
 */
package app.band.sync;

/** 无参执行体。 */
public interface Action {
    void run();
}
