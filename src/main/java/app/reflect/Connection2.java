package app.reflect;

public interface Connection2 extends Keyed,Annotated {
    String getLabel();

    boolean matches(final Object o);
    /**
     * Redeclared so hashCode is part of this interface's own contract.
     */
    @Override
    int hashCode();

}
