/*
 * Abstract subclass of Stage that adds no members of its own.
 */
package app.convert;

public abstract class ConverterBase extends Stage {

}
