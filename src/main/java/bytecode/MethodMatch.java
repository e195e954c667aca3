/*
 * The two slot numbers are fixed at construction; hasExceptions can be written within the package,
 * and exceptionNames stays null until it is assigned.
 */
package bytecode;

/**
 * The method MethodFinder matched: the slot its arguments start at (0 static, 1 with this), the
 * slots they take, and the exceptions it declares (comma-separated), once known.
 */
public class MethodMatch {
    final int firstArgSlot;
    final int argSlots;
    boolean hasExceptions;
    private String exceptionNames;

    MethodMatch(int firstArgSlot, int argSlots) {
        this.firstArgSlot = firstArgSlot;
        this.argSlots = argSlots;
    }

    String getExceptionNames() {
        return exceptionNames;
    }
}
