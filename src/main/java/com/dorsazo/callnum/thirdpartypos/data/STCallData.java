/*
 * Holds one snapshot of call-screen data: a version number plus a dscall block of waiting-time
 * figures and a list of queue entries, each with its values and member details. Every type here
 * compares by value, field by field, and its hashCode mixes the same fields, so two snapshots are
 * equal only when every nested field matches. Constructors fill nested objects and lists, so a
 * freshly built instance has no null dscall, queue list, values list or memberInfo.
 */
package com.dorsazo.callnum.thirdpartypos.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class STCallData {

    public DscallDTO dscall;
    /**
     * Part of equality: two snapshots with identical dscall but last_version 3 and 4 are unequal.
     */
    public int last_version;
    /**
     * dscall starts as an empty block rather than null, so reading dscall.queues_datas on a new
     * instance gives an empty list instead of a NullPointerException.
     */
    public STCallData() {
        dscall = new DscallDTO();
    }

    public  static class DscallDTO {
        public WaitingTimeInfoDTO waitingTimeInfo;
        public List<QueuesDatasDTO> queues_datas;

        public DscallDTO() {
            queues_datas = new ArrayList<>();
        }

        /**
         * Queue lists are compared with List.equals, which goes element by element and depends on
         * order: the same two entries in swapped order make the blocks unequal. Objects.equals
         * lets either side be null.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // getClass is used rather than instanceof, so an instance of a subclass is never equal
            // to one of this class.
            if (o == null || getClass() != o.getClass()) return false;
            DscallDTO dscallDTO = (DscallDTO) o;
            return Objects.equals(waitingTimeInfo, dscallDTO.waitingTimeInfo)
                    && Objects.equals(queues_datas, dscallDTO.queues_datas);
        }

        @Override
        public int hashCode() {
            return Objects.hash(waitingTimeInfo, queues_datas);
        }

        @Override
        public String toString() {
            return "DscallDTO{" +
                    "waitingTimeInfo=" + waitingTimeInfo +
                    ", queues_datas=" + queues_datas +
                    '}';
        }
    }


    /**
     * Equality requires all four fields to match, with foodUnit compared null-safely.
     */
    public static class WaitingTimeInfoDTO {
        public int orderNum;
        public int waitTime;
        public int foodNum;
        public String foodUnit;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            WaitingTimeInfoDTO that = (WaitingTimeInfoDTO) o;
            return orderNum == that.orderNum
                    && waitTime == that.waitTime
                    && foodNum == that.foodNum
                    && Objects.equals(foodUnit, that.foodUnit);
        }

        @Override
        public int hashCode() {
            return Objects.hash(orderNum, waitTime, foodNum, foodUnit);
        }

        @Override
        public String toString() {
            return "WaitingTimeInfoDTO{" +
                    "orderNum=" + orderNum +
                    ", waitTime=" + waitTime +
                    ", foodNum=" + foodNum +
                    ", foodUnit='" + foodUnit + '\'' +
                    '}';
        }
    }

    /**
     * Member details of a queue entry, equal only when all six strings match, with null matching
     * null.
     */
    public static class MemberInfoDTO {
        public String memberName;
        public String memberType;
        public String memberPhone;
        public String memberIcon;
        public String memberShowDesc;
        public String memberBirthday;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MemberInfoDTO that = (MemberInfoDTO) o;
            return Objects.equals(memberName, that.memberName)
                    && Objects.equals(memberType, that.memberType)
                    && Objects.equals(memberPhone, that.memberPhone)
                    && Objects.equals(memberIcon, that.memberIcon)
                    && Objects.equals(memberShowDesc, that.memberShowDesc)
                    && Objects.equals(memberBirthday, that.memberBirthday);
        }

        @Override
        public int hashCode() {
            return Objects.hash(memberName, memberType, memberPhone, memberIcon, memberShowDesc, memberBirthday);
        }

        @Override
        public String toString() {
            return "MemberInfoDTO{" +
                    "memberName='" + memberName + '\'' +
                    ", memberType='" + memberType + '\'' +
                    ", memberPhone='" + memberPhone + '\'' +
                    ", memberIcon='" + memberIcon + '\'' +
                    ", memberShowDesc='" + memberShowDesc + '\'' +
                    ", memberBirthday='" + memberBirthday + '\'' +
                    '}';
        }
    }

    /**
     * One queue entry. Here values is a list of strings, unlike the single string of the same name
     * in NewPosCall, so copying between the two needs a conversion.
     */
    public static class QueuesDatasDTO {
        public String visitorStatus;
        public String orderSubType;
        public String traceId;
        public List<String> values;
        public String state;
        public String modifyTime;
        public MemberInfoDTO memberInfo;

        /**
         * values and memberInfo start non-null, so an entry built empty still has an empty list
         * and a MemberInfoDTO whose fields are all null.
         */
        public QueuesDatasDTO() {
            values = new ArrayList<>();
            memberInfo = new MemberInfoDTO();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            QueuesDatasDTO that = (QueuesDatasDTO) o;
            // memberInfo compares through MemberInfoDTO.equals, so a change in any member string
            // makes the entries unequal, and in turn the whole snapshot.
            return Objects.equals(visitorStatus, that.visitorStatus)
                    && Objects.equals(orderSubType, that.orderSubType)
                    && Objects.equals(traceId, that.traceId)
                    && Objects.equals(values, that.values)
                    && Objects.equals(state, that.state)
                    && Objects.equals(modifyTime, that.modifyTime)
                    && Objects.equals(memberInfo, that.memberInfo);
        }

        @Override
        public int hashCode() {
            return Objects.hash(visitorStatus, orderSubType, traceId, values, state, modifyTime, memberInfo);
        }

        @Override
        public String toString() {
            return "QueuesDatasDTO{" +
                    "visitorStatus='" + visitorStatus + '\'' +
                    ", orderSubType='" + orderSubType + '\'' +
                    ", traceId='" + traceId + '\'' +
                    ", values=" + values +
                    ", state='" + state + '\'' +
                    ", modifyTime='" + modifyTime + '\'' +
                    ", memberInfo=" + memberInfo +
                    '}';
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        STCallData stCallData = (STCallData) o;
        // last_version is compared first as a plain int, and the dscall comparison then descends
        // through every nested equals.
        return (last_version == stCallData.last_version)
                && Objects.equals(dscall, stCallData.dscall);
    }

    @Override
    public int hashCode() {
        return Objects.hash(last_version, dscall);
    }

    @Override
    public String toString() {
        // Output nests the toString of dscall and of each queue entry, so the whole snapshot
        // appears in one string.
        return "STCallData{" +
                "last_version=" + last_version +
                ", dscall=" + dscall +
                '}';
    }
}
