// Stand-in for the RFID reader SDK's ReaderListener (vendor SDK, not on Maven Central): only the members called.
package com.selnodex.reader.common;

/** Results of the reader's actions ("action.init", "action.getVersion", ...) and the tags it reads. */
public interface ReaderListener {
    void onActionResult(String action, boolean success, String errorMsg, Object result);

    void onReceiveTag(Tag tag);
}
