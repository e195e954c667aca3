/*
 * Holds one check note: message type, platform, message text, detail, the command used for the
 * check, and a mutable success flag. Equality and hashing cover all six fields, success included,
 * so changing success changes both equals and hashCode.
 */
package com.dorsazo.reportdata.data

data class NoteData (
        val messageType: String,
        val platform: String,
        val message: String,
        val detail: String,
        val checkCmd: String,
        var success: Boolean = false
){
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as NoteData

        if (messageType != other.messageType) return false
        if (platform != other.platform) return false
        if (message != other.message) return false
        if (detail != other.detail) return false
        if (checkCmd != other.checkCmd) return false
        return success == other.success
    }

    override fun hashCode(): Int {
        var result = messageType.hashCode()
        result = 31 * result + platform.hashCode()
        result = 31 * result + message.hashCode()
        result = 31 * result + detail.hashCode()
        result = 31 * result + checkCmd.hashCode()
        result = 31 * result + success.hashCode()
        return result
    }

    override fun toString(): String {
        return "NoteData(messageType='$messageType', platform='$platform', message='$message', detail='$detail', checkCmd='$checkCmd', success=$success)"
    }

    companion object {
        /**
         * Shared single instance with all five strings empty and success false; ReportData uses it
         * as its default note.
         */
        val EMPTY = NoteData("", "", "", "", "")
    }
}
