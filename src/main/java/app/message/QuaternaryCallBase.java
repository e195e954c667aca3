/*
 * Empty abstract MonitoredTask subclass that QuaternaryBaseTask builds on.
 */
package app.message;

public abstract class QuaternaryCallBase extends MonitoredTask {
}
