/*
 * Passes JSON packets through unchanged: asString casts the packet to String and asData returns
 * the text as it is.
 */
package com.dorsazo.callnum.heyteapos.data;

import com.smart.oksocket.core.PacketCodec;

public class Parser {
    public static final int TYPE_JSON = 0x40;
    public static final PacketCodec PARSER_JSON = new PacketCodec() {
        @Override
        public String asString(Object pack) {
            return (String) pack;
        }

        @Override
        public Object asData(String src) {
            return src;
        }
    };
}
