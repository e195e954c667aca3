package park.callnum;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES (DESede/ECB/PKCS5Padding, Base64 out) of the car-park server's query text. The server's key
 * is not in the repository; KEY is a placeholder of the right length (24 bytes).
 */
class DesUtil3DES {
    private static final String KEY = "YOUR_PARK_3DES_KEY_24BYT";

    /** Null when the cipher fails, which the caller treats as nothing to send. */
    static String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "DESede"));
            byte[] out = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
