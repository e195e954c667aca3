/*
 * Empty abstract base whose subclasses are CancelableTask instances.
 */
package app.message;

import ashy.earl.common.task.CancelableTask;

public abstract class LibraryTaskBase extends CancelableTask {
}
