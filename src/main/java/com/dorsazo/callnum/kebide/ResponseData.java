/*
 * Gson target for the "data" object of the order reply: a page of orders, each with the desks it
 * holds. KeBiDeCallnum reads datalist, each order's mealTime and orderStatus, and each desk's
 * areaName, deskName and orderStatus. It also serializes a filtered copy to send on.
 */
package com.dorsazo.callnum.kebide;

import java.util.ArrayList;
import java.util.List;

public class ResponseData {

    public Integer pageindex;
    public Integer pagesize;
    public Integer recordcount;
    /**
     * Starts empty so a new ResponseData can be filled with add. Gson keeps the empty list when
     * the key is missing, but an explicit JSON null still leaves it null, which is why the reader
     * checks for null.
     */
    public List<DatalistBean> datalist = new ArrayList<>();

    @Override
    public String toString() {
        return "DataBean{" +
                "pageindex=" + pageindex +
                ", pagesize=" + pagesize +
                ", recordcount=" + recordcount +
                ", datalist=" + (datalist == null ? null : datalist.toString()) + '}';
    }

    public static class DatalistBean {

        public String applyUserName;
        public String createTime;
        public String customerName;
        public String customerPhone;
        public boolean customerGender;
        /**
         * Desks for this order. sendData2Player skips an order whose list is null.
         */
        public List<DeskListBean> deskList = new ArrayList<>();
        /**
         * Order-level status as a number. The filter only checks whether it equals 1.
         */
        public int orderStatus;
        /**
         * Read by KeBiDeUtils.getTimestamp as yyyy-MM-dd HH:mm:ss, with either a space or "T"
         * between the date and the time.
         */
        public String mealTime;
        public Integer people;
        public String orderId;
        public String pipelineName;
        public String rfmClassifiyName;
        public String reservationMoney;
        public String restaurantBanquetName;
        public String restaurantGuid;
        public String restaurantMealsTimeName;

        @Override
        public String toString() {
            return "DatalistBean{" +
                    "applyUserName='" + applyUserName + '\'' +
                    ", createTime='" + createTime + '\'' +
                    ", customerName='" + customerName + '\'' +
                    ", customerPhone='" + customerPhone + '\'' +
                    ", deskList=" + (deskList == null ? null : deskList.toString()) + ", " +
                    "mealTime='" + mealTime + '\'' +
                    ", orderId='" + orderId + '\'' +
                    ", orderStatus='" + orderStatus + '\'' +
                    ", people=" + people +
                    ", pipelineName='" + pipelineName + '\'' +
                    ", reservationMoney='" + reservationMoney + '\'' +
                    ", restaurantBanquetName='" + restaurantBanquetName + '\'' +
                    ", restaurantGuid='" + restaurantGuid + '\'' +
                    ", restaurantMealsTimeName='" + restaurantMealsTimeName + '\'' +
                    ", rfmClassifiyName='" + rfmClassifiyName + '\'' +
                    '}';
        }

        /**
         * One desk of an order, matched exactly against the screen's area and desk names with
         * TextUtils.equals, case included.
         */
        public static class DeskListBean {

            public String areaName;
            public String deskName;
            /**
             * Desk status as text, unlike the int on the order. It must hold a decimal number,
             * since it is passed to Integer.parseInt.
             */
            public String orderStatus;
            public String realArrTime;

            @Override
            public String toString() {
                return "DeskListBean{" +
                        "areaName='" + areaName + '\'' +
                        ", deskName='" + deskName + '\'' +
                        ", orderStatus='" + orderStatus + '\'' +
                        ", realArrTime='" + realArrTime + '\'' +
                        '}';
            }
        }
    }
}
