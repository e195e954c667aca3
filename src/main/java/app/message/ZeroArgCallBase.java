/*
 * Empty abstract MonitoredTask subclass that BaseTask extends for zero-argument tasks.
 */
package app.message;

public abstract class ZeroArgCallBase extends MonitoredTask {
}
