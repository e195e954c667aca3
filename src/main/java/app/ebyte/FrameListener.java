package app.ebyte;

/** Listener for ZigBee frames; UsbManager2.u() hands out none. */
public interface FrameListener {
}
