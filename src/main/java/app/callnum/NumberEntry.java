package app.callnum;

/**
 * Mutable pair of number and slot. ExistingNumFrames sends only the low byte of slot.
 */
public class NumberEntry {
    public String number;
    public int slot;
    public NumberEntry(String number, int slot) {
        this.number = number;
        this.slot = slot;
    }
}
