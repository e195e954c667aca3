/*
 * Abstract converter: a subclass turns an input object into a result, also receiving an e_2.
 */
package app.convert;

import app.events.e_2;

public abstract class Converter2 {

    public abstract Object convert(final Object o, final e_2 bridge);
}
