/*
 * Callback receiving progress text, success text, or failure text with its exception.
 */
package app.ack;

public interface AckCallback {
    void onProgress(String s);
    void onSuccess(String s);
    void onFailure(String s, Exception e);
}
