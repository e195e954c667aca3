/*
 * Interface that combines N4.h_2 and N4.d_2 and exposes a Format descriptor and a Strategy.
 */
package app.serial.model;

public interface Codec extends N4.h_2, N4.d_2 {

    Format getDescriptor();

    Strategy getStrategy();
}
