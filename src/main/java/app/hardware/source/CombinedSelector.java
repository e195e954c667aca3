/*
 * Merges the selecting-source contract and the releasable contract into one interface type.
 */
package app.hardware.source;

import app.resource.Releasable;

public interface CombinedSelector extends Selector2, Releasable {
}
