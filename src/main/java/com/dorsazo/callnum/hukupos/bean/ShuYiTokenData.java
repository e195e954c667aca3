/*
 * Holds a username and token with expireIn and timestamp values, with equals, hashCode and
 * toString over all four fields.
 */
package com.dorsazo.callnum.hukupos.bean;

import java.util.Objects;

public class ShuYiTokenData {
    public String username;
    public String token;
    public long expireIn;
    public long timestamp;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ShuYiTokenData that = (ShuYiTokenData) o;
        // Boxing expireIn and calling equals with another long compares the numeric values, giving
        // the same result as ==.
        return timestamp == that.timestamp && Objects.equals(username, that.username) && Objects.equals(token, that.token) && Long.valueOf(expireIn).equals(that.expireIn);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal tokens always produce equal
        // hash codes.
        return Objects.hash(username, token, expireIn, timestamp);
    }

    @Override
    public String toString() {
        return "ShuYiTokenData{" +
                "username='" + username + '\'' +
                ", token='" + token + '\'' +
                ", expireIn='" + expireIn + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }
}
