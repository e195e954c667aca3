/*
 * Two-valued outcome code, where OK and ERROR are the only possible results.
 */
package app.ack;

public enum ResultCode {
    OK,
    ERROR
}
