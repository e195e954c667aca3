// Stand-in for the RFID reader SDK's Tag (vendor SDK, not on Maven Central): only the members called.
package com.selnodex.reader.common;

/** One tag read: its EPC as hex text. */
public class Tag {
    public String epc;

    public Tag(String epc) {
        this.epc = epc;
    }
}
