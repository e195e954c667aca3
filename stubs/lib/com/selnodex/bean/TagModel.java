// Stand-in for the RFID library's TagModel (vendor SDK, not on Maven Central): only the members called.
package com.selnodex.bean;

/** One tag the reader reported: EPC, protocol control word and signal strength. */
public class TagModel {
    public String epc;
    public int pc;
    public int rssi;

    public TagModel(String epc, int pc, int rssi) {
        this.epc = epc;
        this.pc = pc;
        this.rssi = rssi;
    }
}
