/*
 * Represents a state snapshot made of one of five state strings, an uptime timestamp and optional
 * extra text. The factory methods stamp each status with SystemClock.uptimeMillis. toString
 * converts that stamp to wall-clock time using the offset between the two clocks at print time.
 * Parceling writes state, time and extra as safeparcel fields 1 to 3, and reading restores them
 * with defaults for absent fields.
 */
package com.dorsazo.data;

import safeparcel.ParcelReader;
import safeparcel.ParcelWriter;
import parcel.Codec;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import androidx.annotation.Keep;

import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

@Keep
public class Status implements Codec {
    public static final String STATE_OK = "ok";
    public static final String STATE_STARTING = "starting";
    public static final String STATE_ERROR = "error";
    public static final String STATE_INFO = "info";
    public static final String STATE_STOP = "stop";

    public final String state;
    /**
     * Milliseconds from SystemClock.uptimeMillis, which skips deep sleep, so values compare only
     * within one boot.
     */
    public final long updateTime;
    public final String extra;

    public Status(String state, long updateTime, String extra) {
        this.state = state;
        this.updateTime = updateTime;
        this.extra = extra;
    }

    public static Status ok() {
        return new Status(STATE_OK, SystemClock.uptimeMillis(), null);
    }

    public static Status ok(String info) {
        return new Status(STATE_OK, SystemClock.uptimeMillis(), info);
    }

    public static Status starting(String info) {
        return new Status(STATE_STARTING, SystemClock.uptimeMillis(), info);
    }

    public static Status error(String err) {
        return new Status(STATE_ERROR, SystemClock.uptimeMillis(), err);
    }

    public static Status error(Throwable err) {
        // A null Throwable gives "". A Throwable without a message still gives a null extra.
        return new Status(STATE_ERROR, SystemClock.uptimeMillis(),
                err == null ? "" : err.getMessage());
    }

    public static Status stop(String info) {
        return new Status(STATE_STOP, SystemClock.uptimeMillis(), info);
    }

    public static Status info(String info) {
        return new Status(STATE_INFO, SystemClock.uptimeMillis(), info);
    }

    /**
     * True only for the stop state with extra exactly "init" or "teardown", so stop with other
     * text is not a teardown.
     */
    public boolean isTeardown() {
        return STATE_STOP.equals(state) && ("init".equals(extra) || "teardown".equals(extra));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Status status = (Status) o;
        // updateTime takes part in equality, so two factory calls in different milliseconds give
        // unequal statuses.
        return updateTime == status.updateTime && Objects.equals(state, status.state) && Objects.equals(extra, status.extra);
    }

    @Override
    public int hashCode() {
        return Objects.hash(state, updateTime, extra);
    }

    /**
     * A single Calendar is reused across calls, and synchronized keeps one caller's set-then-read
     * sequence from interleaving with another's.
     */
    private static Calendar sOne = null;
    public static synchronized String toString(long timestamp) {
        if (sOne == null) {
            sOne = Calendar.getInstance();
        }
        sOne.setTimeInMillis(timestamp);
        // MONTH is zero-based, hence the +1: a Calendar month value of 0 prints as "01". The fixed
        // locale keeps the digits and zero padding stable.
        return String.format(Locale.CHINA, "%04d/%02d/%02d-%02d:%02d:%02d.%03d",
                sOne.get(Calendar.YEAR), sOne.get(Calendar.MONTH) + 1, sOne.get(Calendar.DAY_OF_MONTH),
                sOne.get(Calendar.HOUR_OF_DAY), sOne.get(Calendar.MINUTE), sOne.get(Calendar.SECOND),
                sOne.get(Calendar.MILLISECOND));
    }

    @Override
    public String toString() {
        // updateTime is an uptime value; shift it onto the wall clock
        long now = SystemClock.uptimeMillis();
        // With now at 10000 and updateTime at 7000, the result is the current wall time minus 3000
        // ms, three seconds before printing.
        long newStamp = System.currentTimeMillis() + updateTime - now;
        return "Status{" +
                "state='" + state + '\'' +
                ", updateTime=" + toString(newStamp) +
                ", extra='" + extra + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int t = ParcelWriter.beginObjectHeader(dest);
        ParcelWriter.writeString(dest, 1, state);
        ParcelWriter.writeLong(dest, 2, updateTime);
        ParcelWriter.writeString(dest, 3, extra);
        ParcelWriter.finishObjectHeader(dest, t);
    }

    protected Status(Parcel in) {
        int t = ParcelReader.readObjectHeader(in);
        // Absent fields read back as "", 0 and "".
        String __state = "";
        long __updateTime = 0;
        String __extra = "";
        while (in.dataPosition() < t) {
            int tag = ParcelReader.readFieldHeader(in);
            switch (ParcelReader.getFieldId(tag)) {
                case 1:
                    __state = ParcelReader.readString(in, tag);
                    break;
                case 2:
                    __updateTime = ParcelReader.readLong(in, tag);
                    break;
                case 3:
                    __extra = ParcelReader.readString(in, tag);
                    break;
                default:
                    ParcelReader.skipField(in, tag);
                    break;
            }
        }
        // Reading must end exactly at the object's end position, otherwise parsing fails.
        if (in.dataPosition() != t) throw new ParcelReader.ParseException(t, in);
        this.state = __state;
        this.updateTime = __updateTime;
        this.extra = __extra;
    }

    public static final Parcelable.Creator<Status> CREATOR = new Parcelable.Creator<Status>() {
        @Override
        public Status createFromParcel(Parcel in) {
            return new Status(in);
        }

        @Override
        public Status[] newArray(int size) {
            return new Status[size];
        }
    };
}
