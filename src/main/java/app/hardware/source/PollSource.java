/*
 * Redeclares the inherited poll method so that implementers return a plain Object.
 */
package app.hardware.source;

public interface PollSource extends Source {
    @Override
    Object poll();
}
