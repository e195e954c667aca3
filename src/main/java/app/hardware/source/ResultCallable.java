/*
 * A raw Callable whose call method is redeclared with no checked exception, so callers need no try
 * block.
 */
package app.hardware.source;

import java.util.concurrent.Callable;

public interface ResultCallable extends Callable {
    @Override
    Object call();
}
