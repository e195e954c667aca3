// Test: DeviceDiscoverManager keeps a POS announced by an RC4 datagram on UDP 8008 (with the sender's
// address as its IP) and drops it again on a LOST announcement.
package com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sankuai.ng.common.cipher.rc4.RC4;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.domain.DeviceInfo;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import org.junit.Test;

public class DeviceDiscoverManagerTest {
    private static void announce(String status) throws Exception {
        byte[] data = RC4.encry_RC4_byte("{\"merchantNo\":\"M1\",\"poiName\":\"p\",\"deviceId\":1,\"deviceStatus\":\""
                + status + "\",\"deviceType\":\"POS\"}", DeviceSecureKey.initKey());
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 8008));
        }
    }

    /**
     * Looks M1 up every 50 ms, for up to 5 s, until its presence matches the wanted state. The
     * last lookup is returned either way, so a timeout shows up in the caller's assertion.
     */
    private static DeviceInfo await(boolean present) throws Exception {
        DeviceInfo info = null;
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            info = DeviceDiscoverManager.discoverDevice("M1");
            if ((info != null) == present) break;
        }
        return info;
    }

    @Test
    public void foundThenLost() throws Exception {
        assertNull(DeviceDiscoverManager.discoverDevice("M1"));
        // UDP keeps no datagram for a port that has no socket open yet. This pause between the
        // first lookup and the first announcement gives the receiver time to be listening on 8008.
        Thread.sleep(300);
        announce("FOUND");
        assertEquals("127.0.0.1", await(true).getDeviceIp());
        announce("LOST");
        assertNull(await(false));
    }
}
