/*
 * Interface that joins N4.j_2 and N4.f_2 and exposes a Format descriptor.
 */
package app.serial.model;

public interface KeyedCodec extends N4.j_2, N4.f_2 {

    Format getDescriptor();
}
