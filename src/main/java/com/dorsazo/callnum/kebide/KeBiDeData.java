/*
 * Request body for the order query. Gson turns these field names into JSON keys, with the order
 * filters nested under data. KeBiDeCallnum.updateData fills every field before each send.
 */
package com.dorsazo.callnum.kebide;

public class KeBiDeData {
    public String appid;
    /**
     * Seconds since the epoch, the same value that is hashed into signature.
     */
    public Long timestamp;
    public String signature;
    public DataBean data;

    @Override
    public String toString() {
        return "KeBiDeData{" +
                "appid='" + appid + '\'' +
                ", timestamp=" + timestamp +
                ", signature='" + signature + '\'' +
                ", data=" + (data == null ? null : data.toString()) + '}';
    }

    public static class DataBean {
        public Integer pageindex;
        public Integer pagesize;
        public String mealTimeDay;
        public Integer intraday;

        @Override
        public String toString() {
            return "DataBean{" +
                    "pageindex=" + pageindex +
                    ", pagesize=" + pagesize +
                    ", mealTimeDay='" + mealTimeDay + '\'' +
                    ", intraday=" + intraday +
                    '}';
        }
    }
}
