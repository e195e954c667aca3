/*
 * Encrypts a log string with RC4 under the given key and frames the ciphertext behind a 4-byte
 * big-endian length, returning the buffer flipped so it reads from the length prefix.
 */
package com.sankuai.ng.common.log.elog;

import com.sankuai.ng.common.cipher.rc4.RC4;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@Deprecated
public final class RC4Util {

    private RC4Util() {

    }

    /**
     * Log encode by key;
     * @param encode
     * @param key
     * @return
     */
    public static ByteBuffer encodeLog(String encode, String key) {
        byte[] bs = RC4.encry_RC4_byte(encode, key);
        //先写入数据长度，再写入加密后的数据
        ByteBuffer bb = ByteBuffer.allocate(bs.length + 4);
        bb.putInt(bs.length);
        bb.put(bs);
        ((Buffer) bb).flip();
        return bb;
    }

}
