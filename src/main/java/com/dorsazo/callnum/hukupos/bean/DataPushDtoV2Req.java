/*
 * Carries six string fields of a pushed data message and gives them value semantics. equals,
 * hashCode and toString all cover the same six fields, so two requests match only when every field
 * matches, with null equal to null.
 */
package com.dorsazo.callnum.hukupos.bean;

import java.util.Objects;

public class DataPushDtoV2Req {

    public String content;
    public String messageId;
    public String dataSourceAppCode;
    public String dataEntity;
    public String dataEvent;
    public String msgSignature;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using getClass rather than instanceof means a subclass instance is never equal to a
        // plain DataPushDtoV2Req.
        if (o == null || getClass() != o.getClass()) return false;
        DataPushDtoV2Req that = (DataPushDtoV2Req) o;
        return Objects.equals(content, that.content) && Objects.equals(messageId, that.messageId)
                && Objects.equals(dataSourceAppCode, that.dataSourceAppCode)
                && Objects.equals(dataEntity, that.dataEntity) && Objects.equals(dataEvent, that.dataEvent)
                && Objects.equals(msgSignature, that.msgSignature);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal objects hash alike. A field added
        // to one method must be added to the other.
        return Objects.hash(content, messageId, dataSourceAppCode, dataEntity, dataEvent, msgSignature);
    }

    @Override
    public String toString() {
        return "DataPushDtoV2Req{" +
                "content='" + content + '\'' +
                ", messageId='" + messageId + '\'' +
                ", dataSourceAppCode='" + dataSourceAppCode + '\'' +
                ", dataEntity='" + dataEntity + '\'' +
                ", dataEvent='" + dataEvent + '\'' +
                ", msgSignature='" + msgSignature + '\'' +
                '}';
    }
}
