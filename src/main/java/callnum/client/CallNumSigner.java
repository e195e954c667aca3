/*
 * Builds a signed queue request from a shop id and a cashier id. createSignedRequest makes a query
 * string and a JSON body from the two ids. It appends the app id, app key, a fixed version and a
 * timestamp in seconds to the query, then hashes the result with MD5 into lowercase hex. The
 * timestamp, body, signature and app id go into QueueRequestParams; the app key is used only
 * inside the hashed string and is never set on the params.
 */
package callnum.client;

import callnum2.QueueRequestParams;
import hardware.HardwareLog;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class CallNumSigner {

    public static QueueRequestParams createSignedRequest(long shopId,long cashierId,String appId,String appKey){
        QueueRequestParams params = new QueueRequestParams();

        // Seconds since the epoch; the same value is put in the signed string and in the params,
        // so the receiver can rebuild the string and check the hash.
        long time_stamp = System.currentTimeMillis()/1000;

        String query = buildQuery(shopId,cashierId);

        String req = buildBody(shopId,cashierId);

        // Example: shop 7, cashier 3, app id "a", ts 100 gives
        // "cashier_id=3&shop_id=7&appid=a&appkey=<key>&v=2.0&ts=100".
        String characterUrl = buildSignSource(query,appId,appKey,time_stamp);

        String signedUrl = md5Hex(characterUrl);

        String sig = signedUrl;
        params.setTimestamp(time_stamp);
        params.setReq(req);
        params.setSig(sig);
        params.setAppId(appId);
        return params;
    }

    private static String md5Hex(String data) {
        byte[] bytes;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            bytes = md5.digest(data.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("NoSuchAlgorithmException", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UnsupportedEncodingException", e);
        }
        StringBuilder md5StrBuff = new StringBuilder(bytes.length * 2);
        int digital;

        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff turns the signed byte into 0..255, and values below 16 get a
            // leading zero, so each byte gives two hex digits (10 becomes "0a") and the 16-byte
            // digest gives 32 characters.
            digital = bytes[i] & 0xff;
            if (digital < 16) {
                md5StrBuff.append("0");
            }
            md5StrBuff.append(Integer.toHexString(digital));
        }
        HardwareLog.logInfo(null,"QiXinTianCallNum" + "  ApiUrl md5Decode32: " + md5StrBuff.toString());
        return md5StrBuff.toString();
    }

    private static String buildSignSource(String query,String appId,String appKey,long times){
        String characterUrl = query + "&" + "appid=" + appId + "&" + "appkey" + "=" +appKey+ "&v=2.0&ts=" + times;

        // the app key is masked in the log
        HardwareLog.logInfo(null,"QiXinTianCallNum" + "  ApiUrl getSig: " + query + "&appid=" + appId + "&appkey=***&v=2.0&ts=" + times);
        return characterUrl;
    }

    private static String buildBody(long shopId,long cashierId){
        // qtId is always sent as JSON null; the body is not part of the hashed string.
        return "{\"shop_id\":" + shopId +",\"cashier_id\":" + cashierId + ",\"qtId\":null}";
    }

    private static String buildQuery(long shopId,long cashierId){
        // cashier_id comes before shop_id, and this order is part of what gets hashed, so changing
        // it changes the signature.
        String query = "cashier_id=" + cashierId + "&shop_id=" + shopId;
        return query;
    }
}
