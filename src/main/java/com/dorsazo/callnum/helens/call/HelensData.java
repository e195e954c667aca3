/*
 * Holds one call-number state as two value objects: three record strings in ResultsBean and three
 * id strings in AdditionBean. Both are created eagerly, so the outer fields start non-null.
 * equals, hashCode and toString on the outer class delegate to the same methods on the nested
 * beans. Two HelensData are therefore equal exactly when every string field matches.
 */
package com.dorsazo.callnum.helens.call;

import java.util.Objects;

public class HelensData {

    /**
     * These fields are public and mutable, so a caller may set either one to null. equals and
     * hashCode still work in that case because they use Objects.equals and Objects.hash.
     */
    public ResultsBean results = new ResultsBean();
    public AdditionBean addition = new AdditionBean();

   public static class ResultsBean {

        public String remainRecord;
        public String curRecord;
        public String totalRecord;

       @Override
       public boolean equals(Object o) {
           if (this == o) return true;
           // Comparing with getClass means a subclass instance never equals a ResultsBean, which
           // keeps equals symmetric.
           if (o == null || getClass() != o.getClass()) return false;
           ResultsBean that = (ResultsBean) o;
           return Objects.equals(remainRecord, that.remainRecord) &&
                   Objects.equals(curRecord, that.curRecord) &&
                   Objects.equals(totalRecord, that.totalRecord);
       }

       @Override
       public int hashCode() {
           // hashCode is built from the same three fields as equals, so equal beans hash alike.
           // Changing a field after the bean is placed in a hash set strands the entry.
           return Objects.hash(remainRecord, curRecord, totalRecord);
       }

       @Override
       public String toString() {
           return "ResultsBean{" +
                   "remainRecord='" + remainRecord + '\'' +
                   ", curRecord='" + curRecord + '\'' +
                   ", totalRecord='" + totalRecord + '\'' +
                   '}';
       }
   }

   public static class AdditionBean {

        public String memberId;
        public String employeeId;
        public String diningCode;

       @Override
       public boolean equals(Object o) {
           if (this == o) return true;
           if (o == null || getClass() != o.getClass()) return false;
           AdditionBean that = (AdditionBean) o;
           // Null fields compare equal to each other, so two freshly created beans are equal.
           return Objects.equals(memberId, that.memberId) &&
                   Objects.equals(employeeId, that.employeeId) &&
                   Objects.equals(diningCode, that.diningCode);
       }

       @Override
       public int hashCode() {
           return Objects.hash(memberId, employeeId, diningCode);
       }

       @Override
       public String toString() {
           return "AdditionBean{" +
                   "memberId='" + memberId + '\'' +
                   ", employeeId='" + employeeId + '\'' +
                   ", diningCode='" + diningCode + '\'' +
                   '}';
       }
   }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HelensData that = (HelensData) o;
        return Objects.equals(results, that.results) &&
                Objects.equals(addition, that.addition);
    }

    @Override
    public int hashCode() {
        return Objects.hash(results, addition);
    }

    @Override
    public String toString() {
        return "HelensData{" +
                "results=" + results +
                ", addition=" + addition +
                '}';
    }
}
